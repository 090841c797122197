package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' Place: a place's address (a String) and position.
 */
public interface Place {
    CharSequence getAddress();

    LatLng getLatLng();
}
