/*
 * A Robolectric shadow that replaces the listener-based Geocoder lookups, both by name and by
 * coordinates. Each lookup reports failure through the listener at once instead of waiting for an
 * answer.
 */
package ch.nth.cityhighlights;

import android.location.Geocoder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part (registered for the start and the tests in robolectric.properties): stands in for the platform
 * geocoder of a device without a geocoding provider, whose requests fail at once ("Service not Available"). The app's
 * GeocoderTask then asks the web geocoder, here the backend stand-in. Robolectric's own Geocoder shadow leaves the
 * request by name to a location service that never answers.
 */
@Implements(Geocoder.class)
public class NoGeocodingProvider {

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
            double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
        // The error is delivered on the caller's thread before the call returns, so the app's
        // fallback starts without any looper time.
        listener.onError("Service not Available");
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
        listener.onError("Service not Available");
    }
}
