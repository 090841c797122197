/*
 * Lets the user pick a place, either by moving the map so its centre sits under the pin or by
 * choosing a Places autocomplete suggestion, then returns the address and coordinates to the
 * caller. onCreate builds a Places client, and initUI requests the map asynchronously; onMapReady
 * then installs the listeners and the adapter and centres the camera on the device location.
 * Camera moves are geocoded on a background thread with Geocoder, falling back to a web
 * reverse-geocode call. The shared fields latitude/longitude, currentLatitude/currentLongitude,
 * selectedPlace and the flags isAddressLoaded and firstTime tie these paths together until Done
 * calls sendResult.
 */
package com.talleren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talleren.adapter.AddressAutoCompleteAdapter;
import com.talleren.application.ApplicationController;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.ResultGeoCodeModel;
import com.talleren.location.LocationTracker;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.GPSTracker;
import com.talleren.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectGoogleMapLocationActivity extends AbstractFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;

    /**
     * Reference to this activity, used from inner listener classes and from the background
     * geocoding thread.
     */
    private SelectGoogleMapLocationActivity activity;
    /**
     * Read from the launching intent (defaults to true), picks the bullet and pin icons, and is
     * echoed back in the result.
     */
    private boolean isDestination;

    private AutoCompleteTextView txtAddLocation;
    private ImageButton ibtnClearTextField;
    private ImageView imgUserMapIcon;
    private ImageView imgLocationIcon;
    private Button btnDone;
    private ImageButton ibtnMyLocation;
    /**
     * Address text returned as "ADDRESS"; Done is refused while it is empty.
     */
    private String selectedPlace;
    /**
     * Coordinates returned by sendResult; written by camera moves, place selection and the My
     * location button.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Baseline point: the device location or the last geocoded centre, used for the 200 m move
     * check and for validating Done.
     */
    private Double currentLatitude;
    private Double currentLongitude;

    private GoogleMap pickLocationMap;

    /**
     * Counts camera-change callbacks so that the one-time initial lookup runs on the second
     * callback only.
     */
    private int cameraChangedCount = 0;
    /**
     * Gate for callReverseGeoLocationApi. It is set false after a suggestion is picked so a web
     * lookup cannot overwrite that address, and set true again by a far camera move or the My
     * location button.
     */
    private boolean isAddressLoaded = false;
    /**
     * Stays true until setMarkerAtLocation runs; while true, the camera listener skips its
     * distance-based lookups.
     */
    private boolean firstTime = true;
    /**
     * Places GEO_DATA_API client shared by the autocomplete adapter and getPlaceById; connected in
     * onStart and disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Recreated on each loadPlacesAutoCompleteData call so its bounds follow the latest device
     * location.
     */
    private AddressAutoCompleteAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_google_map_location);
        activity = this;
        isDestination = getIntent().getBooleanExtra("IS_DESTINATION", true);
        // Starts true so the first camera-driven reverse geocode is allowed to run.
        isAddressLoaded = true;

        mGoogleApiClient = new GoogleApiClient.Builder(activity).addApi(Places.GEO_DATA_API).build();

        initUI();
        setHeaderTypeface();

        setStatusBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void initUI() {
        super.initUI();
        ibtnLocation.setVisibility(View.GONE);
        btnDone = (Button) findViewById(R.id.btn_done);
        ibtnRight.setVisibility(View.GONE);
        txtHeader.setText(activity.getString(R.string.select_location));

        // Get a handle to the Map Fragment
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_destination);
        // The map arrives later in GoogleMapSetup; listeners and the adapter are only installed
        // there, because setListeners dereferences pickLocationMap.
        fragment.getMapAsync(new GoogleMapSetup());

        txtAddLocation = (AutoCompleteTextView) findViewById(R.id.txt_add_destination);
        ibtnClearTextField = (ImageButton) findViewById(R.id.ibtn_clear_text_field);
        imgUserMapIcon = (ImageView) findViewById(R.id.img_user_map_icon);
        imgLocationIcon = (ImageView) findViewById(R.id.img_location_icon);
        ibtnMyLocation = (ImageButton) findViewById(R.id.ibtn_current_location);
        txtNotificationCount.setVisibility(View.GONE);
        btnDone.setTypeface(null, Typeface.BOLD);
    }

    private class GoogleMapSetup implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            pickLocationMap = googleMap;
            // The my-location layer is what lets getDriverLocation read getMyLocation; the
            // built-in button is hidden because ibtnMyLocation replaces it.
            pickLocationMap.setMyLocationEnabled(true);
            pickLocationMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (isDestination) {
                imgLocationIcon.setImageResource(R.drawable.shape_bullet_destination);
                txtAddLocation.setText("");
            } else {
                imgLocationIcon.setImageResource(R.drawable.shape_bullet_pickup);
                imgUserMapIcon.setImageResource(R.drawable.user_pin);
                txtAddLocation.setText("");
            }
            // Must follow the pickLocationMap assignment, since the camera listener is attached to
            // that map.
            setListeners();
            // May animate the camera to the device location, which produces the camera callbacks
            // that CameraChangedListener counts.
            loadPlacesAutoCompleteData();


        }
    }

    private void setListeners() {
        pickLocationMap.setOnCameraChangeListener(new CameraChangedListener());
        btnDone.setOnClickListener(new BookACarOnClickListener());
        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        txtAddLocation.setOnItemClickListener(new AutoCompleteTextCLickListener());
        txtAddLocation.setOnEditorActionListener(new AddressEditorActionListener());
        txtAddLocation.addTextChangedListener(new AddressTextWatcher());
        ibtnMyLocation.setOnClickListener(new MyLocationClick());
    }

    /**
     * Clears map overlays, hides the keyboard, shows the pin icon and animates to the point at
     * zoom 15; it also ends the firstTime phase.
     */
    private void setMarkerAtLocation(Double latitude, Double longitude) {
        LatLng destLatLng = new LatLng(latitude, longitude);

        if (latitude == null || longitude == null) {
            return;
        }
        if (pickLocationMap != null) {
            pickLocationMap.clear();
        }
        hideKeyboard(txtAddLocation);

        if (imgUserMapIcon != null) {
            // Clearing firstTime here enables the distance-based lookup path in
            // CameraChangedListener.
            firstTime = false;
            imgUserMapIcon.setVisibility(View.VISIBLE);
        }

        CameraPosition cameraPosition = new CameraPosition.Builder().target(destLatLng).zoom(15).bearing(0).build();
        pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // The second callback, while firstTime is still true, geocodes the centre once through
            // the web API; setMarkerAtLocation clears firstTime, so this branch cannot repeat.
            cameraChangedCount++;
            if (cameraChangedCount == 2 && firstTime) {
                LatLng center = pickLocationMap.getCameraPosition().target;
                setMarkerAtLocation(center.latitude, center.longitude);
                callReverseGeoLocationApi(center.latitude, center.longitude);
            }
            // Without a baseline point, or before the first lookup has run, there is nothing to
            // measure the move against.
            if (currentLatitude == null || currentLongitude == null || firstTime) {
                return;
            }
            LatLng center = pickLocationMap.getCameraPosition().target;


            Location current_location = new Location("locationA");
            current_location.setLatitude(currentLatitude);
            current_location.setLongitude(currentLongitude);

            Location new_location = new Location("locationB");
            new_location.setLatitude(center.latitude);
            new_location.setLongitude(center.longitude);

            // Distance in metres. For example, a 150 m pan returns early and keeps the shown
            // address, while a 250 m pan updates both coordinate pairs and geocodes again.
            double distanceTo = current_location.distanceTo(new_location);
            // Only look up a new address once the map has moved more than 200 metres
            if (distanceTo > 200) {
                // The new centre becomes the baseline for the next 200 m comparison and the
                // coordinates that Done returns.
                currentLatitude = latitude = center.latitude;
                currentLongitude = longitude = center.longitude;
            } else {
                return;
            }

            try {
                // Geocoder.getFromLocation blocks, so it runs off the UI thread; every view update
                // is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the latitude and longitude fields when the thread runs, so a later
                        // camera move may already have changed them.
                        final String geoAddress = getGeoAddress(latitude, longitude);
                        // An empty or "unknown location" result from the device geocoder falls
                        // back to the web reverse-geocode API.
                        if (TextUtils.isEmpty(geoAddress) || geoAddress.trim().equalsIgnoreCase(activity.getString(R.string.unknown_location))) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map has moved away from any picked suggestion, so
                                        // the web lookup may replace its address.
                                        isAddressLoaded = true;
                                        callReverseGeoLocationApi(latitude, longitude);
                                    }
                                });
                            }
                        } else {
                            Log.i("qwert", "passed to geo address" + String.valueOf(latitude) + " " + String.valueOf(longitude));
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedPlace = geoAddress;
                                        if (txtAddLocation != null) {
                                            setAutoTextAndClearFocus(selectedPlace);
                                        }
                                    }

                                });
                            }
                        }

                    }
                }).start();

            } catch (Exception e) {
            }

        }
    }

    /**
     * Does nothing while isAddressLoaded is false; otherwise starts the request without a progress
     * bar and hands the JSON to ReverseGeoCodeApiCallResult.
     */
    private void callReverseGeoLocationApi(Double latitude, Double longitude) {
        if (isAddressLoaded) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, latitude, longitude, new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Uses the first result's formatted address. With a null model, selectedPlace is untouched.
     * With an empty result list, selectedPlace keeps the text the field held before, while the
     * field itself shows the unknown-location text.
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(json);
            if (geoCodeModel == null) {
                setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
            } else {
                selectedPlace = txtAddLocation.getText().toString();
                if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                    selectedPlace = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getFormattedAddress();
                    setAutoTextAndClearFocus(selectedPlace);
                    txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
                } else {
                    setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
                    txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
                }
            }
        }
    }

    private class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            hideKeyboard(txtAddLocation);
        }
    }

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
        hideKeyboard(txtAddLocation);
    }

    private class BookACarOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // A zero latitude or longitude is treated as "no fix"; for example, a baseline of
            // (0.0, 0.0) shows the toast even when an address is present.
            if (TextUtils.isEmpty(selectedPlace) || currentLatitude == null || currentLongitude == null
                    || (currentLatitude == 0 || currentLongitude == 0)) {
                displayToastMessage(activity.getString(R.string.msg_select_location));
                return;
            }
            sendResult();
        }
    }

    /**
     * Falls back to the baseline when no move or selection has set latitude, then returns
     * RESULT_OK with the keys IS_DESTINATION, ADDRESS, latitude and longitude.
     */
    private void sendResult() {
        if (latitude == null) {
            latitude = currentLatitude;
            longitude = currentLongitude;
        }
        Intent intent = new Intent();
        intent.putExtra("IS_DESTINATION", isDestination);
        intent.putExtra("ADDRESS", selectedPlace);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Emptying selectedPlace makes Done refuse until a new address is resolved.
     */
    private class ClearTextFieldOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            txtAddLocation.setText("");
            txtAddLocation.requestFocus();
            txtAddLocation.setCursorVisible(true);
            txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
            selectedPlace = "";
        }
    }

    /**
     * Looks up the chosen prediction's place ID through GeoDataApi; the client must be connected
     * (onStart), and the details arrive later in UpdatedPlaceDetailsCallBack.
     */
    private class AutoCompleteTextCLickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
             The adapter stores each Place suggestion in a AutocompletePrediction from which we
             read the place ID and title.
              */
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);
            Logger.info("Autocomplete item selected: " + primaryText);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(new UpdatedPlaceDetailsCallBack());
            Logger.info("Called getPlaceById to get Place details for " + placeId);

            txtAddLocation.clearFocus();
            hideKeyboard(txtAddLocation);
        }
    }

    /**
     * Releases the PlaceBuffer on both the failure path and the success path.
     */
    private class UpdatedPlaceDetailsCallBack implements ResultCallback<PlaceBuffer> {

        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Logger.error("Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            Logger.info("Place details received: " + place.getAddress().toString());

            LatLng mLatLng = place.getLatLng();
            // Setting the baseline to the place itself means the camera animation that follows
            // measures about 0 m and does not re-geocode over the chosen address.
            currentLatitude = latitude = mLatLng.latitude;
            currentLongitude = longitude = mLatLng.longitude;
            setMarkerAtLocation(latitude, longitude);
            setAutoTextAndClearFocus(place.getAddress().toString());
            txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
            selectedPlace = (String) place.getAddress();
            // Blocks later web reverse-geocode calls from replacing the picked place's address.
            isAddressLoaded = false;
            places.release();
        }
    }

    /**
     * Skips the update while AutoCompleteTextView is inserting a chosen suggestion, so the
     * completion text is not overwritten mid-way.
     */
    private void setAutoTextAndClearFocus(String address) {

        if (!txtAddLocation.isPerformingCompletion()) {
            txtAddLocation.setText(address);
            txtAddLocation.clearFocus();
            txtAddLocation.setCursorVisible(false);
        }
    }

    private class AddressTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Consumes only IME_ACTION_DONE by closing the keyboard; other actions return false and get
     * default handling.
     */
    private class AddressEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                txtAddLocation.clearFocus();
                hideKeyboard(txtAddLocation);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Re-enables web lookups, refreshes the device location (which recentres the camera), copies
     * the baseline into the returned coordinates, and geocodes it if it is a non-zero fix.
     */
    private class MyLocationClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            isAddressLoaded = true;
            loadPlacesAutoCompleteData();
            latitude = currentLatitude;
            longitude = currentLongitude;
            if (currentLatitude != null && currentLongitude != null && currentLatitude != 0.0 && currentLongitude != 0.0) {
                callReverseGeoLocationApi(currentLatitude, currentLongitude);
            }
        }
    }

    /**
     * Biases autocomplete to a zero-size bounds at the device location; with no usable location
     * the bounds stay null. A threshold of 0 is applied by AutoCompleteTextView as 1 character.
     */
    private void loadPlacesAutoCompleteData() {
        LatLngBounds mBounds = null;
        LatLng currentLocation = getDriverLocation();
        if (currentLocation != null) {
            currentLatitude = currentLocation.latitude;
            currentLongitude = currentLocation.longitude;
            // Both comparisons unbox and compare numerically, so 0 and 0.0 behave the same here.
            if (currentLatitude != 0.0 && currentLongitude != 0) {
                mBounds = new LatLngBounds(new LatLng(currentLatitude, currentLongitude), new LatLng(currentLatitude, currentLongitude));
                focusToCurrentLocation(currentLatitude, currentLongitude);
            }
        }

        if (activity != null) {
            mAdapter = new AddressAutoCompleteAdapter(activity, mGoogleApiClient, mBounds, null);
            txtAddLocation.setAdapter(mAdapter);
            txtAddLocation.setThreshold(0);
        }

    }

    /**
     * Like setMarkerAtLocation but zooms to 16 and leaves the pin icon and firstTime unchanged.
     */
    private void focusToCurrentLocation(Double latitude, Double longitude) {
        LatLng destLatLng = new LatLng(latitude, longitude);

        if (latitude == null || longitude == null) {
            return;
        }
        if (pickLocationMap != null) {
            pickLocationMap.clear();
        }
        hideKeyboard(txtAddLocation);

        CameraPosition cameraPosition = new CameraPosition.Builder().target(destLatLng).zoom(16).bearing(0).build();
        pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Returns the first Geocoder match's address lines joined with ", ", for example lines "A" and
     * "B" become "A, B"; an empty list or an IOException yields the unknown-location text.
     */
    private String getGeoAddress(final double latitude, final double longitude) {

        String addressString = activity.getResources().getString(R.string.unknown_location);
        Geocoder geocoder;
        List<Address> addresses;
        Address address;
        if (activity != null) {
            geocoder = new Geocoder(activity, Locale.US);
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                    if (address != null) {
                        // If getMaxAddressLineIndex is -1 the loop never runs and "" is returned,
                        // which the caller treats like an unknown location.
                        addressString = "";
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressString += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                addressString += ", ";
                            }
                        }
                    } else {
                        addressString = activity.getResources().getString(R.string.unknown_location);
                    }
                }
            } catch (IOException ioException) {
                Logger.debug(ioException.getMessage());
                addressString = activity.getResources().getString(R.string.unknown_location);
            }
        }
        return addressString;
    }

    /**
     * Tries sources in order: the map's my-location fix, then
     * ApplicationController.VALID_LAST_LAT/LNG when both are non-null and non-zero, then
     * LocationTracker, then GPSTracker. It returns null if all fail.
     */
    private LatLng getDriverLocation() {
        LatLng driverLocation = null;
        // Any exception from reading the map's location is swallowed, and the method falls through
        // to the other sources.
        try {
            if (pickLocationMap != null) {
                if (pickLocationMap.getMyLocation() != null) {
                    Location location = pickLocationMap.getMyLocation();
                    if (location != null) {
                        driverLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }
            }
        } catch (Exception e) {
        }

        if (driverLocation == null) {
            Double validLastLatitude = ApplicationController.VALID_LAST_LAT;
            Double validLastLongitude = ApplicationController.VALID_LAST_LNG;
            if (driverLocation == null) {
                if (validLastLatitude == null || validLastLongitude == null || validLastLatitude == 0.0 || validLastLongitude == 0.0) {
                    // Both trackers are created before checking either; the LocationTracker result
                    // wins when both are present.
                    Location location = new LocationTracker().getCurrentLocation();
                    Location gpslocation = new GPSTracker(activity).getLocation();
                    if (location != null) {
                        driverLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    } else if (gpslocation != null) {
                        driverLocation = new LatLng(gpslocation.getLatitude(), gpslocation.getLongitude());
                    }
                } else {
                    driverLocation = new LatLng(ApplicationController.VALID_LAST_LAT, ApplicationController.VALID_LAST_LNG);
                }
            }
        }
        return driverLocation;
    }

}
