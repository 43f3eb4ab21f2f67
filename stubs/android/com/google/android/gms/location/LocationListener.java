// Stand-in for the Play services location LocationListener: receives location fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
