package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UiSettings: whether the stand-in map shows its my-location button.
 */
public final class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.refreshControls();
    }
}
