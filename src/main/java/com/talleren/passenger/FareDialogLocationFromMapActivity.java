/*
 * Lets a passenger choose a pickup or destination point on a map and returns the chosen address
 * and coordinates to the calling activity. Intent extras set the mode, the pickup point and the
 * starting map centre. Camera moves store the map centre as the selection and fill the address
 * field from a background Geocoder lookup. The Places autocomplete widget and the favourites list
 * instead move the map to a chosen place; the isGooglePlaceWidget flag stops camera moves from
 * overwriting that place's address until a delayed runnable clears it. The select button checks
 * the choice and sendResult packs the extras and finishes.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.googleplacemodels.ResultGeoCodeModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.GPSTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FareDialogLocationFromMapActivity extends AbstractFragmentActivity {

    /**
     * Address returned as ADDRESS; while it is empty the select button refuses to finish.
     */
    private String selectedPlace = "";
    /**
     * Place id sent by callGeoLocationApi to the geocode request.
     */
    private String place_id = "";
    private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch;
    private ArrayList<PredictionModel> predictionList;
    private String placeToSearch;
    /**
     * isAddressLoaded gates callReverseGeoLocationApi; only the marker drag end sets it true, and
     * the widget click and result clear it. While isGooglePlaceWidget is true,
     * CameraChangedListener ignores camera moves, so animating to a searched or favourite place
     * keeps that place's address.
     */
    private boolean isAddressLoaded = false, isGooglePlaceWidget = false;
    private TextView txtAddLocation;
    private ImageButton ibtnClearTextField;
    private Activity activity;
    private Button btnLocation;
    /**
     * latitude/longitude are the selection sent back; currentLatitude/currentLongitude track the
     * last centre or located point and are the fallback in sendResult. They are boxed, so they can
     * be null.
     */
    private Double latitude, longitude, currentLatitude, currentLongitude;
    /**
     * When true, a geocoder result is stored in selectedPlace but not shown; each applied result
     * sets it back to false.
     */
    private boolean firstTime = false;
    private double pickUpLatitude, pickUpLongitude;
    private boolean isDestination;
    /**
     * Refreshed on every camera change, so re-centring in setMarkerAtLocation keeps the user's
     * zoom rather than going back to 16.
     */
    private float zoomLevel = 16f;
    private GoogleMap pickLocationMap;
    /**
     * Raw JSON of a chosen favourite, forwarded as DestLocationJson only when non-empty.
     */
    private String locationJson = "";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination);
        activity = this;

        // IS_DESTINATION defaults to true and every coordinate defaults to 0 when its extra is
        // missing.
        isDestination = getIntent().getBooleanExtra("IS_DESTINATION", true);
        pickUpLatitude = getIntent().getDoubleExtra("pick_up_latitude", 0);
        pickUpLongitude = getIntent().getDoubleExtra("pick_up_longitude", 0);

        // Both the selection and the current point start at the caller's coordinates.
        currentLatitude = latitude = getIntent().getDoubleExtra("latitude", 0);
        currentLongitude = longitude = getIntent().getDoubleExtra("longitude", 0);

        initUI();
        setHeaderTypeface();
        setStatusBar();
        // initUI must run first because it obtains pickLocationMap and txtAddLocation, which these
        // calls use. The reverse geocode sends nothing here because isAddressLoaded is still
        // false; the first address comes from CameraChangedListener once the camera animation
        // moves the map.
        setMarkerAtLocation(currentLatitude, currentLongitude);
        callReverseGeoLocationApi(currentLatitude, currentLongitude);
    }


    @Override
    public void initUI() {
        super.initUI();
        // Shows the icon that opens the favourites list through favLocationIconClick.
        ibtnLocation.setVisibility(View.VISIBLE);
        btnLocation = (Button) findViewById(R.id.btn_booknow);
        ibtnLeft.setImageResource(R.drawable.selector_back);
        pickLocationMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_destination)).getMap();
        txtAddLocation = (TextView) findViewById(R.id.txt_add_destination);
        ibtnClearTextField = (ImageButton) findViewById(R.id.ibtn_clear_text_field);

        // The mode changes only the header and hint; the button label is the same in both
        // branches.
        if (isDestination) {
            txtHeader.setText(getResources().getString(R.string.your_destination));
            btnLocation.setText(getResources().getString(R.string.select_location));
            txtAddLocation.setHint(getResources().getString(R.string.enter_your_destination));
        } else {
            txtHeader.setText(getResources().getString(R.string.your_pickup));
            btnLocation.setText(getResources().getString(R.string.select_location));
            txtAddLocation.setHint(getResources().getString(R.string.enter_your_pick_up_location));
        }
        // Listeners are set last because setListeners dereferences pickLocationMap and the views
        // found above.
        setListeners();
    }

    /**
     * Centres the map on the passenger's position; a non-null GPS fix is required even when stored
     * app coordinates are then used instead of it.
     */
    private void addCurrentMarker() {
        GPSTracker gpsTracker = new GPSTracker(activity);
        Location location = gpsTracker.getLocation();
        if (location != null) {
            //CURRENT LOCATION GETTING
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            // Coordinates stored in ApplicationController, when both are set, take precedence over
            // the fresh GPS fix.
            if (ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG != null) {
                lat = ApplicationController.PASSENGER_CURRENT_LAT;
                lng = ApplicationController.PASSENGER_CURRENT_LNG;
            }
            try {
                // The current point is set before the camera moves; the camera change that follows
                // also writes the new centre into latitude/longitude.
                currentLatitude = lat;
                currentLongitude = lng;
                setMarkerAtLocation(lat, lng);
                callReverseGeoLocationApi(lat, lng);
            } catch (Exception e) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }
                        , 2000);

            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * set listeners of view components
     */
    private void setListeners() {
        // Returning false from the click listener below lets the map's default my-location
        // behaviour run after addCurrentMarker.
        pickLocationMap.setMyLocationEnabled(true);

        pickLocationMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Clears the flag so that camera moves update the address again.
                isGooglePlaceWidget = false;
                addCurrentMarker();
                return false;
            }
        });

        pickLocationMap.setOnCameraChangeListener(new CameraChangedListener());
        btnLocation.setOnClickListener(new BookACarOnClickListener());
        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        txtAddLocation.setOnClickListener(new addressTextViewClick());
        ibtnLocation.setOnClickListener(new favLocationIconClick());
    }


    /**
     * Call GeoLocation api
     */
    private void callGeoLocationApi() {
        // GeoCodeApiCallResult handles the response and moves the map to the geocoded point.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }


    /**
     * set marker at given coordinates
     */
    private void setMarkerAtLocation(Double lat, Double lng) {
        LatLng latLng = new LatLng(lat, lng);
        if (lat != null && lng != null) {
            if (pickLocationMap != null) {
                // clear() removes everything drawn on the map before re-centring.
                pickLocationMap.clear();
            }

            hideKeyboard(txtAddLocation);

            // Re-centres at the stored zoom with bearing reset to north; the animation fires
            // CameraChangedListener, which reads the new centre.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to location user
                    .zoom(zoomLevel)                   // Sets the zoom
                    .bearing(0)                // Sets the orientation of the camera to north
                    .build();                   // Creates a CameraPosition from the builder
            pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }


    /**
     * call ReverseGeoLocation Api
     *
     * @param lat
     * @param lng
     */
    private void callReverseGeoLocationApi(Double lat, Double lng) {
        // Runs only after a marker drag has set isAddressLoaded; the lookup runs without a
        // progress bar, and ReverseGeoCodeApiCallResult writes the formatted address into the
        // field.
        if (isAddressLoaded) {
            ApiCallAsyncTask apiCallAsyncTask =
                    AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity,
                            lat, lng, new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }


    @Override
    public void onBackPressed() {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
        hideKeyboard(txtAddLocation);

    }

    //set Result
    private void sendResult() {
        // Only latitude is checked because latitude and longitude are assigned in pairs throughout
        // this class.
        if (latitude == null) {
            latitude = currentLatitude;
            longitude = currentLongitude;
        }
        Intent intent = new Intent();
        // Keys read by the caller: IS_DESTINATION echoes the mode, and ADDRESS, latitude and
        // longitude carry the selection.
        intent.putExtra("IS_DESTINATION", isDestination);
        intent.putExtra("ADDRESS", selectedPlace);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        // DestLocationJson is added only after a favourite has been chosen, since only
        // favLocationProcessing fills locationJson.
        if (locationJson != null && locationJson.length() > 0) {
            intent.putExtra("DestLocationJson", locationJson);
        }
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Show an info dialog.
     *
     * @param message This refers to the actual text message which is displayed on
     *                the dialog
     * @param action  This refers to the action to be performed when OK button is
     *                pressed
     * @param who     whether the dialog can be cancelled
     */
    private void showDialog(String message, String action, boolean who) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action,
                new FareDialogLocationFromMapActivity.DialogDelegate());
        commonInfoDialog.show();
        // Cancelability is set after show, from the who argument.
        commonInfoDialog.setCancelable(who);
    }


    /**
     * <p>Dialog event handling of this screen.</p>
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String action) {

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1020 matches the autocomplete launch in addressTextViewClick; 1121 matches the
        // favourites launch in favLocationIconClick.
        if (requestCode == 1020) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(activity, data);
                // The place is applied only while the flag is still set. isAddressLoaded is
                // cleared so no reverse geocode replaces the place's address, and the flag stays
                // set for 2000 ms so the camera animation to the place is ignored by
                // CameraChangedListener.
                if (place.getLatLng() != null && isGooglePlaceWidget) {
                    LatLng mLatLng = place.getLatLng();
                    currentLatitude = latitude = mLatLng.latitude;
                    currentLongitude = longitude = mLatLng.longitude;
                    setMarkerAtLocation(latitude, longitude);

                    //to show place's address as text
                    txtAddLocation.setText(place.getAddress());
                    selectedPlace = (String) place.getAddress();
                    isAddressLoaded = false;
                    new Handler().postDelayed(widgetFlagRunnable, 2000);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(activity, data);
            }
            // A cancelled or failed search clears the flag at once, so camera moves update the
            // address again.
            if (resultCode != RESULT_OK) {
                isGooglePlaceWidget = false;
            }
        } else if (requestCode == 1121) {
            if (resultCode == RESULT_OK) {
                favLocationProcessing(data);
            }
            // For the favourites list the flag is cleared after the delay whatever the result
            // code.
            new Handler().postDelayed(widgetFlagRunnable, 2000);
        }
    }


    /**
     * Resets the place widget flag.
     */
    private Runnable widgetFlagRunnable = new Runnable() {
        public void run() {
            isGooglePlaceWidget = false;
        }
    };

    /**
     * Runs on a worker thread because Geocoder.getFromLocation blocks. It joins the first match's
     * address lines with ", ", so lines "12 Main St" and "Springfield" become "12 Main St,
     * Springfield". With no match or an IOException it returns the unknown-location string; other
     * throwables are swallowed and whatever strAdd held is returned.
     */
    private String getGeoAddress(double latitude, double longitude) {
        String strAdd = activity.getResources().getString(R.string.unknown_location);
        if (activity != null) {
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address fetchedAddress = addresses.get(0);
                    if (fetchedAddress != null) {
                        strAdd = "";
                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                            strAdd += fetchedAddress.getAddressLine(i);
                            if (i < fetchedAddress.getMaxAddressLineIndex()) {
                                strAdd += ", ";
                            }
                        }

                    } else {
                        strAdd = activity.getResources().getString(R.string.unknown_location);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                strAdd = activity.getResources().getString(R.string.unknown_location);
            } catch (Throwable e) {
            }
        }
        return strAdd;
    }


    /**
     * processing of the favourite location picked from the list
     */
    private void favLocationProcessing(Intent intent) {
        // Applies a favourite picked from the list: it stores the JSON for sendResult, copies the
        // saved address and coordinates into the selection, and moves the map there. The flag is
        // set so the resulting camera move keeps the saved address.
        if (activity != null) {
            if (intent.hasExtra("LocationJson")) {
                locationJson = intent.getStringExtra("LocationJson");
                FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
                isGooglePlaceWidget = true;
                selectedPlace = addLocationModel.getFavouriteAddress();
                latitude = addLocationModel.getFavouriteLatitude();
                longitude = addLocationModel.getFavouriteLongitude();
                setMarkerAtLocation(addLocationModel.getFavouriteLatitude(), addLocationModel.getFavouriteLongitude());
                txtAddLocation.setText(addLocationModel.getFavouriteAddress());
            }
        }
    }


    // When CAMERA IS CHANGED ONLY
    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // The zoom is recorded even while the flag is set, so later re-centring keeps it.
            zoomLevel = cameraPosition.zoom;
            if (!isGooglePlaceWidget) {
                if (txtAddLocation != null) {
                    txtAddLocation.clearFocus();
                    hideKeyboard(txtAddLocation);
                }
                LatLng center = pickLocationMap.getCameraPosition().target;
                currentLatitude = latitude = center.latitude;
                currentLongitude = longitude = center.longitude;
                // The centre is copied into finals so the worker thread looks up this move's point
                // even if the fields change meanwhile.
                final double lookupLat = center.latitude, lookupLng = center.longitude;
                try {
                    // A new thread per camera move; results can arrive out of order, so the UI
                    // step below drops stale ones.
                    new Thread(new Runnable() {
                        public void run() {
                            // Uses the centre captured for this move; the result is applied only
                            // if no later move has changed the selected point.
                            final String address = getGeoAddress(lookupLat, lookupLng);
                            Log.i("qwert", "passed to geo address" + String.valueOf(lookupLat) + " " + String.valueOf(lookupLng));
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Exact comparison with the current selection. If the map
                                        // moves to A and then to B, A's lookup finishes with
                                        // latitude already at B, so A's address is discarded.
                                        if (lookupLat != latitude || lookupLng != longitude) {
                                            return;
                                        }
                                        selectedPlace = address;
                                        if (!firstTime) {
                                            if (txtAddLocation != null)
                                                txtAddLocation.setText(selectedPlace);
                                        }
                                        firstTime = false;
                                    }
                                });
                        }
                    }).start();
                } catch (Exception ex) {
                }

            }

        }
    }


    /**
     * OnClick listener of the back button
     */
    private class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            hideKeyboard(txtAddLocation);
        }
    }


    /**
     * GeoCodeApiCallResult
     */
    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // Uses the geometry of the first result entry and re-centres the map on it.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel != null) {
                latitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLat();
                longitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLng();
                setMarkerAtLocation(latitude, longitude);
            }

        }

    }

    /**
     * ReverseGeoCodeApiCallResult
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {

            // A null parse shows the literal unknown text and leaves selectedPlace unchanged.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel == null) {
                txtAddLocation.setText("UNKNOWN LOCATION");

            } else {
                // selectedPlace first takes the text already shown, so an empty result list keeps
                // that value while the field shows the unknown text.
                selectedPlace = txtAddLocation.getText().toString();
                if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                    selectedPlace = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getFormattedAddress();
                    txtAddLocation.setText(selectedPlace);
                } else {
                    txtAddLocation.setText("UNKNOWN LOCATION");

                }


            }

        }
    }


    /**
     * DestinationGeoFencingApiCallResult
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A type of SUCCESS returns the selection; ERROR-BUSSINESS shows the first message;
            // any other type is ignored.
            MessageModel bookAtaxiModel = new Gson().fromJson(result, MessageModel.class);
            if (bookAtaxiModel != null) {
                if (bookAtaxiModel.getType().equalsIgnoreCase("SUCCESS")) {
                    sendResult();
                } else if (bookAtaxiModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    Toast.makeText(activity, bookAtaxiModel.getMessages()[0],
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    /**
     * OnClick listener of the select location button
     */
    private class BookACarOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Checks run in order: network, empty address, and same point as pickup; only if all
            // pass is the result sent. The pickup check is exact equality, so a point even
            // slightly away from the pickup passes. The empty-address dialog cannot be cancelled.
            if (!isNetworkAvailable(activity)) {
                showDialog(activity.getString(R.string.internet_connection), "", true);
            } else if (selectedPlace.equalsIgnoreCase("")) {

                showDialog(activity.getResources().getString(R.string.empty_location_message), "", false);
            } else if (latitude == pickUpLatitude && longitude == pickUpLongitude) {
                showDialog(getString(R.string.pickup_destination_same_msg), "", true);
            } else {
                hideKeyboard(txtAddLocation);
                sendResult();
            }
        }
    }


    /**
     * OnClick listener of the clear text field
     */
    private class ClearTextFieldOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            txtAddLocation.setText("");
            hideKeyboard(txtAddLocation);

        }
    }


    /**
     * Drag end sets isAddressLoaded so callReverseGeoLocationApi actually requests the dropped
     * point's address; drag start blanks the field until then.
     */
    private class DestinationPinMarkerDragListner implements GoogleMap.OnMarkerDragListener {
        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            isAddressLoaded = true;
            LatLng position = marker.getPosition();
            latitude = position.latitude;
            longitude = position.longitude;
            setMarkerAtLocation(latitude, longitude);
            callReverseGeoLocationApi(latitude, longitude);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            txtAddLocation.setText("");
        }
    }


    /**
     * addressTextViewClick
     */
    private class addressTextViewClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;

            try {
                // Flags are set before launching so camera moves are ignored until
                // onActivityResult; both failure branches clear the flag because no result will
                // arrive.
                isGooglePlaceWidget = true;
                isAddressLoaded = false;
                intent =
                        new PlaceAutocomplete
                                .IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                .build(activity);
                startActivityForResult(intent, 1020);
            } catch (GooglePlayServicesRepairableException
                    e) {
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources()
                        .getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources()
                        .getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }


        }
    }


    private class favLocationIconClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Set before the list opens so the camera move to a chosen favourite keeps its saved
            // address; onActivityResult clears it after the delay.
            isGooglePlaceWidget = true;
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, 1121);

        }
    }


    /**
     * Validates the destination against the pick up location
     */
    private void callDestinationGeoFencingApi() {

        // A zero latitude or longitude is treated as no selection, matching the 0 defaults read
        // from the intent. The pickup goes in the s fields and the selection in the d fields.
        if (latitude != 0 && longitude != 0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel, new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }
}
