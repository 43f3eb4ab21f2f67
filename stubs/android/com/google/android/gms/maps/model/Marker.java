// Stand-in for the Play services maps Marker: a marker kept by the stand-in GoogleMap, readable back;
// remove() takes it off that map, the info window is only a flag.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String mId;
    private final List<Marker> mOwner;
    /**
     * The caller's options, not a copy: later changes to them move or restyle this marker.
     */
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    /** Made by the stand-in GoogleMap, which passes the list the marker lives in. */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        mId = id;
        mOptions = options;
        mOwner = owner;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.icon;
    }

    public boolean isDraggable() {
        return mOptions.draggable;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
