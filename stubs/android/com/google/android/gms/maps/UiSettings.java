// Stand-in for the Play services maps UiSettings: keeps the flags the code sets.
package com.google.android.gms.maps;

/**
 * These setters only store the flags; in Play services they change the shown map's controls.
 */
public final class UiSettings {

    private boolean mMapToolbarEnabled = true;
    private boolean mZoomControlsEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
