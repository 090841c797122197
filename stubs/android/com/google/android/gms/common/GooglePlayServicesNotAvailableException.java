package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: declared by
 * PlaceAutocomplete.IntentBuilder.build, never thrown by the stand-ins.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
