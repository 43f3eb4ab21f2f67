/*
 * Downloads the highlights of one city, stores them through the content resolver, then downloads
 * per-highlight favorite data and merges it into the stored rows, reporting progress to a
 * FetchHighlightsListener. run decides whether categories must be loaded first. downloadHighlights
 * then starts the highlights request and the city-manager load side by side. Two boolean flags let
 * checkIfHighlightsCityManagersDownloaded continue only after both have finished. After that the
 * chain goes saveHighlights, then the stage-1 notice, then getHighlightFavorites and
 * parseHighlightFavorites. mHighlights is the state shared between the save and favorites steps,
 * and every failure along the chain ends in onError.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchHighlightsListener;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.favorites.HFavorite;
import ch.nth.cityhighlights.models.highlight.favorites.HFavorites;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.util.DateFormatTransformer;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class HighlightsLoader {
	private FetchHighlightsListener mResponseListener;
	private Context mContext;

	private InputStream mStreamHighlightInfo;
	private InputStream mStreamHighlights;

	/**
	 * -1 means no city; downloadHighlights and getHighlightFavorites report failure at once while
	 * it holds this value.
	 */
	private int mCityId = -1;
	/**
	 * Starts empty and is replaced by the parsed feed in saveHighlights; parseHighlightFavorites
	 * reads it again to attach favorites.
	 */
	private HItems mHighlights = new HItems();
	/**
	 * Completion flags for the two parallel loads in downloadHighlights. Each callback sets its
	 * flag whether its load succeeded or failed.
	 */
	private boolean mDownloadedHighlights = false;
	private boolean mDownloadedCityManagers = false;

	public HighlightsLoader(Context context, int cityId, FetchHighlightsListener responseListener) {
		this.mContext = context;
		this.mCityId = cityId;
		this.mResponseListener = responseListener;
	}

	public void run() {
		// Without both a context and a listener nothing is loaded; the failure notice reaches a
		// listener only if one exists.
		if (mResponseListener != null && mContext != null) {

			List<HCategory> categories = HCategory.getAll(mContext, false, HCategory.PROJECTION_ALL_DATA);
			List<TravellingType> travellingTypes = TravellingType.getAll(mContext, TravellingType.PROJECTION_ALL_DATA);

			// Check category table empty or travelling types table empty
			if (categories.size() == 0 || travellingTypes.size() == 0) {
				getCategories();
			} else {
				Utils.doLog("category down " + Utils.shouldUpdateByLanguage(mContext));
				// Categories are fetched again unless the download-all-pictures flag is off and a
				// full download has already been recorded. For example, a timestamp of 0 on a
				// first run forces getCategories even when both tables are filled.
				if (!Utils.isDownloadAllPicturesFlagEnabled(mContext) && DownloadTimerHolder.instance(mContext).getLastAllDataDownloadedTimestamp() != 0) {
					downloadHighlights();
				} else {
					getCategories();
				}
			}

		} else {
			notifyResponseListener(false);
		}
	}

	/**
	 * Highlights are downloaded only after the category load succeeds; a category error is passed
	 * on with its own status code and the chain stops there.
	 */
	private void getCategories() {
		// load all categories
		new HighlightsCategoriesLoader(mContext, new GenericResponseCodeListener() {
			@Override
			public void onSuccess() {
				// download the highlight data after categories successfully loaded
				downloadHighlights();
			}

			@Override
			public void onError(int statusCode) {
				notifyResponseListener(false, statusCode);
			}
		}).loadAllCategories();
	}

	private void downloadHighlights() {
		if (mContext == null || mCityId == -1) {
			notifyResponseListener(false);
			return;
		}

		// Reset so that the completion check waits for both callbacks of this round.
		mDownloadedHighlights = false;
		mDownloadedCityManagers = false;
		// load the highlights info for the given city
		Uri baseUri = Uri.parse(SettingsLoader.getInstance(mContext).getSettingsValue("highlights"));
		Uri.Builder uriBuilder = baseUri.buildUpon();
		uriBuilder.appendQueryParameter("cityId", String.valueOf(mCityId));

		AsyncGetISRequestor asyncGetISRequestor = new AsyncGetISRequestor(mContext, uriBuilder.build()
				.toString(), new FetchInputStreamListener() {

			@Override
			public void onInputStreamAvailable(InputStream is) {
				mStreamHighlights = is;
				mDownloadedHighlights = true;
				checkIfHighlightsCityManagersDownloaded();
			}

			@Override
			public void onInputStreamNotAvailable(int responseCode) {
				// A failed request still counts as finished so the check can run.
				// mStreamHighlights is left untouched here, and if it is null the check reports
				// failure.
				mDownloadedHighlights = true;
				checkIfHighlightsCityManagersDownloaded();
			}
		});

		asyncGetISRequestor.run();

		// Its outcome is not inspected, only that it finished; saveHighlights afterwards reads the
		// current city manager through CityManager.getCurrentCityManager.
		CityManagersLoader cityManager = new CityManagersLoader(mContext, mCityId, new GenericResponseCodeListener() {

			@Override
			public void onError(int statusCode) {
				mDownloadedCityManagers = true;
				checkIfHighlightsCityManagersDownloaded();
			}

			@Override
			public void onSuccess() {
				mDownloadedCityManagers = true;
				checkIfHighlightsCityManagersDownloaded();
			}
		});

		cityManager.run();
	}

	/**
	 * Called after each of the two callbacks and proceeds only on the second, in either order.
	 * Example: highlights arrive first, giving flags (true, false) and nothing happens; then
	 * managers arrive, giving (true, true), so the data is saved, the stage-1 notice is sent and
	 * favorites are requested.
	 */
	private void checkIfHighlightsCityManagersDownloaded() {
		if (mDownloadedCityManagers && mDownloadedHighlights) {
			if (mStreamHighlights == null) {
				notifyResponseListener(false);
			} else {
				// saveHighlights catches and logs its own errors, so stage 1 is reported and
				// favorites are fetched even if parsing or storing failed.
				saveHighlights();
				// notify that step 1 has finished downloading
				notifyHighlightStep1Downloaded();
				getHighlightFavorites();
			}
		}
	}

	private void getHighlightFavorites() {
		if (mContext == null || mCityId == -1) {
			notifyResponseListener(false);
			return;
		}

		// The city id is sent as a request parameter to the URL stored under the settings key
		// "highlightVarsUrl".
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", Integer.toString(mCityId));

		AsyncGetISRequestor asyncGetISRequestor = new AsyncGetISRequestor(mContext,
				SettingsLoader.getInstance(mContext).getSettingsValue("highlightVarsUrl"), params, new FetchInputStreamListener() {

					@Override
					public void onInputStreamAvailable(InputStream is) {
						mStreamHighlightInfo = is;
						parseHighlightFavorites();
					}

					@Override
					public void onInputStreamNotAvailable(int responseCode) {
						notifyResponseListener(false);
					}
				});

		asyncGetISRequestor.run();
	}

	private void notifyResponseListener(boolean success) {
		// Success maps to 200 and failure to -1; the code reaches the listener only through
		// onError.
		notifyResponseListener(success, success ? 200 : -1);
	}

	private void notifyResponseListener(boolean success, int statusCode) {
		if (mResponseListener != null) {
			if (success) {
				mResponseListener.onSuccess();
			} else {
				mResponseListener.onError(statusCode);
			}
		}
	}

	/**
	 * Each highlight in mHighlights gets the favorite whose highlight id matches
	 * case-insensitively; if several match, the last one wins. Every highlight row is then updated
	 * without _id and photo_thumb_url, whether or not it matched.
	 */
	private void parseHighlightFavorites() {
		boolean success = false;
		try {
			Serializer serializer = new Persister();
			HFavorites favorites = serializer.read(HFavorites.class, mStreamHighlightInfo);

			for (HItem highlight : mHighlights.getData()) {
				for (HFavorite favorite : favorites.getData()) {
					if (favorite.getHighlightId().equalsIgnoreCase(highlight.getHighlightId())) {
						highlight.setHighlightInfo(favorite);
					}
				}
			}
			int counter = 0;
			ContentResolver resolver = mContext.getContentResolver();
			for (HItem item : mHighlights.getData()) {
				ContentValues cv = item.getContentValuesExcept(mContext, "_id", "photo_thumb_url");
				resolver.update(HItem.getContentUriForHighlightId(mContext, item.getHighlightId()), cv, null, null);
				counter++;
			}
			Utils.doLog("h favorites updated: " + counter);

			success = true;
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			// release resources
			if (mStreamHighlightInfo != null) {
				try {
					mStreamHighlightInfo.close();
				} catch (Exception e) {
				}
			}
		}

		// Runs after the finally block, so the stream is already closed when the listener is
		// called; any exception above makes this a failure.
		notifyResponseListener(success);
	}

	/**
	 * Parses the highlights XML, using DateFormatTransformer for Date fields, and syncs it with
	 * the rows stored for mCityId: matching ids are updated, new ones are queued for bulk insert,
	 * and leftovers are deleted. Example: feed A,B against stored B,C gives A inserted, B updated,
	 * C deleted.
	 */
	private void saveHighlights() {
		try {
			// register the date transformer
			RegistryMatcher matcher = new RegistryMatcher();
			matcher.bind(Date.class, new DateFormatTransformer());
			Serializer serializer = new Persister(matcher);

			mHighlights = serializer.read(HItems.class, mStreamHighlights);

			ContentResolver resolver = mContext.getContentResolver();
			CityManager cm = CityManager.getCurrentCityManager(mContext, CityManager.PROJECTION_ALL_DATA);

			int inserted = 0, updated = 0, deleted = 0, picturesInserted = 0, tInserted = 0, tUpdated = 0, cmAdded = 0;
			List<HItem> dbHighlightList = HItem.getAll(mContext, HItem.getContentUriByCityId(mContext, mCityId), HItem.getQualifiedColumnsForList(false));
			List<ContentValues> cvItemsInsertList = new ArrayList<ContentValues>();
			List<ContentValues> cvPicturesInsertList = new ArrayList<ContentValues>();

			for (HItem highlight : mHighlights.getData()) {
				boolean updateCandidate = false;

				// check if the downloaded highlight is already in the database
				for (HItem dhl : dbHighlightList) {
					// if so then remove it from the database list
					if (highlight.getHighlightId().equalsIgnoreCase(dhl.getHighlightId())) {
						// Removing the match leaves the list holding only rows missing from the
						// feed, which deleteOldRows removes later. The break right after stops the
						// for-each loop from continuing over the changed list.
						dbHighlightList.remove(dhl);
						updateCandidate = true;
						break;
					}
				}

				// check cm item
				if (cm.getHighlights() != null && cm.getHighlights().contains(String.valueOf(highlight.getId()))) {
					highlight.getTravellingTypes().add(Integer.valueOf(556));
					cmAdded++;
				}

				// if the item is already in the db then only update it
				if (updateCandidate) {
					// Updates leave out photo_thumb_url as well, whereas inserts exclude only _id.
					ContentValues cv = highlight.getContentValuesExcept(mContext, "_id", "photo_thumb_url");
					resolver.update(HItem.getContentUriForHighlightId(mContext, highlight.getHighlightId()), cv, null, null);
					updated++; // count updates
				} else {
					cvItemsInsertList.add(highlight.getContentValuesExcept(mContext, "_id"));
					inserted++; // count inserts
				}

				// delete all stored photos
				resolver.delete(HPhoto.getContentUri(mContext), null, null);

				// add pictures for highlight
				for (HPhoto photo : highlight.getPhotos()) {
					// Photos are linked to their highlight by highlight id, which is set here
					// because they arrive nested inside the parsed item.
					photo.setHighlightId(highlight.getHighlightId());
					cvPicturesInsertList.add(photo.getContentValuesExcept("_id"));
					picturesInserted++;
				}
			}

			// do bulk insert!!!
			if (!cvItemsInsertList.isEmpty()) {
				ContentValues[] array = new ContentValues[cvItemsInsertList.size()];
				resolver.bulkInsert(HItem.getContentUri(mContext), cvItemsInsertList.toArray(array));
			}

			if (!cvPicturesInsertList.isEmpty()) {
				ContentValues[] array = new ContentValues[cvPicturesInsertList.size()];
				resolver.bulkInsert(HPhoto.getContentUri(mContext), cvPicturesInsertList.toArray(array));
			}

			// delete obsolete highlights
			deleteOldRows(dbHighlightList, resolver);
			// Taken from the size of the leftover list, so it counts rows passed to deletion, not
			// deletions confirmed by the resolver.
			deleted = dbHighlightList.size();

			String msg = "h: inserted " + inserted + " updated " + updated + " old size " + deleted + " picture inserted " + picturesInserted + " all  " + cvPicturesInsertList.size()
					+ " info updated " + tUpdated + " inserted " + tInserted + " all  " + cvPicturesInsertList.size();
			Utils.doLog(msg);
			Utils.doLog("cm: higlights added: " + cmAdded);

			List<HPhoto> dbHighlightPhotosList = HPhoto.getAll(mContext, HPhoto.getContentUri(mContext), "_id", "highlight_id");
			Utils.doLog("dbHighlightPhotosList > " + dbHighlightPhotosList.size());
		} catch (Exception e) {
			// Errors are only logged; the caller cannot tell whether saving succeeded.
			Utils.doLogException(e);
		} finally {
			// release resources
			if (mStreamHighlights != null) {
				try {
					mStreamHighlights.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * For each obsolete highlight, its downloaded thumbnail and full photo files are deleted if
	 * present, then its row is deleted by highlight id. An exception stops the remaining deletions
	 * and is only logged.
	 */
	public void deleteOldRows(List<HItem> dbHighlightList, ContentResolver resolver) {
		try {
			for (HItem toDelete : dbHighlightList) {
				for (HPhoto photo : toDelete.getPhotos()) {
					File thumbFile = ImgLoader.getDownloadedFile(mContext, photo.getPhotoThumbUrl());
					if (thumbFile != null && thumbFile.exists()) {
						thumbFile.delete();
					}

					File photoFile = ImgLoader.getDownloadedFile(mContext, photo.getPhotoUrl());
					if (photoFile != null && photoFile.exists()) {
						photoFile.delete();
					}
				}

				resolver.delete(HItem.getContentUriForHighlightId(mContext, toDelete.getHighlightId()), null, null);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Writes every in-memory highlight back with the same exclusions used for updates in
	 * saveHighlights and counts the rows attempted.
	 */
	private void updateHighlights() {
		try {
			int updated = 0;
			ContentResolver resolver = mContext.getContentResolver();
			for (HItem highlight : mHighlights.getData()) {
				ContentValues cv = highlight.getContentValuesExcept(mContext, "_id", "photo_thumb_url");
				resolver.update(HItem.getContentUriForHighlightId(mContext, highlight.getHighlightId()), cv, null, null);
				updated++; // count updates
			}

			Utils.doLog("h attributes inserted: " + updated);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Sent between saving the highlights and requesting favorites, so the listener can use stored
	 * highlights before the favorite data is merged.
	 */
	private void notifyHighlightStep1Downloaded() {
		if (mResponseListener != null) {
			mResponseListener.onSuccessStage1();
		}
	}
}
