// Stand-in for the Play services maps CameraUpdate: a plain camera move (target and zoom, or bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
    }

    /** The position the camera has after this move; a bounds move centres on the bounds and keeps the zoom. */
    CameraPosition apply(CameraPosition current) {
        if (mBounds != null) {
            return new CameraPosition(mBounds.getCenter(), current.zoom);
        }
        return new CameraPosition(mTarget, mZoom);
    }
}
