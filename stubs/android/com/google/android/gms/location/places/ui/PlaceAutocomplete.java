package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' PlaceAutocomplete widget: the intent that opens
 * {@link PlaceAutocompleteActivity}, and the place or status read back from its result.
 */
public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    /**
     * Result code of a search that failed; {@link #getStatus} tells why.
     */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_ADDRESS = "address", EXTRA_LATITUDE = "latitude", EXTRA_LONGITUDE = "longitude",
            EXTRA_STATUS_CODE = "status_code", EXTRA_STATUS_MESSAGE = "status_message";

    private PlaceAutocomplete() {
    }

    /**
     * The place picked, from a RESULT_OK intent; null when the intent holds none.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ADDRESS)) {
            return null;
        }
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        if (intent == null) {
            return new Status(CommonStatusCodes.ERROR);
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    /**
     * Makes the intent for startActivityForResult. The mode is accepted, but both modes look the
     * same in the stand-in.
     */
    public static class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
