/*
 * Static helpers that the rest of the app calls directly, with no state of their own: what they
 * share lives in one preferences file named by PREFS, the app database and the context held by
 * AppContext. Language handling spans several helpers: the settings write the chosen language, the
 * loader records the language it loaded, and shouldUpdateByLanguage compares the two through
 * getCurrentLocaleStr. Purchase state works the same way, with a premium flag written by the
 * billing flow and read to decide whether buy-premium views and the one-time dialog appear. The
 * remaining helpers are plain conversions of text, numbers, resources and intents.
 */
package ch.nth.cityhighlights.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.ParcelableSpan;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.util.tag.TagManagerHelper;
import ch.nth.cityhighlights.views.AppRater;

import com.android.billingclient.api.SkuDetails;
import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the whole app: logging, preferences for locale, sync and user state,
 * resources by id, intents and analytics.
 */
public class Utils {

	private static final String TAG = "Utils";
	private static final String TAG_TOURS = "Tours";
	/**
	 * Every preference helper below reads and writes this one file, so their keys must not
	 * collide.
	 */
	private static final String PREFS = Constants.CITY_HIGHLIGHTS_SHARED_PREFERENCE;

	/*
	 * Logging and toasts
	 */

	public static void doLog(Object message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void doLogTours(String message) {
		Log.d(TAG_TOURS, String.valueOf(message));
	}

	public static void doLogException(Throwable e) {
		// String.valueOf gives the exception class and message as the log text; passing e as well
		// adds the stack trace.
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void doToast(Context context, String message) {
		// A null context or empty message shows nothing rather than throwing.
		if (context == null || TextUtils.isEmpty(message))
			return;
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/*
	 * Device
	 */

	public static boolean hasActiveNetworkConnection(Context context) {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean hasLocationPermissions() {
		// Reads the application context from AppContext so no Context argument is needed; when it
		// gives null, permission is reported as missing.
		Context context = AppContext.get();
		if (context == null)
			return false;
		// Either fine or coarse location is enough to return true.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int calculateDIP(int dip, Context context) {
		// The dip value is scaled by the screen density, e.g. 16 dip at density 2.0 gives 32.0;
		// the cast truncates fractions rather than rounding.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/** Mobile country code of the current network operator, 0 when unknown. */
	public static int getMCC(Context context) {
		String operator = getNetworkOperator(context);
		// The operator string is the three-digit country code followed by the network code, e.g.
		// "22801" gives 228; shorter or non-numeric strings give 0.
		return operator.length() >= 3 ? parseInt(operator.substring(0, 3)) : 0;
	}

	/** Mobile network code of the current network operator, 0 when unknown. */
	public static int getMNC(Context context) {
		String operator = getNetworkOperator(context);
		// Everything after the first three digits is the network code, e.g. "22801" gives 1; a
		// string of exactly three characters gives 0.
		return operator.length() > 3 ? parseInt(operator.substring(3)) : 0;
	}

	/**
	 * Never returns null: a missing service, a null operator or any exception gives "", so the
	 * callers above can call length() safely.
	 */
	private static String getNetworkOperator(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm != null ? tm.getNetworkOperator() : null;
			return operator != null ? operator : "";
		} catch (Exception e) {
			doLogException(e);
			return "";
		}
	}

	/**
	 * Bad input becomes 0 instead of an exception, which is the "unknown" value of getMCC and
	 * getMNC.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/*
	 * Text and numbers
	 */

	/** Lower-case hex MD5 of the UTF-8 text, or "" if it cannot be computed. */
	public static String md5(String text) {
		try {
			// A null text throws inside the try and is caught below, so it also yields "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking makes each byte 0 to 255 so it prints as exactly two hex digits, e.g. -1
				// gives ff; the 16 digest bytes give 32 characters.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			doLogException(e);
			return "";
		}
	}

	/** Upper-cases the first letter of every word, e.g. "français" gives "Français". */
	public static String capitalizeText(String text) {
		if (TextUtils.isEmpty(text))
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		// A character starts a word only at the beginning or right after whitespace; punctuation
		// does not, so "jean-luc" gives "Jean-luc". Other letters keep their case.
		boolean wordStart = true;
		for (char c : text.toCharArray()) {
			sb.append(wordStart ? Character.toUpperCase(c) : c);
			wordStart = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	public static String getUppercaseFirstChar(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		// Only the first character changes, unlike capitalizeText; charAt(0) is reached only for
		// non-empty text.
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/** Turns escaped line breaks sent by the server ("\\n", "\\r") into real ones. */
	public static String replaceBackCharInContent(String content) {
		if (content == null)
			return "";
		// The escaped CR LF pair is replaced first so it becomes one line break; replacing "\\n"
		// first would leave a stray break from "\\r".
		return content.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n");
	}

	public static boolean checkSuccessfulResponse(int statusCode) {
		// A linear scan of Constants.SuccessfulHttpCodes; any code not listed counts as a failure.
		for (int code : Constants.SuccessfulHttpCodes) {
			if (code == statusCode)
				return true;
		}
		return false;
	}

	/** Distance in metres from the given point to the location, or Double.MAX_VALUE without one. */
	public static double getDistance(double lat, double lon, Location location) {
		// With no location, every point gets the largest possible distance and so compares as
		// farthest.
		if (location == null)
			return Double.MAX_VALUE;
		float[] result = new float[1];
		// distanceBetween writes the distance in metres into result[0]; a one-element array
		// receives no bearings.
		Location.distanceBetween(lat, lon, location.getLatitude(), location.getLongitude(), result);
		return result[0];
	}

	/** The date's calendar with the time of day cleared. */
	public static Calendar setNullTime(Date date) {
		// Uses the default time zone, so the cleared time is local midnight; the caller's Date
		// object is not changed.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/*
	 * Locale and sync state
	 */

	/**
	 * The language the user chose in the settings, else the device language; languages the app
	 * has no localization for give the default "en".
	 */
	public static String getCurrentLocaleStr(Context context) {
		// The stored choice wins only when it is non-empty; otherwise the device language is used.
		String locale = PreferenceHelper.instance(context).getStringPreference(PREFS, Constants.NEW_LOCALE_PREFERENCE);
		if (TextUtils.isEmpty(locale))
			locale = Locale.getDefault().getLanguage();
		for (Constants.Localizations l : Constants.Localizations.values()) {
			// Case is ignored when comparing with the enum names, so "DE" passes and is returned
			// as "de", while an unsupported "xx" gives DEFAULT_LOCALE.
			if (l.name().equalsIgnoreCase(locale))
				return locale.toLowerCase(Locale.US);
		}
		return Constants.DEFAULT_LOCALE;
	}

	/**
	 * True when the current language differs from the one the localization was last loaded in
	 * (stored by LocalizationLoader), so the data must be downloaded again.
	 */
	public static boolean shouldUpdateByLanguage(Context context) {
		String loaded = PreferenceHelper.instance(context).getStringPreference(PREFS, Constants.CURRENT_LOCALE_PREFERENCE);
		// An empty stored value, as before the first load, never forces an update; otherwise any
		// difference does, including a change of device language.
		return !TextUtils.isEmpty(loaded) && !loaded.equalsIgnoreCase(getCurrentLocaleStr(context));
	}

	/** Stores the newly chosen language; the next start reloads data and texts in it. */
	public static void setForceUpdateByLocale(Context context, Locale locale) {
		// Only the language code is stored, so a locale's country part is dropped;
		// getCurrentLocaleStr reads this key back.
		PreferenceHelper.instance(context).writeStringPreference(PREFS, Constants.NEW_LOCALE_PREFERENCE, locale.getLanguage());
	}

	/** The formatted time of the last full sync, or "" if none is stored. */
	public static String getLastSyncDate(Context context) {
		long time = PreferenceHelper.instance(context).getLongPreference(PREFS, Constants.LAST_SYNC_DATE_PREFERENCE, 0);
		// Zero, the default for a missing key, and negative values both mean no sync has been
		// recorded.
		if (time <= 0)
			return "";
		// Formatted with the device locale and default time zone on each call.
		return new SimpleDateFormat(Constants.DateTimeFormatKeys.YYYY_MM_DD_HH_MM, Locale.getDefault()).format(new Date(time));
	}

	public static void setLastSyncDate(Context context, long time) {
		PreferenceHelper.instance(context).writeLongPreference(PREFS, Constants.LAST_SYNC_DATE_PREFERENCE, time);
	}

	/** Spans for the smaller, greyed last-sync subtitle of the settings button. */
	public static ParcelableSpan[] getSettingsSyncDateSpans(Context context) {
		// 0.75f draws the subtitle at three quarters of the surrounding size, and the grey is
		// resolved from resources on each call.
		return new ParcelableSpan[]{
				new RelativeSizeSpan(0.75f),
				new ForegroundColorSpan(ContextCompat.getColor(context, R.color.settings_button_disabled))};
	}

	public static boolean isShowIntroBanner(Context context) {
		// Defaults to true, so the banner keeps showing until false is stored.
		return PreferenceHelper.instance(context).getBooleanPreference(PREFS, Constants.SHOULD_SHOW_INTRO_BANNER, true);
	}

	public static void setShowIntroBanner(Context context, boolean show) {
		PreferenceHelper.instance(context).writeBooleanPreference(PREFS, Constants.SHOULD_SHOW_INTRO_BANNER, show);
	}

	public static boolean isDownloadedCityTutorial(Context context) {
		// Defaults to false until set; the all-pictures flag below works the same way.
		return PreferenceHelper.instance(context).getBooleanPreference(PREFS, Constants.DOWNLOADED_CITY_TUTORIALS_PREFERENCE, false);
	}

	public static void setDownloadedCityTutorial(Context context, boolean downloaded) {
		PreferenceHelper.instance(context).writeBooleanPreference(PREFS, Constants.DOWNLOADED_CITY_TUTORIALS_PREFERENCE, downloaded);
	}

	public static boolean isDownloadAllPicturesFlagEnabled(Context context) {
		return PreferenceHelper.instance(context).getBooleanPreference(PREFS, Constants.DOWNLOAD_ALL_PICTURES_SHARED_PREFERENCE, false);
	}

	public static void toggleDownloadAllPicturesFlag(Context context, boolean enabled) {
		PreferenceHelper.instance(context).writeBooleanPreference(PREFS, Constants.DOWNLOAD_ALL_PICTURES_SHARED_PREFERENCE, enabled);
	}

	/*
	 * User and purchases
	 */

	/** A stored user who registered (not the anonymous "skip login" user). */
	public static boolean isUserLoggedIn(Context context) {
		// A null context or no stored user means logged out; the type is compared with the
		// REGISTERED name ignoring case.
		User user = context != null ? User.getUser(context) : null;
		return user != null && Constants.UserTypes.REGISTERED.name().equalsIgnoreCase(user.getUserType());
	}

	public static void showLoginActivity(Activity activity) {
		if (activity == null)
			return;
		// The user is marked as forced off before the login screen is opened.
		User.setForceLogOff(activity);
		Intent intent = new Intent(activity, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK replaces the whole back stack with the login screen,
		// so Back cannot return to signed-in screens; finish then ends the calling activity too.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/** Set only by the billing flow (BillingManager) from the store's purchases. */
	public static boolean isPremiumUser() {
		Context context = AppContext.get();
		// No context or no stored flag counts as not premium.
		return context != null && PreferenceHelper.instance(context).getBooleanPreference(PREFS, Constants.PREMIUM_USER, false);
	}

	public static void setIsPremiumUser(boolean premium) {
		Context context = AppContext.get();
		if (context != null)
			PreferenceHelper.instance(context).writeBooleanPreference(PREFS, Constants.PREMIUM_USER, premium);
	}

	public static boolean shouldShowBuyPremiumViews() {
		return !isPremiumUser();
	}

	/** True once for a non-premium user; the offer is then marked as shown. */
	public static boolean shouldShowBuyPremiumDialog() {
		Context context = AppContext.get();
		if (context == null || isPremiumUser())
			return false;
		PreferenceHelper prefs = PreferenceHelper.instance(context);
		// Defaults to true, so the first check for a non-premium user succeeds.
		if (!prefs.getBooleanPreference(PREFS, Constants.SHOULD_SHOW_BUY_PREMIUM_DIALOG, true))
			return false;
		// The flag is cleared before true is returned, so later calls return false even if the
		// caller never shows the dialog; premium users never use it up.
		prefs.writeBooleanPreference(PREFS, Constants.SHOULD_SHOW_BUY_PREMIUM_DIALOG, false);
		return true;
	}

	public static Map<String, SkuDetails> createSkuDetailsMap(List<SkuDetails> skuDetailsList) {
		// A null list gives an empty map rather than null.
		Map<String, SkuDetails> map = new HashMap<>();
		if (skuDetailsList != null) {
			for (SkuDetails details : skuDetailsList) {
				// Null entries are skipped; when two entries share a SKU, the later one replaces
				// the earlier.
				if (details != null)
					map.put(details.getSku(), details);
			}
		}
		return map;
	}

	/*
	 * City data
	 */

	/** Makes the city (and its country) the selected one and stores its centre as the map's start position. */
	public static void initializeCityData(Context context, City city) {
		if (context == null || city == null)
			return;
		PreferenceHelper prefs = PreferenceHelper.instance(context);
		prefs.writeIntPreference(PREFS, Constants.FragmentKeys.SELECTED_CITY_ID, city.getCityId());
		prefs.writeIntPreference(PREFS, Constants.SELECTED_COUNTRY_ID_PREFERENCE, city.getCountryId());
		// The start zoom comes from resources and is stored together with the city centre.
		prefs.writeCityLocationPreference(city.getLatitude(), city.getLongitude(),
				context.getResources().getInteger(R.integer.find_my_highlights_zoom_level));
	}

	/** Clears the city-specific tables (and the cities too when deleteAllCities). */
	public static boolean deleteCityData(Context context, boolean deleteAllCities) {
		// The returned flag is exactly what clearAllOtherCitiesData reports.
		return DatabaseHelper.instance(context).clearAllOtherCitiesData(deleteAllCities);
	}

	/** Number of rows of the table whose flag column is set, e.g. selected travel types. */
	public static int getGenericCount(Context context, String column, String table) {
		Cursor cursor = null;
		try {
			// Only the value "1" is bound as a parameter; table and column go into the SQL text,
			// so they must be real identifiers.
			cursor = DatabaseHelper.instance(context).getReadableDatabase()
					.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[]{"1"});
			// Any failure, such as an unknown table or column, is logged and gives 0; the cursor
			// is closed in every case.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} catch (Exception e) {
			doLogException(e);
			return 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/*
	 * Resources
	 */

	public static int getPinResourceIdByHighlightCategoryId(int categoryId) {
		// The category id indexes MapMarkersByCategory directly; negative or too-large ids fall
		// back, e.g. with five markers, id 5 gets DefaultMarkerCategory.
		if (categoryId >= 0 && categoryId < Constants.MapMarkersByCategory.length)
			return Constants.MapMarkersByCategory[categoryId];
		return Constants.DefaultMarkerCategory;
	}

	/** In the order of the mood choices: happy, sad, surprised, love, neutral. */
	public static int[] getMoodResourceIds() {
		// A new array on each call, so a caller may change it without affecting others.
		return new int[]{R.drawable.ic_mood_happy, R.drawable.ic_mood_sad, R.drawable.ic_mood_surprised,
				R.drawable.ic_mood_love, R.drawable.ic_mood_neutral};
	}

	/** In the order of the weather choices: sunny, cloudy, rainy. */
	public static int[] getWeatherResourceIds() {
		return new int[]{R.drawable.ic_weather_sunny, R.drawable.ic_weather_cloudy, R.drawable.ic_weather_rainy};
	}

	/** Icon for a price level "1" to "4", or -1 for any other value. */
	public static int getResourceIdForPriceRange(String priceLevel) {
		// Null and surrounding spaces are normalised before the switch, so " 2 " gives the second
		// icon and null gives -1.
		switch (priceLevel == null ? "" : priceLevel.trim()) {
			case "1":
				return R.drawable.ic_price_range_1;
			case "2":
				return R.drawable.ic_price_range_2;
			case "3":
				return R.drawable.ic_price_range_3;
			case "4":
				return R.drawable.ic_price_range_4;
			default:
				return -1;
		}
	}

	/** Opens folder + fileName from the assets, or null if there is no such asset. */
	public static InputStream loadFileFromAssets(Context context, String fileName, String folder) {
		try {
			// Folder and name are joined as given, so the folder needs its own trailing slash; the
			// caller must close the returned stream.
			return context.getAssets().open(folder + fileName);
		} catch (IOException e) {
			return null;
		}
	}

	/*
	 * Intents
	 */

	public static Intent createShareViaEmailIntent(String email) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		return intent;
	}

	public static Intent createMultipleImageShareViaEmailIntent(String subject, String body, ArrayList<Uri> uris) {
		// Passes no recipient, so the user enters one.
		return createMultipleImageShareViaEmailIntent(subject, null, body, uris);
	}

	/** An e-mail with subject, text and attached files, addressed to email when one is given. */
	public static Intent createMultipleImageShareViaEmailIntent(String subject, String email, String body, ArrayList<Uri> uris) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		// An empty or null address adds no EXTRA_EMAIL at all.
		if (!TextUtils.isEmpty(email))
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return intent;
	}

	/** Offers to rate the app when AppRater says it is time. */
	public static void showRateDialog(Context context) {
		// Nothing is loaded when no dialog is due.
		if (!AppRater.shouldDisplayRateDialog(context))
			return;
		// All five labels come from the current localization dictionary by key, so they follow the
		// language loaded last.
		NSDictionary dict = LocalizationLoader.getInstance(context).getLocalizations();
		AppRater.showRateDialog(context,
				PlistParser.getStringProperty(dict, Constants.TranslationKeys.APP_RATE_DIALOG_TITLE),
				PlistParser.getStringProperty(dict, Constants.TranslationKeys.APP_RATE_DIALOG_MESSAGE),
				PlistParser.getStringProperty(dict, Constants.TranslationKeys.APP_RATE_DIALOG_RATE),
				PlistParser.getStringProperty(dict, Constants.TranslationKeys.APP_RATE_DIALOG_REMIND_ME_LATER),
				PlistParser.getStringProperty(dict, Constants.TranslationKeys.APP_RATE_DIALOG_NOT_ASSESS));
	}

	/*
	 * Analytics (through the tag manager's data layer)
	 */

	public static void sendGAScreenView(Context context, String screenName) {
		// A screen view is sent as the "openScreen" event with the name under "screenName",
		// through the same path as sendGAEvent.
		TagManagerHelper.reportGenericTag(context, "openScreen", "screenName", screenName);
	}

	public static void sendGAEvent(Context context, String eventName, String parameterKey, String parameterValue) {
		// Passed through unchanged, so each event carries exactly one key and value.
		TagManagerHelper.reportGenericTag(context, eventName, parameterKey, parameterValue);
	}
}
