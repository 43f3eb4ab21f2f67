/*
 * Reverse geocodes a latitude and longitude into one Address with the platform Geocoder on an
 * AsyncTask worker thread, then reports it to the listener on the main thread. A single attempt is
 * made, and an I/O failure or empty result leads to onAddressNotFetched.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderTaskLTA extends AsyncTask<Void, Void, Address> {

    private static final int MAX_RESULTS = 1;
    private Context mContext;
    private GeocoderResultListener mGeoListener;
    /**
     * Stored as float and widened to double for getFromLocation, so precision is limited to about
     * seven significant digits.
     */
    private float latitude;
    private float longitude;

    public GeocoderTaskLTA(Context context, float latitude, float longitude,
                        GeocoderResultListener listener) {
        mContext = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mGeoListener = listener;
    }


    @Override
    protected Address doInBackground(Void... params) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Only IOException is caught here; a failure of any other type is not handled by this
            // method.
            addresses = geocoder.getFromLocation(latitude, longitude, MAX_RESULTS);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            Utils.doLogException(e);
        }
        // Reached for a null or empty result list and after a caught IOException.
        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        if (mGeoListener != null) {
            if (address != null) {
                mGeoListener.onAddressFetched(address);
            } else {
                mGeoListener.onAddressNotFetched();
            }
        }
    }
}
