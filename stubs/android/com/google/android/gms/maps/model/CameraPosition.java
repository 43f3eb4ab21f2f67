// Stand-in for the Play services maps CameraPosition: a plain target and zoom value.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    /**
     * No tilt or bearing, unlike the SDK.
     */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
