/*
 * Lets a passenger pick a ride destination on a map and starts the booking flow from it. The map
 * centre drives the destination: each camera move stores the centre coordinates and resolves an
 * address on a worker thread. A pick from the place-autocomplete widget or the favourites list
 * sets the address directly and holds off that tracking for two seconds through
 * isGooglePlaceWidget. On creation the car-type fares are fetched and cached, and the chosen car
 * type's rates are loaded into fields. Tapping Book runs local checks and a server destination
 * check, then opens a confirmation screen chosen by user role and ride timing. A separate path
 * sums two route legs, computes a rounded fare and submits the booking through a confirmation
 * dialog, broadcasting the new booking on success.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.talleren.dialogs.BookingConfirmDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonTwoActionDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.model.BookACarModel;
import com.talleren.model.BookingResponseModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.operator.OperatorConfirmBookingActivity;
import com.talleren.operator.OperatorLaterConfirmBookingActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.GPSTracker;
import com.talleren.utils.Logger;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The Class SelectDestinationActivity.
 */
public class SelectDestinationActivity extends AbstractFragmentActivity
        implements AppConstants {

    /**
     * The activity.
     */
    private Activity activity;
    /**
     * The car id.
     */
    private String carId;
    /**
     * The pickup place.
     */
    private String pickUpPlace;
    /**
     * The destination place.
     */
    private String destinationPlace;
    /**
     * The btn book now.
     */
    private Button btnBookNow;
    /**
     * The book a car destination map.
     */
    private GoogleMap bookACarDestinationMap;
    /**
     * The place id.
     */
    private String place_id = "";
    /**
     * The dest latitude ,longitude .
     */
    private Double destLatitude, destLongitude;
    /**
     * The pick up latitude,longitude .
     */
    private String pickUpLatitude, pickUpLongitude;
    /**
     * The distance status.
     */
    private String distanceStatus = "continue";

    /**
     * Driver coordinates from the launching intent, 0 when the extra is absent. They are used only
     * to forward to the confirmation screen and in the null check before the second route leg is
     * requested.
     */
    private Double driverLat = 0d, driverLng = 0d;
    /**
     * The distance in miles.
     */
    private double distanceInMiles = 0;
    /**
     * The distance driver.
     */
    private double distanceDriver = 0;
    /**
     * The txt add destination.
     */
    private TextView txtAddDestination;
    /**
     * The is address loaded.
     */
    private boolean isAddressLoaded = false;
    /**
     * The is pin dragged.
     */
    private boolean isPinDragged;
    /**
     * The first time flag.
     */
    private boolean firstTime = false;
    /**
     * Id of the latest map-centre address lookup.
     */
    private int geoLookupId = 0;
    /**
     * Whether a place was just picked from the place widget or the favourites.
     */
    private boolean isGooglePlaceWidget = false;
    /**
     * The zoom level.
     */
    private float zoomLevel = 16;
    /**
     * The base fare.
     */
    private double baseFare;
    /**
     * The per mile fare.
     */
    private double perMileFare;
    /**
     * The per min fare.
     */
    private double perMinFare;
    /**
     * The minimum fare.
     */
    private double minimumFare;
    /**
     * The cancellation charge.
     */
    private double cancellationCharge;

    /**
     * Fare before discount and floor: the summed route kilometres times perMileFare, plus
     * additionalChargePercent.
     */
    private double totalFare;

    private double totalFareWithAdditionalCharge;

    /**
     * Fare that is actually booked. It is totalFare minus discountPercent, raised to baseFare when
     * lower, then rounded up to a multiple of ten in bookCar.
     */
    private double totalFareWithDiscount;

    /**
     * Loaded from the car type's additional charges in fareCalculator. calculateFare adds it to
     * the fare as a plain amount.
     */
    private double additionalChargePercent;

    /**
     * Loaded from the car type's discount in fareCalculator. calculateFare subtracts it from the
     * fare as a plain amount.
     */
    private double discountPercent;

    /**
     * Favourite-location JSON when the destination came from the favourites list; confirmBooking
     * forwards it as DestLocationJson. It is reset to empty whenever the map centre or the place
     * widget supplies the destination, so it is only sent for a favourite pick.
     */
    private String destLocationJson = "";

    /**
     * Kept so that BookACarApiResult can dismiss the dialog once the booking succeeds.
     */
    private BookingConfirmDialog bookingConfirmDialog;

    /**
     * Kept so that dismissDialog can close the fare retry dialog from either of its buttons.
     */
    private CommonTwoActionDialog commonTwoActionDialog;

    private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch;

    private ArrayList<PredictionModel> predictionList;

    private String placeToSearch;

    /**
     * Read from preferences in onCreate. In confirmBooking, "operator" or "business owner" (any
     * case) selects the operator confirmation screens; every other value selects the passenger
     * screens.
     */
    private String userRole;

    /**
     * A new receiver instance is created in each onResume, and that same instance is unregistered
     * in onPause.
     */
    private DestinationLocationBroadcastReceiver pickupLocationBroadcastReceiver;

    private IntentFilter locationIntentFilter;

    /**
     * When true, the launching intent also supplies eta and the driver's destination, and
     * confirmBooking forwards them.
     */
    private boolean isDriverEngaged = false;

    private ImageButton ibtnMyLocation;

    private ImageButton ibtnClearTextField;

    private long eta;

    /**
     * Set from the intent. It changes the Book button label and selects the later-booking
     * confirmation screens, which report back through request code 4599.
     */
    private boolean isRideLater;

    private double driverDestLat;

    private double driverDestLng;

    /**
     * Coordinates of the chosen destination, set by the map centre, a widget pick, a favourite or
     * the my-location button. The Book checks and the geofencing request read these values.
     */
    private Double currentLat, currentLng;

    /**
     * Pickup JSON from the launching intent; confirmBooking forwards it unchanged when it is
     * non-empty.
     */
    private String pickUpLocationJson;

    /**
     * Posted two seconds after a widget pick. Camera changes caused by the animation to the picked
     * place that arrive within the delay are ignored, so they cannot replace the picked address.
     */
    private Runnable widgetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            isGooglePlaceWidget = false;
            hideKeyboard(txtAddDestination);
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see com.talleren.ui.AbstractFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination);
        activity = this;
        // Allows reverse geocoding from the start. A place-widget pick later turns it off, and a
        // pin drag or the my-location button turns it back on.
        isAddressLoaded = true;
        initUI();// Initialize user interface
        setHeaderTypeface();
        userRole = appPreferenceManager.getUserRole();
        pickUpPlace = getIntent().getStringExtra("pickUpPlace");
        pickUpLatitude = getIntent().getStringExtra("pickUpLatitude");
        pickUpLongitude = getIntent().getStringExtra("pickUpLongitude");
        // The default of 0 means a missing extra gives 0 rather than null.
        driverLat = getIntent().getDoubleExtra("driverLocationLat", 0);
        driverLng = getIntent().getDoubleExtra("driverLocationLng", 0);
        carId = getIntent().getStringExtra("carId");
        pickUpLocationJson = getIntent().getStringExtra("PickupLocationJson");
        isDriverEngaged = getIntent().getBooleanExtra("isDriverEngaged", false);

        // eta and the driver destination are read only for an engaged driver; otherwise they stay
        // 0.
        if (isDriverEngaged) {
            eta = getIntent().getLongExtra("eta", 0);
            driverDestLat = getIntent().getDoubleExtra("driverDestLat", 0);
            driverDestLng = getIntent().getDoubleExtra("driverDestLng", 0);
        }
        isRideLater = getIntent().getBooleanExtra("isRideLater", false);
        // The "null" text check rejects the value that "" + currentLat produces for a null
        // currentLat, the form confirmBooking writes; such a value falls back to the pickup point.
        // For example, currentLatitude "12.5" with currentLongitude "77.1" centres the camera on
        // 12.5, 77.1.
        if (getIntent().getStringExtra("currentLatitude") != null
                && getIntent().getStringExtra("currentLongitude") != null
                && !getIntent().getStringExtra("currentLatitude").equals("null")) {
            currentLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
            currentLng = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));
            setMarkerAtLocation(currentLat, currentLng);
        } else {
            // A missing or malformed pickup string throws here and is swallowed, so the camera
            // stays where the map starts.
            try {
                setMarkerAtLocation(Double.parseDouble(pickUpLatitude),
                        Double.parseDouble(pickUpLongitude));
            } catch (Exception e) {
            }
        }
        if (isRideLater) {
            btnBookNow.setText(activity.getString(R.string.book_later_));
        }
        // Fare data is requested on every creation. CarFareApiCallResult caches it and fills the
        // fare fields through fareCalculator.
        callCarFareApiTask();
        setStatusBar();
    }

    /* (non-Javadoc)
     * @see com.talleren.ui.AbstractFragmentActivity#initUI()
     */
    @Override
    public void initUI() {
        super.initUI();
        ibtnRight.setImageResource(R.drawable.btn_done);
        ibtnRight.setVisibility(View.GONE);
        ibtnLocation.setVisibility(View.VISIBLE);
        txtNotificationCount.setVisibility(View.GONE);
        btnBookNow = (Button) findViewById(R.id.btn_booknow);
        txtHeader.setText(getResources().getString(R.string.select_dest_loc));
        ibtnLeft.setImageResource(R.drawable.selector_back);
        // The map is fetched once here; all later camera moves and listeners use this reference.
        bookACarDestinationMap = (((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_destination)).getMap());
        ibtnMyLocation = (ImageButton) findViewById(R.id.ibtn_current_location);
        txtAddDestination = (TextView) findViewById(R.id.txt_add_destination);
        hideKeyboard(txtAddDestination);
        ibtnClearTextField = (ImageButton) findViewById(R.id.ibtn_clear_text_field);
        // Shows the device-location dot but hides the map's own button; ibtnMyLocation provides
        // that action through myLocationClick.
        bookACarDestinationMap.setMyLocationEnabled(true);
        bookACarDestinationMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Listeners are attached last because they use the views and the map found above.
        setListeners();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerBroadcastReceiver in onResume, so the receiver is registered only
        // while the activity is in the foreground.
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
    }

    /**
     * Sets the listeners.
     */
    private void setListeners() {
        btnBookNow.setOnClickListener(new BookACarOnClickListener());
        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        txtAddDestination.setOnClickListener(new addressTextViewClick());
        // This listener turns map panning into destination changes.
        bookACarDestinationMap.setOnCameraChangeListener(new CameraChangedListener());
        ibtnLocation.setOnClickListener(new favLocationIconClick());
        ibtnMyLocation.setOnClickListener(new myLocationClick());
    }

    /**
     * Adds the current marker.
     */
    private void addCurrentMarker() {
        // Centres on the device location. When both cached ApplicationController passenger
        // coordinates are set, they override the GPS fix, for example GPS 10.0/20.0 with cached
        // 10.1/20.1 uses 10.1/20.1. A GPS fix is still needed to reach that step.
        GPSTracker gpsTracker = new GPSTracker(activity);
        Location location = gpsTracker.getLocation();
        if (location != null) {
            double defaultLat = location.getLatitude();
            double defaultLng = location.getLongitude();
            if (ApplicationController.PASSENGER_CURRENT_LAT != null
                    && ApplicationController.PASSENGER_CURRENT_LNG != null) {
                defaultLat = ApplicationController.PASSENGER_CURRENT_LAT;
                defaultLng = ApplicationController.PASSENGER_CURRENT_LNG;
            }
            try {
                setMarkerAtLocation(defaultLat, defaultLng);
                callReverseGeoLocationApi(defaultLat, defaultLng);
            } catch (Exception e) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 2000);
            }
        } else {
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.location_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calling GeoLocationApTask.
     */
    private void callGeoLocationApi() {
        // Resolves place_id through the geocode API; GeoCodeApiCallResult then moves the camera to
        // the first match.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getGeoCodeFromMapApi(activity,
                place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Moves the camera to the given location.
     *
     * @param lattitude the latitude
     * @param longitude the longitude
     */
    private void setMarkerAtLocation(Double lattitude, Double longitude) {
        LatLng latLng = new LatLng(lattitude, longitude);

        if (lattitude != null && longitude != null) {
            // Clearing removes any markers or shapes. The camera keeps the user's zoom because
            // every camera change updates zoomLevel.
            bookACarDestinationMap.clear();
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                    .zoom(zoomLevel).bearing(0).tilt(30).build();
            // The animation fires onCameraChange. Unless isGooglePlaceWidget is set, the new
            // centre is reverse-geocoded there and becomes the destination.
            bookACarDestinationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            hideKeyboard(txtAddDestination);
        }
    }

    /**
     * Calling ReverseGeoLocationApiTask.
     */
    private void callReverseGeoLocationApi(Double lattitude, Double longitude) {
        // isAddressLoaded gates this lookup, so it does nothing after a widget pick until a pin
        // drag or the my-location button sets the flag again.
        if (isAddressLoaded && lattitude != null && longitude != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(
                    activity, lattitude, longitude, new ReverseGeoCodeApiCallResult());
            // The lookup runs without a progress bar; ReverseGeoCodeApiCallResult writes the
            // address into the text view.
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Calling CalculateRoute API.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng,
                                Double calcRouteDestLat, Double calcRouteDestLng) {
        // RouteCalculateApiCallResult receives the response and uses distanceStatus to decide
        // which leg it belongs to.
        ApiCallAsyncTask apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(
                calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity,
                new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    private void calculateFare() {
        // Both legs count. For example, a 3 km driver leg plus a 7 km trip at a rate of 2.5 gives
        // 25. An additional charge of 5 makes 30, and a discount of 4 leaves 26. With a baseFare
        // of 40 the booked fare would be raised to 40.
        totalFare = (distanceInMiles + (distanceDriver)) * perMileFare;
        totalFare = totalFare + additionalChargePercent;
        totalFareWithDiscount = totalFare - discountPercent;
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }
        // bookCar rounds the result and shows the confirmation dialog.
        bookCar();
    }

    /**
     * Opens the booking confirmation screen matching the user role.
     */
    private void confirmBooking() {
        Bundle bundle = new Bundle();
        bundle.putString("pickUpPlace", pickUpPlace);
        // Coordinates travel as strings. A null value becomes the text "null", the same form
        // onCreate rejects.
        bundle.putString("pickUpLatitude", "" + pickUpLatitude);
        bundle.putString("pickUpLongitude", "" + pickUpLongitude);
        bundle.putString("currentLatitude", "" + currentLat);
        bundle.putString("currentLongitude", "" + currentLng);
        bundle.putString("carId", carId);
        bundle.putDouble("driverLocationLat", driverLat);
        bundle.putDouble("driverLocationLng", driverLng);
        bundle.putString("destinationPlace", destinationPlace);
        // The JSON extras are added only when non-empty, so the receiving screen sees them absent
        // rather than empty.
        if (pickUpLocationJson != null && pickUpLocationJson.length() > 0) {
            bundle.putString("PickupLocationJson", pickUpLocationJson);
        }
        if (destLocationJson != null && destLocationJson.length() > 0) {
            bundle.putString("DestLocationJson", destLocationJson);
        }
        bundle.putBoolean("isDriverEngaged", isDriverEngaged);

        if (isDriverEngaged) {
            bundle.putLong("eta", eta);
            bundle.putDouble("driverDestLat", driverDestLat);
            bundle.putDouble("driverDestLng", driverDestLng);
        }
        if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
            // A later booking keeps this activity open so that request code 4599 can close it with
            // RESULT_OK in onActivityResult. An immediate booking finishes it right after
            // launching.
            if (isRideLater) {
                Intent intent = new Intent(activity, OperatorLaterConfirmBookingActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 4599);
            } else {
                Intent intent = new Intent(activity, OperatorConfirmBookingActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 4567);
                finish();
            }

        } else {
            if (isRideLater) {
                Intent intent = new Intent(activity, ConfirmLaterBookingActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 4599);
            } else {
                Intent intent = new Intent(activity, ConfirmBookingActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 4567);
                finish();
            }
        }

        // The current tour id is cleared whenever a confirmation screen is opened.
        ApplicationController.CURRENT_TOUR_ID = "";
    }

    private void bookCar() {
        // This local int hides the field of the same name and holds the fare truncated toward
        // zero.
        int totalFare;
        String distance = "";

        BookACarModel bookACarModel = new BookACarModel();
        bookACarModel.setCarTypeId(carId);
        bookACarModel.setSourceAddress(pickUpPlace);
        bookACarModel.setsLatitude(pickUpLatitude);
        bookACarModel.setsLongitude(pickUpLongitude);
        bookACarModel.setDestinationAddress(destinationPlace);
        bookACarModel.setdLatitude("" + destLatitude);
        bookACarModel.setdLongitude("" + destLongitude);
        try {
            // Round the fare up to the next multiple of ten
            totalFare = (int) totalFareWithDiscount;
            // For example, 26.7 truncates to 26, the remainder 6 gives 26 - 6 + 10 = 30, and 30
            // has remainder 0 and stays 30. Because of the truncation, 30.4 is booked as 30.
            int remainder = totalFare % 10;
            if (remainder == 0) {
                totalFareWithDiscount = totalFare;
            } else {
                totalFareWithDiscount = totalFare - remainder + 10;
            }
            bookACarModel.setCharges(totalFareWithDiscount);
            // Sum of both legs in kilometres as two-decimal text, for example 10 gives "10.00".
            distance = formatFigureToTwoPlacesDis(distanceInMiles + distanceDriver);
            bookACarModel.setDistance("" + distance);
        } catch (Exception e) {

        }
        // Stored even if the block above threw, in which case it is an empty string.
        appPreferenceManager.setTripDistance("" + distance);
        // An empty destination field ends with a prompt. Otherwise the dialog receives the model,
        // and BookACarApiResult handles the server reply.
        if (txtAddDestination.getText().toString().trim().equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.enter_your_destination), "", true);
        } else {
            bookingConfirmDialog = new BookingConfirmDialog(activity, bookACarModel,
                    new BookACarApiResult());
            bookingConfirmDialog.show();
        }
    }

    private void sendPassengerBookingBroadcast() {
        // The payload is a DriverLocationModel as JSON, with -1.0 as the driver coordinates, the
        // pickup coordinates and status "new".
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
        DriverLocationModel mDriverLocationModel = new DriverLocationModel();
        mDriverLocationModel.setLatitude(-1.0);
        mDriverLocationModel.setLongitude(-1.0);
        // A missing or non-numeric pickup string throws here.
        mDriverLocationModel.setSlatitude(Double.valueOf(pickUpLatitude));
        mDriverLocationModel.setSlongitude(Double.valueOf(pickUpLongitude));
        mDriverLocationModel.setStatus("new");

        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",
                new Gson().toJson(mDriverLocationModel));
        activity.sendBroadcast(intent);
    }

    private void sendPassengerRequestInProgressBroadcast() {
        // The broadcast carries no extras; only its action name is sent.
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * Loads the fare details of the selected car type from the stored car type
     * data.
     */
    private void fareCalculator() {
        // Reads the car types cached by CarFareApiCallResult, so it must run after setCarTypeData.
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel;
        fareDetailModel = responseParser.getCarTypeList(json);
        // An empty or unparsable list leaves every fare field at its previous value, 0 at first.
        if (fareDetailModel == null || fareDetailModel.size() == 0) {
        } else {
            // Every entry is scanned. The car id matches case-insensitively, and when several
            // entries match, the last one wins.
            for (FareDetailModel carTypeModel : fareDetailModel) {
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                    // baseFare and minimumFare both take the minimum fare; calculateFare uses
                    // baseFare as the floor.
                    baseFare = carTypeModel.getMinimumFare();
                    // The per-kilometre rate goes into perMileFare, and calculateFare multiplies
                    // it by the summed kilometres.
                    perMileFare = carTypeModel.getPerKmFare();
                    perMinFare = carTypeModel.getPerMinuteFare();
                    minimumFare = carTypeModel.getMinimumFare();
                    cancellationCharge = carTypeModel.getCancellationCharges();
                    additionalChargePercent = carTypeModel.getAdditionalCharges();
                    discountPercent = carTypeModel.getDiscount();
                    Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId()
                            + ":::" + carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * Requests the credit balance.
     */
    private void getCreditApi() {
        // GetCreditApiResult stores the returned balance and closes this screen.
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity,
                getCreditApiResult);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    @Override
    public String formatFigureToTwoPlacesDis(double number) {
        Locale.getDefault();
        // US symbols with '.' fix the decimal separator whatever the device locale. The pattern
        // pads to two integer digits and two decimals, for example 5.5 gives "05.50" and 123.456
        // gives "123.46".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        return myFormatter.format(number);

    }

    private void showDialog(String msg, String title, boolean cancelable) {
        // Single-button info dialog; DialogDelegate receives its callbacks and acts only on
        // "booking_accepted".
        CommonInfoDialog dialog = new CommonInfoDialog(SelectDestinationActivity.this, activity.getResources().getString(R.string.ok), msg,
                title, new DialogDelegate());
        dialog.show();
        // Cancelability is set after show, so it applies to the dialog already on screen.
        dialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only RESULT_OK reaches the switch. The error and cancel branches only clear
        // isGooglePlaceWidget so that camera tracking resumes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1020:
                    Place place = PlaceAutocomplete.getPlace(activity, result);

                    // The pick is applied only while isGooglePlaceWidget is still set from opening
                    // the widget.
                    if (place.getLatLng() != null && isGooglePlaceWidget) {
                        LatLng mLatLng = place.getLatLng();
                        // The current and destination coordinates both take the pick, so the Book
                        // checks and the geofencing request use it.
                        currentLat = destLatitude = mLatLng.latitude;
                        currentLng = destLongitude = mLatLng.longitude;

                        setMarkerAtLocation(currentLat, currentLng);
                        txtAddDestination.setText(place.getAddress());
                        destinationPlace = (String) place.getAddress();
                        // Turns off reverse geocoding so the widget's address is kept.
                        isAddressLoaded = false;
                        // Cleared because the destination is no longer a favourite.
                        destLocationJson = "";

                        // Camera tracking resumes after two seconds, as described for
                        // widgetFlagRunnable.
                        new Handler().postDelayed(widgetFlagRunnable, 2000);
                    }
                    break;
                case 1122:
                    favLocationProcessing(result);
                    break;
                // The later-booking confirmation screen returns here. Its success also closes this
                // screen with RESULT_OK for the caller.
                case 4599:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case LOW_CREDIT_UPDATE:
                    new AppPreferenceManager(activity).getLowCreditStatus();
                    break;
                default:
                    break;
            }

        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
            PlaceAutocomplete.getStatus(activity, result);
            isGooglePlaceWidget = false;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            isGooglePlaceWidget = false;
        }

    }

    /**
     * Gets the geo address.
     *
     * @param lattitude the latitude
     * @param longitude the longitude
     * @return the geo address
     */
    private String getGeoAddress(double lattitude, double longitude) {
        // The result starts as the "searching" text and is returned unchanged when no address is
        // found or the geocoder fails. The Book check treats that text as no destination.
        String area = activity.getResources().getString(R.string.searching);
        if (activity != null) {
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> addressList = null;
                try {
                    // At most one result is requested.
                    addressList = geocoder.getFromLocation(lattitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        if (address != null) {
                            StringBuilder sb = new StringBuilder();
                            area = "";
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                sb.append(address.getAddressLine(i));
                                area = area + sb;
                                if (i < address.getMaxAddressLineIndex()) {
                                    area = area + ", ";
                                }
                                sb.setLength(0);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
            }

        }
        return area;
    }

    /**
     * Handles the geocode result for a place id.
     */
    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel != null) {
                // Takes the first geocode result and relies on the list having at least one entry.
                destLatitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel()
                        .getLocationModel().getLat();
                destLongitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel()
                        .getLocationModel().getLng();
                setMarkerAtLocation(destLatitude, destLongitude);
            }
        }
    }

    /**
     * Handles the reverse geocode result and shows the address.
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {

            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel != null) {
                // The text view's contents are the fallback, so when the list is empty
                // destinationPlace keeps the text shown before.
                destinationPlace = txtAddDestination.getText().toString();

                if (geoCodeModel.getResultGeoCodeList() != null
                        && geoCodeModel.getResultGeoCodeList().size() > 0) {

                    destinationPlace = geoCodeModel.getResultGeoCodeList().get(0)
                            .getFormattedAddress();

                    txtAddDestination.setText(destinationPlace);
                } else {
                    // The unknown-location text makes the Book check refuse to continue.
                    txtAddDestination.setText(activity.getResources().getString(R.string.unknown_location));

                }

            } else {
                txtAddDestination.setText(activity.getResources().getString(R.string.unknown_location));
            }
        }
    }

    /**
     * Updates the destination when the pin marker is dragged.
     */
    private class DestinationPinMarkerDragListner implements GoogleMap.OnMarkerDragListener {

        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Turns reverse geocoding back on and takes the drop point as the destination, then
            // moves the camera and looks up its address.
            isAddressLoaded = true;
            isPinDragged = true;
            LatLng latLng = marker.getPosition();
            destLatitude = latLng.latitude;
            destLongitude = latLng.longitude;
            setMarkerAtLocation(destLatitude, destLongitude);
            callReverseGeoLocationApi(destLatitude, destLongitude);

        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            // The field stays empty during the drag until the lookup on drag end fills it.
            txtAddDestination.setText("");
        }

    }

    /**
     * Sums up the route distances: first the driver to pickup leg, then the
     * pickup to destination leg, after which the fare is calculated.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(result,
                        DistanceResponseModel.class);
                // Failure statuses, whether for the whole request or for the first element, only
                // show a toast. The distances stay unchanged and no fare is computed.
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources()
                            .getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() == null
                        || distanceResponseModel.getRows().get(0).getElements().get(0).getStatus()
                        .equalsIgnoreCase("ZERO_RESULTS")) {
                    Toast.makeText(activity, activity.getResources()
                            .getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    // Distances arrive in metres and are divided by 1000, so 2500 m adds 2.5 km.
                    // The sums are never reset here, so each response adds to the totals.
                    for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements()
                            .size(); i++) {
                        double distanceInMeters = distanceResponseModel.getRows().get(0)
                                .getElements().get(i).getDistance().getValue();
                        // distanceStatus starts as "continue", so the first response counts as the
                        // driver-to-pickup leg.
                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            distanceDriver = distanceDriver + distanceInMeters / 1000;
                        } else {
                            distanceInMiles = distanceInMiles + distanceInMeters / 1000;
                        }
                    }
                    // After the first leg, the pickup-to-destination leg is requested when the
                    // coordinates are present. distanceStatus becomes "stop" either way, so the
                    // next response counts as the trip leg and ends in calculateFare.
                    if (distanceStatus.equalsIgnoreCase("continue")) {
                        if (destLongitude != null && destLatitude != null && driverLat != null
                                && driverLng != null) {
                            calculateRoute(Double.parseDouble(pickUpLatitude),
                                    Double.parseDouble(pickUpLongitude), destLatitude,
                                    destLongitude);
                        }
                        distanceStatus = "stop";
                    } else {
                        calculateFare();
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the booking result.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            Gson gson = new Gson();

            // A null response is ignored and the dialog stays open.
            if (result != null) {

                BookingResponseModel mBookingResponseModel = responseParser
                        .getBookingResponseModel(result);
                if (mBookingResponseModel.getType().equalsIgnoreCase("SUCCESS")) {

                    HashMap<String, String> placesMap = new HashMap<>();
                    placesMap.put("pickup", pickUpPlace);
                    placesMap.put("destination", destinationPlace);
                    // On success the socket helper is started, two broadcasts announce the
                    // booking, the job flags are reset, the dialog is closed, the tour id is
                    // stored and the screen finishes.
                    SocketHelper socketHelper = SocketHelper.getInstance(activity);
                    socketHelper.initSocketHelper();
                    sendPassengerBookingBroadcast();
                    sendPassengerRequestInProgressBroadcast();
                    ApplicationController.IS_JOB_ACCEPTED = false;
                    ApplicationController.IS_JOB_STARTED = false;
                    if (bookingConfirmDialog.isShowing()) {
                        bookingConfirmDialog.dismiss();
                    }
                    // The tour id comes from the booking response; confirmBooking clears it when a
                    // confirmation screen opens.
                    ApplicationController.CURRENT_TOUR_ID = mBookingResponseModel.getTourId();
                    finish();
                } else if (mBookingResponseModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {

                    // A business error shows the server's message and disconnects the socket.
                    showDialog(mBookingResponseModel.getMessages(), "", true);
                    SocketHelper socketHelper = SocketHelper.getInstance(activity);
                    socketHelper.dissconnectSocket();
                }

            }
        }
    }

    /**
     * Opens the place autocomplete widget.
     */
    private class addressTextViewClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // Set before the widget opens so that camera changes do not overwrite the pick. If
                // Play services is unavailable, nothing opens and camera tracking resumes.
                isGooglePlaceWidget = true;
                isAddressLoaded = false;

                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(activity);
                startActivityForResult(intent, 1020);
            } catch (GooglePlayServicesRepairableException e) {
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

    /**
     * Takes the map center as destination and resolves its address unless a
     * place was just picked.
     */
    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // The zoom is recorded on every change, including ignored ones, so setMarkerAtLocation
            // keeps the user's zoom.
            zoomLevel = cameraPosition.zoom;
            // While isGooglePlaceWidget is set, camera moves do not change the destination, which
            // protects widget and favourite picks.
            if (!isGooglePlaceWidget) {

                if (txtAddDestination != null) {
                    txtAddDestination.clearFocus();
                    hideKeyboard(txtAddDestination);
                }

                LatLng latLng = bookACarDestinationMap.getCameraPosition().target;
                // The centre becomes both the current and the destination coordinates.
                currentLat = destLatitude = latLng.latitude;
                currentLng = destLongitude = latLng.longitude;
                // The favourite JSON is dropped because the map centre is a new destination.
                destLocationJson = "";
                try {
                    // Geocoder blocks, so look the address up off the UI thread
                    final double lookupLat = latLng.latitude;
                    final double lookupLng = latLng.longitude;
                    // Each lookup takes a new id. If lookups 4 and 5 start while panning and 4
                    // finishes last, its address is discarded because geoLookupId is already 5.
                    final int lookupId = ++geoLookupId;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getGeoAddress blocks, so it runs on this worker thread. The result
                            // is applied on the UI thread only if no newer lookup has started.
                            final String address = getGeoAddress(lookupLat, lookupLng);
                            Log.i("qwert", "passed to geo address" + String.valueOf(currentLat) + " " + String.valueOf(currentLng));
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (lookupId != geoLookupId) {
                                            return;
                                        }
                                        destinationPlace = address;
                                        // The text view is written only while firstTime is false,
                                        // and firstTime is set to false after each applied result.
                                        if (!firstTime && txtAddDestination != null)
                                            txtAddDestination.setText(destinationPlace);
                                        firstTime = false;
                                    }
                                });
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The Class favLocationIconClick.
     */
    private class favLocationIconClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Camera tracking is held off before the list opens. favLocationProcessing turns it
            // back on two seconds after a favourite is applied.
            isGooglePlaceWidget = true;
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, 1122);
        }
    }

    /**
     * Call car fare api task.
     */
    public void callCarFareApiTask() {

        CarFareApiCallResult carFareApiCallResult = new CarFareApiCallResult();

        // Called from onCreate and from the retry button; CarFareApiCallResult receives the
        // result.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity,
                carFareApiCallResult);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.loading));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Stores the car fare data, or offers a retry when none came back.
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            ArrayList<FareDetailModel> fareDetailModelList = responseParser
                    .getCarTypeList(result);
            if (fareDetailModelList == null || fareDetailModelList.size() == 0) {
                // No car types leads to the retry/go-back dialog.
                showDialog();
            } else {
                // Cached before fareCalculator runs, because fareCalculator reads the data from
                // preferences.
                appPreferenceManager.setCarTypeData(result);
                fareCalculator();
            }
        }
    }

    /**
     * Show dialog.
     */
    private void showDialog() {
        commonTwoActionDialog = new CommonTwoActionDialog(SelectDestinationActivity.this,
                getString(R.string.go_back), activity.getResources().getString(R.string.retry),
                getString(R.string.fare_fetch_err_msg), "", new retryListener(), new goBackListener());
        // Not cancelable, so the user must choose retry or go back.
        commonTwoActionDialog.setCancelable(false);
        commonTwoActionDialog.show();

    }

    /**
     * Retries the car fare request.
     */
    private class retryListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // If the retried request again returns no car types, a new dialog is shown.
            dismissDialog();
            callCarFareApiTask();
        }

    }

    /**
     * Leaves the screen.
     */
    private class goBackListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismissDialog();
            // Leaves the screen the same way the back button does.
            onBackPressed();
        }

    }

    /**
     * Dismiss dialog.
     */
    private void dismissDialog() {
        if (commonTwoActionDialog != null && commonTwoActionDialog.isShowing()) {
            commonTwoActionDialog.dismiss();
        }
    }

    /**
     * Validates the destination before the booking is confirmed.
     */
    private class BookACarOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // The checks run in order: network, then destination equal to pickup, then an
                // empty or placeholder destination, then the server check. The equality test is
                // exact, so pickup "12.5","77.1" with current 12.5/77.1 shows the same-place
                // message. A null current coordinate or unparsable pickup throws, and the catch
                // ends the click silently.
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else if (currentLat == Double.parseDouble(pickUpLatitude)
                        && currentLng == Double.parseDouble(pickUpLongitude)) {
                    showDialog(getString(R.string.pickup_destination_same_msg), "", true);
                } else if (txtAddDestination.getText().toString().trim().equalsIgnoreCase("")
                        || txtAddDestination.getText().toString().equalsIgnoreCase(getString(R.string.unknown_location))
                        || txtAddDestination.getText().toString().equalsIgnoreCase(getString(R.string.searching))) {
                    // Empty, unknown-location and searching text all count as no destination.
                    showDialog(activity.getResources().getString(R.string.enter_destination_location), "", true);
                } else {
                    // Only a SUCCESS reply from this check opens the confirmation screen.
                    callDestinationGeoFencingApi();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Opens the credit selection when a booking was accepted.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String str) {
            // Any other string is ignored.
            if (str.equalsIgnoreCase("booking_accepted")) {
                // Both low-credit flags are set before the credit screen opens; its result returns
                // through LOW_CREDIT_UPDATE.
                appPreferenceManager.setLowCreditStatus(true);
                appPreferenceManager.setIsLowCreditUpdate(true);
                Intent intent = new Intent(activity, CreditSelectActivity.class);
                startActivityForResult(intent, LOW_CREDIT_UPDATE);
            }
        }
    }

    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // The error listener is installed before the response is parsed; its OK handler does
            // nothing.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            Gson gson = new Gson();
            CreditModel creditModel = gson.fromJson(result, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(result);
                // The balance is rounded up, so 12.1 becomes 13 and 12.0 stays 12, and stored as
                // text before the screen closes. A null model changes nothing.
                int creditStr = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(creditStr + "");
                finish();
            }
        }
    }

    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {

        }

    }

    private void favLocationProcessing(Intent intent) {
        // Only a result with a LocationJson extra is applied.
        if (activity != null && intent.hasExtra("LocationJson")) {

            String locationJSON = intent.getStringExtra("LocationJson");
            FavouriteLocationModel addLocationModel = (new Gson().fromJson(locationJSON, FavouriteLocationModel.class));

            txtAddDestination.setText(addLocationModel.getFavouriteAddress());
            // Set again so the camera animation started below does not overwrite the favourite's
            // address.
            isGooglePlaceWidget = true;
            // Kept so confirmBooking forwards it as DestLocationJson.
            destLocationJson = locationJSON;

            destinationPlace = addLocationModel.getFavouriteAddress();
            // Only currentLat and currentLng take the favourite; destLatitude and destLongitude
            // keep their previous values.
            currentLat = addLocationModel.getFavouriteLatitude();
            currentLng = addLocationModel.getFavouriteLongitude();
            setMarkerAtLocation(addLocationModel.getFavouriteLatitude(), addLocationModel.getFavouriteLongitude());

            // Camera tracking resumes after two seconds. Unlike widgetFlagRunnable, this does not
            // hide the keyboard.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isGooglePlaceWidget = false;
                }
            }, 2000);
        }
    }

    /**
     * The Class DestinationLocationBroadcastReceiver.
     */
    private class DestinationLocationBroadcastReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (activity != null && intent.hasExtra("LocationJson")) {
            }
        }

    }

    private class BookingAcceptedOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            // Reports RESULT_OK to the caller and closes this screen.
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    private class ClearTextFieldOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the text is cleared; the coordinates and destinationPlace remain, but the empty
            // field blocks the Book check.
            txtAddDestination.setText("");
            hideKeyboard(txtAddDestination);
        }
    }


    /**
     * Register the broadcast receiver.
     */
    private void registerBroadcastReceiver() {
        // Listens only for the pickup-location action named in the filter.
        pickupLocationBroadcastReceiver = new DestinationLocationBroadcastReceiver();
        locationIntentFilter = new IntentFilter("com.talleren.driver.PickupLocationBroadcastReceiver");
        registerReceiver(pickupLocationBroadcastReceiver, locationIntentFilter);
    }

    /**
     * Unregister the broadcast receiver.
     */
    private void unregisterBroadcastReceiver() {
        unregisterReceiver(pickupLocationBroadcastReceiver);
    }

    private void callDestinationGeoFencingApi() {
        // An exactly-zero coordinate skips the request, so the Book tap then has no visible
        // effect.
        if (currentLat != 0 && currentLng != 0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(Double.parseDouble(pickUpLongitude));
            destinationValidateModel.setsLatitude(Double.parseDouble(pickUpLatitude));
            // The destination sent to the server is the current coordinates, paired with the
            // pickup parsed from its strings.
            destinationValidateModel.setdLatitude(currentLat);
            destinationValidateModel.setdLongitude(currentLng);

            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                    .getDestinationGeoFencingApi(activity, destinationValidateModel, new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }

    }

    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String str) {
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(str, MessageModel.class);
            if (messageModel != null) {
                // SUCCESS opens the confirmation screen, ERROR-BUSSINESS shows the first message
                // as a toast, and any other type is ignored.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    confirmBooking();
                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    Toast.makeText(activity, messageModel.getMessages()[0],
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void setGoogleMapLocation() {
        // The map's own location fix is preferred, with GPSTracker as the fallback and a toast
        // when neither gives a fix.
        if (bookACarDestinationMap != null && bookACarDestinationMap.getMyLocation() != null) {
            // Both coordinate pairs take the fix. The camera moves there and its address is looked
            // up; isAddressLoaded was set by the caller.
            currentLat = destLatitude = bookACarDestinationMap.getMyLocation().getLatitude();
            currentLng = destLongitude = bookACarDestinationMap.getMyLocation().getLongitude();
            setMarkerAtLocation(currentLat, currentLng);
            callReverseGeoLocationApi(currentLat, currentLng);
        } else {
            GPSTracker gpsTracker = new GPSTracker(activity);
            Location location = gpsTracker.getLocation();
            if (location != null) {
                double defaultLat = location.getLatitude();
                double defaultLng = location.getLongitude();
                try {
                    currentLat = destLatitude = defaultLat;
                    currentLng = destLongitude = defaultLng;
                    setMarkerAtLocation(defaultLat, defaultLng);
                    callReverseGeoLocationApi(defaultLat, defaultLng);
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.location_unavailable),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class myLocationClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Both flags are reset first, so the address lookup runs and later camera moves change
            // the destination again.
            isAddressLoaded = true;
            isGooglePlaceWidget = false;
            setGoogleMapLocation();

        }
    }
}
