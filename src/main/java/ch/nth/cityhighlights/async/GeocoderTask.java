/*
 * Turns a free-text address into coordinates on an AsyncTask worker thread and reports the result
 * to a listener on the main thread. It first asks the platform Geocoder up to three times and
 * returns the first match. If none of those attempts yields an address, it calls a web geocoding
 * endpoint taken from string resources. From that reply it builds an Address holding only the
 * latitude and longitude of the first result. Any failure on that path ends in
 * onAddressNotFetched.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class GeocoderTask extends AsyncTask<Void, Void, Address> {

    /**
     * Only the single best match is requested from the platform Geocoder.
     */
    private static final int MAX_RESULTS = 1;
    private Context mContext;
    private String mLocationAddress;
    private GeocoderResultListener mGeoListener;
    /**
     * Total number of platform Geocoder attempts, counting the first one.
     */
    private int mMaxRetryCount = 3;
    private int mRequestTimeout = 60000;

    public GeocoderTask(Context context, String locationAddress,
                        GeocoderResultListener listener) {
        mContext = context;
        this.mLocationAddress = locationAddress;
        this.mGeoListener = listener;
    }

    @Override
    protected Address doInBackground(Void... params) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;

        // Example: three empty result lists cost three immediate calls with no pause, then control
        // falls through to the web request.
        for (int i = 0; i < mMaxRetryCount; i++) {
            try {
                Utils.doLog("try geocoding " + mLocationAddress);
                addresses = geocoder.getFromLocationName(mLocationAddress, MAX_RESULTS);
                if (addresses != null && addresses.size() > 0) {
                 return addresses.get(0);
                }
            } catch (IOException e) {
                Utils.doLogException(e);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException interruptedException) {
                    Utils.doLogException(e);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }

        //try last time with the web geocoding service
        try {
            // The endpoint and key both come from string resources; the address is appended as an
            // encoded query parameter.
            Uri.Builder builder = Uri.parse(mContext.getString(R.string.google_geocoder_url)).buildUpon();
            builder.appendQueryParameter("address", mLocationAddress);
            builder.appendQueryParameter("key", mContext.getString(R.string.google_browser_api_key));

            String url = builder.build().toString();
            Utils.doLog("loading: " + url);

            // mRequestTimeout is given in milliseconds, so 60000 gives a limit of 60 seconds
            // per phase.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(mRequestTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(mRequestTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(mRequestTimeout, TimeUnit.MILLISECONDS).build();

            Request request = new Request.Builder().url(url).build();

            // execute() blocks, which is acceptable here because doInBackground already runs off
            // the main thread.
            String response = client.newCall(request).execute().body().string();


            // A missing key or an empty "results" array throws a JSONException, e.g.
            // {"results":[]} fails at getJSONObject(0), and the catch below turns it into null.
            JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
                    .getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONObject("location");
            double lat = jsonObject.getDouble("lat");
            double lng = jsonObject.getDouble("lng");
            // Locale.US only tags the Address; just the coordinates are filled, so fields such as
            // locality stay unset.
            Address address = new Address(Locale.US);
            address.setLatitude(lat);
            address.setLongitude(lng);
            return address;
        } catch (Exception e) {
            Utils.doLogException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        // Runs on the main thread after doInBackground; a null result means every attempt failed.
        if (mGeoListener != null) {
            if (address != null) {
                mGeoListener.onAddressFetched(address);
            } else {
                mGeoListener.onAddressNotFetched();
            }
        }
    }

}
