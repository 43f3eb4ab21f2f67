/*
 * Downloads a city list, optionally limited to one country, from a URL held in the settings,
 * parses the XML into a Cities object with Simple's Persister, and mirrors it into
 * content-provider tables before telling the listener whether it worked. Control runs from run
 * through downloadCities to the requestor's callback, which stores the stream in a field for
 * ParseData; ParseData fills mCities, calls saveCities, closes the stream and reports. Cities
 * found locally are updated, new ones are inserted, and local ones absent from the response are
 * deleted, while each served city's comments and tutorials are deleted and written again.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.city.Cities;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.models.city.UserComment;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class CitiesLoader {
	private Context mContext;
	private GenericResponseCodeListener mResponseListener;
	private Cities mCities = new Cities();
	private InputStream mISCities;
	/**
	 * -1 means no country: no countryId parameter is sent, and saveCities compares against the
	 * whole city table rather than one country's rows.
	 */
	private int mCountryId = -1;

	public CitiesLoader(Context context, int countryId, GenericResponseCodeListener listener) {
		this.mContext = context.getApplicationContext();
		this.mResponseListener = listener;
		this.mCountryId = countryId;
	}

	public void run() {
		// With no listener or no context nothing is downloaded and no callback is ever made.
		if (mResponseListener == null) return;
		if (mContext == null) return;

		downloadCities();
	}

	private void downloadCities() {
		try {
			SettingsLoader loaderSettings = SettingsLoader.getInstance(mContext);
			String uriCity = loaderSettings.getSettingsValue("city");

			Uri.Builder uri = Uri.parse(uriCity).buildUpon();
			// For country 7 the settings URL gets countryId=7 appended as a query parameter.
			if(mCountryId != -1){
				uri.appendQueryParameter("countryId", String.valueOf(mCountryId));
			}
			AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext, uri.toString(), new FetchInputStreamListener() {
				public void onInputStreamAvailable(InputStream isCities) {
					mISCities = isCities;
					ParseData();
				}

				public void onInputStreamNotAvailable(int errorCode) {
					notifyResponseListener(false, errorCode);
				}
			});
			requestor.setIncludePlatform(true);
			requestor.run();
		} catch (Exception e) {
			// Failures before the request runs, such as a bad settings value, are reported through
			// the one-argument overload.
			Utils.doLogException(e);
			notifyResponseListener(false);
		}
	}

	/**
	 * A failure sent through here reaches onError with HTTP_OK, so a 200 in onError marks a local
	 * failure rather than a server one.
	 */
	private void notifyResponseListener(boolean success) {
		notifyResponseListener(success, HttpURLConnection.HTTP_OK);
	}

	private void notifyResponseListener(boolean success, int errorCode) {
		if (mResponseListener != null) {
			if (success) {
				mResponseListener.onSuccess();
			} else {
				mResponseListener.onError(errorCode);
			}

		}
	}

	private void ParseData() {
		// Stays false if parsing throws; saveCities logs its own exceptions, so a failed save
		// still ends as success.
		Boolean success = false;
		try {
			Persister ser = new Persister();
			mCities = ser.read(Cities.class, mISCities);
			saveCities();
			mISCities.close();
			success = true;
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			// Runs on every path, so the stream is closed even when parsing fails; errors from
			// closing are ignored.
			if (mISCities != null)
			{
				try{ mISCities.close(); }catch(Exception ex){}
			}
		}
		notifyResponseListener(success);
	}

	private void saveCities() {
		try {
			ContentResolver resolver = mContext.getContentResolver();

			int insertCount = 0;
			int updateCount = 0;
			int commentCount = 0;
			int tutorialCount = 0;
			Uri cityUri;
			if(mCountryId != -1){
				cityUri = City.getContentUriByCountryId(mContext, mCountryId);
			}else{
				cityUri = City.getContentUri(mContext);
			}
			// Only _id and city_id are loaded; entries are removed from this list as they match,
			// so what remains afterwards is the set of local cities absent from the response.
			List<City> currentCities = City.getAll(mContext, cityUri, "_id", "city_id");
			List<ContentValues> listAdd = new ArrayList<ContentValues>();
			List<ContentValues> commentAdd = new ArrayList<ContentValues>();
			List<ContentValues> tutorialAdd = new ArrayList<ContentValues>();
			for (City city : mCities.getCityList()) {

				boolean mFound = false;
				for (City currentCity : currentCities) {
					if (currentCity.getCityId() == city.getCityId()) {
						// Breaking right after the removal keeps the for-each from advancing over
						// the modified list, which would throw ConcurrentModificationException.
						currentCities.remove(currentCity);
						mFound = true;
						break;
					}
				}
				if (mFound) {
					// Matched rows are updated by city id appended to the base URI; _id and
					// city_id are left out of the values, so neither changes.
					ContentValues values = city.getContentValuesExcept(mContext, "_id", "city_id");
					Uri uriCity = ContentUris.withAppendedId(City.getContentUri(mContext), city.getCityId());
					resolver.update(uriCity, values, null, null);
					updateCount++;
				} else {
					listAdd.add(city.getContentValuesExcept(mContext, "_id"));
					insertCount++;
				}
				// For every served city, new or matched, its comments and tutorials are deleted
				// here and re-added below from the response, so they are replaced wholesale.
				int deleteCount = resolver.delete(UserComment.getCommentUriForCityId(mContext, city.getCityId()), null, null);
				Utils.doLog("cit comment: deleted " + deleteCount + " for city " + city.getName());
				String[] mSelectionArgs = new String[1];
				mSelectionArgs[0] = String.valueOf(city.getCityId());
				deleteCount = resolver.delete(CityTutorial.getContentUri(mContext), "city_id= ?", mSelectionArgs);
				Utils.doLog("city tutorials: deleted " + deleteCount + " for city " + city.getName());
				for (UserComment comment : city.getCityComments()) {
					comment.setCityId(city.getCityId());
					commentAdd.add(comment.getContentValuesExcept("_id"));
					commentCount++;
				}
				for (CityTutorial tutorial : city.getCityTutorials(mContext)) {
					tutorialAdd.add(tutorial.getContentValuesExcept("_id"));
					tutorialCount++;
				}
			}

			// The bulk inserts run only after the loop, and only for non-empty lists.
			if (!listAdd.isEmpty()) {
				ContentValues[] bulkContentValues = new ContentValues[listAdd.size()];
				resolver.bulkInsert(City.getContentUri(mContext), listAdd.toArray(bulkContentValues));
			}

			if (!commentAdd.isEmpty()) {
				ContentValues[] bulk = new ContentValues[commentAdd.size()];
				resolver.bulkInsert(UserComment.getAllCityCommentUri(mContext), commentAdd.toArray(bulk));
			}

			if (!tutorialAdd.isEmpty()) {
				ContentValues[] bulk = new ContentValues[tutorialAdd.size()];
				resolver.bulkInsert(CityTutorial.getContentUri(mContext), tutorialAdd.toArray(bulk));
			}

			Utils.doLog("cit: inserted " + insertCount + " updated " + updateCount + " old size " + currentCities.size()
					+ " commment inserted " + commentCount + " tutorials inserted " + tutorialCount);
			if (currentCities.size() > 0)
			{
				// Leftover rows are removed by their local _id, taken from getItemId, not by
				// city_id.
				for (City city : currentCities)
				{
					//delete that was not updated/added
					int deleteCount = resolver.delete(City.getContentUri(mContext), BaseColumns._ID + "=" + city.getItemId(), null);
					Utils.doLog("cit: deleted city: " + city.getCityId() + " deleted count " + deleteCount);
				}
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
}
