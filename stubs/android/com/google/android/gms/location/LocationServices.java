// Stand-in for the Play services LocationServices: the API token and the fused provider, which hands on
// to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
