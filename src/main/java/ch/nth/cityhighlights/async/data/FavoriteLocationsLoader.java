/*
 * Fetches one city's favorite locations, parses the XML with a date transformer and mirrors the
 * result into the local content provider. run starts one request whose callback hands the stream
 * to ParseData, which parses, saves, closes the stream and then notifies the listener. The save
 * updates local rows whose id matches an incoming location, bulk-inserts new ones and deletes
 * local rows that no incoming location claimed.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.util.DateFormatTransformer;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * Downloads the list of favorite locations and stores it locally.
 *
 */
public class FavoriteLocationsLoader {

    /**
     * Replaced by the parsed result in ParseData; saveFavLocations reads it from here.
     */
    private FavoriteLocations mFavLocations = new FavoriteLocations();

    private InputStream mStreamFavLocations;

    private GenericResponseCodeListener mResponseListener;

    private Context mContext;
    /**
     * Sent as the cityId request parameter.
     */
    private int mCityId;

    public FavoriteLocationsLoader(Context context, int cityId, GenericResponseCodeListener l) {
        mContext = context;
        mResponseListener = l;
        mCityId = cityId;
    }

    public void run() {

        // A null listener ends the run silently: no request is made and no callback fires.
        if (mResponseListener == null) {
            return;
        }

        getFavoriteLocations();
    }

    private void getFavoriteLocations() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("cityId", String.valueOf(mCityId));

        // The URL comes from the settings key userLocationsGetUrl.
        String cityUrl = SettingsLoader.getInstance(mContext).getSettingsValue("userLocationsGetUrl");

        AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext, cityUrl, param,
                new FetchInputStreamListener() {

                    @Override
                    public void onInputStreamAvailable(InputStream inputStream) {
                        mStreamFavLocations = inputStream;
                        ParseData();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int errorCode) {
                        // The requestor's error code is replaced by -1.
                        notifyResponseListener(false);
                    }
                });
        requestor.run();
    }

    private void notifyResponseListener(boolean success) {
        notifyResponseListener(success, success ? 200 : -1);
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
        boolean success = false;
        try {

            RegistryMatcher m = new RegistryMatcher();
            // Binding Date to DateFormatTransformer makes the persister convert every Date field
            // through that transformer.
            m.bind(Date.class, new DateFormatTransformer());
            mFavLocations = new Persister(m).read(FavoriteLocations.class, mStreamFavLocations);
            // Success is set only if parsing and saveFavLocations return normally;
            // saveFavLocations catches its own exceptions, so a failed save still counts as
            // success.
            saveFavLocations();
            success = true;
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {
            if (mStreamFavLocations != null) {
                try {
                    mStreamFavLocations.close();
                } catch (Exception e) {
                    // swallow exception
                }
            }
        }
        notifyResponseListener(success);
    }

    private void saveFavLocations() {

        try {
            // A response without a location list leaves local data untouched and still reports
            // success.
            if (mFavLocations == null || mFavLocations.getLocations() == null) {
                return;
            }

            ContentResolver contentResolver = mContext.getContentResolver();

            // Each incoming location removes its match from this list, so the leftovers are the
            // rows to delete.
            final List<FavoriteLocation> oldData = FavoriteLocation.getAllByCurrentCity(
                    mContext, FavoriteLocation.PROJECTION_LIST);

            int cntInserted = 0;
            int cntUpdated = 0;

            List<ContentValues> contentValues = new ArrayList<ContentValues>();

            for (final FavoriteLocation item : mFavLocations.getLocations()) {

                // match Local data with new data
                boolean isFound = false;
                for (FavoriteLocation oldLoc : oldData) {
                    // Ids compare ignoring case; the break after remove keeps the iteration valid
                    // and lets each local row be claimed once.
                    if (oldLoc.getId().equalsIgnoreCase(item.getId())) {
                        oldData.remove(oldLoc);
                        isFound = true;
                        break;
                    }
                }

                if (isFound) {
                    final ContentValues dataValues = item
                            .getContentValuesExcept(BaseColumns._ID);
                    // A matched row is updated by location id, with _ID left out so the local key
                    // is kept.
                    contentResolver.update(FavoriteLocation.getContentUriById(mContext, item.getId()), dataValues, null, null);
                    cntUpdated++;
                } else {
                    ContentValues cv = item
                            .getContentValuesExcept(BaseColumns._ID);
                    contentValues.add(cv);
                    cntInserted++;
                }
            }

            // New locations go in with one bulk insert after the loop, before old rows are
            // deleted.
            if (!contentValues.isEmpty()) {
                ContentValues[] cvArray = new ContentValues[contentValues.size()];
                contentResolver.bulkInsert(FavoriteLocation.getContentUri(mContext),
                        contentValues.toArray(cvArray));
            }

            deleteOldRows(oldData, contentResolver);
            // oldData now holds only the deleted leftovers, so old size counts deletions, e.g. 5
            // local and 4 incoming with 3 matches gives inserted 1, updated 3, old size 2.
            Utils.doLog("fav loc: inserted " + cntInserted + " updated " + cntUpdated + " old size " + oldData.size());

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Deletes through FavoriteLocation.delete rather than the resolver argument; the first failure
     * stops the loop and is only logged.
     */
    public void deleteOldRows(final List<FavoriteLocation> oldData, ContentResolver resolver) {
        try {
            for (FavoriteLocation item : oldData) {
                FavoriteLocation.delete(mContext, item);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }
}
