package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' fused LocationListener: told of each location fix.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
