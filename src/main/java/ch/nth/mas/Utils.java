/*
 * Shared helpers: the fixed MRAID native feature list handed to ad views, reading a stream into
 * text, dip-to-pixel conversion, and a coarse last known location that is read only when the
 * permission is granted.
 */
package ch.nth.mas;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Frequently used utils.
 * 
 */
class Utils {
    private static final String PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Filled once in the static block. getMraidSupportedFeaturesList hands out this same list, so
     * changes made through it show up in every later array.
     */
    private static ArrayList<String> sSupportedNativeFeatures = new ArrayList<String>();

    static {
        sSupportedNativeFeatures.add("calendar");
        sSupportedNativeFeatures.add("inlineVideo");
        sSupportedNativeFeatures.add("sms");
        sSupportedNativeFeatures.add("storePicture");
        sSupportedNativeFeatures.add("tel");
    }

    static ArrayList<String> getMraidSupportedFeaturesList() {
        return sSupportedNativeFeatures;
    }

    /**
     * Copies into a new array sized to the list, so callers can change the array without touching
     * the list.
     */
    static String[] getMraidSupportedFeaturesArray() {
        String[] features = new String[sSupportedNativeFeatures.size()];
        sSupportedNativeFeatures.toArray(features);
        return features;
    }

    /**
     * Reads with the platform default charset and appends \n after each line, so \r\n endings
     * become \n and a final newline is added even when the input lacks one. An IOException while
     * reading returns null, and the stream is closed either way.
     */
    static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * The float result is truncated: 3 dip at density 1.5 gives 4.5, returned as 4.
     */
    static int convertDipToPixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    static Location getLastKnownLocation(Context context) {
        Location location = null;
        try {
            // Yields null when the context is null or coarse location is not granted; any
            // exception from the location service is printed and also yields null.
            if (context != null && hasPermission(context, PERMISSION_ACCESS_COARSE_LOCATION)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // true limits the choice to enabled providers.
                String best = locationManager.getBestProvider(criteria, true);
                location = locationManager.getLastKnownLocation(best);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
