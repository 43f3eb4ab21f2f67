/*
 * Downloads a city's tours, parses the XML with Simple XML, optionally syncs them into the content
 * provider, and then prefetches route directions for every tour. Prefetching is a sequential loop
 * driven by callbacks: each DirectionsExecutor result advances mCurrentTourDirectionDownloaded and
 * starts the next tour, first with the walking flag false for all tours and then a second pass
 * with it true. The listener gets onSuccess when both passes end or prefetching is skipped, and
 * onError(-1) when the request or parsing fails.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.directions.DirectionsExecutor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.MultiplePolylineResultListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.tours.Tours;
import ch.nth.cityhighlights.util.Utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public class ToursLoader {

    private Context mContext;
    private int mCityId;
    private GenericResponseCodeListener mResponseListener;
    private InputStream mStreamTours;
    private Tours mTours = new Tours();
    /**
     * Selects the pass: false during the first pass, true during the walking pass.
     */
    private boolean mDownloadedWalkingDirections = false;
    /**
     * Index into the tour list of the next tour to fetch directions for; reset to 0 when the
     * walking pass starts.
     */
    private int mCurrentTourDirectionDownloaded = 0;

    public ToursLoader(Context context, int cityId, GenericResponseCodeListener listener) {
        mContext = context;
        mResponseListener = listener;
        mCityId = cityId;
    }

    public void run() {
        if (mResponseListener == null) {
            return;
        }
        getTours();
    }

    private void getTours() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("cityId", String.valueOf(mCityId));

        AsyncGetISRequestor r = new AsyncGetISRequestor(
                mContext,
                SettingsLoader.getInstance(mContext).getSettingsValue("toursGet"),
                parameters,
                new FetchInputStreamListener() {
                    @Override
                    public void onInputStreamAvailable(InputStream inputSteam) {
                        mStreamTours = inputSteam;
                        ToursLoader.this.ParseData();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int responseCode) {
                        // The response code is dropped; the listener always gets -1 here.
                        notifyResponseListener(false);
                    }
                });
        r.run();
    }

    private void tryDownloadTourRouteDirections() {
        // Prefetching needs a network connection, the download-all-pictures flag and at least one
        // tour; without any of these the load is already complete and reports success.
        if (!Utils.hasActiveNetworkConnection(mContext) || !Utils.isDownloadAllPicturesFlagEnabled(mContext) || mTours.getList().size() <= 0) {
            notifyResponseListener(true);
            return;
        }

        doDownloadTourDirection();
    }

    private void doDownloadTourDirection() {
        try {
            Utils.doLog("download tour direction " + mCurrentTourDirectionDownloaded + " walking direcions? " + mDownloadedWalkingDirections);
            List<LatLng> waypoints = new ArrayList<LatLng>();
            // The index stays below the list size here, because the size check above and the reset
            // or finish in checkIfNeededDownloadTourDirections run before every call.
            Tour t = mTours.getList().get(mCurrentTourDirectionDownloaded);
            // A tour without highlights is skipped without a request, and the loop moves on to the
            // next index.
            if (t.getHighlights().size() == 0) {
                mCurrentTourDirectionDownloaded++;
                checkIfNeededDownloadTourDirections();
                return;
            }

            for (TourHighlightID id : t.getHighlights()) {
                // Waypoints come from stored highlight rows; a highlight not found in the provider
                // is left out instead of failing the tour.
                HItem item = HItem.get(mContext, HItem.getContentUriForHighlightId(mContext, id.getText()), HItem.getQualifiedColumnsForList(false));

                if (item != null) {
                    waypoints.add(new LatLng(item.getLatitude(), item.getLongitude()));
                }
            }

            LatLng endLocation = null;
            // Without an explicit end the last resolved highlight ends the route, while the start
            // always comes from the tour.
            if (t.getEnd().getLatLng() == null) {
                // No end tour was found, use last highlight
                endLocation = waypoints.get(waypoints.size() - 1);
                Utils.doLog(" end id " + endLocation.longitude + " size " + waypoints.size());
            } else {
                endLocation = t.getEnd().getLatLng();
            }

            DirectionsExecutor d = new DirectionsExecutor(mContext,
                    t.getTourId(),
                    t.getStart().getLatLng(),
                    endLocation,
                    waypoints,
                    mDownloadedWalkingDirections,
                    new MultiplePolylineResultListener() {
                        @Override
                        public void onPolylineOptions(List<PolylineOptions> polylineOptions, List<String> errorCodes, double totalDistance) {
                            // The result values are not used; this callback only advances the
                            // loop.
                            mCurrentTourDirectionDownloaded++;
                            checkIfNeededDownloadTourDirections();
                        }
                    });
            d.run();
        } catch (Exception ex) {
            Utils.doLogException(ex);
            // A failure also advances the index, so one tour that throws cannot stall the loop or
            // the final callback.
            mCurrentTourDirectionDownloaded++;
            checkIfNeededDownloadTourDirections();
        }
    }

    private void checkIfNeededDownloadTourDirections() {
        // Example with 3 tours: indices 0, 1, 2 run with walking false, at 3 the index resets and
        // 0, 1, 2 run with walking true, and at 3 again success is reported.
        if (mCurrentTourDirectionDownloaded == mTours.getList().size()) {
            if (mDownloadedWalkingDirections) {
                // if we did already walking, we are finished with downloading
                notifyResponseListener(true);
                return;
            } else {
                // Walking directions will now also be fetched
                mCurrentTourDirectionDownloaded = 0;
                mDownloadedWalkingDirections = true;
            }
        }

        doDownloadTourDirection();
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

    /**
     * Syncs the parsed tours: matched tours are updated, new ones bulk-inserted, and stored tours
     * left without a match deleted afterwards, while each tour's highlight links are deleted and
     * re-inserted. Exceptions are logged and swallowed.
     */
    private void saveTours() {
        try {
            ContentResolver resolver = mContext.getContentResolver();

            List<Tour> toursOld = Tour.getAll(mContext, Tour.getContentUri(mContext), "_id", "tour_id", "id");
            List<TourHighlightID> highlightsOld = TourHighlightID.getAll(mContext, TourHighlightID.getContentUri(mContext), "_id", "highlight_id");

            List<ContentValues> listForInsertTours = new ArrayList<ContentValues>();
            List<ContentValues> listForInsertToursHighlights = new ArrayList<ContentValues>();
            int inserted = 0;
            int updated = 0;
            int insertedLogo = 0;

            for (Tour tour : mTours.getList()) {

                boolean found = false;
                for (Tour cOld : toursOld) {
                    // Matching compares getTourId, while the update, the highlight delete and the
                    // stale delete address rows by getId.
                    if (cOld.getTourId() == tour.getTourId()) {
                        toursOld.remove(cOld);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    ContentValues cv = tour.getContentValuesExcept("_id");
                    resolver.update(Tour.getDetailsContentUri(mContext, tour.getId()), cv, null, null);
                    updated++;
                } else {
                    listForInsertTours.add(tour.getContentValuesExcept("_id"));
                    inserted++;
                }

                // remove old highlights
                Uri deleteHightlightsUri = TourHighlightID.getHighglightsWithTourIDUri(mContext, tour.getId());
                resolver.delete(deleteHightlightsUri, null, null);

                // add new highlights
                for (TourHighlightID th : tour.getHighlights()) {
                    // Each highlight link is tied to its tour through getId before its content
                    // values are built.
                    th.setTourId(tour.getId());
                    listForInsertToursHighlights.add(th.getContentValuesExcept("_id"));
                    insertedLogo++;
                }
            }

            // we can do one bulk insert
            if (!listForInsertTours.isEmpty()) {
                Uri tourUri = Tour.getContentUri(mContext);
                ContentValues[] remainingArray = new ContentValues[listForInsertTours.size()];
                resolver.bulkInsert(tourUri, listForInsertTours.toArray(remainingArray));
            }

            // insert highlights data for tour
            // we can do one bulk insert
            if (!listForInsertToursHighlights.isEmpty()) {
                Uri tourHighlightIDUri = TourHighlightID.getContentUri(mContext);
                ContentValues[] insertHighlightsArray = new ContentValues[listForInsertToursHighlights.size()];
                resolver.bulkInsert(tourHighlightIDUri, listForInsertToursHighlights.toArray(insertHighlightsArray));
            }

            // toursOld now holds only the stored tours with no match in the response.
            deleteOldRows(toursOld, resolver);

            // highlightsOld is read only for the count in this log; insertedLogo counts queued
            // highlight links.
            Utils.doLog("tr: inserted " + inserted + " updated " + updated + " old size " + toursOld.size() + " info updated 0 inserted " + insertedLogo + " all  " + highlightsOld.size());
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    public void deleteOldRows(List<Tour> toursOld, ContentResolver resolver) {
        try {
            for (Tour t : toursOld) {
                resolver.delete(Tour.getDetailsContentUri(mContext, t.getId()), null,
                        null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Tours are persisted only when the download-all-pictures flag is off; with it on, parsing
     * goes straight to direction prefetching.
     */
    private void ParseData() {
        try {
            mTours = new Persister().read(Tours.class, mStreamTours);

            if (!Utils.isDownloadAllPicturesFlagEnabled(mContext)) {
                saveTours();
            }

            tryDownloadTourRouteDirections();

        } catch (Exception ex) {
            Utils.doLogException(ex);
            // A parse failure reports onError(-1), and no directions are fetched.
            notifyResponseListener(false);
        } finally {
            // The stream is closed once parsing returns, whether or not it succeeded; the
            // direction loop it started does not read it.
            try {
                if (mStreamTours != null)
                    mStreamTours.close();
            } catch (Exception exception) {
            }
        }
    }
}
