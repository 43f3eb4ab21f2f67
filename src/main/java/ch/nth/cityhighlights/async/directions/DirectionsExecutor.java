/*
 * Builds one ordered point list from origin, waypoints and destination, fetches the route for it
 * from the directions service in chunks on a background thread, and hands the parsed polylines to
 * the listener on the main thread. doInBackground first downloads every chunk. Only when all
 * chunks succeed are the raw answers stored in TourRoutesHolder, under an id built from the whole
 * point list; otherwise the answers stored under that id are read back. parse turns each answer
 * into a DirectionsData and adds to the task's warning list and distance total, which
 * onPostExecute passes on with the lines in chunk order.
 */
package ch.nth.cityhighlights.async.directions;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.directions.helper.DirectionsData;
import ch.nth.cityhighlights.listeners.MultiplePolylineResultListener;
import ch.nth.cityhighlights.models.TourRoutesHolder;
import ch.nth.cityhighlights.models.tours.direction.TourDirection;
import ch.nth.cityhighlights.util.Utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gets the walking or driving route of a tour (origin, the tour's points as waypoints, destination) from the
 * directions service, one request per MAX_WAYPOINTS waypoints, and hands one polyline per request to the listener
 * together with the routes' warnings and the total distance in metres. The raw answers are kept per tour in
 * TourRoutesHolder (the tour directions file) and used when the service cannot be reached.
 */
public class DirectionsExecutor {

    /**
     * Waypoints per request. download steps by MAX_WAYPOINTS + 1, so one request holds at most
     * MAX_WAYPOINTS + 2 points: with 23 that is 25, an origin, 23 waypoints and a destination.
     */
    private static final int MAX_WAYPOINTS = 23;

    private Context mContext;
    private int mTourId;
    private LatLng mFrom;
    private LatLng mTo;
    private List<LatLng> mWaypoints;
    private boolean mWalking;
    private MultiplePolylineResultListener mListener;

    public DirectionsExecutor(Context context, int tourId, LatLng from, LatLng to, List<LatLng> waypoints,
                              boolean walking, MultiplePolylineResultListener listener) {
        mContext = context;
        mTourId = tourId;
        mFrom = from;
        mTo = to;
        // Copied, as callers keep changing their marker lists while the request runs.
        mWaypoints = waypoints == null ? new ArrayList<LatLng>() : new ArrayList<LatLng>(waypoints);
        mWalking = walking;
        mListener = listener;
    }

    public void run() {
        // Each call starts a new task, so warnings and distance never carry over between runs.
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it.
        new DirectionsTask().execute();
    }

    private class DirectionsTask extends AsyncTask<Void, Void, List<DirectionsData>> {

        /**
         * Filled by parse on the background thread and read in onPostExecute, which AsyncTask runs
         * only after doInBackground has returned.
         */
        private List<String> mWarnings = new ArrayList<String>();
        private double mDistance = 0;

        @Override
        protected List<DirectionsData> doInBackground(Void... params) {
            List<DirectionsData> result = new ArrayList<DirectionsData>();
            try {
                List<LatLng> points = new ArrayList<LatLng>();
                if (mFrom != null) points.add(mFrom);
                points.addAll(mWaypoints);
                if (mTo != null) points.add(mTo);
                // Fewer than two points give no route, so the listener then gets an empty list, no
                // warnings and a distance of 0.
                if (points.size() < 2) return result;

                // The cache id is the URL for all points with no mode, so it holds no key and is
                // the same for walking and driving. The walking flag passed to the holder keeps
                // the two modes apart.
                String routeId = buildUrl(points, null);
                List<String> responses = download(points);
                if (responses != null) {
                    TourRoutesHolder.instance(mContext).addTourDirections(mTourId, routeId, responses, mWalking);
                } else {
                    // Offline or failed: the route saved for these points, if any.
                    TourDirection saved = TourRoutesHolder.instance(mContext).getTourDirectionByTourIdAndUrl(mTourId, routeId);
                    responses = mWalking ? saved.getTourWalkingDirection() : saved.getTourDrivingDirection();
                }

                // Answers that fail to parse are skipped, so the listener may get fewer lines than
                // requests. An exception anywhere above ends the work here and returns what was
                // parsed so far.
                if (responses != null) {
                    for (String response : responses) {
                        DirectionsData data = parse(response);
                        if (data != null) {
                            result.add(data);
                            mDistance += data.getDistance();
                        }
                    }
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<DirectionsData> result) {
            // With no listener the lines are dropped, but fresh answers have already been stored
            // in the holder.
            if (mListener == null) return;
            List<PolylineOptions> lines = new ArrayList<PolylineOptions>();
            for (DirectionsData data : result) {
                lines.add(data.getLineOptions());
            }
            // The distance is the sum over all parsed answers, so for a 30-point tour it covers
            // both requests.
            mListener.onPolylineOptions(lines, mWarnings, mDistance);
        }

        /**
         * @return the answers of all requests, or null if one of them failed
         */
        private List<String> download(List<LatLng> points) {
            // Without a connection null is returned at once, which sends doInBackground to the
            // saved answers.
            if (!Utils.hasActiveNetworkConnection(mContext)) return null;
            List<String> responses = new ArrayList<String>();
            try {
                OkHttpClient client = new OkHttpClient();
                // Consecutive requests share their end and start point.
                for (int start = 0; start < points.size() - 1; start += MAX_WAYPOINTS + 1) {
                    // Example with 30 points: the first request covers indices 0 to 24 (0 + 23 +
                    // 1). The second starts at 24 and ends at 29, so point 24 ends one request and
                    // starts the next.
                    int end = Math.min(start + MAX_WAYPOINTS + 1, points.size() - 1);
                    String url = buildUrl(points.subList(start, end + 1), mWalking ? "walking" : "driving");
                    Utils.doLog("loading directions: " + url);
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    String body = response.body().string();
                    // An HTTP failure or a status other than OK makes the whole download null, so
                    // partial answers are never stored.
                    if (!response.isSuccessful() || !"OK".equals(new JSONObject(body).optString("status"))) {
                        Utils.doLog("directions failed: " + response.code() + " " + body);
                        return null;
                    }
                    responses.add(body);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
                return null;
            }
            return responses;
        }

        private DirectionsData parse(String response) {
            try {
                // Only the first route is used. Its legs' distance values are summed, and its
                // warnings are merged into the task's list without duplicates.
                JSONObject route = new JSONObject(response).getJSONArray("routes").getJSONObject(0);
                double distance = 0;
                JSONArray legs = route.optJSONArray("legs");
                for (int i = 0; legs != null && i < legs.length(); i++) {
                    distance += legs.getJSONObject(i).getJSONObject("distance").getDouble("value");
                }
                JSONArray warnings = route.optJSONArray("warnings");
                for (int i = 0; warnings != null && i < warnings.length(); i++) {
                    if (!mWarnings.contains(warnings.getString(i))) mWarnings.add(warnings.getString(i));
                }
                // The line follows overview_polyline. Width and colour come from resources, and
                // walking and driving differ only in colour.
                PolylineOptions line = new PolylineOptions()
                        .addAll(decodePolyline(route.getJSONObject("overview_polyline").getString("points")))
                        .width(mContext.getResources().getDimension(R.dimen.tour_route_width))
                        .color(ContextCompat.getColor(mContext, mWalking ? R.color.tour_route_walking : R.color.tour_route_driving));
                return new DirectionsData(line, response, distance);
            } catch (Exception e) {
                Utils.doLogException(e);
                return null;
            }
        }
    }

    /**
     * A null mode builds the cache id; with a mode, the key is appended as well. The first point
     * becomes the origin, the last the destination, and the rest are joined in order with a pipe.
     */
    private String buildUrl(List<LatLng> points, String mode) {
        Uri.Builder builder = Uri.parse(mContext.getString(R.string.google_directions_url)).buildUpon();
        builder.appendQueryParameter("origin", toParam(points.get(0)));
        builder.appendQueryParameter("destination", toParam(points.get(points.size() - 1)));
        if (points.size() > 2) {
            StringBuilder waypoints = new StringBuilder();
            for (int i = 1; i < points.size() - 1; i++) {
                waypoints.append(i > 1 ? "|" : "").append(toParam(points.get(i)));
            }
            builder.appendQueryParameter("waypoints", waypoints.toString());
        }
        if (mode != null) {
            builder.appendQueryParameter("mode", mode);
            builder.appendQueryParameter("key", mContext.getString(R.string.google_browser_api_key));
        }
        return builder.build().toString();
    }

    private static String toParam(LatLng point) {
        // Locale.US keeps a decimal point in every device locale; a decimal comma would clash with
        // the comma between latitude and longitude. Values carry six decimals.
        return String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude);
    }

    /**
     * Decodes an encoded polyline (5 decimals, each value zigzag-encoded in 5-bit chunks offset by 63).
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character minus 63 gives 5 data bits plus, at 0x20, a flag saying
                    // another chunk follows. Chunks fill result from the low bits up.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag decoding: a result of 2 gives 1, and a result of 3 gives ~1 = -2. Values
                // are deltas from the previous point, summed in lat and lng and divided by 1e5. An
                // empty string gives an empty list, and a string that ends inside a value makes
                // charAt throw.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
