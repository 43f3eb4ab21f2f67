/*
 * Fetches the city managers of one city from a settings-configured URL with a cityId parameter,
 * parses the XML into CityManagers, and writes them, along with the souvenirs, hobbies,
 * good-to-know entries, transport maps and both kinds of addresses they carry, into
 * content-provider tables before reporting to the listener. The flow runs from run through
 * downloadCityManagers to the requestor callback, which stores the stream in a field, then
 * ParseData, saveCityManagers, and one success or error callback. For managers, souvenirs,
 * hobbies, good-to-know entries and transport maps, rows already present are matched by id and
 * updated, new ones are inserted, and present rows left unmatched are deleted. The two address
 * tables are cleared and filled again from the response.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.citymanagers.CityManagers;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnow;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnowAddress;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.models.hobbies.Hobby;
import ch.nth.cityhighlights.models.souvenirs.Souvenir;
import ch.nth.cityhighlights.models.souvenirs.SouvenirAddress;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.core.Persister;

public class CityManagersLoader {
	private Context mContext;
	private GenericResponseCodeListener mResponseListener;
	private CityManagers mCityManagers = new CityManagers();
	/**
	 * Appended as the cityId query parameter on every request; no value suppresses it.
	 */
	private int mCityId;
	private InputStream mStreamCityManagers;

	public CityManagersLoader(Context context, int cityId, GenericResponseCodeListener listener) {
		this.mContext = context;
		this.mResponseListener = listener;
		this.mCityId = cityId;
	}

	public void run() {
		// With no listener or no context the method returns without downloading or calling back.
		if (mResponseListener == null) return;
		if (mContext == null) return;

		downloadCityManagers();
	}

	private void downloadCityManagers() {
		try {
			SettingsLoader loaderSettings = SettingsLoader.getInstance(mContext);
			String uriCityGuide = loaderSettings.getSettingsValue("cityManagers");

			Uri.Builder uri = Uri.parse(uriCityGuide).buildUpon();

			// For city 12 the request URL is the settings value plus cityId=12.
			uri.appendQueryParameter("cityId", String.valueOf(mCityId));

			new AsyncGetISRequestor(mContext, uri.toString(), null, new FetchInputStreamListener() {

				public void onInputStreamAvailable(InputStream stream) {
					mStreamCityManagers = stream;
					ParseData();
				}

				public void onInputStreamNotAvailable(int errorCode) {
					notifyResponseListener(false, errorCode);
				}

			}).run();

		} catch (Exception e) {
			// Exceptions thrown while building or starting the request are reported as onError
			// with HTTP_OK, so that code marks a local failure.
			Utils.doLogException(e);
			notifyResponseListener(false);
		}
	}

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
		// Becomes true once saveCityManagers returns; that method catches and logs its own
		// exceptions, so a failed save is still reported as success.
		Boolean success = false;
		try {
			Persister ser = new Persister();
			mCityManagers = ser.read(CityManagers.class, mStreamCityManagers);
			saveCityManagers();
			success = true;
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			// Closes the stream on every path, including a parse failure; exceptions from close
			// are dropped.
			if (mStreamCityManagers != null)
			{
				try{ mStreamCityManagers.close(); }catch(Exception ex){}
			}
		}

		notifyResponseListener(success);
	}

	private void saveCityManagers() {
		try {
			ContentResolver resolver = mContext.getContentResolver();

			int insertCount = 0;
			int updateCount = 0;

			// ***** cityManagers *****
			List<CityManager> currentCityManagers = CityManager.getAll(mContext, CityManager.getContentUri(mContext), "_id", "id");
			// Only inserts go into this list; matched managers are updated inside the loop, and
			// currentCityManagers, loaded just above, loses each matched entry so that what is
			// left at the end gets deleted.
			List<ContentValues> cityManagersAdd = new ArrayList<ContentValues>();

			// ***** souvenirs *****
			List<Souvenir> currentSouvenirs = Souvenir.getAll(mContext, Souvenir.getContentUri(mContext), Souvenir.PROJECTION_ALL_DATA);
			// Keyed by server id, so an item with the same id under two managers is inserted once,
			// with the values seen last.
			HashMap<Integer, ContentValues> toAddSouvenirValues = new HashMap<Integer, ContentValues>();
			// Duplicates here collapse only if Souvenir's equals and hashCode treat them as equal.
			Set<Souvenir> toUpdateSouvenirs = new HashSet<Souvenir>();
			// Filled during the update pass below and consulted by deleteOldSouvenirs; ids that
			// are only inserted never enter it.
			Set<Integer> SouvenirIdsToRemain = new HashSet<Integer>();

			// ***** souvenirAddress *****
			resolver.delete(SouvenirAddress.getContentUri(mContext), null, null);
			// The address table is cleared just above, before any server data is written, and
			// refilled only when the run reaches its bulk insert further down. ContentValues
			// compares its contents in equals, so identical addresses are inserted once.
			Set<ContentValues> toAddSouvenirAddressValues = new HashSet<ContentValues>();

			// ***** goodToKno address *****
			resolver.delete(GoodToKnowAddress.getContentUri(mContext), null, null);
			// Same wipe-and-refill rule as the souvenir addresses, cleared by the delete just
			// above.
			Set<ContentValues> toAddGoodToKnowAddressValues = new HashSet<ContentValues>();

			// ***** h0bbies *****
			List<Hobby> currentHobbys = Hobby.getAll(mContext, Hobby.getContentUri(mContext), Hobby.PROJECTION_ALL_DATA);
			HashMap<Integer, ContentValues> toAddHobbyValues = new HashMap<Integer, ContentValues>();
			Set<Hobby> toUpdateHobbys = new HashSet<Hobby>();
			Set<Integer> HobbyIdsToRemain = new HashSet<Integer>();


			// ***** goodToKnow *****
			List<GoodToKnow> currentGoodToKnows = GoodToKnow.getAll(mContext, GoodToKnow.getContentUri(mContext), GoodToKnow.PROJECTION_ALL_DATA);
			List<TransportMap> currentTransportMaps = TransportMap.getAll(mContext, TransportMap.getContentUri(mContext), TransportMap.PROJECTION_ALL_DATA);
			HashMap<Integer, ContentValues> toAddGoodToKnowValues = new HashMap<Integer, ContentValues>();
			HashMap<Integer, ContentValues> toAddTransportMapValues = new HashMap<Integer, ContentValues>();
			Set<GoodToKnow> toUpdateGoodToKnows = new HashSet<GoodToKnow>();
			Set<TransportMap> toUpdateTransportMaps = new HashSet<TransportMap>();
			Set<Integer> GoodToKnowIdsToRemain = new HashSet<Integer>();
			Set<Integer> TransportMapIdsToRemain = new HashSet<Integer>();

			// Each manager's nested lists may be null and are then skipped; matching is a linear
			// scan of the baseline list per item, so the cost grows with both sizes.
			for (CityManager cityManagerFromServer : mCityManagers.getData()) {

				if (cityManagerFromServer.getSouvenirObjects() != null)
				{
					for (Souvenir souvenir : cityManagerFromServer.getSouvenirObjects())
					{
						boolean mFound = false;
						for (Souvenir currentSouvenir : currentSouvenirs) {
							// Matches are not removed from currentSouvenirs; which souvenirs get
							// deleted is decided later from the ids kept in SouvenirIdsToRemain.
							if (currentSouvenir.getId() == souvenir.getId()) {
								mFound = true;
								break;
							}

						}
						if (mFound) {
							toUpdateSouvenirs.add(souvenir);
						} else {
							toAddSouvenirValues.put(souvenir.getId(), souvenir.getContentValuesExcept(mContext, "_id"));
						}
						if (souvenir.getAddresses() != null) {
							for (SouvenirAddress address : souvenir.getAddresses()) {
								// Each address is tagged with its souvenir's id before its values
								// are taken, which links the rebuilt address rows to their
								// souvenir.
								address.setSouvenirId(souvenir.getId());
								toAddSouvenirAddressValues.add(address.getContentValuesExcept(mContext, "_id"));
							}

						}
					}
				}

				if (cityManagerFromServer.getHobbyObjects()!=null)
				{
					for (Hobby hobby : cityManagerFromServer.getHobbyObjects())
					{
						boolean mFound = false;
						for (Hobby currentHobby : currentHobbys) {
							if (currentHobby.getId() == hobby.getId()) {
								mFound = true;
								break;
							}

						}
						if (mFound) {
							toUpdateHobbys.add(hobby);
						} else {
							toAddHobbyValues.put(hobby.getId(), hobby.getContentValuesExcept("_id"));
						}
					}
				}

				if (cityManagerFromServer.getGoodToKnowObjects() != null) {
					List<String> newGoodTToKnowIdList = new ArrayList<String>();
					for (GoodToKnow newGoodToKnow : cityManagerFromServer.getGoodToKnowObjects()) {
						boolean mFound = false;
						for (GoodToKnow currentGoodToKnow : currentGoodToKnows) {
							if (currentGoodToKnow.getId() == newGoodToKnow.getId()) {
								mFound = true;
								break;
							}
						}
						if (mFound) {
							toUpdateGoodToKnows.add(newGoodToKnow);
						} else {
							toAddGoodToKnowValues.put(newGoodToKnow.getId(), newGoodToKnow.getContentValuesExcept(mContext, "_id"));
						}
						// The id is recorded whether the entry is new or matched, giving for
						// example ["3","8"] for entries 3 and 8 in server order.
						newGoodTToKnowIdList.add(String.valueOf(newGoodToKnow.getId()));
						
						List<GoodToKnowAddress> gtkAddresses = newGoodToKnow.getAddresses();
						if (gtkAddresses!=null)
						{
							for (GoodToKnowAddress gtkAddress : gtkAddresses)
							{
								// Tags each address with its entry's id before its values are
								// taken.
								gtkAddress.setGoodToKnowId(newGoodToKnow.getId());
								toAddGoodToKnowAddressValues.add(gtkAddress.getContentValuesExcept(mContext, "_id"));
							}
						}

					}
					// Runs before the manager's own values are built at the end of this loop
					// iteration, so those values are built with the new id list.
					cityManagerFromServer.setGoodToKnowIDs(newGoodTToKnowIdList);
				}

				if (cityManagerFromServer.getTransportMapObjects() != null) {
					List<String> newTransportMapIdList = new ArrayList<String>();
					for (TransportMap newTransportMap : cityManagerFromServer.getTransportMapObjects()) {
						boolean mFound = false;
						for (TransportMap currentTransportMap : currentTransportMaps) {
							if (currentTransportMap.getId() == newTransportMap.getId()) {
								mFound = true;
								break;
							}
						}
						if (mFound) {
							toUpdateTransportMaps.add(newTransportMap);
						} else {
							toAddTransportMapValues.put(newTransportMap.getId(), newTransportMap.getContentValuesExcept(mContext, "_id"));
						}
						newTransportMapIdList.add(String.valueOf(newTransportMap.getId()));

					}
					// Like the good-to-know list, set before the manager's values are built below.
					cityManagerFromServer.setTransportMapIDs(newTransportMapIdList);
				}

				// add cityManager to list
				boolean mFound = false;
				for (CityManager currentCityManager : currentCityManagers) {
					if (currentCityManager.getId() == cityManagerFromServer.getId()) {
						// Removing the match and breaking at once keeps the for-each from
						// advancing over the modified list; leftovers are deleted after the loop.
						currentCityManagers.remove(currentCityManager);
						mFound = true;
						break;
					}
				}
				if (mFound) {
					// Only _id is left out here, so the update rewrites every other column of the
					// matched manager.
					ContentValues values = cityManagerFromServer.getContentValuesExcept(mContext, "_id");
					Uri mCityManagerUri = CityManager.getContentUriByCityManagerId(mContext, cityManagerFromServer.getId());
					resolver.update(mCityManagerUri, values, null, null);
					updateCount++;
				} else {
					cityManagersAdd.add(cityManagerFromServer.getContentValuesExcept(mContext, "_id"));
					insertCount++;
				}

			}

			// ***** cityManagers *****
			if (!cityManagersAdd.isEmpty()) {
				ContentValues[] bulkContentValues = new ContentValues[cityManagersAdd.size()];
				resolver.bulkInsert(CityManager.getContentUri(mContext), cityManagersAdd.toArray(bulkContentValues));
			}

			// Deletes run after the inserts, on managers loaded before the loop and never matched,
			// so rows inserted in this run are not touched.
			deleteOldManagers(currentCityManagers, resolver);

			// ***** souvenirs *****
			int souvenirInsertCount = 0;
			if (!toAddSouvenirValues.isEmpty()) {
				ContentValues[] bulkContentValues = new ContentValues[toAddSouvenirValues.size()];
				souvenirInsertCount = resolver.bulkInsert(Souvenir.getContentUri(mContext), toAddSouvenirValues.values().toArray(bulkContentValues));
			}

			int tempId;
			// Updates run after the inserts; each updated id is added to the keep set that
			// deleteOldSouvenirs checks.
			for (Souvenir toUpdateSouvenir : toUpdateSouvenirs)
			{
				resolver.update(Souvenir.getContentUriForId(mContext, toUpdateSouvenir.getId()), toUpdateSouvenir.getContentValuesExcept(mContext, "_id"), null, null);

				tempId = toUpdateSouvenir.getId();
				SouvenirIdsToRemain.add(tempId);
			}
			// Only rows loaded before the inserts are examined, so new souvenirs survive although
			// their ids are not in the keep set; for baseline ids 1, 2, 3 and served ids 2, 4, row
			// 4 is inserted, 2 updated, and 1 and 3 deleted.
			deleteOldSouvenirs(currentSouvenirs, SouvenirIdsToRemain, resolver);


			// ***** souvenirs addresses *****
			int souvenirAddressesCount = 0;
			if (!toAddSouvenirAddressValues.isEmpty()) {
				ContentValues[] bulk = new ContentValues[toAddSouvenirAddressValues.size()];
				// Holds the number of rows bulkInsert reports as created, used only for the log.
				souvenirAddressesCount = resolver.bulkInsert(SouvenirAddress.getContentUri(mContext), toAddSouvenirAddressValues.toArray(bulk));
			}



			// ***** h0bbies *****
			int hobbyInsertCount = 0;
			if (!toAddHobbyValues.isEmpty()) {
				ContentValues[] bulkContentValues = new ContentValues[toAddHobbyValues.size()];
				hobbyInsertCount = resolver.bulkInsert(Hobby.getContentUri(mContext), toAddHobbyValues.values().toArray(bulkContentValues));
			}
			for (Hobby toUpdateHobby : toUpdateHobbys)
			{
				resolver.update(Hobby.getContentUriForId(mContext, toUpdateHobby.getId()), toUpdateHobby.getContentValuesExcept("_id"), null, null);
				tempId = toUpdateHobby.getId();
				HobbyIdsToRemain.add(tempId);
			}
			// Same order as souvenirs: insert, update while collecting kept ids, then delete
			// baseline rows whose ids were not kept.
			deleteOldHobbies(currentHobbys, HobbyIdsToRemain, resolver);


			// ***** goodToKnows *****
			int goodToKnowInsertCount = 0;
			if (!toAddGoodToKnowValues.isEmpty()) {
				ContentValues[] bulk = new ContentValues[toAddGoodToKnowValues.size()];
				goodToKnowInsertCount = resolver.bulkInsert(GoodToKnow.getContentUri(mContext), toAddGoodToKnowValues.values().toArray(bulk));
			}
			for (GoodToKnow toUpdate : toUpdateGoodToKnows) {
				resolver.update(GoodToKnow.getContentUriForId(mContext, toUpdate.getId()), toUpdate.getContentValuesExcept(mContext, "_id"), null, null);
				GoodToKnowIdsToRemain.add(toUpdate.getId());

			}

			deleteOldGoodToKnows(currentGoodToKnows, GoodToKnowIdsToRemain, resolver);


			// ***** goodToKnow addresses *****
			int goodToKnowAddressCount = 0;
			if (!toAddGoodToKnowAddressValues.isEmpty()) {
				ContentValues[] bulk = new ContentValues[toAddGoodToKnowAddressValues.size()];
				goodToKnowAddressCount = resolver.bulkInsert(GoodToKnowAddress.getContentUri(mContext), toAddGoodToKnowAddressValues.toArray(bulk));
			}
			
			
			// ***** transportMaps *****
			int transportMapInsertCount = 0;
			if (!toAddTransportMapValues.isEmpty()) {
				ContentValues[] bulk = new ContentValues[toAddTransportMapValues.size()];
				transportMapInsertCount = resolver.bulkInsert(TransportMap.getContentUri(mContext), toAddTransportMapValues.values().toArray(bulk));
			}
			for (TransportMap toUpdate : toUpdateTransportMaps) {
				resolver.update(TransportMap.getContentUriForId(mContext, toUpdate.getId()), toUpdate.getContentValuesExcept(mContext, "_id"), null, null);
				TransportMapIdsToRemain.add(toUpdate.getId());

			}
			
			// Transport maps follow the same insert, update, delete order with their own baseline
			// and keep set.
			deleteOldTransportMaps(currentTransportMaps, TransportMapIdsToRemain, resolver);

			// The deleted count is the size of the leftover manager list, not a result returned by
			// the provider; the update counts below are sizes of the keep sets.
			Utils.doLog("cm: inserted " + insertCount + " updated " + updateCount + " deleted " + currentCityManagers.size());
			Utils.doLog("souv: inserted " + souvenirInsertCount + " updated " + SouvenirIdsToRemain.size());
			Utils.doLog("souv addr inserted " + souvenirAddressesCount);
			Utils.doLog("hobb: inserted " + hobbyInsertCount + " updated " + HobbyIdsToRemain.size());
			Utils.doLog("gtk: inserted " + goodToKnowInsertCount + " updated " + GoodToKnowIdsToRemain.size());
			Utils.doLog("good to know addr inserted " + goodToKnowAddressCount);
			Utils.doLog("transport maps inserted " + transportMapInsertCount + " updated " + TransportMapIdsToRemain.size());

		} catch (Exception e) {
			// Any exception ends the sync where it happened: earlier writes stay, later steps are
			// skipped, and nothing reaches the listener from here.
			Utils.doLogException(e);
		}
	}

	/**
	 * Deletes each given manager through its id-based URI; an exception stops the remaining
	 * deletions, is logged, and is not passed on.
	 */
	public void deleteOldManagers(List<CityManager> cityManagersToDelete, ContentResolver resolver)
	{
		try
		{
			for (CityManager managerToDelete : cityManagersToDelete)
			{
				Uri uri = CityManager.getContentUriByCityManagerId(mContext, managerToDelete.getId());
				resolver.delete(uri, null, null);
			}
		}
		catch(Exception ex)
		{
			Utils.doLogException(ex);
		}
	}


	/**
	 * Deletes every souvenir in the given list whose id is not in toRemain, one provider call per
	 * row, and logs the total rows removed; an exception stops the loop and is only logged.
	 */
	private void deleteOldSouvenirs(List<Souvenir> currentSouvenirs, Set<Integer> toRemain, ContentResolver resolver)
	{
		try{
			int deletedCount = 0;
			for (Souvenir currentSouvenir : currentSouvenirs)
			{
				if (toRemain.contains(currentSouvenir.getId()))
				{
					continue;
				}
				deletedCount += resolver.delete(Souvenir.getContentUriForId(mContext, currentSouvenir.getId()), null, null);
			}
			Utils.doLog("souv: deleted " + deletedCount);
		}
		catch(Exception ex)
		{
			Utils.doLogException(ex);
		}
	}

	/**
	 * Works like deleteOldSouvenirs for hobbies, skipping ids in toRemain and summing the
	 * provider's delete counts for the log.
	 */
	private void deleteOldHobbies(List<Hobby> currentHobbies, Set<Integer> toRemain, ContentResolver resolver)
	{
		try{
			int deletedCount = 0;
			for (Hobby currentHobby : currentHobbies)
			{
				if (toRemain.contains(currentHobby.getId()))
				{
					continue;
				}
				deletedCount += resolver.delete(Hobby.getContentUriForId(mContext, currentHobby.getId()), null, null);
			}
			Utils.doLog("hobb: deleted " + deletedCount);
		}
		catch(Exception ex)
		{
			Utils.doLogException(ex);
		}
	}

	/**
	 * Same keep-or-delete rule for good-to-know entries, with GoodToKnowIdsToRemain as the keep
	 * set.
	 */
	private void deleteOldGoodToKnows(List<GoodToKnow> currentGoodToKnows, Set<Integer> GoodToKnowIdsToRemain, ContentResolver resolver) {
		try {
			int deletedCount = 0;
			for (GoodToKnow currentGoodToKnow: currentGoodToKnows) {
				if (GoodToKnowIdsToRemain.contains(currentGoodToKnow.getId())) {
					continue;
				}
				deletedCount += resolver.delete(GoodToKnow.getContentUriForId(mContext, currentGoodToKnow.getId()), null, null);
			}
			Utils.doLog("gtk: deleted " + deletedCount);
		}
		catch(Exception ex)
		{
			Utils.doLogException(ex);
		}
	}
	
	/**
	 * Same keep-or-delete rule for transport maps; a failing delete ends the loop and is logged.
	 */
	private void deleteOldTransportMaps(List<TransportMap> currentTransportMaps, Set<Integer> transportMapIdsToRemain, ContentResolver resolver) {
		try {
			int deletedCount = 0;
			for (TransportMap currentTransportMap: currentTransportMaps) {
				if (transportMapIdsToRemain.contains(currentTransportMap.getId())) {
					continue;
				}
				deletedCount += resolver.delete(TransportMap.getContentUriForId(mContext, currentTransportMap.getId()), null, null);
			}
			Utils.doLog("transport map: deleted " + deletedCount);
		}
		catch(Exception ex)
		{
			Utils.doLogException(ex);
		}
	}
}
