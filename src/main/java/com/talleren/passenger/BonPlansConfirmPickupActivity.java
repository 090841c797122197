/*
 * Lets the user confirm a pickup point on a map for a chosen bon plan, then book a ride now or
 * later. Once the map is ready, the intent extras are read, the camera is centred on the passed
 * pickup, and a nearby-cars request starts. Each nearby-cars result redraws the car pins, enables
 * or disables Book Now, and starts a distance request whose durations become the ETA text.
 * Dragging the map more than 100 metres, picking a place in autocomplete, or tapping my-location
 * each replace the shared pickup coordinates and search again. The book buttons check the address
 * text, then pass the pickup, car type, driver state and plan JSON to a confirm screen chosen by
 * user role.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.model.BonPlansListRequestModel;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.operator.OperatorBonPlansConfirmBookingActivity;
import com.talleren.operator.OperatorBonPlansConfirmBookingLaterActivity;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.GPSTracker;
import com.talleren.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BonPlansConfirmPickupActivity extends AbstractFragmentActivity {
    /**
     * Starts at 16 and is updated on every camera change, so later camera moves keep the zoom the
     * user last set.
     */
    private float zoomLevel = 16;
    private TextView txtAddDestination;
    private TextView txtAddSource;
    private TextView txtInfoWindow;
    private ImageButton ibtnMyLocation;
    private Button btnBookNow, btnBookLater;
    public ImageButton ibtnHatchBack, ibtnSuv, ibtnSedan;
    private Toast singleToast;
    private String pickupPlace;
    /**
     * Pickup coordinates sent with a booking; every assignment in this class sets them together
     * with currentLatitude/currentLongitude. A value of exactly 0.0 counts as no location in
     * clearMapPins and callReverseGeoLocationApi.
     */
    private Double newLatitude=0.0, newLongitude=0.0;

    private Activity activity;
    private GoogleMap mapBookCar;
    /**
     * Car type used for nearby-car searches. The result handler selects the SUV button for "1",
     * the hatchback for "2" and the sedan for anything else. It starts as "2" to match the
     * hatchback preselected in initUI and changes only when a book button is tapped.
     */
    private String carId = "2";

    /**
     * Reference point for the 100-metre camera-move test in CameraChangedListener.
     */
    private Double currentLatitude = 0.0, currentLongitude = 0.0;
    private ApiCallAsyncTask apiCallAsyncTaskGetNearbyCars;
    /**
     * Set true before each search and false again when showNearbyCars returns.
     */
    private boolean canContinueSearching;
    /**
     * True when the first car in the last nearby-cars result is not "free". In that case the ETA
     * also counts that car's current trip, and the booking bundle carries eta and the driver's
     * destination.
     */
    private boolean isDriverEngaged = false;
    private ArrayList<Marker> carMarkerList;
    private CommonInfoDialog commonInfoDialog;
    private Double currentLatForDestScreen = 0.0, currentLngForDestScreen = 0.0;
    /**
     * Remaining time of the engaged car's trip; ETANearByApiCallResult divides it by 1000 and then
     * 60, so it is held in milliseconds.
     */
    private long eta;
    /**
     * Gates callReverseGeoLocationApi. It is cleared when an address comes from the autocomplete
     * widget and set again by initUI and the my-location button.
     */
    private boolean isAddressLoaded = false;
    private boolean firstTime = false;
    /**
     * While true, CameraChangedListener ignores camera moves, so an address picked in the
     * autocomplete widget is not overwritten by geocoding the map centre.
     */
    private boolean isGooglePlaceWidget;
    private boolean isSearching;
    private double driverDestLat;
    private double driverDestLng;
    private ImageView imgPassengerIcon;
    private RelativeLayout rltLayoutLocation;
    private String lesBonPlanJson;
    private String lesBonPlanPickUpLocation="";
    private Marker passengerMarker;
    private BonPlansListRequestModel bonPlansListRequestModel;
    private BonPlansResponseModel bonPlansResponseModel;
    /**
     * Position of the first car in the last non-empty result; null until a result arrives, in
     * which case the book buttons send 0.0.
     */
    private Double driverLat;
    private Double driverLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bon_plans_confirm_pickup);
        activity = this;
        // Only the views and the async map request are set up here; intent data, listeners and the
        // first search wait for onMapReady because they need mapBookCar.
        initUI();
        setStatusBar();

    }


    @Override
    public void initUI() {
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);
        txtHeader.setText(activity.getString(R.string.confirm_pickup));

        txtAddDestination = (TextView) findViewById(R.id.txt_add_destination);
        txtAddSource = (TextView) findViewById(R.id.txt_add_source);
        txtInfoWindow = (TextView) findViewById(R.id.txt_info_window);
        ibtnMyLocation = (ImageButton) findViewById(R.id.ibtn_current_location);
        btnBookNow = (Button) findViewById(R.id.btn_booknow);
        btnBookLater = (Button) findViewById(R.id.btn_booklater);
        ibtnHatchBack = (ImageButton) findViewById(R.id.ibtn_hatchback);
        ibtnSuv = (ImageButton) findViewById(R.id.ibtn_suv);
        ibtnSedan = (ImageButton) findViewById(R.id.ibtn_sedan);
        rltLayoutLocation = (RelativeLayout) findViewById(R.id.rlt_layout_location);
        imgPassengerIcon = (ImageView) findViewById(R.id.img_user_map_icon);

        // Preselects the hatchback button to match the default carId "2".
        ibtnHatchBack.setSelected(true);
        // Allows reverse geocoding through the web API from the my-location path until an
        // autocomplete pick clears it.
        isAddressLoaded = true;
        carMarkerList = new ArrayList<>();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // GoogleMapSetup.onMapReady finishes the setup once the map object exists.
        mapFragment.getMapAsync(new GoogleMapSetup());

    }

    /**
     * Reads the plan JSON and the pickup-location JSON from the intent. The plan is parsed for
     * setData, and the book buttons refuse to continue without the raw JSON.
     */
    private void getIntentData() {

        if (getIntent()!=null){
           lesBonPlanJson=getIntent().getStringExtra("LES_BON_PLANS_DETAILS_JSON");

            lesBonPlanPickUpLocation=getIntent().getStringExtra("LES_BON_PLANS_PICKUP_LOCATION");

            if (!TextUtils.isEmpty(lesBonPlanJson)){
                bonPlansResponseModel=responseParser.getLesBonPlansResponseModel(lesBonPlanJson);
            }

            if (!TextUtils.isEmpty(lesBonPlanPickUpLocation)){
                bonPlansListRequestModel=responseParser.getLesBonPlansListRequestModel(lesBonPlanPickUpLocation);
                // A pickup at exactly 0.0 latitude or longitude counts as absent, so the camera,
                // search and address text stay untouched until a location comes another way.
                if (bonPlansListRequestModel!=null  && bonPlansListRequestModel.getLatitude()!=0 && bonPlansListRequestModel.getLongitude()!=0){
                    // currentLatitude is set before the camera moves, so the resulting camera
                    // changes stay within 100 metres. CameraChangedListener then neither starts a
                    // second search nor replaces the passed pickup name.
                    currentLatitude=newLatitude=bonPlansListRequestModel.getLatitude();
                    currentLongitude=newLongitude=bonPlansListRequestModel.getLongitude();
                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                    showNearbyCars(currentLatitude, currentLongitude, carId);
                    pickupPlace=bonPlansListRequestModel.getPickupPlace();
                    txtAddSource.setText(pickupPlace);
                }
            }
        }
    }

    /**
     * Shows the plan's address as the destination; a null plan or an empty address leaves the text
     * view as it is.
     */
    private void setData() {
        if (bonPlansResponseModel!=null){
            String destinationAddress=bonPlansResponseModel.getAddress();
            if (!TextUtils.isEmpty(destinationAddress)){
                txtAddDestination.setText(destinationAddress);
            }
        }
    }

    /**
     * Must run after mapBookCar is assigned, because it installs the camera listener on the map
     * itself.
     */
    private void setListeners() {
        txtAddSource.setOnClickListener(new AddressTextViewClick());
        ibtnMyLocation.setOnClickListener(new MyLocationClick());
        btnBookLater.setOnClickListener(new BookLaterClickListener());
        mapBookCar.setOnCameraChangeListener(new CameraChangedListener());
        btnBookNow.setOnClickListener(new BookNowClickListener());
    }

    /**
     * Finds the device location, first from the map's my-location layer and otherwise from
     * GPSTracker. It then recentres the camera, searches nearby cars and reverse-geocodes the
     * point. Exceptions in either path are swallowed; a toast appears only when GPSTracker also
     * returns null.
     */
    private void setGoogleMapLocation() {

        LatLng currentLocation = null;
        try {
            if (mapBookCar != null && mapBookCar.getMyLocation() != null) {
                Location location = mapBookCar.getMyLocation();
                if (location != null) {
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    currentLatitude = newLatitude = currentLocation.latitude;
                    currentLongitude = newLongitude = currentLocation.longitude;
                    setCurrentLocationMarker(newLatitude, newLongitude);
                    showNearbyCars(newLatitude, newLongitude, carId);
                    callReverseGeoLocationApi(newLatitude, newLongitude);
                }
            }
        } catch (Exception e) {
        }

        // The fallback runs whenever the map layer gave no fix, or threw before a fix was read.
        if (currentLocation == null) {
            GPSTracker gpsTrcker = new GPSTracker(activity);
            Location location = gpsTrcker.getLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                try {
                    currentLatitude = newLatitude = latitude;
                    currentLongitude = newLongitude = longitude;
                    setCurrentLocationMarker(newLatitude, newLongitude);
                    showNearbyCars(newLatitude, newLongitude, carId);
                    callReverseGeoLocationApi(newLatitude, newLongitude);
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Starts the nearby-cars request for a point and car type; GetNearbyCarsApiResultDelegate
     * keeps the type it was created with. A null or empty type falls back to carId. Null
     * coordinates skip the request but still show the searching text.
     */
    private void showNearbyCars(Double latitude, Double longitude, String carTypeId) {

        canContinueSearching = true;
        if (canContinueSearching) {
            txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
            // Asks the previous nearby-cars request to cancel before a new one is started.
            if (apiCallAsyncTaskGetNearbyCars != null) {
                apiCallAsyncTaskGetNearbyCars.cancel(true);
            }
            if (carTypeId == null || carTypeId.length() == 0)
                carTypeId = carId;

            if (latitude != null && longitude != null) {
                apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest.getNearByCarsApiCallAsyncTask(latitude, longitude, activity, new GetNearbyCarsApiResultDelegate(carTypeId), carTypeId);
                apiCallAsyncTaskGetNearbyCars.execute(apiCallAsyncTaskGetNearbyCars);
            }
        }
        canContinueSearching=false;
    }

    /**
     * Adds one taxi pin and returns it so clearCarPins can remove it later; every pin uses the
     * same icon whatever car id is passed.
     */
    private Marker addNearbyCabMapPins(Double latitude, Double longitude, String carId) {

        LatLng currentLocation = new LatLng(latitude, longitude);

        Marker tempmarker = null;

        if (latitude != null && longitude != null) {
            tempmarker = mapBookCar.addMarker(new MarkerOptions()
                            .position(currentLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon_black))
            );
        }
        return tempmarker;
    }

    /**
     * Closes any dialog still showing, so only one CommonInfoDialog is open at a time;
     * cancelability is applied after show.
     */
    private void showDialog(String displayMessage, String email, boolean cancelable) {
        dismissEarlierDialog();
        commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), displayMessage, email, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
    }

    /**
     * Callback for CommonInfoDialog; it ignores the value passed back, so the dialog only informs.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String listener) {
        }
    }

    /**
     * Get Geo address from latitude and longitude
     *
     * @param latitude
     * @param longitude
     * @return Address
     */
    private String getGeoAddress(double latitude, double longitude) {
        // Calls the platform Geocoder synchronously, which is why CameraChangedListener runs it on
        // a background thread. The unknown_location default survives when no address comes back.
        // Otherwise the address lines of the first result are joined with ", ": lines "A" and "B"
        // give "A, B".
        String locationName = activity.getResources().getString(R.string.unknown_location);

        if (activity != null) {
            Geocoder gcd = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> addresses;
                addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        locationName = "";
                        // getMaxAddressLineIndex is inclusive, hence the <=, and the separator is
                        // skipped after the last line. An address with no lines (index -1) gives
                        // an empty string.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            locationName += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                locationName += ", ";
                            }
                        }
                    } else {
                        locationName = activity.getResources().getString(R.string.unknown_location);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure from the geocoder resets the result to unknown_location; any
                // other Throwable is swallowed and returns whatever text was built so far.
                locationName = activity.getResources().getString(R.string.unknown_location);
            } catch (Throwable e) {
            }
        }
        return locationName;
    }

    /**
     * Moves the map camera to the given location
     *
     * @param latitude
     * @param longitude
     */
    private void setCurrentLocationMarker(Double latitude, Double longitude) {
        // Places no map marker: the pickup pin is the fixed imgPassengerIcon overlay, so centring
        // the camera is what puts the pin on the point. It keeps zoomLevel and resets the bearing
        // to north.
        if (latitude != null && longitude != null) {

            LatLng currentLocation = new LatLng(latitude, longitude);

            hideKeyboard(txtAddSource);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLocation)
                    .zoom(zoomLevel)
                    .bearing(0)
                    .build();
            mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            isSearching = true;
        }
    }


    /**
     * Sets the location address on Textview from latitude and longitude provided
     *
     * @param latitude
     * @param longitude
     */
    private void callReverseGeoLocationApi(Double latitude, Double longitude) {

        // Runs only while isAddressLoaded is set and both coordinates are non-zero. The request
        // uses currentLatitude/currentLongitude, which every caller sets to the same values just
        // before. The progress bar stays hidden, and ReverseGeoCodeApiCallResult writes the
        // address.
        if (isAddressLoaded && latitude != null && longitude != null && latitude!=0.0 && longitude!=0.0) {
            ApiCallAsyncTask reverseGeoCodeAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, currentLatitude, currentLongitude, new ReverseGeoCodeApiCallResult());
            reverseGeoCodeAsyncTask.setProgressBarVisible(false);
            reverseGeoCodeAsyncTask.execute(reverseGeoCodeAsyncTask);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideKeyboard(rltLayoutLocation);
        // 1020 is the request code AddressTextViewClick uses to start place autocomplete.
        if (requestCode == 1020) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(activity, data);
                // isGooglePlaceWidget must still be set from the tap that opened the widget;
                // otherwise the picked place is ignored.
                if (place.getLatLng() != null && isGooglePlaceWidget) {

                    LatLng mLatLng = place.getLatLng();

                    currentLatitude = newLatitude = mLatLng.latitude;
                    currentLongitude = newLongitude = mLatLng.longitude;
                    canContinueSearching = true;
                    if (newLongitude != null && newLatitude != null) {
                        showNearbyCars(newLatitude, newLongitude, carId);
                    }
                    txtAddSource.setText(place.getAddress());
                    // Stops the reverse geocoding API from replacing the chosen address until
                    // my-location is tapped again.
                    isAddressLoaded = false;
                    pickupPlace = place.getAddress().toString();
                    // Keeps camera-move handling off for another 500 ms, until widgetFlagRunnable
                    // clears the flag.
                    new Handler().postDelayed(widgetFlagRunnable, 500);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(activity, data);
            }
            // Any non-OK result, including cancel and error, clears the flag so map drags update
            // the pickup again.
            if (resultCode != RESULT_OK) {
                isGooglePlaceWidget = false;
            }
        }
    }

    private Runnable widgetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            isGooglePlaceWidget = false;
            hideKeyboard(rltLayoutLocation);
        }
    };

    /**
     * Recentres on the pickup point one second after the car pins are drawn, through
     * MapCenterRunnable. If posting throws, MapBoundRunnable calls boundToMap again after 500 ms
     * with the same builder.
     */
    private void boundToMap(final LatLngBounds.Builder builder) {
        try {
            new Handler().postDelayed(new MapCenterRunnable(), 1000);//set center in 1 sec
        } catch (Exception e) {
            new Handler().postDelayed(new MapBoundRunnable(builder), 500);
        }
    }

    private class MapCenterRunnable implements Runnable {

        @Override
        public void run() {
            // Prefers the newest pickup and falls back to currentLatitude/currentLongitude when
            // newLatitude is null.
            if (newLatitude != null) {
                setCurrentMarkerInCenter(newLatitude, newLongitude);
            } else {
                setCurrentMarkerInCenter(currentLatitude, currentLongitude);
            }
        }
    }

    private class MapBoundRunnable implements Runnable {

        private LatLngBounds.Builder builder;

        public MapBoundRunnable(LatLngBounds.Builder builder) {
            this.builder = builder;
        }

        @Override
        public void run() {
            boundToMap(builder);
        }
    }

    /**
     * Animates to the point at zoomLevel with bearing 0; unlike setCurrentLocationMarker, it
     * neither hides the keyboard nor sets isSearching.
     */
    private void setCurrentMarkerInCenter(Double lattitude, Double longitude) {
        LatLng currentLocation = new LatLng(lattitude, longitude);

        float zoom = mapBookCar.getCameraPosition().zoom;

        zoom = (zoom > 11) ? zoom - 2 : zoom;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentLocation)
                .zoom(zoomLevel)
                .bearing(0)
                .build();
        mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Removes each tracked car pin, then clearMapPins wipes the map and recentres it on the
     * pickup. Finally carMarkerList is emptied so it holds only pins from the next result.
     */
    private void clearCarPins() {
        if (carMarkerList != null) {
            for (Marker mrkr : carMarkerList) {
                mrkr.remove();
            }
            if (newLatitude != null) {
                clearMapPins(newLatitude, newLongitude);
            } else {
                clearMapPins(currentLatitude, currentLongitude);
            }
            carMarkerList.clear();
        }
    }

    private void clearMapPins(Double latitude, Double longitude) {

        // Null or exactly 0.0 coordinates do nothing here. Otherwise GoogleMap.clear removes every
        // marker and shape on the map, not just car pins, and the camera is recentred.
        if (latitude != null && longitude != null && latitude!=0.0 && longitude!=0.0) {
            LatLng currentLocation = new LatLng(latitude, longitude);

            if (latitude != null && longitude != null) {
                mapBookCar.clear();
            }

            setCurrentLocationMarker(latitude, longitude);

        }
    }


    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String output) {
            // Writes the first formatted address of the geocoding response into the pickup field
            // and pickupPlace. An unparseable response or an empty result list shows
            // unknown_location, which the book buttons reject.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(output);
            if (geoCodeModel == null) {
                txtAddSource.setText(activity.getResources().getString(R.string.unknown_location));
            } else {
                // In the empty-list case, pickupPlace keeps the text that was shown before this
                // call.
                pickupPlace = txtAddSource.getText().toString();
                if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                    pickupPlace = geoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
                    txtAddSource.setText(pickupPlace);
                } else {
                    txtAddSource.setText(activity.getResources().getString(R.string.unknown_location));
                }
            }
        }
    }

    /**
     * Turns a map drag into a new pickup. When the camera centre is more than 100 metres from
     * currentLatitude/currentLongitude, the centre is adopted, a nearby-cars search starts, and
     * the centre is geocoded off the main thread.
     */
    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener{

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
                // Recorded even while the autocomplete flag is set, so moves made by the code also
                // keep the latest zoom.
                zoomLevel = cameraPosition.zoom;
                if (!isGooglePlaceWidget) {
                    if (txtAddSource != null) {
                        txtAddSource.clearFocus();
                        hideKeyboard(txtAddSource);
                    }
                    if (currentLatitude != null && currentLongitude != null) {
                        LatLng center = mapBookCar.getCameraPosition().target;
                        Location current_location = new Location("locationA");
                        current_location.setLatitude(currentLatitude);
                        current_location.setLongitude(currentLongitude);
                        Location new_location = new Location("locationB");
                        new_location.setLatitude(center.latitude);
                        new_location.setLongitude(center.longitude);
                        // Location.distanceTo measures in metres: a 60 m nudge keeps the pickup,
                        // while a 150 m drag starts a new search.
                        if (current_location.distanceTo(new_location) > 100) {
                            canContinueSearching = true;
                            currentLatitude = newLatitude = center.latitude;
                            currentLongitude = newLongitude = center.longitude;
                            txtAddSource.setText(activity.getResources().getString(R.string.searching));
                            isGooglePlaceWidget = false;
                            showNearbyCars(newLatitude, newLongitude, carId);
                            try {
                                // The point is captured in final locals so the thread geocodes the
                                // position at this moment, even if the fields change meanwhile.
                                final Double geoLat = newLatitude, geoLng = newLongitude;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String address = getGeoAddress(geoLat, geoLng);
                                        Log.i("qwert", "passed to geo address" + String.valueOf(newLatitude) + " " + String.valueOf(newLongitude));
                                        if (activity != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The address is applied only if the pickup has not
                                                    // moved since. A newer drag changes newLatitude, so
                                                    // an older thread's address is dropped.
                                                    if (!firstTime && txtAddSource != null && geoLat.equals(newLatitude) && geoLng.equals(newLongitude)) {
                                                        pickupPlace = address;
                                                        txtAddSource.setText(pickupPlace);
                                                        txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                                                    }
                                                    firstTime = false;
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                            }

                        }
                    }
                }


        }
    }

    /**
     * Handles a nearby-cars response for the car type this delegate was created with.
     */
    private class GetNearbyCarsApiResultDelegate implements ApiCallAsyncTaskDelegate {

        private String carTypeId;

        private GetNearbyCarsApiResultDelegate(String carId) {
            carTypeId = carId;
        }

        @Override
        public void apiCallResult(String output) {

            Logger.debug("Nearby Cars--->" + output);

            // The parser's error dialog is off for this one parse and back on right after it.
            responseParser.setToShowErrorDailog(false);
            ArrayList<NearbyCarsModel> nearbyCarsModelList = responseParser.getNearbyCarsModel(output);

            responseParser.setToShowErrorDailog(true);
            if (nearbyCarsModelList != null && !nearbyCarsModelList.isEmpty()) {

                // Selects the car-type button for the searched type: "1" SUV, "2" hatchback,
                // anything else sedan.
                if (carTypeId.equals("1")) {
                    ibtnSuv.setSelected(true);
                    ibtnSedan.setSelected(false);
                    ibtnHatchBack.setSelected(false);
                } else if (carTypeId.equals("2")) {
                    ibtnSuv.setSelected(false);
                    ibtnSedan.setSelected(false);
                    ibtnHatchBack.setSelected(true);
                } else {
                    ibtnSuv.setSelected(false);
                    ibtnSedan.setSelected(true);
                    ibtnHatchBack.setSelected(false);
                }

                isSearching = false;

                try {
                    // Driver details come from the first car before the list is reversed; an
                    // exception stops this update partway and is ignored.
                    driverLat = Double.parseDouble(nearbyCarsModelList.get(0).getLatitude());
                    driverLng = Double.parseDouble(nearbyCarsModelList.get(0).getLongitude());
                    if (nearbyCarsModelList.get(0).getDriverStatus().equalsIgnoreCase("free")) {
                        isDriverEngaged = false;
                    } else {
                        eta = nearbyCarsModelList.get(0).getEta();
                        driverDestLat = nearbyCarsModelList.get(0).getDestinationLatitude();
                        driverDestLng = nearbyCarsModelList.get(0).getDestinationLongitude();
                        isDriverEngaged = true;
                    }
                } catch (Exception e) {
                }
                // After the reverse, the first car ends up last. If it is of the searched type, it
                // becomes the last marker, which the free-driver ETA request measures to. For
                // example, cars A, B, C all of type 2 give markers C, B, A.
                Collections.reverse(nearbyCarsModelList);
                if (carMarkerList != null) {
                    // Removes the old pins, which also wipes the map and recentres it, before the
                    // new pins go on.
                    clearCarPins();
                }
                imgPassengerIcon.setImageResource(R.drawable.user_map_pin);
                btnBookNow.setEnabled(true);
                btnBookNow.setClickable(true);
                btnBookNow.setAlpha(1f);
                btnBookNow.setBackgroundResource(R.drawable.selector_circular_action);
                for (NearbyCarsModel nearbyCarsModel : nearbyCarsModelList) {
                    // Only cars of the searched type get pins, so carMarkerList can stay empty for
                    // a non-empty reply. Book Now is still enabled then, and no ETA request
                    // follows.
                    if (nearbyCarsModel.getCarTypeId().equals(carTypeId)) {
                        Logger.debug("Nearby cars list Latitude" + nearbyCarsModel.getLatitude());
                        Double nearbyLat = Double.parseDouble(nearbyCarsModel.getLatitude());
                        Double nearbyLng = Double.parseDouble(nearbyCarsModel.getLongitude());
                        carMarkerList.add(addNearbyCabMapPins(nearbyLat, nearbyLng, carTypeId));
                    }
                }
                if (newLatitude != null) {
                    setCurrentLocationMarker(newLatitude, newLongitude);
                } else {
                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                }
                // The pin positions are gathered into a bounds builder and handed to boundToMap.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : carMarkerList) {
                    builder.include(marker.getPosition());
                }
                boundToMap(builder);

                if (!carMarkerList.isEmpty()) {

                    //To call the distance matrix api call for calculating the ETA time
                    if (!isDriverEngaged) {
                        // A free driver is measured between the pickup and that last pin. An
                        // engaged driver is measured between the pickup and its trip destination,
                        // and ETANearByApiCallResult adds the remaining trip time.
                        ApiCallAsyncTask getETAApiCallAsyncTask = AsyncTaskForRequest.getDistanceAsyncTask(newLatitude,
                                newLongitude,
                                carMarkerList.get(carMarkerList.size() - 1).getPosition().latitude,
                                carMarkerList.get(carMarkerList.size() - 1).getPosition().longitude,
                                activity,
                                new ETANearByApiCallResult());
                        getETAApiCallAsyncTask.setProgressBarVisible(false);
                        getETAApiCallAsyncTask.execute(getETAApiCallAsyncTask);
                    } else {
                        ApiCallAsyncTask getETAApiCallAsyncTask = AsyncTaskForRequest.getDistanceAsyncTask(newLatitude,
                                newLongitude,
                                driverDestLat, driverDestLng,
                                activity,
                                new ETANearByApiCallResult());
                        getETAApiCallAsyncTask.setProgressBarVisible(false);
                        getETAApiCallAsyncTask.execute(getETAApiCallAsyncTask);

                    }
                }

            } else {
                // No cars at all: Book Now is disabled while Book Later stays usable, and the info
                // window shows the ride-later-only text with the no-car pin.
                if (carTypeId.equals("1")) {
                    ibtnSuv.setSelected(true);
                    ibtnSedan.setSelected(false);
                    ibtnHatchBack.setSelected(false);
                } else if (carTypeId.equals("2")) {
                    ibtnSuv.setSelected(false);
                    ibtnSedan.setSelected(false);
                    ibtnHatchBack.setSelected(true);
                } else {
                    ibtnSuv.setSelected(false);
                    ibtnSedan.setSelected(true);
                    ibtnHatchBack.setSelected(false);
                }

                isSearching = false;
                btnBookNow.setEnabled(false);
                btnBookNow.setClickable(false);
                btnBookNow.setBackgroundResource(R.drawable.selector_circular_action_disabled);

                if (carMarkerList != null && !carMarkerList.isEmpty()) {
                    carMarkerList.clear();
                }

                setCurrentLocationMarker(newLatitude, newLongitude);
                txtInfoWindow.setText(activity.getString(R.string.ride_later_only));
                imgPassengerIcon.setImageResource(R.drawable.user_map_pin_no_car);

            }

        }
    }

    private class ETANearByApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String output) {
            // Any exception while reading the distance response, such as a missing row, leaves the
            // info text as it was.
            try {
                Gson gson = new Gson();
                DistanceResponseModel distanceResponseModel = gson.fromJson(output, DistanceResponseModel.class);

                // A top-level ZERO_RESULTS or INVALID_REQUEST shows an error toast and keeps the
                // previous info text.
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                    // Element durations of the first row are summed in seconds from a start of 1,
                    // then integer-divided by 60. For example, 300 s and 420 s give (1+300+420)/60
                    // = 12 minutes.
                    int eta = 1;
                    for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {
                        eta += distanceResponseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                    }
                    eta = eta / 60;

                    //If driver is busy then the PICKUP ETA will be added to original ETA
                    if (BonPlansConfirmPickupActivity.this.eta > 0 && isDriverEngaged) {
                        // The trip time is added in whole minutes: an eta of 600000 ms adds
                        // 600000/1000/60 = 10, so 12 becomes 22.
                        eta = eta + (int) (BonPlansConfirmPickupActivity.this.eta / 1000 / 60);
                    }

                    String etaText = "" + (eta) + activity.getResources().getString(R.string.mins);

                    // A total of 0 or 1 minute shows the _away_1 text instead of a minute count.
                    if (eta == 0 || eta == 1) {
                        etaText = activity.getResources().getString(R.string._away_1);
                    }

                    txtInfoWindow.setText(etaText);
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns reverse geocoding and camera tracking back on, then locates the device again through
     * setGoogleMapLocation.
     */
    private class MyLocationClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            isAddressLoaded = true;
            isGooglePlaceWidget = false;
            txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
            setGoogleMapLocation();
        }
    }
    /**
     * Opens full-screen place autocomplete. The flags set first make onActivityResult accept the
     * chosen place and keep camera moves from replacing it meanwhile.
     */
    private class AddressTextViewClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                isGooglePlaceWidget = true;
                isAddressLoaded = false;
                txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .build(activity);
                startActivityForResult(intent, 1020);
            } catch (GooglePlayServicesRepairableException e) {
                // Indicates that Google Play Services is either not installed or not up to date.
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates that Google Play Services is not available.
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Checks the pickup and forwards it for a later booking. It matches BookNowClickListener
     * except that isRideLater is true and it opens the later-booking screens; this button is never
     * disabled in this class.
     */
    private class BookLaterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else {
                    hideKeyboard(txtAddSource);
                    // The shown text is the gate: empty, unknown_location or the searching
                    // placeholder (trimmed, case-insensitive) means no confirmed pickup yet.
                    if (txtAddSource.getText().toString().trim().equalsIgnoreCase("") ||
                            txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location)) ||
                            txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {
                        showDialog(activity.getResources().getString(R.string.pickup_unknown), "", true);
                    } else if (TextUtils.isEmpty(lesBonPlanJson)) {
                        displayToastMessage(activity.getString(R.string.invalid_les_bon_plan_selected));
                    } else {

                        if (!txtAddSource.getText().toString().trim().equalsIgnoreCase("")) {
                            // Null pickup coordinates fall back to
                            // currentLatitude/currentLongitude.
                            if (newLatitude == null) {
                                newLatitude = currentLatitude;
                            }
                            if (newLongitude == null) {
                                newLongitude = currentLongitude;
                            }
                            // The car type sent is read from the selected button: hatchback "2",
                            // sedan "3", otherwise "1". This also changes carId for later
                            // searches.
                            if (ibtnHatchBack.isSelected()) {
                                carId = "2";
                            } else if (ibtnSedan.isSelected()) {
                                carId = "3";
                            } else {
                                carId = "1";
                            }
                            pickupPlace = txtAddSource.getText().toString();

                            // When no car has been found yet, the driver coordinates are sent as
                            // 0.0.
                            if (driverLat == null) {
                                driverLat = 0.0;
                            }

                            if (driverLng == null) {
                                driverLng = 0.0;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("pickUpPlace", pickupPlace);
                            bundle.putString("pickUpLatitude", "" + newLatitude);
                            bundle.putString("pickUpLongitude", "" + newLongitude);

                            // These carry 0.0, as nothing in this class assigns
                            // currentLatForDestScreen or currentLngForDestScreen.
                            bundle.putString("currentLatitude", "" + currentLatForDestScreen);
                            bundle.putString("currentLongitude", "" + currentLngForDestScreen);

                            // Sending the car id to the confirm booking activity to choose the type of car to book
                            bundle.putString("carId", carId);

                            bundle.putDouble("driverLocationLat", driverLat);
                            bundle.putDouble("driverLocationLng", driverLng);

                            bundle.putBoolean("isDriverEngaged", isDriverEngaged);

                            // eta and the driver's destination go into the bundle only for an
                            // engaged driver.
                            if (isDriverEngaged) {
                                bundle.putLong("eta", eta);
                                bundle.putDouble("driverDestLat", driverDestLat);
                                bundle.putDouble("driverDestLng", driverDestLng);
                            }

                            bundle.putBoolean("isRideLater", true);
                            bundle.putString("lesBonPlanJson", lesBonPlanJson);
                            // Clears the shared CURRENT_TOUR_ID before leaving this screen.
                            ApplicationController.CURRENT_TOUR_ID = "";

                            // A role of operator or business owner (case-insensitive) opens the
                            // operator confirm screen; any other role opens the passenger one.
                            if (appPreferenceManager.getUserRole().equalsIgnoreCase("operator") || appPreferenceManager.getUserRole().equalsIgnoreCase("business owner"))
                                goToActivity(activity, OperatorBonPlansConfirmBookingLaterActivity.class, bundle);
                            else
                                goToActivity(activity, BonPlansConfirmLaterBookingActivity.class, bundle);

                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * Same checks and bundle as BookLaterClickListener, but isRideLater is false and it opens the
     * immediate booking screens. GetNearbyCarsApiResultDelegate disables this button when no cars
     * are found.
     */
    private class BookNowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else {
                    hideKeyboard(txtAddSource);
                    if (txtAddSource.getText().toString().trim().equalsIgnoreCase("") ||
                            txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location)) ||
                            txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {
                        showDialog(activity.getResources().getString(R.string.pickup_unknown), "", true);
                    } else if (TextUtils.isEmpty(lesBonPlanJson)) {
                        displayToastMessage(activity.getString(R.string.invalid_les_bon_plan_selected));
                    } else {

                        if (!txtAddSource.getText().toString().trim().equalsIgnoreCase("")) {
                            if (newLatitude == null) {
                                newLatitude = currentLatitude;
                            }
                            if (newLongitude == null) {
                                newLongitude = currentLongitude;
                            }
                            if (ibtnHatchBack.isSelected()) {
                                carId = "2";
                            } else if (ibtnSedan.isSelected()) {
                                carId = "3";
                            } else {
                                carId = "1";
                            }
                            pickupPlace = txtAddSource.getText().toString();

                            Bundle bundle = new Bundle();
                            bundle.putString("pickUpPlace", pickupPlace);
                            bundle.putString("pickUpLatitude", "" + newLatitude);
                            bundle.putString("pickUpLongitude", "" + newLongitude);

                            bundle.putString("currentLatitude", "" + currentLatForDestScreen);
                            bundle.putString("currentLongitude", "" + currentLngForDestScreen);

                            // Sending the car id to the confirm booking activity to choose the type of car to book
                            bundle.putString("carId", carId);

                            // Same 0.0 fallback for missing driver coordinates, applied inline
                            // without changing the fields.
                            bundle.putDouble("driverLocationLat", driverLat != null ? driverLat : 0.0);
                            bundle.putDouble("driverLocationLng", driverLng != null ? driverLng : 0.0);

                            bundle.putBoolean("isDriverEngaged", isDriverEngaged);

                            if (isDriverEngaged) {
                                bundle.putLong("eta", eta);
                                bundle.putDouble("driverDestLat", driverDestLat);
                                bundle.putDouble("driverDestLng", driverDestLng);
                            }

                            bundle.putBoolean("isRideLater", false);
                            bundle.putString("lesBonPlanJson", lesBonPlanJson);
                            ApplicationController.CURRENT_TOUR_ID = "";

                            if (appPreferenceManager.getUserRole().equalsIgnoreCase("operator") || appPreferenceManager.getUserRole().equalsIgnoreCase("business owner"))
                                goToActivity(activity, OperatorBonPlansConfirmBookingActivity.class, bundle);
                            else
                                goToActivity(activity, BonPlansConfirmBookingActivity.class, bundle);

                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Runs once the map exists and completes setup in a fixed order: store the map and set up its
     * layers, then intent data, destination text, and finally the listeners.
     */
    private class GoogleMapSetup implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap gMap) {

            mapBookCar = gMap;
            // The my-location layer supplies getMyLocation for setGoogleMapLocation; its built-in
            // button is hidden, and ibtnMyLocation is used instead.
            mapBookCar.setMyLocationEnabled(true);
            mapBookCar.getUiSettings().setMyLocationButtonEnabled(false);
            mapBookCar.setTrafficEnabled(true);

            // getIntentData must follow the mapBookCar assignment, because it moves the camera and
            // starts the first search.
            getIntentData();
            setData();
            setListeners();
        }
    }
}
