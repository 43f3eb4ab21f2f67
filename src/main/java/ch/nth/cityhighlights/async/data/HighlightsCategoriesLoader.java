/*
 * Fetches two server documents in turn, highlight categories and then travelling types, mirrors
 * each into content-provider tables, then seeds or refreshes season categories and reports one
 * outcome to a listener. loadAllCategories starts a chain in which each request's success callback
 * stores its stream in a field and starts the next step; the second callback starts a background
 * ParseData task that reads both stored streams. Each sync parses XML with Simple XML and matches
 * parsed items to database rows by id. It updates the matches, bulk-inserts the new items and
 * deletes the rows left unmatched. Display names come from the localization plist dictionary.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.highlight.categories.HCategories;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.seasons.SeasonCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingFakeCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingTypes;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * To request filter data from the server and persist.
 */
public class HighlightsCategoriesLoader {

	// Passed in.
	private GenericResponseCodeListener mResponseListener;
	/**
	 * Used by every step, including the background task; a null context makes the request methods
	 * return without ever notifying the listener.
	 */
	private Context mContext;

	/**
	 * Filled by the first request's callback and read only by ParseData, so it is set before the
	 * second request starts.
	 */
	private InputStream mStreamHighlightCategories;
	private InputStream mStreamTravellingTypes;

	public HighlightsCategoriesLoader(Context context,
			GenericResponseCodeListener reponseListener) {

		this.mContext = context;
		this.mResponseListener = reponseListener;
	}

	/**
	 * Returns the parsed categories after syncing them into the category and subcategory tables; a
	 * null stream returns an empty HCategories without touching the database.
	 */
	public static HCategories parseHighlightCategories(Context context,
			InputStream inputStream) {
		Serializer serializer = new Persister();
		HCategories data = new HCategories();
		if (inputStream == null) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
			return data;
		}

		try {
			int nInserted = 0;
			int nUpdated = 0;
			int nDeleted = 0;
			int nInsertedSub = 0;
			int nUpdatedSub = 0;
			int nDeletedSub = 0;
			ContentResolver cr = context.getContentResolver();
			NSDictionary mLocalizations = LocalizationLoader.getInstance(
					context).getLocalizations();

			// Parsing happens before any database work, so malformed XML throws before any row is
			// changed.
			data = serializer.read(HCategories.class, inputStream);
			// if first category is not highlight category, we add this
			if (data.getCategories().size() > 0
					&& data.getCategories().get(0).getCategoryId() != -1) {
				// Prepends a category with id -1 and category id -1 unless the list already starts
				// with one; for example a list starting with category id 5 gains this entry at
				// index 0, and an empty list gets nothing.
				HCategory cat = new HCategory(-1,
						-1, "", "HIGHLIGHT",
						false, false);
				data.getCategories().add(0, cat);
			}
			// These lists act as the set of unmatched rows: each match is removed, and whatever
			// remains after the loop is deleted below. An empty category table marks the first
			// load.
			List<HCategory> dbCategories = HCategory.getAll(context, false,
					HCategory.PROJECTION_ALL_DATA);
			List<HSubcategory> dbSubcategories = HSubcategory.getAll(context,
					HSubcategory.PROJECTION_ALL_DATA);
			// if app install first time, we set all init value for category.
			boolean isFirstLoad = dbCategories.size() == 0;
			// get localized text for selectAll string.
			final String selectAll = PlistParser.getStringProperty(
					mLocalizations, "Filter.SelectAll");

			List<ContentValues> insertCategories = new ArrayList<ContentValues>();
			List<ContentValues> insertSubCat = new ArrayList<ContentValues>();

			for (HCategory cate : data.getCategories()) {

				boolean existInDb = false;
				for (HCategory dbCat : dbCategories) {
					if (cate.getId() == dbCat.getId()) {
						// Breaking right after the removal leaves the inner loop at once, so the
						// list is never iterated after it changes.
						dbCategories.remove(dbCat);
						existInDb = true;
						break;
					}
				}
				// The id -1 entry takes the select-all text; every other category is looked up
				// under its id, so id 12 reads key "Category.12".
				String categoryName = selectAll;
				if (cate.getCategoryId() != -1) {
					categoryName = PlistParser.getStringProperty(
							mLocalizations,
							String.format("Category.%d", cate.getId()));
				}

				cate.setCategoryName(categoryName);
				// NOTE: on the first load, initialize the selection from the
				// category's checked state.
				if (isFirstLoad) {
					// Only on first load are selection flags derived from the parsed checked
					// state; later loads keep the stored flags because updates exclude those
					// columns.
					cate.setSelected(cate.isChecked());
					cate.setCouponSelected(true);
				}

				if (existInDb) {
					// Updates skip _id, selected and coupon_selected so a user's choices survive a
					// refresh; inserts skip only _id, so new rows carry the flags held by the
					// parsed object.
					ContentValues contentValues = cate.getContentValuesExcept(
							"_id", "selected",
							"coupon_selected");
					nUpdated += cr.update(
							HCategory.getContentUriById(context, cate.getId()),
							contentValues, null, null);
				} else {
					insertCategories.add(cate.getContentValuesExcept("_id"));
				}

				// loop for sub categories.
				for (HSubcategory subCat : cate.getSubcategories()) {
					// The parent link is set before content values are built so the stored row
					// points at its category.
					subCat.setParentId(cate.getId());
					final String subCatName = PlistParser.getStringProperty(
							mLocalizations,
							String.format("Category.%d", subCat.getId()));
					subCat.setSubcategoryName(subCatName);
					if (isFirstLoad) {
						// On first load subcategories inherit their parent's checked state, not
						// their own.
						subCat.setSelected(cate.isChecked());
						subCat.setCouponSelected(true);
					}
					boolean existSubCat = false;
					// Matching runs against every stored subcategory regardless of parent, so a
					// subcategory moved to another category is updated rather than reinserted.
					for (HSubcategory itemDb : dbSubcategories) {
						if (subCat.getId() == itemDb.getId()) {
							dbSubcategories.remove(itemDb);
							existSubCat = true;
							break;
						}
					}
					if (existSubCat) {
						ContentValues contentValues = subCat
								.getContentValuesExcept("_id",
										"selected",
										"coupon_selected");
						nUpdatedSub += cr.update(HSubcategory.getContentUriById(
								context, subCat.getId()), contentValues, null,
								null);
					} else {
						insertSubCat.add(subCat
								.getContentValuesExcept("_id"));
					}
				}
				// end loop.
			}

			// One bulk insert per table; the counts are what the provider reports.
			if (!insertCategories.isEmpty()) {
				ContentValues[] array = new ContentValues[insertCategories
						.size()];
				ContentValues[] result = insertCategories.toArray(array);
				nInserted = cr.bulkInsert(HCategory.getContentUri(context),
						result);
			}

			if (!insertSubCat.isEmpty()) {
				ContentValues[] array = new ContentValues[insertSubCat.size()];
				ContentValues[] result = insertSubCat.toArray(array);
				nInsertedSub = cr.bulkInsert(HSubcategory.getContentUri(context), result);
			}

			// Delete old categories after bulk insert.
			for (HCategory deletedCat : dbCategories) {
				// Deletes run after the inserts and remove only rows whose id no longer appears in
				// the server data.
				nDeleted += cr.delete(
						HCategory.getContentUriById(context, deletedCat.getId()),
						null, null);
			}

			// Delete old sub categories after bulk insert.
			for (HSubcategory s : dbSubcategories) {
				nDeletedSub += cr.delete(
						HSubcategory.getContentUriById(context, s.getId()),
						null, null);
			}

			Utils.doLog("hcategory inserted: " + nInserted + ",\t updated "
					+ nUpdated + ",\t deleted " + nDeleted);
			Utils.doLog("subcategory inserted " + nInsertedSub
					+ ",\t updated " + nUpdatedSub + ",\t deleted " + nDeletedSub);

			inputStream.close();
		} catch (Exception ex) {
			Utils.doLogException(ex);
			// Wrapping the failure lets ParseData's catch see it and report failure to the
			// listener.
			throw new RuntimeException(ex);
		} finally {
			// The stream is closed in every case, including after a parse or provider exception.
			// Exceptions are logged and rethrown to the caller.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return data;
	}

	/**
	 * Returns the parsed travelling types, with an extra entry appended, after syncing grouped
	 * categories and types; a null stream returns an empty TravellingTypes.
	 */
	public static TravellingTypes parseTravellingTypes(Context context,
			InputStream inputStream) {
		Serializer serializer = new Persister();
		TravellingTypes type = new TravellingTypes();
		if (inputStream == null) {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
			return type;
		}
		try {
			type = serializer.read(TravellingTypes.class, inputStream);
			NSDictionary mLocalizations = LocalizationLoader.getInstance(
					context).getLocalizations();
			// NOTE: manually add the "from city manager" entry.
			ContentResolver cr = context.getContentResolver();
			// Builds a synthetic type with id 556 and parent 0, named from key
			// "Filter.More.FromCityManager", and adds it before grouping so it is grouped like the
			// server types.
			TravellingType customFromCm = new TravellingType();
			customFromCm
					.setId(556);
			customFromCm
					.setTravellingId(556);
			customFromCm.setHidden(false);
			customFromCm.setTravellingName(PlistParser.getStringProperty(
					mLocalizations, "Filter.More.FromCityManager"));
			customFromCm.setParentId(0);
			type.getData().add(customFromCm);

			int nInsertedTravellingCat = 0;
			int nInsertTravellingType = 0;
			int nUpdatedTravellingCat = 0;
			int nUpdatedTravellingType = 0;
			int nDeleteTravellingCat = 0;
			int nDeleteTravellingType = 0;

			List<ContentValues> insertTravellingCat = new ArrayList<ContentValues>();
			List<ContentValues> insertTravellingType = new ArrayList<ContentValues>();

			// Consumed like the lists in the highlight sync: matches are removed and leftovers are
			// deleted after the inserts.
			List<TravellingFakeCategory> dbCats = TravellingFakeCategory.getAll(context, false, TravellingFakeCategory.PROJECTION_ALL_DATA);
			List<TravellingType> dbTry = TravellingType.getAll(context,TravellingType.PROJECTION_ALL_DATA);

			// fake travelling category to store in db.
			List<TravellingFakeCategory> cats = TravellingType.generateTravellingWithCats(context, type.getData());

			// loop categories
			for (TravellingFakeCategory c : cats) {
				// The categories come from grouping the types, and each title is looked up under
				// "Travelling.Category.<id>".
				boolean exist = false;
				for (TravellingFakeCategory i : dbCats) {
					if (c.getId() == i.getId()) {
						dbCats.remove(i);
						exist = true;
						break;
					}
				}

				c.setTitle(PlistParser.getStringProperty(
						mLocalizations,
						String.format("Travelling.Category.%d", c.getId())));

				if (exist) {
					// Category updates exclude only _id, so every other stored column is replaced.
					ContentValues cValues = c.getContentValuesExcept("_id");
					nUpdatedTravellingCat += cr.update(
							TravellingFakeCategory.getContentUriById(context,
									c.getId()), cValues, null, null);
				} else {
					insertTravellingCat.add(c.getContentValuesExcept("_id"));
				}

				// NOTE: Loop types
				for (TravellingType t : c.getTravellingTypes()) {
					// The flag is reset for each type because it is shared with the category match
					// above.
					exist = false;
					for (TravellingType i : dbTry) {
						if (t.getId() == i.getId()) {
							dbTry.remove(i);
							exist = true;
							break;
						}
					}
					// Overrides the parent with the grouping category's id, including the parent 0
					// set on the synthetic entry.
					t.setParentId(c.getId());

					String name = PlistParser.getStringProperty(
							mLocalizations,
							String.format("Travelling.%d", t.getId()));
					// The synthetic entry keeps the name from its own key instead of
					// "Travelling.556".
					if (t.getId() == 556) {
						name = PlistParser.getStringProperty(mLocalizations,
								"Filter.More.FromCityManager");
					}
					t.setTravellingName(name);
					if (exist) {
						// Types keep their stored selected column on update.
						ContentValues cValues = t.getContentValuesExcept(
								"_id", "selected");
						nUpdatedTravellingType += cr.update(
								TravellingType.getContentUriById(context,
										t.getId()), cValues, null, null);
					} else {
						insertTravellingType.add(t.getContentValuesExcept("_id"));
					}
				}
			}

			// Inserts run before deletes, matching the highlight sync.
			if (!insertTravellingCat.isEmpty()) {
				ContentValues[] array = new ContentValues[insertTravellingCat.size()];
				ContentValues[] result = insertTravellingCat.toArray(array);
				nInsertedTravellingCat = cr.bulkInsert(
						TravellingFakeCategory.getContentUri(context), result);
			}
			if (!insertTravellingType.isEmpty()) {
				ContentValues[] array = new ContentValues[insertTravellingType
						.size()];
				ContentValues[] result = insertTravellingType
						.toArray(array);
				nInsertTravellingType = cr.bulkInsert(
						TravellingType.getContentUri(context), result);
			}

			for (TravellingFakeCategory dbItem : dbCats) {
				nDeleteTravellingCat += cr.delete(TravellingFakeCategory
						.getContentUriById(context, dbItem.getId()), null,
						null);
			}
			for (TravellingType item : dbTry) {
				nDeleteTravellingType += cr
						.delete(TravellingType.getContentUriById(context,
								item.getId()), null, null);
			}

			Utils.doLog("travelType inserted: "
					+ (nInsertTravellingType) + ",\t updated "
					+ (nUpdatedTravellingType) + ",\t deleted "
					+ (nDeleteTravellingType));
			Utils.doLog("travelCategory inserted: " + (nInsertedTravellingCat)
					+ ",\t updated " + nUpdatedTravellingCat + ",\t deleted "
					+ (nDeleteTravellingCat));

			inputStream.close();
		} catch (Exception ex) {
			// Failures here are only logged, so the returned object may be partly processed and
			// ParseData still counts this step as done.
			Utils.doLogException(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return type;
	}

	/**
	 * Without a listener nothing is fetched, since the outcome could not be reported.
	 */
	public void loadAllCategories() {

		if (mResponseListener == null) {
			return;
		}
		getHighlightCategories();
	}

	/**
	 * The URL comes from the settings value "highlightCategories" with no parameters; the result
	 * arrives through the listener callbacks.
	 */
	private void getHighlightCategories() {

		if (mContext == null) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext,
				SettingsLoader.getInstance(mContext).getSettingsValue(
						"highlightCategories"), params,
				new FetchInputStreamListener() {

					@Override
					public void onInputStreamAvailable(InputStream inputStream) {
						// Keep the input stream.
						mStreamHighlightCategories = inputStream;
						// The second request starts only after this stream arrives, so both fields
						// are set before parsing begins.
						loadTravellingTypes();
					}

					@Override
					public void onInputStreamNotAvailable(int responseCode) {
						// Failure case.
						notifyResponseListener(false, responseCode);
					}
				});
		// run() is called directly on the requestor.
		requestor.run();
	}

	private void loadTravellingTypes() {

		if (mContext == null) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// Same pattern with the "travellingTypes" setting; any failure code goes to the listener
		// and ends the chain.
		AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext,
				SettingsLoader.getInstance(mContext).getSettingsValue(
						"travellingTypes"), params,
				new FetchInputStreamListener() {

					@Override
					public void onInputStreamAvailable(InputStream inputStream) {
						// Keep the input stream.
						mStreamTravellingTypes = inputStream;

						// Parse both streams in the background.
						new ParseData().execute();

					}

					@Override
					public void onInputStreamNotAvailable(int responseCode) {
						// Failure case.
						notifyResponseListener(false, responseCode);
					}
				});
		requestor.run();
	}

	/**
	 * Maps success to 200 and failure to -1; only the failure code reaches onError.
	 */
	private void notifyResponseListener(boolean success) {
		notifyResponseListener(success, (success ? 200 : -1));
	}

	private void notifyResponseListener(boolean success, int responseCode) {
		if (mResponseListener != null) {
			if (success) {
				mResponseListener.onSuccess();
			} else {
				mResponseListener.onError(responseCode);
			}
		}
	}

	/**
	 * This runs the three database syncs off the UI thread and reports on it. The highlight
	 * category parse rethrows its failures; the other steps catch their own, so success here
	 * reflects that parse and the final closes.
	 */
	private class ParseData extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Stays false unless all three steps and both explicit closes finish without throwing.
		 */
		private Boolean successful = false;
		@Override
		protected Boolean doInBackground(Void... paramses) {

			try {
				// Runs first, and its RuntimeException skips the travelling and season syncs.
				parseHighlightCategories(mContext, mStreamHighlightCategories);
				parseTravellingTypes(mContext, mStreamTravellingTypes);
				insertSeasonCategories();

				// If either close throws, successful stays false even though the syncs have
				// finished.
				mStreamHighlightCategories.close();
				mStreamTravellingTypes.close();
				successful = true;
			} catch (Exception ex) {
				Utils.doLogException(ex);
			} finally {
				// Closes again in every case, ignoring errors, so the streams are released even
				// after a failure.
				if (mStreamHighlightCategories != null) {
					try {
						mStreamHighlightCategories.close();
					} catch (Exception ignored) {}
				}
				if (mStreamTravellingTypes != null) {
					try {
						mStreamTravellingTypes.close();
					} catch (Exception ignored) {}
				}

			}
			return successful;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so the listener is called there.
			super.onPostExecute(result);

			// Inform the listener of the result.
			notifyResponseListener(result);
		}
	}

	/**
	 * With stored rows, rewrites each one with its own values minus _id and the selection columns,
	 * so names are not re-localized. With an empty table, it inserts seasons 0 and 1 named from
	 * "Season.0" and "Season.1" with both flags false. Failures are only logged.
	 */
	private void insertSeasonCategories() {
		try {
			int nInserted = 0;
			int nUpdated = 0;
			ContentResolver cr = mContext.getContentResolver();
			List<SeasonCategory> dbData = SeasonCategory.getAll(mContext, SeasonCategory.PROJECTION_ALL_DATA);
			NSDictionary mLocalizations = LocalizationLoader.getInstance(
					mContext).getLocalizations();

			if (dbData.size() > 0) {
				for (int i = 0; i < dbData.size(); i++) {
					SeasonCategory item = dbData.get(i);
					// Null entries are skipped rather than failing the whole update.
					if (item == null) {
						continue;
					}
					ContentValues contentValues = item.getContentValuesExcept(
							"_id", "selected",
							"coupon_selected");
					nUpdated += cr.update(SeasonCategory.getContentUriById(
							mContext, item.getId()), contentValues, null, null);
				}
			} else {
				int[] seasonIds = { 0, 1 };
				for (int i = 0; i < seasonIds.length; i++) {
					int id = seasonIds[i];
					final String subCatName = PlistParser.getStringProperty(
							mLocalizations,
							String.format("Season.%d", id));

					// The id is passed as a string, so season 0 becomes "0".
					SeasonCategory season = new SeasonCategory(String.valueOf(id), subCatName, false, false);

					ContentValues contentValues = season.getContentValuesExcept("_id");

					cr.insert(SeasonCategory.getContentUri(mContext), contentValues);
					// Counts each insert call, whatever the provider returns.
					nInserted++;
				}
			}
			Utils.doLog("season category inserted: " + nInserted
					+ ",\t updated " + nUpdated);

		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
	}

}
