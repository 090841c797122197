package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' AutocompleteFilter: the type of the filter argument of
 * GeoDataApi.getAutocompletePredictions; the stand-in filters nothing.
 */
public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
