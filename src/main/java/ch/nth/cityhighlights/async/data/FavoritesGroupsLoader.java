/*
 * Fetches a city's favorites groups, each carrying a list of highlight ids, and mirrors them into
 * two provider tables: groups and group-to-highlight links. run starts one request; its callback
 * passes the stream to ParseData, which parses leniently, saves unless the download-all-pictures
 * flag is on, notifies and then closes the stream. Groups are matched to local rows by id and
 * updated, inserted or deleted. Each incoming group's highlight links are wiped and rewritten in
 * full.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesHighlightID;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroups;
import ch.nth.cityhighlights.util.DateFormatTransformer;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class FavoritesGroupsLoader {

    private HFavoritesGroups mFavoritesGroups = new HFavoritesGroups();
    /**
     * Set by the request callback and closed in ParseData's finally block.
     */
    private InputStream mStreamGroupFavorites;

    private GenericResponseCodeListener mResponseListener;
    private Context mContext;
    /**
     * Sent as the cityId request parameter.
     */
    private int mCityId;

    public FavoritesGroupsLoader(Context context, int cityId, GenericResponseCodeListener l) {
        mContext = context;
        mResponseListener = l;
        mCityId = cityId;
    }

    public void run() {
        // A null listener ends the run with no request and no callback.
        if (mResponseListener == null) {
            return;
        }
        getFavoritesGroups();
    }

    private void getFavoritesGroups() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("cityId", String.valueOf(mCityId));

        // The URL is read with the favoritesGroups and get keys.
        String cityUrl = SettingsLoader.getInstance(mContext).getSettingsValue(
                "favoritesGroups", "get");

        AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext, cityUrl, param,
                new FetchInputStreamListener() {

                    @Override
                    public void onInputStreamAvailable(InputStream inputStream) {
                        mStreamGroupFavorites = inputStream;
                        ParseData();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int errorCode) {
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
        try {
            RegistryMatcher matcher = new RegistryMatcher();
            matcher.bind(Date.class, new DateFormatTransformer());
            // The false argument turns off strict parsing, so XML content with no mapped field is
            // ignored instead of failing the read; Date fields go through DateFormatTransformer.
            mFavoritesGroups = new Persister(matcher).read(HFavoritesGroups.class,
                    mStreamGroupFavorites, false);

            // With the download-all-pictures flag on, the parsed groups are not stored, yet the
            // run still reports success.
            if (!Utils.isDownloadAllPicturesFlagEnabled(mContext)) {
                saveFavoritesGroups();
            }

            // The listener is notified inside the try, before the finally block closes the stream.
            notifyResponseListener(true);
        } catch (Exception ex) {
            Utils.doLogException(ex);
            // Parse failures report -1; saveFavoritesGroups logs its own failures, so they never
            // reach this catch.
            notifyResponseListener(false);
        } finally {
            if (mStreamGroupFavorites != null) {
                try {
                    mStreamGroupFavorites.close();
                } catch (Exception e) {
                    // swallow exception
                }
            }
        }
    }

    private void saveFavoritesGroups() {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();

            // Only _ID and the two id columns are loaded. Each match is removed from this list, so
            // the leftovers are deleted at the end.
            final List<HFavoritesGroup> oldData = HFavoritesGroup.getAll(mContext,
                    HFavoritesGroup.getContentUri(mContext),
                    BaseColumns._ID, "favorites_group_id", "id");

            // Loaded only so the log can show how many highlight links existed before the sync.
            final List<FavoritesHighlightID> oldHighlightData = FavoritesHighlightID.getAll(mContext,
                    FavoritesHighlightID.getContentUri(mContext),
                    BaseColumns._ID, "highlight_id");

            int cntInserted = 0;
            int cntUpdated = 0;
            int cntInsertedInfo = 0;
            int cntUpdatedInfo = 0;
            List<ContentValues> contentValues = new ArrayList<ContentValues>();
            List<ContentValues> contentInfoValues = new ArrayList<ContentValues>();

            for (final HFavoritesGroup item : mFavoritesGroups.getData()) {

                // match Local data with new data
                boolean isFound = false;
                for (HFavoritesGroup oldTr : oldData) {
                    // Group ids compare with equals, so case matters here, unlike in the diary and
                    // location loaders.
                    if (oldTr.getId().equals(item.getId())) {
                        oldData.remove(oldTr);
                        isFound = true;
                        break;
                    }
                }

                if (isFound) {
                    // The update leaves out _ID; a new group instead gets the full values from
                    // getContentValues.
                    final ContentValues dataValues = item
                            .getContentValuesExcept(mContext, BaseColumns._ID);
                    contentResolver.update(HFavoritesGroup.getDetailsContentUri(mContext,
                            item.getId()), dataValues, null, null);
                    cntUpdated++;
                } else {
                    ContentValues cv = item
                            .getContentValues(mContext);
                    contentValues.add(cv);
                    cntInserted++;
                }

                // Each incoming group's links are deleted right away and requeued below, so links
                // the server dropped disappear and none are duplicated. Example: local links 1, 2,
                // 3 and incoming 2, 4 leave 2 and 4 after the bulk insert.
                contentResolver.delete(FavoritesHighlightID.getHighglightsWithFavoritesIDUri(
                        mContext, item.getId()), null, null);

                // re-insert the highlight ids of the current group
                for (FavoritesHighlightID iItem : item.getHighlights()) {
                    // Each link is stamped with its group's id before its values are taken, so the
                    // inserted row points to this group.
                    iItem.setFavoritesId(item.getId());
                    ContentValues cv = iItem.getContentValuesExcept(BaseColumns._ID);
                    contentInfoValues.add(cv);
                    cntInsertedInfo++;
                }
            }

            // Groups and links are each written with one bulk call after all groups are processed.
            if (!contentValues.isEmpty()) {
                ContentValues[] cvArray = new ContentValues[contentValues.size()];
                contentResolver.bulkInsert(HFavoritesGroup.getContentUri(mContext),
                        contentValues.toArray(cvArray));
            }

            if (!contentInfoValues.isEmpty()) {
                ContentValues[] cvArray = new ContentValues[contentInfoValues.size()];
                contentResolver.bulkInsert(FavoritesHighlightID.getContentUri(mContext),
                        contentInfoValues.toArray(cvArray));
            }

            // Deletes groups that no incoming group claimed, after all inserts.
            deleteOldRows(oldData, contentResolver);
            Utils.doLog("tr: inserted " + cntInserted + " updated " + cntUpdated + " old size "
                    + oldData.size() + " info updated " + cntUpdatedInfo
                    + " inserted " + cntInsertedInfo + " all  " + oldHighlightData.size());

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Deletes each leftover group through its details URI by group id; one failure stops the loop
     * and is only logged.
     */
    public void deleteOldRows(final List<HFavoritesGroup> oldData, ContentResolver resolver) {
        try {
            for (HFavoritesGroup item : oldData) {
                resolver.delete(HFavoritesGroup.getDetailsContentUri(mContext, item.getId()), null, null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }
}
