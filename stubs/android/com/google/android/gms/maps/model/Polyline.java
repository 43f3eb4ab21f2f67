// Stand-in for the Play services maps Polyline: a line kept by the stand-in GoogleMap; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions mOptions;
    private final List<Polyline> mOwner;

    /** Made by the stand-in GoogleMap, which passes the list the line lives in. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
