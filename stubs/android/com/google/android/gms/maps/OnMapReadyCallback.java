// Stand-in for the Play services maps OnMapReadyCallback: receives the stand-in GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
