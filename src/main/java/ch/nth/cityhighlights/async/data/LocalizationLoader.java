/*
 * Holds one shared dictionary of translated strings parsed from a plist and keeps it filled. On
 * first access it loads from the AQuery file cache, first for the current locale and then for
 * English, and otherwise from bundled assets. getContent downloads the current language file and,
 * on a failed response, retries once with the default language. checkIfDownloadedCurrentLocale
 * then loads whichever file exists on disk. Each successful load records the chosen language in
 * shared preferences.
 */
package ch.nth.cityhighlights.async.data;

import android.content.Context;

import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.util.FileUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.InputStream;

public class LocalizationLoader {
	/**
	 * Lazily created singleton; getLocalizations returns its parsed dictionary.
	 */
	private static LocalizationLoader mInstance;
	private NSDictionary mLocalizations;
	/**
	 * True only while the retry with the default-language URL is running;
	 * checkIfDownloadedCurrentLocale clears it. It is shared by every call on the single instance.
	 */
	private boolean mDownloadingDefaultLocale = false;

	/**
	 * Synchronized so only one instance is created. With a null context the instance is returned
	 * with nothing loaded.
	 */
	public synchronized static LocalizationLoader getInstance(Context mContext) {
		if (mInstance == null) {
			mInstance = new LocalizationLoader();
			if (mContext != null && !mInstance.readFromCache(mContext)) {
				mInstance.applyLocalizationFromAssets(mContext);
			}
		}
		return mInstance;
	}

	public void getContent(final Context mContext, final String currentLanguageUrl, final String defaultLanguageUrl, final String currentLang, final String defaultLang, final FetchModelListener listener) {
		String downloadUrl = currentLanguageUrl;
		if (mDownloadingDefaultLocale) {
			downloadUrl = defaultLanguageUrl;
		}
		final File downloadFile = FileUtils.getLocalizationFileFromUrl(mContext, downloadUrl);
		if (Utils.hasActiveNetworkConnection(mContext)) {
			new AQuery(mContext).download(downloadUrl, downloadFile, new AjaxCallback<File>() {
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					super.callback(url, file, status);
					// A non-successful code for the current URL triggers one retry with the
					// default URL. Because the flag is then set, a second failure goes on to the
					// check. Example: current returns 404, the flag becomes true, the default
					// download runs, and the check follows.
					if (!Utils.checkSuccessfulResponse(status.getCode()) && !mDownloadingDefaultLocale) {
						mDownloadingDefaultLocale = true;
						getContent(mContext, currentLanguageUrl, defaultLanguageUrl, currentLang, defaultLang, listener);
					} else {
						checkIfDownloadedCurrentLocale(mContext, currentLanguageUrl, defaultLanguageUrl, currentLang, defaultLang, listener);
					}
				}
			});
		} else {
			// When offline, files already on disk from earlier downloads are used.
			checkIfDownloadedCurrentLocale(mContext, currentLanguageUrl, defaultLanguageUrl, currentLang, defaultLang, listener);
		}
	}

	/**
	 * The current-language file is preferred even right after a default download; the listener
	 * gets the loaded file, or onModelNotAvailable if neither file exists.
	 */
	private void checkIfDownloadedCurrentLocale(final Context mContext, final String currentLanguageUrl, final String defaultLanguageUrl, final String currentLang, final String defaultLang, final FetchModelListener listener) {
		mDownloadingDefaultLocale = false;
		if (FileUtils.existLocalizationFileFromUrl(mContext, currentLanguageUrl)) {
			final File downloadFile = FileUtils.getLocalizationFileFromUrl(mContext, currentLanguageUrl);
			mLocalizations = PlistParser.getDictionaryFromFile(downloadFile);
			setCurrentLanguage(mContext, currentLang);
			listener.onModelAvailable(downloadFile);
		} else if (FileUtils.existLocalizationFileFromUrl(mContext, defaultLanguageUrl)) {
			final File downloadFile = FileUtils.getLocalizationFileFromUrl(mContext, defaultLanguageUrl);
			mLocalizations = PlistParser.getDictionaryFromFile(downloadFile);
			setCurrentLanguage(mContext, defaultLang);
			listener.onModelAvailable(downloadFile);
		} else {
			listener.onModelNotAvailable();
		}
	}

	public boolean readFromCache(Context mContext) {
		// The translations URL template has "%@" replaced by the locale string, so the cache
		// lookup uses the same URL as the download.
		String urlCurrent = SettingsLoader.getInstance(mContext).getSettingsValue("translations").replace("%@", Utils.getCurrentLocaleStr(mContext));
		String urlEn = SettingsLoader.getInstance(mContext).getSettingsValue("translations").replace("%@", "en");
		AQuery aq = new AQuery(mContext);
		File cachedCurrent = aq.getCachedFile(urlCurrent);
		if (cachedCurrent != null) {
			mLocalizations = PlistParser.getDictionaryFromFile(cachedCurrent);
			setCurrentLanguage(mContext, Utils.getCurrentLocaleStr(mContext));
			return true;
		} else {
			File cachedEn = aq.getCachedFile(urlEn);
			if (cachedEn != null) {
				setCurrentLanguage(mContext, "en");
				mLocalizations = PlistParser.getDictionaryFromFile(cachedEn);
				return true;
			}
		}
		return false;
	}

	private void applyLocalizationFromAssets(Context context) {
		// Looks for Translations_<locale>.plist under translations/ and falls back to the English
		// file, setting the stored language to match.
		InputStream is = Utils.loadFileFromAssets(context, String.format("Translations_%s.plist", Utils.getCurrentLocaleStr(context)), "translations/");
		if (is == null) {
			is = Utils.loadFileFromAssets(context, String.format("Translations_%s.plist", "en"), "translations/");
			setCurrentLanguage(context, "en");
		} else {
			setCurrentLanguage(context, Utils.getCurrentLocaleStr(context));
		}
		mLocalizations = PlistParser.getDictionaryFromInputStream(is);
	}

	public NSDictionary getLocalizations() {
		return mLocalizations;
	}

	private void setCurrentLanguage(Context mContext, String currentLanguage) {
		// The chosen language is stored under this preference key.
		PreferenceHelper.instance(mContext).writeStringPreference("city_higlihts_shared_preference", "system_locale_pref", currentLanguage);
	}
}
