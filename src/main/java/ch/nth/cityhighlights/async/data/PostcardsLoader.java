/*
 * Downloads a city's postcards and the webstamp country list, parses both XML streams with Simple
 * XML, and syncs them into the content provider before reporting to the listener. run starts a
 * strict chain: the success callback of the postcards request starts the webstamp request, and
 * that request's success callback calls ParseData, so parsing starts only after both streams are
 * held in fields. A failure from either request reports onError with that request's response code
 * and ends the chain. ParseData saves postcards first and countries second, and reports success
 * only if every step up to the country save returns without throwing.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.PostcardPhoto;
import ch.nth.cityhighlights.models.postcard.Postcards;
import ch.nth.cityhighlights.models.postcard.webstamp.WebstampCountries;
import ch.nth.cityhighlights.models.postcard.webstamp.WebstampCountry;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public class PostcardsLoader {

    private Context mContext;
    private int mCityId;
    private GenericResponseCodeListener mResponseListener;
    /**
     * Held between the two request callbacks; ParseData reads and closes both.
     */
    private InputStream mISPostcards;
    private InputStream mISWebstampCountries;
    /**
     * Start as empty models so the fields are non-null until ParseData replaces them with the
     * parsed results.
     */
    private Postcards mPostcards = new Postcards();
    private WebstampCountries mWebstampCountries = new WebstampCountries();

    public PostcardsLoader(Context context, int cityId, GenericResponseCodeListener listener) {
        mContext = context;
        mResponseListener = listener;
        mCityId = cityId;
    }

    /**
     * Without a listener no request is started, since nobody would receive the result.
     */
    public void run() {
        if (mResponseListener == null) {
            return;
        }
        getPostcards();
    }

    private void getPostcards() {
        // The city id is the only query parameter; the URL comes from the getPostcardsUrl setting,
        // and SettingsLoader returns the key itself as the URL string when that setting is
        // missing.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("cityId", String.valueOf(mCityId));

        AsyncGetISRequestor r = new AsyncGetISRequestor(
                mContext,
                SettingsLoader.getInstance(mContext).getSettingsValue("getPostcardsUrl"),
                parameters,
                new FetchInputStreamListener() {
                    @Override
                    public void onInputStreamAvailable(InputStream inputSteam) {
                        // The stream is kept open and only read once the second request also
                        // succeeds, so ParseData can parse both in order.
                        mISPostcards = inputSteam;
                        getWebstampCountries();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int responseCode) {
                        notifyResponseListener(false, responseCode);
                    }
                });
        r.run();
    }

    private void getWebstampCountries() {
        // No parameters are sent: the webstamp list is not filtered by city.
        Map<String, String> parameters = new HashMap<String, String>();

        AsyncGetISRequestor r = new AsyncGetISRequestor(
                mContext,
                SettingsLoader.getInstance(mContext).getSettingsValue("webstamps"),
                parameters,
                new FetchInputStreamListener() {
                    @Override
                    public void onInputStreamAvailable(InputStream inputSteam) {
                        mISWebstampCountries = inputSteam;
                        ParseData();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int responseCode) {
                        notifyResponseListener(false, responseCode);
                    }
                });
        r.run();
    }

    /**
     * Maps success to 200 and failure to -1; on success the code is not passed to the listener at
     * all.
     */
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

    /**
     * Syncs the parsed postcards with the stored rows of this city: matched ids are updated,
     * unmatched ones are bulk-inserted, and stored rows left without a match are deleted
     * afterwards. Exceptions are logged and swallowed, so ParseData still goes on to the
     * countries.
     */
    private void savePostcards() {
        try {
            ContentResolver resolver = mContext.getContentResolver();

            // Only postcards of mCityId are loaded, so the stale-row deletion below works only on
            // this city's rows.
            List<Postcard> postcardsOld = Postcard.getAll(mContext, Postcard.getContentUriByCityId(mContext, mCityId), "_id", "postcard_id");
            List<PostcardPhoto> photosOld = PostcardPhoto.getAll(mContext, PostcardPhoto.getContentUri(mContext), "_id");

            List<ContentValues> listForInsertPostcards = new ArrayList<ContentValues>();
            List<ContentValues> listForInsertPhotos = new ArrayList<ContentValues>();
            int inserted = 0;
            int updated = 0;
            int insertedLogo = 0;

            for (Postcard pNew : mPostcards.getList()) {

                boolean found = false;
                for (Postcard pOld : postcardsOld) {
                    // Ids match ignoring case, and removing the match from the old list marks it
                    // as kept, so what remains are stale rows. Example: stored A, B, C and new a,
                    // D update A, insert D, and delete B and C. Breaking right after remove stops
                    // iteration over the changed list.
                    if (pOld.getPostcardId().equalsIgnoreCase(pNew.getPostcardId())) {
                        postcardsOld.remove(pOld);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    ContentValues cv = pNew.getContentValuesExcept("_id");
                    resolver.update(Postcard.getContentUriForPostcardId(mContext, pNew.getPostcardId()), cv, null, null);
                    updated++;
                } else {
                    // _id is left out of every value set so the provider assigns it on insert.
                    listForInsertPostcards.add(pNew.getContentValuesExcept("_id"));
                    inserted++;
                }

                // delete old photos
                Uri photoUri = PostcardPhoto.getPhotoWithPostcardIdUri(mContext, pNew.getPostcardId());
                // Photos are replaced wholesale: every stored photo of this postcard id is deleted
                // here, whether the postcard was updated or inserted, and the new set is queued
                // below.
                resolver.delete(photoUri, null, null);

                // insert all new photos for the postcard
                for (PostcardPhoto photo : pNew.getPhotos()) {
                    // The link to the parent is set from the postcard before the content values
                    // are built.
                    photo.setPostcardId(pNew.getPostcardId());
                    listForInsertPhotos.add(photo.getContentValuesExcept("_id"));
                    insertedLogo++;
                }

            }

            // we can do one bulk insert
            if (!listForInsertPostcards.isEmpty()) {
                Uri tourUri = Postcard.getContentUri(mContext);
                ContentValues[] remainingArray = new ContentValues[listForInsertPostcards.size()];
                resolver.bulkInsert(tourUri, listForInsertPostcards.toArray(remainingArray));
            }

            // insert photo data
            // we can do one bulk insert
            if (!listForInsertPhotos.isEmpty()) {
                Uri tourHighlightIDUri = PostcardPhoto.getContentUri(mContext);
                ContentValues[] insertHighlightsArray = new ContentValues[listForInsertPhotos.size()];
                resolver.bulkInsert(tourHighlightIDUri, listForInsertPhotos.toArray(insertHighlightsArray));
            }

            // Runs after the loop, when postcardsOld holds only the rows with no counterpart in
            // the new data.
            deleteOldRows(postcardsOld, resolver);

            // photosOld is read only for this log count; insertedLogo counts queued photos.
            Utils.doLog("po: inserted " + inserted + " updated " + updated + " old size " + postcardsOld.size() + " info updated 0 inserted " + insertedLogo + " all  " + photosOld.size());
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Deletes each stale postcard by its postcard id; an exception ends the loop and is logged,
     * leaving any later rows in place.
     */
    public void deleteOldRows(List<Postcard> cityInfoRowsOld, ContentResolver resolver) {
        try {
            for (Postcard c : cityInfoRowsOld) {
                resolver.delete(Postcard.getContentUriForPostcardId(mContext, c.getPostcardId()), null,
                        null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    public void deleteOldWebstampCountryRows(List<WebstampCountry> rowsOld, ContentResolver resolver) {
        try {
            for (WebstampCountry c : rowsOld) {
                resolver.delete(WebstampCountry.getContentUriById(mContext, c.getId()), null,
                        null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Same sync as savePostcards for webstamp countries, but ids must be equal numbers, all stored
     * countries are compared, and there are no child rows.
     */
    private void saveWebstampCountries() {
        try {
            ContentResolver resolver = mContext.getContentResolver();

            List<WebstampCountry> rowsOld = WebstampCountry.getAll(mContext, WebstampCountry.getContentUri(mContext), WebstampCountry.PROJECTION_LIST);

            List<ContentValues> listForInser = new ArrayList<ContentValues>();
            int inserted = 0;
            int updated = 0;

            for (WebstampCountry rowNew : mWebstampCountries.getData()) {

                boolean found = false;
                for (WebstampCountry rowOld : rowsOld) {
                    // Removing the match marks the stored row as kept; whatever stays in rowsOld
                    // is deleted by deleteOldWebstampCountryRows.
                    if (rowOld.getId() == rowNew.getId()) {
                        rowsOld.remove(rowOld);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    ContentValues cv = rowNew.getContentValuesExcept("_id");
                    resolver.update(WebstampCountry.getContentUriById(mContext, rowNew.getId()), cv, null, null);
                    updated++;
                } else {
                    listForInser.add(rowNew.getContentValuesExcept("_id"));
                    inserted++;
                }
            }

            // we can do one bulk insert
            if (!listForInser.isEmpty()) {
                Uri uri = WebstampCountry.getContentUri(mContext);
                ContentValues[] remainingArray = new ContentValues[listForInser.size()];
                resolver.bulkInsert(uri, listForInser.toArray(remainingArray));
            }

            deleteOldWebstampCountryRows(rowsOld, resolver);

            Utils.doLog("ws: inserted " + inserted + " updated " + updated + " old size " + rowsOld.size());
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Postcards are parsed and saved before the countries are parsed, so a malformed country
     * document leaves the postcards already saved but still reports failure.
     */
    private void ParseData() {
        Boolean success = false;
        try {
            mPostcards = new Persister().read(Postcards.class, mISPostcards);
            savePostcards();
            mWebstampCountries = new Persister().read(WebstampCountries.class, mISWebstampCountries);
            Utils.doLog(" found ws: count " + mWebstampCountries.getData().size());
            saveWebstampCountries();
            // Set only after both saves return; because the saves swallow their own exceptions, it
            // mostly reflects whether both documents parsed.
            success = true;
            mISWebstampCountries.close();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {
            // Both streams are closed in finally so they are released on the failure path as well;
            // errors from close are ignored.
            try {
                if (mISPostcards != null)
                    mISPostcards.close();
            } catch (Exception exception) {
            }
            try {
                if (mISWebstampCountries != null)
                    mISWebstampCountries.close();
            } catch (Exception exception) {
            }
        }

        // Reached on every ParseData run, after the streams are closed, so the listener hears
        // exactly once from this path.
        notifyResponseListener(success);
    }
}
