package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: declared by
 * PlaceAutocomplete.IntentBuilder.build, never thrown by the stand-ins.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
