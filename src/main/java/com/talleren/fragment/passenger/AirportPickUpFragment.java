/*
 * Runs the passenger's airport pick-up screen. It shows a Google map with the pickup pin and
 * nearby cars of the chosen type, lets the passenger choose a destination through Places
 * autocomplete, favourites or by moving the map, and uses a two-step book button that collects a
 * flight number and a pickup time before opening a confirmation screen. Once a request succeeds, a
 * broadcast starts request-status polling every 10 seconds and an expiry check after 130 seconds.
 * Trip state reaches handleTripStatusResponse from the driver-location poll, from onCreateView and
 * from the booking re-broadcast for pending or new trips, and that method switches between the
 * booking view and a current-booking view with the driver, car pin, route and ETA. Shared fields
 * such as currentLatitude/newLatitude, carId, tripStatus and isCurrentBooking link these paths,
 * and the receivers registered in onCreateView are unregistered in onDestroyView.
 */
package com.talleren.fragment.passenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.talleren.R;
import com.talleren.adapter.CarTypeHorAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DateTimeDialog;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.DirectionsJSONParser;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.model.VehicleDetailModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.operator.OperatorConfirmAirportBookingActivity;
import com.talleren.passenger.ConfirmAirportBookingActivity;
import com.talleren.passenger.LocationListActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.permissions.AppPermission;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.GPSTracker;
import com.talleren.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Many members below act only when the stored user role is neither "operator" nor "business owner"
 * (compared case-insensitively). Most of them call equalsIgnoreCase on the role directly, so they
 * need a non-null role; handleTripStatusResponse is the one method that also proceeds when the
 * role is null.
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" }) public class AirportPickUpFragment extends
        AbstractFragment {
    // Read by CarInfoWindowAdapter to choose between the "searching" and "no cars" texts when no
    // car pins exist. setCurrentLocationMarker sets it to true, and a nearby-cars response sets it
    // to false.
    private boolean isSearching = true;
    private ApiCallAsyncTask apiCallAsyncTaskGetNearbyCars;
    private Handler mSeacrhNearByCarsHandler;
    // Makes the first location broadcast press the refresh button once, which runs a nearby-cars
    // search at the stored position. Later broadcasts only move the pickup pin.
    private boolean isFirstTimeNearByCalled = true;
    private CommonInfoDialog commonInfoDialog;
    private CommonMessageDialog commonMessageDialog;
    private Toast singleToast;
    private FareCalculatorDialog dialogFareCalculator;
    // Google Map
    private GoogleMap mapBookCar;
    private SlidingFragmentActivity slidingFragmentActivity;
    // Activity
    private Activity activity;
    private View view;
    // Place id passed to callGeoLocationApi. It starts empty and nothing in this class assigns it.
    private String place_id = "";
    private View fragmentView;
    private TextView txtInfoWindow, txtFlightNo;
    private TextView txtDriverName, txtCarName, txtCarNo, txtCarColor;
    private TextView txtCancellationTime, txtWaitingTime, txtCharges;
    private RelativeLayout rltLayoutLocation, rltLayoutFareCalculator;
    private Button btnBookNow, btnCancelTrip, btnCallDriver;
    // One-shot guard for the "arrived & waiting" dialog. An "accepted" status sets it to true, and
    // the first "arrived & waiting" broadcast shows the dialog and sets it to false.
    private boolean flagWaiting = false;
    // One-shot guard for the "on the way" dialog. It starts true, is set again on "accepted", and
    // is cleared the first time that dialog is shown.
    private boolean flagOnTheWay = true;
    private ImageView imgPassengerIcon, imgDriver, imgVehicleBack;
    public ImageButton ibtnHatchBack, ibtnSedan, ibtnSuv;
    // True when the first car in the last nearby-cars response was not "free". In that case the
    // nearby ETA is measured to that driver's destination and adds its eta, and the book button
    // forwards eta and the driver destination.
    private boolean isDriverEngaged = false;
    // Written by two paths: the nearby-cars response stores an engaged driver's destination here,
    // and an autocomplete result stores the chosen place here. The book button forwards whatever
    // was written last.
    private double driverDestLat, driverDestLng;
    private TextView txtAddSource, txtAddDestination, txtETA, txtDriverStatus;
    private ImageButton ibtnMenu, ibtnRefresh;
    // While true, trip updates move the camera onto the car or pickup pin. A touch on the map
    // overlay sets it to false for 10 seconds.
    private boolean focusOnCar = true;
    private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
    private RelativeLayout rltLayoutCarDetails, rltLayoutTaxi;
    private LinearLayout lnLayoutVehiclePackage;
    // Server-format pickup time set through setDateTime. The book button refuses to continue while
    // it is null or empty, and a request-success broadcast resets it to "".
    private String dateTimeVal;
    private EditText etDateTimeValue,etFlightNo;
    private SocketStatusBroadcastReceiver socketStatusBroadcastReceiver;
    private IntentFilter socketStatusIntentFilter;
    private RequestSuccessBroadcastReceiver requestSuccessBroadcastReceiver;
    private IntentFilter requestProcessIntentFilter;
    // Set and reset around nearby-cars searches. showNearbyCars sets it to true right before
    // testing it, so only isCurrentBooking decides whether a search runs.
    private boolean canContinueSearching = false;
    public ProgressDialog requestingProgressDialog;
    private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
    private IntentFilter passengerCurrentBookingStatusIntentFilter;
    // Marks that a destination is being chosen through autocomplete or favourites.
    // onActivityResult needs it set to accept an autocomplete result, and the camera-change
    // handler skips its re-centring while it is set.
    private boolean isGooglePlaceWidget = false;
    private Double driverLat, driverLng;
    // Markers for the cars of the current search. initView replaces it with a new empty list, and
    // clearCarPins removes every marker from the map before clearing the list.
    private ArrayList<Marker> carMarkerList;
    // Car pin of the active trip. It is replaced on each trip update, and FocusOnCarCountDownTimer
    // and the info window read its position.
    private Marker carActiveTripMarker;
    // Pickup pin of the active trip. The info window measures from it to the car to show the
    // reaching time.
    private Marker pickupActiveTripMarker;
    private BookingStatusResponseModel bookingStatusResponseModel;
    private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
    private NoCarNotificationDialog noCarNotificationDialog;
    // currentLatitude/currentLongitude hold the last pickup position taken from GPS, a drag, a
    // favourite or the camera centre. newLatitude/newLongitude are preferred whenever they are
    // non-null, and most writes set both pairs together.
    private Double currentLatitude;
    private Double currentLongitude;
    private Double newLatitude;
    private Double newLongitude;
    private Marker passengerMarker;
    private Marker destinationMarker;
    private ImageButton ibtnClearTextField;
    private String userRole;
    private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
    // Keeps calculateETA from drawing the route again on every 30-second refresh. It is reset on
    // status changes so the next calculation draws a fresh route.
    private boolean isRouteDrawn;
    private String destinationPlace;
    // Gates callReverseGeoLocationApi. Opening autocomplete sets it to false, so the pickup
    // location JSON is kept until the map location is used again.
    private boolean isAddressLoaded = false;
    private Double currentLatForDestScreen;
    private Double currentLngForDestScreen;
    // Zoom used for every camera animation in this class, reset to 16 when the my-location button
    // is pressed.
    private float zoomLevel = 16;
    // Favourite-location JSON forwarded by the book button as "PickupLocationJson" when it is not
    // empty. Most position changes clear it.
    private String locationJson = "";
    private boolean isPlaceSearch;
    // Last position delivered by the location broadcast. visibleBookingView prefers it over
    // newLatitude/newLongitude when both parts are non-null and non-zero.
    private Double receiverLat;
    private Double receiverLng;
    private RelativeLayout rltLayoutMapOverlay;
    private IntentFilter locationBroadcastFilter;
    private LocationBroadcastReceiver broadCastReciver;
    // Makes handleTripStatusResponse start the ETA only once per trip. Later refreshes come from
    // the 30-second ETA handler.
    private boolean isETACalled = false;
    // Extra time added to ETAs, and its unit depends on the writer. calculateETA stores 1,
    // ETACalculateOneTimeApiCallResult stores minutes, and the nearby-cars response stores the
    // server's eta, which ETANearByApiCallResult divides by 60000.
    private long eta;
    private boolean isIgnore;
    private DriverLocationModel driverLocationModel;
    // Tracks whether the assigned driver was last seen queued on another job, so
    // setCarDetailLayout redraws the map only when the driver changes from queued to free.
    private boolean isDriverFree = true;
    public String tourId;
    // True while a trip is running. It stops nearby-car searches and location broadcast handling,
    // and lets clearMapPins reset the map.
    private boolean isCurrentBooking;
    // Status of the active trip as last parsed (for example "accepted" or "on the way"). It is ""
    // when no trip is shown.
    private String tripStatus = "";

    private Handler mETAHandler;
    private Handler mTripExpireHandler;
    private RequestProgressCountDownTimer requestProgressCountDownTimer;
    private ApiCallAsyncTask requestStatusApiCallAsyncTask;
    // Checked together with the coordinates before a background geocode result is applied. It
    // starts false and is only ever set to false.
    private boolean firstTime = false;
    private RecyclerView rvCarType;
    // Whether the vehicle package panel is open. The first valid book tap opens it, and the next
    // tap validates and books.
    private boolean isVehicleListViewed;
    private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch;
    // Selected car type sent to the nearby-cars API: "1" for the SUV button, "2" for the
    // hatchback, "3" for the sedan. The same values select the taxi, classic and VIP pins.
    private String carId;
    private ArrayList<PredictionModel> predictionList;
    private String placeToSearch;

    // Builds the screen in order: receivers, views and map, replay of a running booking, default
    // pin and nearby search, then the map and credit setup. initView must run before any view
    // field or mapBookCar is used.
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Registered on the application context through getActivity(), before the activity field
        // is set. onDestroyView unregisters it.
        registerLocationBroadCastReceiver();
        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_airport_pickup, null);
        isRouteDrawn = false;
        initView(view);
        isAddressLoaded = true;
        txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
        mSeacrhNearByCarsHandler = new Handler();
        ibtnHatchBack.setSelected(true);
        mTripExpireHandler = new Handler();
        userRole = appPreferenceManager.getUserRole();
        // hideBookingViews renames menu item 0 to "CURRENT_BOOKING". When the view is rebuilt
        // during a trip, this check replays the stored booking JSON so the current-booking view is
        // restored without waiting for the next poll.
        String str = ((PassengerMenuActivity) getActivity()).getTitle(0);
        String currentBookingJson = ((PassengerMenuActivity) getActivity()).currentBookingJson;
        if (str != null && str.equals("CURRENT_BOOKING")
                && currentBookingJson != null) {
            handleTripStatusResponse(currentBookingJson, false);
        }
        // The default type "2" matches the hatchback button selected above, because
        // CarHatchbackButtonListener also uses "2".
        carId = "2";
        addDefaultMaker();
        // Register broadcast receivers for socket status, request progress and trip status
        registerBroadcastReceiver();
        registerBroadcastreceiversTripStatus();
        ((PassengerMenuActivity) getActivity()).callCarFareApiTask();
        // Enable my location
        mapBookCar.setMyLocationEnabled(true);
        // The my-location button resets the pickup flow to the device position: it turns address
        // loading back on, drops the favourite JSON and re-runs the nearby search.
        mapBookCar.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override public boolean onMyLocationButtonClick() {
                isAddressLoaded = true;
                isGooglePlaceWidget = false;
                locationJson = "";
                txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                addCurrentMarker();
                zoomLevel = 16f;
                // Returning false lets the map also carry out its default camera move to the user
                // location.
                return false;
            }
        });
        bookingStatusResponseModel = new BookingStatusResponseModel();
        // Both low-credit flags are reset before the credit balance is fetched again, so the
        // values from an earlier session do not carry over.
        new AppPreferenceManager(activity).setLowCreditStatus(false);
        new AppPreferenceManager(activity).setIsLowCreditUpdate(false);
        getCreditApi();
        setVehicleAdapter();
        mETAHandler = new Handler();
        return view;
    }

    // Like addDefaultMaker, but it places no passenger pin and starts the nearby search before the
    // position fields are set. If anything in the try block throws, addDefaultMaker runs again
    // after 2 seconds.
    private void addCurrentMarker() {
        Location currLoc = new GPSTracker(activity).getLocation();
        if (currLoc != null) {
            double lari = currLoc.getLatitude();
            double lobo = currLoc.getLongitude();
            // Coordinates stored in ApplicationController override the GPS fix when both are
            // non-null, but only when GPS has returned a fix; otherwise a toast reports that the
            // location is unavailable.
            if (ApplicationController.PASSENGER_CURRENT_LAT != null
                    && ApplicationController.PASSENGER_CURRENT_LNG != null) {
                lari = ApplicationController.PASSENGER_CURRENT_LAT;
                lobo = ApplicationController.PASSENGER_CURRENT_LNG;
            }
            try {
                showNearbyCars(lari, lobo, carId);
                currentLatitude = newLatitude = lari;
                currentLongitude = newLongitude = lobo;
                callReverseGeoLocationApi(lari, lobo);
            } catch (Exception e) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addDefaultMaker();
                    }
                }, 2000);
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Sets the position fields first, then draws the draggable passenger pin, searches nearby cars
    // and runs the reverse-geocode step. On an exception it posts itself again after 2 seconds,
    // and keeps doing so until an attempt succeeds.
    public void addDefaultMaker() {
        Location currLoc = new GPSTracker(activity).getLocation();
        if (currLoc != null) {
            double lari = currLoc.getLatitude();
            double lobo = currLoc.getLongitude();
            if (ApplicationController.PASSENGER_CURRENT_LAT != null
                    && ApplicationController.PASSENGER_CURRENT_LNG != null) {
                lari = ApplicationController.PASSENGER_CURRENT_LAT;
                lobo = ApplicationController.PASSENGER_CURRENT_LNG;
            }
            try {
                currentLatitude = newLatitude = lari;
                currentLongitude = newLongitude = lobo;
                setCurrentLocationMarker(lari, lobo);
                showNearbyCars(lari, lobo, carId);
                callReverseGeoLocationApi(lari, lobo);
            } catch (Exception e) {
                // The retry uses a new Handler on the calling thread, and each failure schedules
                // exactly one further attempt.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addDefaultMaker();
                    }
                }, 2000);
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Registers receivers for socket status and request success on the application context.
    // unregisterBroadcastReceiver must undo exactly these two registrations.
    private void registerBroadcastReceiver() {
        socketStatusBroadcastReceiver = new SocketStatusBroadcastReceiver();
        socketStatusIntentFilter = new IntentFilter("com.talleren.driver.SocketStatusBroadcast");
        getActivity().getApplicationContext().registerReceiver(socketStatusBroadcastReceiver,
                socketStatusIntentFilter);
        requestSuccessBroadcastReceiver = new RequestSuccessBroadcastReceiver();
        requestProcessIntentFilter = new IntentFilter("com.talleren.driver.RequestProcessBroadcastReceiver");
        getActivity().getApplicationContext().registerReceiver(requestSuccessBroadcastReceiver,
                requestProcessIntentFilter);
    }

    // Unregistering a receiver that is not registered makes the platform throw
    // IllegalArgumentException, so this should run once per registerBroadcastReceiver.
    private void unregisterBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(socketStatusBroadcastReceiver);
        getActivity().getApplicationContext().unregisterReceiver(requestSuccessBroadcastReceiver);
    }

    // Any running poller is cancelled first so only one timer calls the driver-location API.
    private void startDriverLocationApiCountDownTimer() {
        if (driverLocationApiCountDownTimer != null) {
            driverLocationApiCountDownTimer.cancel();
        }
        // Ticks every 10 seconds, and each tick polls the driver location. The 99999999999999 ms
        // lifetime (about 3,170 years) means it only stops when cancelled.
        driverLocationApiCountDownTimer = new DriverLocationApiCountDownTimer(99999999999999L, 10000);
        driverLocationApiCountDownTimer.start();
    }

    // Hides the ETA and driver-status texts before each poll. The response goes to
    // handleTripStatusResponse with isFromApi true, which shows them again for a matching status.
    public void callDriverLocationApi() {
        txtETA.setVisibility(View.GONE);
        txtDriverStatus.setVisibility(View.GONE);
        ApiCallAsyncTask apiCallAsyncTask =
                AsyncTaskForRequest.getDriverLocationApi(activity, new DriverLocationApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Central handler for a trip JSON from the poll (isFromApi true) or from a replay or broadcast
    // (false). It keeps the car details, re-broadcasts API results, switches the socket or
    // polling, and then either shows the current-booking view with car and pickup pins or returns
    // to the booking view.
    public void handleTripStatusResponse(final String json, boolean isFromApi) {
        appPreferenceManager = new AppPreferenceManager(activity);
        userRole = appPreferenceManager.getUserRole();
        // A null role is treated like a passenger here, unlike most role checks in this class,
        // which need a non-null role.
        if (userRole == null || (!userRole.equalsIgnoreCase("operator") && !userRole
                .equalsIgnoreCase("business owner"))) {
            // Error dialogs are turned off while the JSON is tried as two different models,
            // because at most one of them is expected to fit.
            responseParser = new ResponseParser(activity);
            responseParser.setToShowErrorDailog(false);
            driverLocationModel = responseParser.getDriverLocationModel(json);
            BookingStatusResponseModel bookingStatusResponseTemp =
                    responseParser.getBookingStatusResponse(json);
            // Car details are kept only when both a photo URL and a car colour are present. They
            // are saved as JSON so setCarDetailLayout can rebuild the card from preferences.
            if (bookingStatusResponseTemp != null) {
                if (bookingStatusResponseTemp.getPhotoUrl() != null
                        && bookingStatusResponseTemp.getCarColor() != null) {
                    bookingStatusResponseModel = bookingStatusResponseTemp;
                    Log.d("Driver Dtails: ", new Gson().toJson(bookingStatusResponseModel));
                    String carDetailsData = new Gson().toJson(bookingStatusResponseModel);
                    appPreferenceManager.setCarDetailsData(carDetailsData);
                }
            }
            // Error dialogs are turned back on before getErrorModel runs below.
            responseParser.setToShowErrorDailog(true);
            // With no driver-location model, a business error with status 400 is taken to mean
            // there is no current trip. Polling stops, the trip markers are forgotten and the
            // booking view is shown if the destination field is hidden.
            if (driverLocationModel == null) {
                MessageModel messageModel = responseParser.getErrorModel(json);
                if (messageModel != null && messageModel.getType() != null && messageModel.getType()
                        .equalsIgnoreCase("ERROR-BUSSINESS") && messageModel.getStatusCode() == 400) {
                    if (driverLocationApiCountDownTimer != null) {
                        driverLocationApiCountDownTimer.cancel();
                    }
                    pickupActiveTripMarker = null;
                    carActiveTripMarker = null;
                    if (getActivity() != null) {
                        ((PassengerMenuActivity) getActivity()).setMenuTitle(0,
                                activity.getResources().getString(R.string.airport_pick_up));
                        if (!txtAddDestination.isShown()) {
                            visibleBookingView();
                        }
                    }
                }
            } else {
                // Broadcast the updated trip state.
                if (isFromApi) {
                    if (driverLocationModel != null) {
                        Intent callIntent = new Intent();
                        callIntent.setAction(
                                "com.talleren.driver.PassengerCurrentBookingBrodcast");
                        driverLocationModel.setLatitude(driverLocationModel.getLatitude());
                        driverLocationModel.setLongitude(driverLocationModel.getLongitude());
                        driverLocationModel.setSlatitude(driverLocationModel.getSlatitude());
                        driverLocationModel.setSlongitude(driverLocationModel.getSlongitude());
                        // The queued flag is copied from the booking model into the driver model
                        // before it is serialised, so listeners get it in one object.
                        driverLocationModel.setQueued(bookingStatusResponseTemp.isQueued());
                        driverLocationModel.setStatus(driverLocationModel.getStatus());
                        callIntent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",
                                new Gson().toJson(driverLocationModel));
                        activity.sendBroadcast(callIntent);
                    }
                }
                // A connected socket takes over the updates, so the polling timer is cancelled.
                // Otherwise the socket is started, and polling continues until
                // SocketStatusBroadcastReceiver reports a connection.
                if (SocketHelper.getInstance(activity).isConnected()) {
                    if (driverLocationApiCountDownTimer != null) {
                        driverLocationApiCountDownTimer.cancel();
                    }
                } else {
                    SocketHelper.getInstance(activity).initSocketHelper();
                }
                clearCarPins();
                if (driverLocationModel != null) {
                    tripStatus = driverLocationModel.getStatus();
                    tourId = driverLocationModel.getTourId();
                }
                // A null status returns to the booking view. Each listed status keeps the
                // current-booking view, and any other status ends the trip display.
                if (tripStatus == null) {
                    visibleBookingView();
                } else if (tripStatus.equalsIgnoreCase("accepted") || tripStatus
                        .equalsIgnoreCase("assigned") || tripStatus.equalsIgnoreCase("started")
                        || tripStatus.equalsIgnoreCase("new") || tripStatus
                        .equalsIgnoreCase("pending") || tripStatus
                        .equalsIgnoreCase("arrived & waiting")
                        || tripStatus.equalsIgnoreCase("on the way")) {
                    hideBookingViews();
                    // The ETA and route start only once per trip, and only for accepted or
                    // on-the-way trips. After that the 30-second handler that calculateETA
                    // schedules keeps them updated.
                    if (!isETACalled && (tripStatus.equalsIgnoreCase("accepted")
                            || tripStatus.equalsIgnoreCase("on the way"))) {
                        calculateETA();
                        isETACalled = true;
                        txtETA.setVisibility(View.VISIBLE);
                        if (bookingStatusResponseTemp.isQueued()) {
                            txtDriverStatus.setVisibility(View.VISIBLE);
                        } else {
                            txtDriverStatus.setVisibility(View.GONE);
                        }
                        // On-the-way dialog, shown at most once until an "accepted" status re-arms
                        // flagOnTheWay. "passengerName" in the text is replaced with the stored
                        // first name.
                        if (tripStatus.equalsIgnoreCase(
                                "on the way") && flagOnTheWay) {
                            flagOnTheWay = false;
                            showDialog(
                                    activity.getResources().getString(R.string.on_the_way_msg)
                                            .replace("passengerName",
                                                    appPreferenceManager.getFirstName()), "", true);
                        }
                    } else if (tripStatus.equalsIgnoreCase("assigned") || tripStatus
                            .equalsIgnoreCase("started") || tripStatus.equalsIgnoreCase("new")
                            || tripStatus.equalsIgnoreCase("pending") || tripStatus
                            .equalsIgnoreCase("arrived & waiting")) {
                        txtETA.setVisibility(View.GONE);
                        txtDriverStatus.setVisibility(View.GONE);
                        removeETAHandler();
                    }
                    // Show Car Pin
                    clearCarPins();
                    // A latitude and longitude of -1 mean the server has no driver position, so no
                    // car pin is drawn and the camera goes to the pickup pin instead.
                    if (driverLocationModel
                            != null && driverLocationModel.getLatitude() != -1
                            && driverLocationModel.getLongitude() != -1) {
                        double lari = driverLocationModel.getLatitude();
                        double lobo = driverLocationModel.getLongitude();
                        // Car pin
                        int carDrawable = R.drawable.pin_classic;
                        if (driverLocationModel.getCarTypeId() != null) {
                            if (driverLocationModel.getCarTypeId().equalsIgnoreCase("1")) {
                                carDrawable = R.drawable.pin_taxi;
                            } else if (driverLocationModel.getCarTypeId().equals("2")) {
                                carDrawable = R.drawable.pin_classic;
                            } else if (driverLocationModel.getCarTypeId().equals("3")) {
                                carDrawable = R.drawable.pin_vip;
                            }
                        }
                        if (carActiveTripMarker != null) {
                            carActiveTripMarker.remove();
                        }
                        carActiveTripMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(lari, lobo))
                                .icon(BitmapDescriptorFactory.fromResource(carDrawable)));
                        // The camera follows the car only while focusOnCar is true, so a user who
                        // has just touched the map is not pulled back.
                        if (focusOnCar) {
                            animateCameraOnMarker(carActiveTripMarker.getPosition());
                        }
                    }
                    // Pickup Pin
                    if (pickupActiveTripMarker != null) {
                        pickupActiveTripMarker.remove();
                    }
                    if (passengerMarker != null) {
                        passengerMarker.remove();
                    }
                    if (driverLocationModel != null) {
                        pickupActiveTripMarker = mapBookCar.addMarker(new MarkerOptions()
                                .position(new LatLng(driverLocationModel.getSlatitude(),
                                        driverLocationModel.getSlongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
                        // Without a driver position, move the camera to the pickup point.
                        if (driverLocationModel.getLatitude() == -1
                                && driverLocationModel.getLongitude() == -1 && focusOnCar) {
                            animateCameraOnMarker(pickupActiveTripMarker.getPosition());
                        }
                    }
                    // The drag listener is removed so the pickup point cannot be changed during a
                    // trip.
                    mapBookCar.setOnMarkerDragListener(null);
                } else {
                    // Any status outside the list ends the trip display: the driver model, ETA
                    // flag and route flag are reset so the next trip starts clean.
                    driverLocationModel = null;
                    isETACalled = false;
                    isRouteDrawn = false;
                    visibleBookingView();
                }
            }
        }
    }

    // Returns the screen to booking mode. It disconnects the socket, clears the trip state and
    // markers, shows the booking controls, rebinds every view, then restarts the nearby search at
    // the best known position.
    private void visibleBookingView() {
        SocketHelper.getInstance(activity).dissconnectSocket();
        rltLayoutLocation.setVisibility(View.GONE);
        bookingStatusResponseModel = new BookingStatusResponseModel();
        rltLayoutCarDetails.setVisibility(View.VISIBLE);
        if (driverOnRouteNotificationDialog != null && driverOnRouteNotificationDialog.isShowing()) {
            driverOnRouteNotificationDialog.dismiss();
        }
        imgPassengerIcon.setVisibility(View.GONE);
        txtInfoWindow.setVisibility(View.VISIBLE);
        isCurrentBooking = false;
        txtInfoWindow.setVisibility(View.VISIBLE);
        carActiveTripMarker = null;
        passengerMarker = null;
        tripStatus = "";
        txtETA.setVisibility(View.GONE);
        txtDriverStatus.setVisibility(View.GONE);
        clearCarPins();
        txtAddDestination.setVisibility(View.VISIBLE);
        txtAddSource.setVisibility(View.VISIBLE);
        btnBookNow.setVisibility(View.VISIBLE);
        txtHeader.setText(getActivity().getResources().getString(R.string.airport_pick_up));
        txtAddDestination.setVisibility(View.VISIBLE);
        ibtnRefresh.setVisibility(View.VISIBLE);
        ibtnRight.setVisibility(View.VISIBLE);
        ibtnSedan.setVisibility(View.VISIBLE);
        ibtnSuv.setVisibility(View.VISIBLE);
        rltLayoutTaxi.setVisibility(View.VISIBLE);
        ibtnHatchBack.setVisibility(View.VISIBLE);
        btnCancelTrip.setVisibility(View.GONE);
        btnCallDriver.setVisibility(View.GONE);
        ibtnClearTextField.setVisibility(View.VISIBLE);
        // initView rebinds every view, replaces carMarkerList and sets the listeners again.
        // clearCarPins runs before it so the old markers are removed while the old list still
        // holds them.
        initView(fragmentView);
        ((PassengerMenuActivity) getActivity()).setMenuTitle(0,
                activity.getResources().getString(R.string.airport_pick_up));
        // The last broadcast position is used when both parts are non-null and non-zero. Otherwise
        // only a search at newLatitude/newLongitude runs, and nothing runs when those are null.
        if (receiverLat != null && receiverLat != 0 && receiverLng != null && receiverLng != 0) {
            setCurrentLocationMarker(receiverLat, receiverLng);
            showNearbyCars(receiverLat, receiverLng, carId);
        } else if (newLatitude != null && newLongitude != null) {
            showNearbyCars(newLatitude, newLongitude, carId);
        }
    }

    // Switches to current-booking mode for passenger roles. It sets isCurrentBooking, hides the
    // booking controls, shows the call and cancel buttons and fills the car card. The view work is
    // skipped once the fragment is detached.
    private void hideBookingViews() {
        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            isCurrentBooking = true;
            rltLayoutLocation.setVisibility(View.GONE);
            clearCarPins();
            if (getActivity() != null) {
                lnLayoutVehiclePackage.setVisibility(View.GONE);
                txtAddDestination.setVisibility(View.GONE);
                txtAddSource.setVisibility(View.GONE);
                btnBookNow.setVisibility(View.GONE);
                txtInfoWindow.setVisibility(View.GONE);
                ((PassengerMenuActivity) getActivity()).setMenuTitle(0, "CURRENT_BOOKING");
                rltLayoutTaxi.setVisibility(View.GONE);
                imgPassengerIcon.setVisibility(View.GONE);
                txtInfoWindow.setVisibility(View.GONE);
                txtHeader.setText(getActivity().getResources().getString(R.string.current_booking));
                txtAddDestination.setVisibility(View.GONE);
                ibtnRefresh.setVisibility(View.GONE);
                ibtnRight.setVisibility(View.INVISIBLE);
                ibtnHatchBack.setVisibility(View.GONE);
                ibtnSedan.setVisibility(View.GONE);
                ibtnSuv.setVisibility(View.GONE);
                btnBookNow.setBackgroundResource(R.drawable.selector_book_car);
                ibtnClearTextField.setVisibility(View.GONE);
                if (dialogFareCalculator != null) {
                    dialogFareCalculator.dismiss();
                }
                btnCallDriver.setVisibility(View.VISIBLE);
                btnCancelTrip.setVisibility(View.VISIBLE);
                setCarDetailLayout();
            }
        }
    }

    // Centres the camera on the given point with north up, at the shared zoomLevel.
    private void animateCameraOnMarker(LatLng currentLocation) {
        CameraPosition cameraPosition =
                new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0)
                        .build();
        mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    // Binds the views and map, sets up the map (marker clicks, traffic, custom info window) and
    // finishes by moving the my-location button and attaching every listener. Both onCreateView
    // and visibleBookingView call it.
    private void initView(View view) {
        super.initUI(view);
        fragmentView = view;
        ibtnLocation.setVisibility(View.VISIBLE);
        txtHeader.setText(activity.getResources().getString(R.string.airport_pick_up));
        txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
        txtInfoWindow = (TextView) view.findViewById(R.id.txt_info_window);
        // getMap returns the map already held by the child SupportMapFragment with id mapView, so
        // that fragment must exist in the layout.
        mapBookCar = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView)).getMap();
        mapBookCar.setOnMarkerClickListener(new CarMarkerOnClickListener());
        // Turning on traffic
        mapBookCar.setTrafficEnabled(true);
        // Setting custom info window adapter
        mapBookCar.setInfoWindowAdapter(new CarInfoWindowAdapter());
        imgPassengerIcon = (ImageView) view.findViewById(R.id.img_user_map_icon);
        imgPassengerIcon.setVisibility(View.GONE);
        // Cancel Trip
        btnCancelTrip = (Button) view.findViewById(R.id.btn_cancel_trip);
        // Call/SMS
        btnCallDriver = (Button) view.findViewById(R.id.btn_call_driver);
        // Booknow button
        btnBookNow = (Button) view.findViewById(R.id.btn_booknow);
        // Vehicle type
        ibtnHatchBack = (ImageButton) view.findViewById(R.id.ibtn_hatchback);
        ibtnSuv = (ImageButton) view.findViewById(R.id.ibtn_suv);
        ibtnSedan = (ImageButton) view.findViewById(R.id.ibtn_sedan);
        txtDriverName = (TextView) view.findViewById(R.id.txt_driver_name);
        txtCarColor = (TextView) view.findViewById(R.id.txt_car_color);
        txtCarName = (TextView) view.findViewById(R.id.txt_car_name);
        txtCarNo = (TextView) view.findViewById(R.id.txt_car_number);
        imgDriver = (ImageView) view.findViewById(R.id.img_driver);
        rltLayoutCarDetails = (RelativeLayout) view.findViewById(R.id.rlt_layout_cardetails);
        rltLayoutCarDetails.setVisibility(View.GONE);
        txtFlightNo = (TextView) view.findViewById(R.id.txt_flight_number);
        rltLayoutTaxi = (RelativeLayout) view.findViewById(R.id.rlt_layout_cartype);
        ibtnMenu = (ImageButton) view.findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);
        txtAddDestination = (TextView) view.findViewById(R.id.txt_add_destination);
        ibtnRight.setVisibility(View.GONE);
        ibtnRight.setImageResource(R.drawable.btn_done);
        rltLayoutFareCalculator = (RelativeLayout) view.findViewById(R.id.rlt_layout_fare_calculator);
        ibtnClearTextField = (ImageButton) view.findViewById(R.id.ibtn_clear_text_field);
        ibtnRefresh = (ImageButton) view.findViewById(R.id.ibtn_refresh);
        rltLayoutMapOverlay = (RelativeLayout) view.findViewById(R.id.rlt_layout_map_overlay);
        carMarkerList = new ArrayList<Marker>();
        btnBookNow.setEnabled(true);
        btnBookNow.setClickable(true);
        rltLayoutLocation = (RelativeLayout) view.findViewById(R.id.rlt_layout_location);
        txtETA = (TextView) view.findViewById(R.id.txt_eta);
        txtDriverStatus = (TextView) view.findViewById(R.id.txt_driver_status);

        txtCancellationTime = (TextView) view.findViewById(R.id.txt_cancellation_time);
        txtWaitingTime = (TextView) view.findViewById(R.id.txt_waiting_time);
        txtCharges = (TextView) view.findViewById(R.id.txt_charges);
        txtAddSource = (TextView) view.findViewById(R.id.txt_add_source);
        // The pickup field always shows the fixed airport pickup text, which is why the book
        // button's pickup check normally passes.
        txtAddSource.setText(activity.getString(R.string.airport_pickup_location));
        imgVehicleBack = (ImageView) view.findViewById(R.id.img_vehicle_back);
        lnLayoutVehiclePackage = (LinearLayout) view.findViewById(R.id.ln_layout_vehicle_package);
        etDateTimeValue = (EditText) view.findViewById(R.id.et_date_time_value);
        etFlightNo = (EditText) view.findViewById(R.id.et_flight_no);
        rvCarType = (RecyclerView)view.findViewById(R.id.rv_car_type);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        View mapView = mapFragment.getView();
        // The my-location button is moved using the map fragment's own view.
        alignMyLocation(mapView);

        setListeners();
    }

    // One listener object per view. The car-type buttons take both a tap handler and a long-press
    // handler.
    private void setListeners() {
        txtAddDestination.setOnClickListener(new addressTextViewClick());
        // Menu Button
        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        // Next Button
        btnBookNow.setOnClickListener(new NextButtonClickListener());
        // Car types: a tap picks one, a long press opens its fare calculator
        ibtnHatchBack.setOnLongClickListener(new CarHatchbackButtonListener());
        // A separate instance of each car listener class is used for the long press and the tap,
        // which is harmless because the listeners hold no state.
        ibtnHatchBack.setOnClickListener(new CarHatchbackButtonListener());
        ibtnSedan.setOnLongClickListener(new CarSedanButtonListener());
        ibtnSedan.setOnClickListener(new CarSedanButtonListener());
        ibtnSuv.setOnClickListener(new CarSuvButtonListener());
        ibtnSuv.setOnLongClickListener(new CarSuvButtonListener());
        // Clear textfield
        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        //Setting on touch listener for map overlay.
        rltLayoutMapOverlay.setOnTouchListener(new MapOverlayOnTouchListener());
        // Refresh
        ibtnRefresh.setOnClickListener(new RefreshCarsNearbyOnClickListener());
        ibtnRefresh.setVisibility(View.VISIBLE);
        // Cancel Trip
        btnCancelTrip.setOnClickListener(new CancelTripOnClickListener());
        // Call Driver
        btnCallDriver.setOnClickListener(new CallDriverOnClickListener());
        ibtnLocation.setOnClickListener(new favLocationIconClick());
        etDateTimeValue.setOnClickListener(new DateTimeInputListener());
        imgVehicleBack.setOnClickListener(new VehicleBackClick());
    }

    // Fetches the credit balance with no progress bar. GetCreditApiResult stores it and updates
    // the menu.
    private void getCreditApi() {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask =
                AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // The "00" pattern with US symbols prints a rounded whole number with at least two digits,
    // whatever the device locale. For example, 7.6 gives "08" and 125.4 gives "125".
    public String formatFigureToTwoPlaces(double value) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
        return myFormatter.format(value);
    }

    // Starts a nearby-cars search for one car type at one position, unless a trip is running. An
    // earlier request still in flight is cancelled first, so only the newest position and type
    // report back.
    private void showNearbyCars(Double latitude, Double longitude, String carTypeId) {
        canContinueSearching = true;
        if (canContinueSearching && !isCurrentBooking) {
            txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
            if (apiCallAsyncTaskGetNearbyCars != null) {
                apiCallAsyncTaskGetNearbyCars.cancel(true);
            }
            // During a current booking this resets the map pins; in booking mode clearMapPins does
            // nothing.
            clearMapPins(latitude, longitude);
            // A null or empty type falls back to the current carId.
            if (carTypeId == null || carTypeId.length() == 0) {
                carTypeId = carId;
            }
            if (latitude != null && longitude != null) {
                apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest.getNearByCarsApiCallAsyncTask(
                        latitude, longitude, activity,
                        new GetNearbyCarsApiResultDelegate(carTypeId), carTypeId);
                apiCallAsyncTaskGetNearbyCars.execute(apiCallAsyncTaskGetNearbyCars);
            }
        }
        // Reset on exit, so no caller sees the flag left set.
        canContinueSearching = false;
    }

    /**
     * Centers the map on the passenger position after a delay of 1 second; if posting fails,
     * retries bounding the map after 500 ms.
     */
    private void boundToMap(final LatLngBounds.Builder builder) {
        // Posts MapCenterRunnable after 1 second, so the map centres on the passenger rather than
        // fitting the car bounds. The builder is only used by the retry path.
        try {
            new Handler().postDelayed(new MapCenterRunnable(), 1000L);
        } catch (Exception e) {
            // The retry posts MapBoundRunnable, which calls this method again after 500 ms.
            new Handler().postDelayed(new MapBoundRunnable(builder), 500L);
        }
    }

    // Animates to the given point at the shared zoomLevel with north up. The local zoom value
    // computed below does not feed into the camera.
    private void setCurrentMarkerInCenter(Double lattitude, Double longitude) {
        LatLng currentLocation = new LatLng(lattitude, longitude);
        float zoom = mapBookCar.getCameraPosition().zoom;
        if (zoom > 11) {
            zoom = zoom - 2;
        }
        CameraPosition cameraPosition =
                new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0)
                        .build();
        mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Removes all car pins and, during a current booking, resets the map to the current
     * location pin.
     */
    private void clearCarPins() {
        // Each car marker is removed from the map before the list is emptied, so no reference to a
        // drawn marker is lost.
        for (Marker m : carMarkerList) {
            m.remove();
        }
        // Falls back to the GPS position when no newer position exists. clearMapPins only acts
        // during a current booking.
        if (newLatitude != null) {
            clearMapPins(newLatitude, newLongitude);
        } else {
            clearMapPins(currentLatitude, currentLongitude);
        }
        // Stops new markers from being added to arraylist each time the Mapview is updated.
        carMarkerList.clear();
    }

    /**
     * Adds pin to the passed latitude and longitude.
     */
    private Marker addNearbyCabMapPins(final Double latitude, final Double longitude,
                                       String carTypeId) {
        final LatLng currentLocation = new LatLng(latitude, longitude);
        if (latitude != null && longitude != null) {
            // Type "1" gives the taxi pin, "2" the classic pin, and any other value the VIP pin.
            // Null is returned only for a null coordinate.
            return mapBookCar.addMarker(new MarkerOptions().position(currentLocation).icon(
                    BitmapDescriptorFactory.fromResource(carTypeId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carTypeId
                            .equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)));
        }
        return null;
    }

    // Estimates travel time as straight-line distance divided by a fixed 4.91744 m/s, rounding any
    // leftover seconds up to a whole minute. For example, 1000 m is about 203 s, which is 3 min 23
    // s and shows as "4 min" plus the "away" text.
    private String calculateReachingTime(Double passengerLattitude, Double passsengerLongitude,
                                         Double carLattitude, Double carLongitude) {
        double distanceInMeters = CommonUtils
                .distFrom(passengerLattitude, passsengerLongitude, carLattitude, carLongitude);
        double speedMeterPerSec = 4.91744; // Default lowest average speed.
        double timeInSeconds = distanceInMeters / speedMeterPerSec;
        int minRequired = (int) (timeInSeconds / 60);
        int secRequired = (int) (timeInSeconds % 60);
        String reachingTime = minRequired + " min";
        if (secRequired != 0) {
            minRequired = minRequired + 1;
            reachingTime = minRequired + " min";
        }
        reachingTime = reachingTime + " " + getActivity().getResources().getString(R.string.away);
        // Zero minutes happens only when the time is under one second, for example 4 m (0.8 s),
        // and then the separate away_1 text replaces the minute count.
        if (minRequired == 0) {
            reachingTime = getActivity().getResources().getString(R.string.away_1);
        }
        return reachingTime;
    }

    // Each resume makes a new parser, polls the driver location once and reschedules the 30-second
    // ETA refresh.
    @Override public void onResume() {
        responseParser = new ResponseParser(activity);
        callDriverLocationApi();
        resetETAHandler();
        super.onResume();
    }

    // The matching unregistration is unregisterLocationBroadcastReceiver in onDestroyView.
    private void registerLocationBroadCastReceiver() {
        broadCastReciver = new LocationBroadcastReceiver();
        locationBroadcastFilter = new IntentFilter("com.talleren.driver.LocationBroadcast");
        getActivity().getApplicationContext().registerReceiver(broadCastReciver, locationBroadcastFilter);
        Logger.debug("");
    }

    // First step of cancelling a trip: the charges for tourId are fetched, and
    // CancellationChargesApiCallResult asks the passenger to confirm before TripCancelApi runs.
    private void getCancellationChargesApi() {
        ApiCallAsyncTask cancelTripApiCallAsyncTask =
                AsyncTaskForRequest.getAirportCancellationChargesApiTask(getActivity(),
                        new CancellationChargesApiCallResult(), tourId);
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    // Geocodes place_id, and GeoCodeApiCallResult restarts the nearby search at the returned
    // point.
    private void callGeoLocationApi() {
        ApiCallAsyncTask apiCallAsyncTask =
                AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Only clears the favourite JSON, and only when address loading is on and both coordinates are
    // non-null and non-zero. For example, after the autocomplete click sets isAddressLoaded to
    // false, the JSON is kept.
    private void callReverseGeoLocationApi(Double latitude, Double longitude) {
        if (isAddressLoaded && latitude != null && longitude != null && latitude != 0
                && longitude != 0) {
            locationJson = "";
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    // Undoes everything onCreateView and later calls started: both timers, the map fragment, all
    // three receiver groups and the ETA refresh. Each unregister call needs its matching
    // registration to have run.
    @Override public void onDestroyView() {
        if (driverLocationApiCountDownTimer != null) {
            driverLocationApiCountDownTimer.cancel();
        }
        if (requestProgressCountDownTimer != null) {
            requestProgressCountDownTimer.cancel();
        }
        removeMapFragment();
        unregisterLocationBroadcastReceiver();
        unregisterBroadcastReceiver();
        unregisterBroadcastReceiversTripStatus();
        removeETAHandler();
        super.onDestroyView();
    }

    private void unregisterLocationBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(broadCastReciver);
    }

    /**
     * Removes the map fragment from activity.
     */
    public void removeMapFragment() {
        // Removes the nested map fragment with a normal commit. Any exception is printed and
        // ignored.
        try {
            SupportMapFragment mapBookCar =
                    (SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.mapView);
            if (mapBookCar != null) {
                getChildFragmentManager().beginTransaction().remove(mapBookCar).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * During a current booking that is not accepted or on the way, clears the map and adds a
     * current location pin with the passed latitude and longitude.
     */
    private void clearMapPins(Double latitude, Double longitude) {
        // Acts only during a current booking whose status is neither accepted nor on the way, and
        // only for non-null, non-zero coordinates. GoogleMap.clear also removes all polylines.
        if (isCurrentBooking && tripStatus != null && !tripStatus.equalsIgnoreCase(
                "accepted") && !tripStatus.equalsIgnoreCase("on the way")) {
            if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
                LatLng currentLocation = new LatLng(latitude, longitude);
                if (latitude != null && longitude != null) {
                    mapBookCar.clear();
                }
                setCurrentLocationMarker(latitude, longitude);
            }
        }
    }

    /**
     * Adds a draggable passenger pin at the given position and moves the camera to it.
     */
    private void setCurrentLocationMarker(Double latitude, Double longitude) {
        // Replaces the passenger and pickup pins with one draggable passenger pin, recalculates
        // the ETA for accepted or on-the-way trips and centres the camera at zoomLevel. Null
        // coordinates do nothing.
        if ((latitude != null) && (longitude != null)) {
            LatLng currentLocation = new LatLng(latitude, longitude);
            // Setting the location icon visible and then gone in a row leaves it hidden.
            ibtnLocation.setVisibility(View.VISIBLE);
            ibtnLocation.setVisibility(View.GONE);
            if (passengerMarker != null) {
                passengerMarker.remove();
            }
            if (pickupActiveTripMarker != null) {
                pickupActiveTripMarker.remove();
            }
            passengerMarker = mapBookCar.addMarker(new MarkerOptions().position(currentLocation).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(true));
            // The drag listener is reattached each time, because handleTripStatusResponse sets it
            // to null during trips.
            mapBookCar.setOnMarkerDragListener(new PickUpPointMarkerDragListener());
            if (tripStatus != null && (tripStatus.equalsIgnoreCase(
                    "accepted") || tripStatus.equalsIgnoreCase("on the way"))) {
                calculateETA();
            }
            CameraPosition cameraPosition =
                    new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0)
                            .build();
            mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // The info window shows "searching" again until the next nearby-cars response sets
            // this to false.
            isSearching = true;
        }
    }

    /**
     * Passes location data to the fare calculator dialog.
     */
    public void setLatLngDataToFareDialog(Double lat, Double lng, String address,
                                          boolean isDestination) {
        // dialogFareCalculator is created only by a long press on a car-type button, so this needs
        // such a press to have happened first.
        dialogFareCalculator.setLatLngDataToFareDialog(lat, lng, address, isDestination);
    }

    // Reuses one Toast so repeated messages replace each other instead of queueing. The first
    // call, with no toast yet, fails inside the try block and creates one.
    public void showAToast(String msg) {
        try {
            singleToast.getView().isShown();
            singleToast.setText(msg);
        } catch (Exception e) {
            singleToast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        }
        singleToast.show();
    }

    // Polls the request status for passenger roles. A socket-triggered call cancels the request
    // still in flight, while timer calls let earlier ones finish.
    public void callRequestStatusApi(boolean isFromSocket) {
        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole
                .equalsIgnoreCase("business owner")) {
            if (isFromSocket) {
                if (requestStatusApiCallAsyncTask != null) {
                    requestStatusApiCallAsyncTask.cancel(true);
                }
            }
            requestStatusApiCallAsyncTask =
                    AsyncTaskForRequest.getRequestStatusApiCallAsyncTask(activity, new StatusApiCallResult());
            requestStatusApiCallAsyncTask.execute(requestStatusApiCallAsyncTask);
        }
    }

    // Stops status polling and the requesting dialog, renames menu item 0 to the current-booking
    // string and shows the booking view if the destination field is hidden.
    public void cancelRequestingDialogAndApi() {
        new AlertDialogMessage();
        cancelRequestProgressTimer();
        ((PassengerMenuActivity) getActivity())
                .setMenuTitle(0, activity.getResources().getString(R.string.current_booking));
        if (!txtAddDestination.isShown()) {
            visibleBookingView();
        }
    }

    /**
     * Cancels the request status timer and dismisses the requesting dialog.
     */
    private void cancelRequestProgressTimer() {
        // Both parts are null-checked, so this can run before any request was started.
        if (requestProgressCountDownTimer != null) {
            requestProgressCountDownTimer.cancel();
        }
        if (requestingProgressDialog != null) {
            requestingProgressDialog.dismiss();
        }
    }

    /**
     * Registers Passenger Current booking status broadcast receiver.
     */
    private void registerBroadcastreceiversTripStatus() {
        // Listens on the same action that handleTripStatusResponse broadcasts, so this fragment
        // receives its own re-broadcasts.
        passengerCurrentBookingStatusBroadcastReceiver =
                new PassengerCurrentBookingStatusBroadcastReceiver();
        passengerCurrentBookingStatusIntentFilter = new IntentFilter(
                "com.talleren.driver.PassengerCurrentBookingBrodcast");
        getActivity().getApplicationContext()
                .registerReceiver(passengerCurrentBookingStatusBroadcastReceiver,
                        passengerCurrentBookingStatusIntentFilter);
    }

    private void unregisterBroadcastReceiversTripStatus() {
        getActivity().getApplicationContext()
                .unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    // Cancels the trip with the given id. CancelTripApiCallResult resets the screen when the
    // response reports SUCCESS.
    private void TripCancelApi(String tripId) {
        ApiCallAsyncTask cancelTripApiCallAsyncTask =
                AsyncTaskForRequest.getCancelTripPassengerApiTask(tripId, getActivity(),
                        new CancelTripApiCallResult());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    // Called by tripExpireRunnable with ApplicationController.CURRENT_TOUR_ID when the requesting
    // dialog is still open after 130 seconds.
    private void TripExpireApi(String tripId) {
        ApiCallAsyncTask expireTripApiCallAsyncTask =
                AsyncTaskForRequest.getExpireTripPassengerApiTask(tripId, getActivity(),
                        new ExpireTripApiCallResult());
        expireTripApiCallAsyncTask.execute(expireTripApiCallAsyncTask);
    }

    // Any open dialog is closed first so only one info or confirm dialog is shown. Cancelable is
    // set after show.
    private void showDialog(final String message, final String action, boolean cancelable) {
        dismissEarlierDialog();
        commonInfoDialog = new CommonInfoDialog(getActivity(),
                getActivity().getResources().getString(R.string.ok), message, action,
                new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
        if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
            commonMessageDialog.dismiss();
        }
    }

    // Two-button confirm dialog. The yes button passes the action string to TwoButtonDialog, which
    // only acts on "call_cancel_trip".
    private void showTwoButtonDialog(final String message, final String action, boolean cancelable) {
        dismissEarlierDialog();
        commonMessageDialog = new CommonMessageDialog(activity,
                activity.getResources().getString(R.string.no),
                activity.getResources().getString(R.string.yes), message, action,
                new TwoButtonDialog());
        commonMessageDialog.show();
        commonMessageDialog.setCancelable(cancelable);
    }

    // Fills the driver and car card from the car details saved in preferences, which replace the
    // in-memory model. It also switches the queued-driver state, the call button and the cancel
    // and call visibility. Any exception is swallowed.
    private void setCarDetailLayout() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            try {
                String carDetailsData = appPreferenceManager.getCarDetailsData();
                if (carDetailsData != null && carDetailsData.length() > 0) {
                    BookingStatusResponseModel bookingStatusResponseModel =
                            new Gson().fromJson(carDetailsData, BookingStatusResponseModel.class);
                    this.bookingStatusResponseModel = bookingStatusResponseModel;
                }
                // The flight number is shown on a second line under its label when it is
                // non-empty.
                if (bookingStatusResponseModel.getAirportBookingFlightNumber() != null
                        && bookingStatusResponseModel
                        .getAirportBookingFlightNumber().length() > 0) {
                    txtFlightNo.setText(activity.getString(R.string.flight_number_colon)
                            + "\n" + bookingStatusResponseModel.getAirportBookingFlightNumber());
                }
                if (bookingStatusResponseModel != null) {
                    // The card is shown only when photo, colour and status are present, the colour
                    // is not "-1" and the status is neither pending nor assigned; otherwise it is
                    // hidden.
                    if (bookingStatusResponseModel.getPhotoUrl() != null
                            && bookingStatusResponseModel.getCarColor() != null
                            && bookingStatusResponseModel.getStatus() != null
                            && !bookingStatusResponseModel.getCarColor()
                            .equalsIgnoreCase("-1") && !bookingStatusResponseModel.getStatus()
                            .equalsIgnoreCase("pending") && !bookingStatusResponseModel.getStatus()
                            .equalsIgnoreCase("assigned")) {
                        if (bookingStatusResponseModel.isQueued()) {
                            txtDriverStatus.setVisibility(View.VISIBLE);
                            isDriverFree = false;
                        } else {
                            // Runs only on the change from queued to free. The map is wiped,
                            // including the two-leg route and the destination pin, and the driver
                            // position, ETA and route are requested again.
                            if (!isDriverFree) {
                                isDriverFree = true;
                                mapBookCar.clear();
                                isRouteDrawn = false;
                                callDriverLocationApi();
                                calculateETA();
                                if (destinationMarker != null) {
                                    destinationMarker.remove();
                                }
                            }
                            txtDriverStatus.setVisibility(View.GONE);
                        }
                        // Calling is disabled while the driver is queued on another job.
                        if (driverLocationModel != null && driverLocationModel.isQueued()) {
                            btnCallDriver.setEnabled(false);
                            btnCallDriver.setClickable(false);
                            btnCallDriver.setBackgroundResource(R.drawable.selector_btn_disabled);
                        } else {
                            btnCallDriver.setEnabled(true);
                            btnCallDriver.setClickable(true);
                            btnCallDriver.setBackgroundResource(R.drawable.selector_common_positive_rounded);
                        }
                        rltLayoutCarDetails.setVisibility(View.VISIBLE);
                        txtDriverName.setText(bookingStatusResponseModel.getFullName());
                        txtCarColor.setText(bookingStatusResponseModel.getCarColor());
                        txtCarName.setText(bookingStatusResponseModel.getModelName());
                        txtCarNo.setText(bookingStatusResponseModel.getCarPlateNo());
                        // Charges use the "00" format, so 5 shows as "05" and 120.4 as "120".
                        txtCharges.setText(activity.getString(R.string.charges) + ":  " + activity
                                .getString(R.string.currency_name) + myFormatter
                                .format(bookingStatusResponseModel.getCharges()));
                        txtWaitingTime.setText(String.format(
                                activity.getString(R.string.free_waiting_time_colon),
                                bookingStatusResponseModel.getWaitingTime()));
                        txtCancellationTime.setText(String.format(
                                activity.getString(R.string.cancellation_time_colon),
                                bookingStatusResponseModel.getCancelTime()));
                        loadDriverImage(bookingStatusResponseModel.getPhotoUrl());
                        // Call and cancel are offered only while the trip is accepted, arrived and
                        // waiting, or on the way.
                        if (bookingStatusResponseModel.getStatus().equalsIgnoreCase("accepted")
                                || bookingStatusResponseModel.getStatus()
                                .equalsIgnoreCase("arrived & waiting") || bookingStatusResponseModel
                                .getStatus().equalsIgnoreCase("on the way")) {
                            btnCallDriver.setVisibility(View.VISIBLE);
                            btnCancelTrip.setVisibility(View.VISIBLE);
                        } else {
                            btnCallDriver.setVisibility(View.GONE);
                            btnCancelTrip.setVisibility(View.GONE);
                        }
                    } else {
                        rltLayoutCarDetails.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // The photo path is appended to the server base address and project name, and Picasso shows a
    // placeholder profile icon until it loads.
    private void loadDriverImage(String imageUrl) {
        String name;
        imageUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME
                + imageUrl;
        if (imageUrl != null && !imageUrl.equals("")) {
            name = imageUrl;
            Picasso.with(activity).load(name).placeholder(R.drawable.icon_profile).into(imgDriver);
        }
    }

    private void resetSearchHandler() {
    }

    // Handles three request codes: 1020 for autocomplete started by addressTextViewClick, 4567,
    // and 1121 for the favourites list opened by favLocationIconClick.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1020) {
            // The favourite JSON is dropped on any autocomplete result so it is not forwarded with
            // a new destination.
            locationJson = "";
            if (resultCode == -1) {
                Place place = PlaceAutocomplete.getPlace(activity, data);
                // A place is accepted only while isGooglePlaceWidget is set, which
                // addressTextViewClick does before launching.
                if (place.getLatLng() != null && isGooglePlaceWidget) {
                    LatLng mLatLng = place.getLatLng();
                    driverDestLat = mLatLng.latitude;
                    driverDestLng = mLatLng.longitude;
                    canContinueSearching = true;
                    // The search runs only when neither coordinate is zero. The map is then
                    // cleared, including those new pins, before destination validation.
                    if (driverDestLat != 0 && driverDestLng != 0) {
                        showNearbyCars(driverDestLat, driverDestLng, carId);
                    }
                    txtAddDestination.setText(place.getAddress());
                    isAddressLoaded = false;
                    locationJson = "";
                    destinationPlace = place.getAddress().toString();
                    if (mapBookCar != null) {
                        mapBookCar.clear();
                    }
                    // The destination is checked against the fixed source used in
                    // callDestinationGeoFencingApi, and the response turns the book button on or
                    // off.
                    callDestinationGeoFencingApi(driverDestLat, driverDestLng);
                    // isGooglePlaceWidget stays set for 500 ms before widgetFlagRunnable clears
                    // it, so the camera-change handler keeps skipping its re-centring for that
                    // time.
                    new Handler().postDelayed(widgetFlagRunnable, 500);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(activity, data);
            }
            // Any result other than OK, including an error or a cancelled search, clears the
            // widget flag.
            if (resultCode != Activity.RESULT_OK) {
                isGooglePlaceWidget = false;
            }
        } else if (requestCode == 4567) {
            // For operator and business-owner roles this result code returns to the booking view.
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                visibleBookingView();
            }
        } else if (requestCode == 1121 && data != null) {
            favLocationProcessing(data);
        }
    }

    private Runnable widgetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            isGooglePlaceWidget = false;
        }
    };

    // Blocking Geocoder lookup, called from a background thread by the camera-change handler. It
    // joins the first address's lines with ", ", for example "12 Main St" and "Springfield" give
    // "12 Main St, Springfield", and keeps the unknown-location text on no result or an error.
    private String getGeoAddress(double Latitude, double Longitude) {
        String addressStr = activity.getResources().getString(R.string.unknown_location);
        if (getActivity() != null) {
            Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
            try {
                try {
                    List<Address> addresses = gcd.getFromLocation(Latitude, Longitude, 1);
                    Address obj = null;
                    if (addresses != null && addresses.size() > 0) {
                        obj = addresses.get(0);
                        if (obj != null) {
                            addressStr = "";
                            for (int i = 0; i <= obj.getMaxAddressLineIndex(); i++) {
                                addressStr += obj.getAddressLine(i);
                                if (i < obj.getMaxAddressLineIndex()) {
                                    addressStr += ", ";
                                }
                            }
                        } else {
                            activity.getResources().getString(R.string.unknown_location);
                        }
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    activity.getResources().getString(R.string.unknown_location);
                }
            } catch (Throwable e) {
            }
        }
        return addressStr;
    }

    // Uses the chosen favourite as both the destination text and the new pickup position. The flag
    // is set around the pin and search calls, and the JSON is kept so the book button forwards it.
    private void favLocationProcessing(Intent data) {
        if (activity != null) {
            if(data.hasExtra("LocationJson")) {
                locationJson = data.getStringExtra("LocationJson");
                FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
                txtAddDestination.setText(
                        addLocationModel.getFavouriteAddress());
                isGooglePlaceWidget = true;
                destinationPlace = addLocationModel.getFavouriteAddress();
                currentLatitude = newLatitude = addLocationModel.getFavouriteLatitude();
                currentLongitude = newLongitude = addLocationModel.getFavouriteLongitude();
                setCurrentLocationMarker(addLocationModel.getFavouriteLatitude(),
                        addLocationModel.getFavouriteLongitude());
                showNearbyCars(addLocationModel.getFavouriteLatitude(),
                        addLocationModel.getFavouriteLongitude(), carId);
                isGooglePlaceWidget = false;
            }
        }
    }

    // Reschedules itself through the 30-second ETA handler on every call. Then, for accepted or
    // on-the-way trips, it requests driving times and draws the route once until isRouteDrawn is
    // reset.
    private void calculateETA() {
        resetETAHandler();
        if (tripStatus != null && driverLocationModel != null && (
                tripStatus.equalsIgnoreCase("accepted") || tripStatus
                        .equalsIgnoreCase("on the way"))) {
            // A queued driver first needs the time to its current job's destination.
            // ETACalculateOneTimeApiCallResult stores that and chains the destination-to-pickup
            // request.
            if (driverLocationModel.isQueued()) {
                calculateDestSourceTime(driverLocationModel.getLatitude(),
                        driverLocationModel.getLongitude(),
                        driverLocationModel.getDriverDestinationLatitude(),
                        driverLocationModel.getDriverDestinationLongitude());
            } else {
                // eta is set to 1 so displayETA adds one minute. For example, a 600 s trip from
                // the driver to the pickup shows as 11 mins.
                eta = 1;
                ApiCallAsyncTask apiCallAsyncTaskCalculateETA =
                        AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getSlatitude(),
                                driverLocationModel.getSlongitude(),
                                driverLocationModel.getLatitude(),
                                driverLocationModel.getLongitude(), activity,
                                new ETACalculateApiCallResult());
                apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
            }
            if (!isRouteDrawn) {
                isRouteDrawn = true;
                // A queued driver gets two route legs, from its job's destination to the driver
                // and from the pickup to that destination, plus a destination pin.
                if (driverLocationModel.isQueued()) {
                    startRouteDrawProcess(new LatLng(driverLocationModel.getDriverDestinationLatitude(),
                            driverLocationModel.getDriverDestinationLongitude()),
                            new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()),
                            true);
                    startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(),driverLocationModel.getSlongitude()),
                            new LatLng(driverLocationModel.getDriverDestinationLatitude(),
                                    driverLocationModel.getDriverDestinationLongitude()),
                            false);
                    destinationMarker = mapBookCar.addMarker(new MarkerOptions()
                            .position(new LatLng(driverLocationModel.getDriverDestinationLatitude(),
                                    driverLocationModel.getDriverDestinationLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_point_icon)));
                } else {
                    // A free driver gets one leg between the pickup and the driver, and any
                    // destination pin left from a queued state is removed.
                    if (destinationMarker != null) {
                        destinationMarker.remove();
                    }
                    startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(),driverLocationModel.getSlongitude()),
                            new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()), true);
                }
            }
        }
    }

    // Requests the driving time between two points with no progress bar, for the first step of a
    // queued driver's ETA.
    private void calculateDestSourceTime(Double passengerLattitude, Double passsengerLongitude,
                                         Double driverDestLat, Double driverDestLong) {
        ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
                .getDistanceAsyncTask(passengerLattitude, passsengerLongitude, driverDestLat,
                        driverDestLong, activity, new ETACalculateOneTimeApiCallResult());
        apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
        apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
    }

    // Turns a duration in seconds into whole minutes and adds the stored eta. For example, val 600
    // with eta 1 shows 11 mins, and val 30 with eta 1 shows "1 min". If both are zero, only the
    // label and a blank are shown.
    private void displayETA(int val) {
        int eta;
        if (val == 0 && this.eta == 0) {
            txtETA.setText(activity.getResources().getString(R.string.eta_colon)
                    + activity.getResources().getString(R.string.blank_space));
        } else {
            String minString = " mins";
            eta = val / 60;
            if (this.eta != 0) {
                eta = eta + (int) this.eta;
            }
            if (eta == 1) {
                minString = " min";
            }
            txtETA.setVisibility(View.VISIBLE);
            txtETA.setText(activity.getResources().getString(R.string.eta_colon) + eta + minString);
        }
    }

    // Posted by resetETAHandler so calculateETA runs again 30 seconds later, and calculateETA
    // reposts it, which keeps the ETA refreshing.
    private Runnable setETARunnable = new Runnable() {
        @Override
        public void run() {
            calculateETA();
        }
    };

    // The expiry API is called only if the requesting dialog is still on screen 130 seconds after
    // the request succeeded.
    private Runnable tripExpireRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestingProgressDialog != null && requestingProgressDialog.isShowing()) {
                TripExpireApi(ApplicationController.CURRENT_TOUR_ID);
            }
        }
    };

    // Old callbacks are removed before posting, so at most one refresh is ever pending.
    private void resetETAHandler() {
        if (mETAHandler != null) {
            mETAHandler.removeCallbacks(setETARunnable);
            mETAHandler.postDelayed(setETARunnable, 30000);
        }
    }

    // Removes the pending refresh without posting a new one, which stops the ETA loop.
    private void removeETAHandler() {
        if (mETAHandler != null) {
            mETAHandler.removeCallbacks(setETARunnable);
        }
    }

    // Adds a user pin at the origin and a destination icon at the end of one route leg. Both
    // markers stay until the map is cleared.
    private void setMarker(LatLng origin, LatLng dest) {
        mapBookCar.addMarker(new MarkerOptions()
                .position(new LatLng(origin.latitude, origin.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)));

        // Adding destination marker
        mapBookCar.addMarker(new MarkerOptions().position(new LatLng(dest.latitude, dest.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_destination)));
    }

    // Adds the end markers, fits the camera to both points, then downloads the Directions JSON in
    // DownloadTask, which hands it to ParserTask to draw the polyline.
    private void startRouteDrawProcess(LatLng origin, LatLng dest, boolean isQueuedJobRoute) {
        // Setting for markers for the origin and destination.
        setMarker(origin, dest);

        // This method will adjust all the markers according for the origin and destination.
        adjustMapMarker(origin,dest);
        // Getting URL to the Google Directions API
        String url = getDirectionsUrl(origin, dest);

        DownloadTask downloadTask = new DownloadTask(isQueuedJobRoute);
        // Start downloading json data from Google Directions API
        downloadTask.execute(url);
    }

    // Fits the camera to the two points with a padding of 10% of the screen width, for example 108
    // px on a 1080 px wide screen. Nothing moves when either origin coordinate is zero.
    private void adjustMapMarker(LatLng origin, LatLng dest) {
        // This method will adjust all the marker and center it according for the origin and destination.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen.
        if(origin.latitude != 0 && origin.longitude != 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origin);
            builder.include(dest);
            LatLngBounds bounds = builder.build();
            mapBookCar.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
        }
    }

    // Builds a Directions JSON request. For example, origin 1.0,2.0 and destination 3.0,4.0 give
    // "directions/json?origin=1.0,2.0&destination=3.0,4.0&sensor=false" after GOOGLE_API_BASE_URL.
    private String getDirectionsUrl(LatLng origin,LatLng dest){
        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;
        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;
        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor;
        // Output format
        String output = "json";
        // Building the url to the web service
        String url = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/"+output+"?"+parameters;
        return url;
    }

    /** A method to download json data from url */
    private String downloadUrl(String strUrl) throws IOException{
        // Runs on DownloadTask's background thread. Lines are joined without separators, and any
        // error inside the try block returns "", which ParserTask then fails to parse, so no line
        // is drawn.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }catch(Exception e){
        }finally{
            // The stream is closed and the connection dropped even when reading failed.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Handles location broadcasts only outside a current booking. It keeps the broadcast position
    // in receiverLat/receiverLng and, unless a place search is waiting, re-places the pin at the
    // stored current position.
    private class LocationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isCurrentBooking) {//Not current booking...
                receiverLat = Double.valueOf(intent.getStringExtra("latitude"));
                receiverLng = Double.valueOf(intent.getStringExtra("longitude"));

                // During a place search with no new position yet, only the GPS position is updated
                // and the map is left alone.
                if (isPlaceSearch && newLatitude == null && newLongitude == null) {
                    currentLatitude = Double.valueOf(intent.getStringExtra("latitude"));
                    currentLongitude = Double.valueOf(intent.getStringExtra("longitude"));
                } else {
                    if (currentLatitude != null && currentLongitude != null) {
                        currentLatForDestScreen = currentLatitude;
                        currentLngForDestScreen = currentLongitude;
                    }
                    // The pin uses currentLatitude/currentLongitude, not the broadcast values, and
                    // this branch does not change those fields.
                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                    // The first broadcast in this branch triggers one refresh, which runs a
                    // nearby-cars search.
                    if (isFirstTimeNearByCalled) {
                        ibtnRefresh.performClick();
                        isFirstTimeNearByCalled = false;
                    }
                    callReverseGeoLocationApi(currentLatitude, currentLongitude);
                }
            }
        }
    }

    // Downloads the Directions JSON off the main thread. isQueuedJobRoute is passed unchanged to
    // the ParserTask it starts.
    private class DownloadTask extends AsyncTask<String, Void, String> {
        boolean isQueuedJobRoute = false;

        DownloadTask(boolean isQueuedJobRoute) {
            this.isQueuedJobRoute = isQueuedJobRoute;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try{
                data = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs in a second AsyncTask so it also stays off the main thread, and drawing
            // happens in that task's onPostExecute.
            ParserTask parserTask = new ParserTask(isQueuedJobRoute);
            parserTask.execute(result);
        }
    }

    // Parses Directions JSON into routes of point maps keyed "lat" and "lng" and draws the result
    // on the main thread. A parse failure returns null, and then nothing is drawn.
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        boolean isQueuedJobRoute = false;

        ParserTask(boolean isQueuedJobRoute) {
            this.isQueuedJobRoute = isQueuedJobRoute;
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try{
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();

            // Each route is rebuilt into its own options as a 10 px blue line, but only the
            // options left after the loop are drawn.
            if(result != null && !result.isEmpty()) {
                for(int i=0;i<result.size();i++){
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    List<HashMap<String, String>> path = result.get(i);
                    for(int j=0;j<path.size();j++){
                        HashMap<String,String> point = path.get(j);
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);
                        points.add(position);
                    }
                    lineOptions.addAll(points);
                    lineOptions.width(10);
                    lineOptions.color(Color.BLUE);
                }
            }
            if(lineOptions != null) {
                // Drawing polyline in the Google Map for the last route
                mapBookCar.addPolyline(lineOptions);
            }
        }
    }

    // Drag handler for the draggable passenger pin. Starting a drag clears the destination text,
    // and dropping makes the drop point the new pickup.
    private class PickUpPointMarkerDragListener implements GoogleMap.OnMarkerDragListener {
        @Override
        public void onMarkerDragStart(Marker marker) {
            txtAddDestination.setText("");
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // The drop point becomes both the current and the new position. The pin is redrawn,
            // because setCurrentLocationMarker replaces it, and cars are searched around the drop
            // point.
            isAddressLoaded = true;
            passengerMarker = marker;
            LatLng latLng = marker.getPosition();
            currentLatitude = newLatitude = latLng.latitude;
            currentLongitude = newLongitude = latLng.longitude;
            txtAddDestination.setText("");
            clearCarPins();
            setCurrentLocationMarker(newLatitude, newLongitude);
            callReverseGeoLocationApi(newLatitude, newLongitude);
            showNearbyCars(newLatitude, newLongitude, carId);
        }
    }

    // Only clears the destination text; no position or search state changes.
    private class ClearTextFieldOnClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            txtAddDestination.setText("");
        }
    }

    /**
     * Method to call Pick-up Geo-fencing Api with latitude and longitude.
     */
    private void callPickupGeoFencingApi(double latitude, double longitude, String carId) {
        // Coordinates with a zero component are ignored. On success the result handler runs the
        // nearby search with the car type given here.
        if (latitude != 0 && longitude != 0) {
            locationJson = "";
            ApiCallAsyncTask pickupGeoFencingApiCallAsyncTask = AsyncTaskForRequest
                    .getPickupGeoFencingApi(activity, latitude, longitude,
                            new PickupGeoFencingApiCallResult(latitude, longitude, carId));
            pickupGeoFencingApiCallAsyncTask.setProgressBarVisible(false);
            pickupGeoFencingApiCallAsyncTask.execute(pickupGeoFencingApiCallAsyncTask);
        }
    }

    // Moves the map's my-location button, found by the view ids parsed below, to the top of its
    // parent. The top margin is twice CommonUtils.getTextViewHeight of the destination field plus
    // 70 px, so a value of 48 gives 166 px, with 30 px on the right and bottom.
    private void alignMyLocation(View mapView) {
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and place it at the top, below the address field
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.setMargins(0, CommonUtils.getTextViewHeight(txtAddDestination) * 2 + 70, 30, 30);
        }
    }

    // Stores the text shown to the user and the server-format value separately; the book button
    // checks only the server value.
    public void setDateTime(String dateTime, String dateTimeServer) {
        etDateTimeValue.setText(dateTime);
        dateTimeVal = dateTimeServer;
    }

    // The adapter gets only the classic and VIP entries, so a tap in the list sets carId to "2" or
    // "3" through onItemClick.
    private void setVehicleAdapter() {
        final ArrayList<VehicleDetailModel> vehicleDetailModels = new ArrayList<>();
        VehicleDetailModel vehicleDetailModel = new VehicleDetailModel();
        vehicleDetailModel = new VehicleDetailModel();
        vehicleDetailModel.setVehicleType(activity.getResources().getString(R.string.classic));
        vehicleDetailModels.add(vehicleDetailModel);
        vehicleDetailModel = new VehicleDetailModel();
        vehicleDetailModel.setVehicleType(activity.getResources().getString(R.string.vip));
        vehicleDetailModels.add(vehicleDetailModel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvCarType.setLayoutManager(layoutManager);
        CarTypeHorAdapter carTypeAdapter = new CarTypeHorAdapter(activity, vehicleDetailModels,new onItemClick());
        rvCarType.setAdapter(carTypeAdapter);
    }

    /**
     * Method to call Destination Geo-fencing Api with latitude and longitude.
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        // Validates a destination against a fixed source. The pair below matches the pickup
        // latitude and longitude strings the book button sends, and coordinates with a zero
        // component skip the check.
        if (latitude != 0 && longitude != 0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLatitude(5.255633);
            destinationValidateModel.setsLongitude(-3.930770);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask destinationGeoFencingApiCallAsyncTask = AsyncTaskForRequest
                    .getDestinationGeoFencingApi(activity, destinationValidateModel,
                            new DestinationGeoFencingApiCallResult());
            destinationGeoFencingApiCallAsyncTask.setProgressBarVisible(false);
            destinationGeoFencingApiCallAsyncTask.execute(destinationGeoFencingApiCallAsyncTask);
        }
    }

    /**
     * Runnable class. Implements {@link Runnable} run method to handle map bound Mainly to be posted
     * onto a {@link Handler}.
     */
    private class MapBoundRunnable implements Runnable {
        private LatLngBounds.Builder builder;

        public MapBoundRunnable(LatLngBounds.Builder builder) {
            this.builder = builder;
        }

        @Override public void run() {
            // Each run calls boundToMap again, which schedules centring and, if posting fails,
            // schedules this runnable again.
            boundToMap(builder);
        }
    }

    /**
     * Runnable class. Implements {@link Runnable} run method to center the map on the passenger.
     */
    private class MapCenterRunnable implements Runnable {
        @Override public void run() {
            if (newLatitude != null) {
                // Used existing newLatitude and newLongitude value.
                setCurrentMarkerInCenter(newLatitude, newLongitude);
            } else {
                // Consider gps latitude and longitude as old latitude and longitude.
                setCurrentMarkerInCenter(currentLatitude, currentLongitude);
            }
        }
    }

    // A single 10-second wait with no work per tick. When it ends, the camera follows the car
    // again.
    private class FocusOnCarCountDownTimer extends CountDownTimer {

        public FocusOnCarCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onTick(long l) {

        }

        /**
         * Restores following and jumps straight to the car pin if one exists.
         */
        @Override public void onFinish() {
            focusOnCar = true;
            if (carActiveTripMarker != null) {
                animateCameraOnMarker(carActiveTripMarker.getPosition());
            }
        }
    }

    // Any touch on the overlay pauses car following for 10 seconds and shows the car pin's info
    // window.
    private class MapOverlayOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (focusOnCarCountDownTimer != null) {
                focusOnCarCountDownTimer.cancel();
            }
            // The timer is replaced on each touch, so the 10 seconds count from the last touch.
            focusOnCar = false;
            focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(1000 * 10, 1000 * 10);
            focusOnCarCountDownTimer.start();
            if (carActiveTripMarker != null) {
                carActiveTripMarker.showInfoWindow();
            }
            motionEvent.getAction();
            // Returning false leaves the touch unconsumed, so it still reaches the views below,
            // including the map.
            return false;
        }
    }

    /**
     * CommonInfoDialog Delegate.
     */
    public class DialogDelegate implements CommunicationInterface {
        /**
         * The info dialog's buttons trigger no action here.
         */
        @Override public void setCommunication(String behaviourName) {

        }
    }

    /**
     * Local Class. Click listener that refreshes the nearby cars.
     */
    private class RefreshCarsNearbyOnClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // Refreshes only when one of the car-type buttons is selected, using the new position
            // if there is one and the GPS position otherwise.
            if (ibtnSedan.isSelected() || ibtnHatchBack.isSelected()
                    || ibtnSuv.isSelected()) {
                if (carMarkerList != null) {
                    clearCarPins();
                }
                if (newLatitude == null) {
                    showNearbyCars(currentLatitude, currentLongitude, carId);
                } else {
                    showNearbyCars(newLatitude, newLongitude, carId);
                }
            }
        }
    }

    /**
     * Local Class. Click listener of the book button; validates the input and opens the booking
     * confirmation screen.
     */
    private class NextButtonClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            try {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else {
                    hideKeyboard(txtAddSource);
                    // The pickup text must not be empty, the unknown-location text or the
                    // searching text. Because initView puts fixed text there, this normally
                    // passes.
                    if (!txtAddSource.getText().toString().trim().equalsIgnoreCase("") && !txtAddSource
                            .getText().toString().trim()
                            .equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location))
                            && !txtAddSource.getText().toString().trim().equalsIgnoreCase(
                            activity.getResources().getString(R.string.searching))) {
                        if (!txtAddDestination.getText().toString().trim().equalsIgnoreCase("")
                                && !txtAddDestination.getText().toString().trim()
                                .equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location))
                                && !txtAddDestination.getText().toString().trim()
                                .equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {
                            // Two-step flow: the first valid tap slides the vehicle package panel
                            // in, and the next tap checks the flight number and pickup time and
                            // books.
                            if (!isVehicleListViewed) {
                                lnLayoutVehiclePackage.animate().translationY(0).setDuration(450);
                                lnLayoutVehiclePackage.setVisibility(View.VISIBLE);
                                isVehicleListViewed = true;
                            } else {
                                if (!txtAddDestination.getText().toString().trim().equalsIgnoreCase("")) {
                                    if (etFlightNo.getText().toString()!= null && etFlightNo.getText().toString().trim().length() != 0) {
                                        if (dateTimeVal != null && dateTimeVal.length() != 0) {
                                            // Missing new coordinates fall back to the GPS
                                            // position before booking.
                                            if (newLatitude == null) {
                                                newLatitude = currentLatitude;
                                            }
                                            if (newLongitude == null) {
                                                newLongitude = currentLongitude;
                                            }
                                            destinationPlace = txtAddDestination.getText().toString();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("pickUpPlace", txtAddSource.getText().toString());
                                            // Fixed pickup coordinates are sent as strings, and
                                            // the same pair is the source in
                                            // callDestinationGeoFencingApi. The text field
                                            // supplies only the pickup name.
                                            bundle.putString("pickUpLatitude", "5.255633");
                                            bundle.putString("pickUpLongitude", "-3.93077");
                                            bundle.putString("carId", carId);
                                            bundle.putString("destinationPlace", destinationPlace);
                                            // driverDestLat/Lng hold either the autocomplete
                                            // destination or an engaged driver's destination,
                                            // whichever was written last.
                                            bundle.putDouble("driverLocationLat", driverDestLat);
                                            bundle.putDouble("driverLocationLng", driverDestLng);
                                            bundle.putBoolean("isDriverEngaged", isDriverEngaged);
                                            // eta and the driver destination are added only when
                                            // the first nearby car was busy.
                                            if (isDriverEngaged) {
                                                bundle.putLong("eta", eta);
                                                bundle.putDouble("driverDestLat", driverDestLat);
                                                bundle.putDouble("driverDestLng", driverDestLng);
                                            }
                                            if (locationJson != null && locationJson.length() > 0) {
                                                bundle.putString("PickupLocationJson", locationJson);
                                            }
                                            bundle.putString("airportTimeLogs", dateTimeVal);
                                            bundle.putString("flightNumber", etFlightNo.getText().toString());
                                            // Passengers go to ConfirmAirportBookingActivity and
                                            // other roles to the operator screen. Both use request
                                            // code 4599 and clear the current tour id after
                                            // launching.
                                            if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")){
                                                Intent intent = new Intent(activity, ConfirmAirportBookingActivity.class);
                                                intent.putExtras(bundle);
                                                activity.startActivityForResult(intent, 4599);
                                                ApplicationController.CURRENT_TOUR_ID = "";
                                            } else {
                                                Intent intent = new Intent(activity, OperatorConfirmAirportBookingActivity.class);
                                                intent.putExtras(bundle);
                                                activity.startActivityForResult(intent, 4599);
                                                ApplicationController.CURRENT_TOUR_ID = "";
                                            }
                                        } else {
                                            // Reached when the flight number is present but no
                                            // pickup time has been chosen through setDateTime.
                                            showAToast("Please enter Pickup time.");
                                        }
                                    } else {
                                        showAToast("Please enter flight number.");
                                    }
                                }
                            }
                        } else {
                            showDialog(
                                    activity.getResources().getString(R.string.destination_unknown),
                                    "", true);
                        }
                    } else {
                        showDialog(
                                activity.getResources().getString(R.string.pickup_unknown), "",
                                true);
                    }
                }
            } catch (Exception e){

            }
        }
    }

    /**
     * Local Class. Click and long click listener of the sedan button.
     */
    private class CarSedanButtonListener
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Selects the sedan (carId "3") and disables booking until the nearby-cars response turns
         * it back on. It redraws the pin and searches at the best known position.
         */
        @Override public void onClick(View view) {
            Logger.debug("Sedan Button on Click");
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            // Sedan uses type "3", which gets the VIP pins and the "no VIP found" toast.
            carId = "3";
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();
        }

        /**
         * A long press selects the sedan and opens the fare calculator with type 3 at the GPS
         * position. Returning true keeps the tap handler from also running.
         */
        @Override public boolean onLongClick(View view) {
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            dialogFareCalculator = new FareCalculatorDialog(
                    (SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator, 3,
                    ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();
            return true;
        }
    }

    /**
     * Local Class. Click and long click listener of the SUV button.
     */
    private class CarSuvButtonListener
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Selects the SUV as type "1", which gets the taxi pins and the "no taxi" toast, and
         * disables booking until the nearby response.
         */
        @Override public void onClick(View view) {
            Logger.debug("SUV Button on Click");
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(true);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            carId = "1";
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();
        }

        /**
         * Opens the fare calculator with type 1, which matches the SUV's carId. Returning true
         * consumes the press.
         */
        @Override public boolean onLongClick(View view) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(true);
            dialogFareCalculator = new FareCalculatorDialog(
                    (SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator, 1,
                    ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();
            return true;
        }
    }

    /**
     * Local Class. Click and long click listener of the hatchback button.
     */
    private class CarHatchbackButtonListener
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Selects the hatchback as type "2", the classic type and the default set in onCreateView,
         * and disables booking until the nearby response.
         */
        @Override public void onClick(View view) {
            Logger.debug("Hatchback Button on Click");
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(true);
            ibtnSuv.setSelected(false);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            carId = "2";
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();
        }

        /**
         * Opens the fare calculator with type 2, which matches the hatchback's carId. Returning
         * true consumes the press.
         */
        @Override public boolean onLongClick(View view) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(true);
            ibtnSuv.setSelected(false);
            dialogFareCalculator = new FareCalculatorDialog(
                    (SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator, 2,
                    ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();
            return true;
        }
    }

    /**
     * Local Class. Click listener that toggles the sliding menu.
     */
    private class MenuButtonOnClickListener implements View.OnClickListener {
        /**
         * Opens or closes the sliding menu of the hosting SlidingFragmentActivity.
         */
        @Override public void onClick(View view) {
            slidingFragmentActivity.toggle();
        }
    }

    /**
     * Local Class. Marker click listener that consumes all marker clicks.
     */
    private class CarMarkerOnClickListener implements GoogleMap.OnMarkerClickListener {
        /**
         * Returning true for every marker stops the map's default click behaviour of centring and
         * opening the info window; windows open only through showInfoWindow.
         */
        @Override public boolean onMarkerClick(Marker marker) {
            if (marker.equals(pickupActiveTripMarker) || !marker.equals(passengerMarker)) {
            }
            return true;
        }
    }

    /**
     * Local Class. Builds the info window showing the estimated reaching time.
     */
    private class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Returning null here makes the map use getInfoWindow below for the whole window.
         */
        @Override public View getInfoContents(Marker arg0) {
            return null;
        }

        @SuppressLint("InflateParams") @Override public View getInfoWindow(Marker marker) {
            View view = null;
            String reachingTime = "";
            // Cases in order: the pickup pin with a car and a trip not started gives the reaching
            // time; a started trip gives the running text; a pending or new trip gives the pending
            // text; then any pickup and car pair, the passenger pin against the first car or a
            // searching or no-cars text, and finally the distance from the passenger pin to the
            // tapped marker.
            if (marker.equals(pickupActiveTripMarker) && carActiveTripMarker != null
                    && !"started".equalsIgnoreCase(tripStatus)) {
                reachingTime = calculateReachingTime(pickupActiveTripMarker.getPosition().latitude,
                        pickupActiveTripMarker.getPosition().longitude, carActiveTripMarker.getPosition().latitude,
                        carActiveTripMarker.getPosition().longitude);
            } else if (tripStatus != null && tripStatus.equalsIgnoreCase("started")) {
                reachingTime = getActivity().getResources().getString(R.string._running_trip);
            } else if (tripStatus != null && (tripStatus.equalsIgnoreCase(
                    "pending") || tripStatus.equalsIgnoreCase("new"))) { //pending enquiry
                reachingTime = getActivity().getResources().getString(R.string.request_pending);
            } else if (pickupActiveTripMarker != null && carActiveTripMarker != null) {
                reachingTime = calculateReachingTime(pickupActiveTripMarker.getPosition().latitude,
                        pickupActiveTripMarker.getPosition().longitude,
                        carActiveTripMarker.getPosition().latitude,
                        carActiveTripMarker.getPosition().longitude);
            } else if (marker.equals(passengerMarker) && passengerMarker != null) {
                // The passenger pin measures to the first car in carMarkerList, which after the
                // reversal in the nearby response is the last matching car in server order.
                if (carMarkerList != null && !carMarkerList.isEmpty()) {
                    LatLng carLatLng = carMarkerList.get(0).getPosition();
                    reachingTime = calculateReachingTime(passengerMarker.getPosition().latitude,
                            passengerMarker.getPosition().longitude, carLatLng.latitude,
                            carLatLng.longitude);
                } else {
                    if (isSearching) {
                        reachingTime = getActivity().getResources().getString(R.string.searching);
                    } else {
                        reachingTime = getActivity().getResources().getString(R.string.no_cars);
                    }
                }
            } else {
                if (passengerMarker != null) {
                    reachingTime = calculateReachingTime(passengerMarker.getPosition().latitude,
                            passengerMarker.getPosition().longitude, marker.getPosition().latitude,
                            marker.getPosition().longitude);
                } else {
                    reachingTime = getActivity().getResources().getString(R.string.pickup_unknown);
                }
            }
            // No view is built once the fragment is detached, and returning null then makes the
            // map fall back to getInfoContents.
            if (getActivity() != null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_min_reached, null);
                TextView txtReachingTime = (TextView) view.findViewById(R.id.txt_address);
                txtReachingTime
                        .setWidth((int) CommonUtils.dpTopx(50, activity));
                txtReachingTime.setText(reachingTime);
            }
            return view;
        }
    }

    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * Takes the first geocode result as the new position and searches there. The code expects
         * the result list to have at least one entry.
         */
        @Override public void apiCallResult(String result) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel != null) {
                newLatitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel()
                        .getLocationModel().getLat();
                newLongitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel()
                        .getLocationModel().getLng();
                if (newLongitude != null && newLatitude != null) {
                    showNearbyCars(newLatitude, newLongitude, carId);
                }
            }
        }
    }

    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String result) {
            // Sets isIgnore and shows the formatted address of the first result as the
            // destination, or the unknown-location text when there is no model or no results.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            isIgnore = true;
            if (geoCodeModel == null) {
                txtAddDestination.setText(
                        getActivity().getResources().getString(R.string.unknown_location));
            } else {
                destinationPlace = txtAddDestination.getText().toString();
                if (geoCodeModel.getResultGeoCodeList() == null
                        || geoCodeModel.getResultGeoCodeList().size() <= 0) {
                    txtAddDestination.setText(
                            getActivity().getResources().getString(R.string.unknown_location));
                } else {
                    destinationPlace = geoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
                    txtAddDestination.setText(destinationPlace);
                }
            }
        }
    }

    /**
     * Local Class. ApiCall Response Delegate implementation for the ETA distance Api.
     */
    private class ETACalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String response) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel =
                        gson.fromJson(response, DistanceResponseModel.class);
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0)
                            .getStatus() == null || distanceResponseModel.getRows().get(0).getElements()
                            .get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        // No usable result.
                    } else {
                        // displayETA receives the first element's duration once per element, so a
                        // one-element reply shows that single value.
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size();
                             i++) {
                            int val = distanceResponseModel.getRows().get(0).getElements().get(0)
                                    .getDuration().getValue();
                            displayETA(val);
                        }
                    }
                }
            } catch (Exception e){

            }
        }
    }

    /**
     * Local Class. ApiCall Response Delegate implementation for the nearby car ETA distance Api.
     */
    private class ETANearByApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String response) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel =
                        gson.fromJson(response, DistanceResponseModel.class);
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0)
                            .getStatus() == null || distanceResponseModel.getRows().get(0).getElements()
                            .get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        // No usable result.
                    } else {
                        // The total starts at 1 second and adds the first element's duration once
                        // per element before whole minutes are taken. For example, 359 s gives 360
                        // s, which is 6 minutes.
                        int val = 1;
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size();
                             i++) {
                            val = val + distanceResponseModel.getRows().get(0).getElements().get(0)
                                    .getDuration().getValue();
                        }
                        int val1 = val / 60;
                        // For a busy driver the stored eta is read as milliseconds. For example,
                        // 300000 adds 5 minutes, so 6 becomes "11 minutes away".
                        if (eta > 0 && isDriverEngaged) {
                            long t = eta;
                            int h = (int) ((t / 1000) / 60);
                            val1 += h;
                        }
                        String reachingTime = val1 + " minutes " + getActivity().getResources().getString(R.string.away);
                        if (val1 == 0) {
                            reachingTime = getActivity().getResources().getString(R.string.away_1);
                        }
                        txtInfoWindow.setText(reachingTime);
                    }
                }
            } catch (Exception e){

            }
        }
    }

    /**
     * Local Class. ApiCall Response Delegate implementation for the queued driver ETA distance Api.
     */
    private class ETACalculateOneTimeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String response) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel =
                        gson.fromJson(response, DistanceResponseModel.class);
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0)
                            .getStatus() == null || distanceResponseModel.getRows().get(0).getElements()
                            .get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        // No usable result.
                    } else {
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size();
                             i++) {
                            // Converts the queued driver's time to its destination into minutes,
                            // for example 900 s gives 15. A value of 0 or 1 becomes 1.
                            eta = distanceResponseModel.getRows().get(0).getElements().get(0)
                                    .getDuration().getValue();
                            if (eta > 1) {
                                eta = eta / 60;
                            } else {
                                eta = 1;
                            }
                        }
                    }
                    // Chained second leg from the driver's destination to the pickup. Its result
                    // goes through displayETA, which adds the stored eta, so 600 s plus 15 shows
                    // 25 mins.
                    ApiCallAsyncTask apiCallAsyncTaskCalculateETA =
                            AsyncTaskForRequest.getDistanceAsyncTask(
                                    driverLocationModel.getDriverDestinationLatitude(),
                                    driverLocationModel.getDriverDestinationLongitude(),
                                    driverLocationModel.getSlatitude(),
                                    driverLocationModel.getSlongitude(), activity,
                                    new ETACalculateApiCallResult());
                    apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                    apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                }
            } catch (Exception e){

            }
        }
    }

    /**
     * Local Class. ApiCall Response Delegate implementation for the nearby cars Api.
     */
    private class GetNearbyCarsApiResultDelegate implements ApiCallAsyncTaskDelegate {
        private String carTypeId;

        private GetNearbyCarsApiResultDelegate(String carTypeId) {
            this.carTypeId = carTypeId;
        }

        @Override
        public void apiCallResult(String carsApiResult) {
            // Handles a nearby-cars reply for one car type. It selects that type's button, records
            // whether the first car is busy, redraws the matching car pins, centres the map,
            // starts a nearby ETA, and reports when no car of the type was found.
            Logger.debug("Nearby Cars--->" + carsApiResult);
            responseParser.setToShowErrorDailog(false);
            ArrayList<NearbyCarsModel> nearbyCarsList =
                    responseParser.getNearbyCarsModel(carsApiResult);
            responseParser.setToShowErrorDailog(true);
            // A null or empty list goes to the else branch, which disables booking and shows "no
            // cars".
            if ((nearbyCarsList != null) && (!nearbyCarsList.isEmpty())) {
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
                // Only the first car in server order decides isDriverEngaged and supplies eta and
                // driverDestLat/Lng. Any parse failure leaves the previous values.
                try {
                    driverLat = Double.parseDouble(nearbyCarsList.get(0).getLatitude());
                    driverLng = Double.parseDouble(nearbyCarsList.get(0).getLongitude());
                    if (!nearbyCarsList.get(0).getDriverStatus().equalsIgnoreCase("free")) {
                        eta = nearbyCarsList.get(0).getEta();
                        driverDestLat = nearbyCarsList.get(0).getDestinationLatitude();
                        driverDestLng = nearbyCarsList.get(0).getDestinationLongitude();
                        isDriverEngaged = true;
                    } else {
                        isDriverEngaged = false;
                    }
                } catch (Exception ignored) {
                }
                // The list is reversed before the pins are drawn, so the last marker added belongs
                // to the first matching car in server order.
                Collections.reverse(nearbyCarsList);
                if (carMarkerList != null) {
                    clearCarPins();
                }
                boolean isCarFound = false;
                btnBookNow.setEnabled(true);
                btnBookNow.setClickable(true);
                btnBookNow.setBackgroundResource(R.drawable.selector_book_car);

                // Only cars whose type id equals the requested type get a pin, so the list may end
                // up empty even though the server returned cars.
                for (NearbyCarsModel nearbyCarsModel : nearbyCarsList) {
                    if (nearbyCarsModel.getCarTypeId().equals(carTypeId)) {
                        isCarFound = true;
                        Logger.debug("Nearby cars list Latitude" + nearbyCarsModel.getLatitude());
                        Double nearbyLat = Double.parseDouble(nearbyCarsModel.getLatitude());
                        Double nearbyLng = Double.parseDouble(nearbyCarsModel.getLongitude());
                        carMarkerList.add(addNearbyCabMapPins(nearbyLat, nearbyLng, carTypeId));
                    }
                }
                // Redraws the passenger pin at the best known position, which also sets
                // isSearching back to true.
                if (newLatitude != null) {
                    // Used existing newLatitude and newLongitude value.
                    setCurrentLocationMarker(newLatitude, newLongitude);
                } else {
                    // Consider gps latitude and longitude as old latitude and longitude.
                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                }
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : carMarkerList) {
                    builder.include(m.getPosition());
                }
                boundToMap(builder);
                ApiCallAsyncTask apiCallAsyncTaskCalculateETA;
                if (!carMarkerList.isEmpty()) {
                    // A free nearest car is timed from the new position to the last marker, that
                    // is the first matching car in server order. For a busy one the time runs to
                    // its destination instead.
                    if (!isDriverEngaged) {
                        apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(
                                newLatitude, newLongitude,
                                carMarkerList.get(carMarkerList.size() - 1).getPosition().latitude,
                                carMarkerList.get(carMarkerList.size() - 1).getPosition().longitude,
                                activity, new ETANearByApiCallResult());
                        apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                        apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                    } else {
                        apiCallAsyncTaskCalculateETA =
                                AsyncTaskForRequest.getDistanceAsyncTask(newLatitude, newLongitude,
                                        driverDestLat, driverDestLng, activity,
                                        new ETANearByApiCallResult());
                        apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                        apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                    }
                }
                // Toast texts follow the type: "1" taxi, "2" classic, anything else VIP.
                if (!isCarFound) {
                    showAToast(carTypeId.equals("1") ? activity.getResources()
                            .getString(R.string.no_taxi_found) : carTypeId.equals("2") ? activity
                            .getResources().getString(R.string.no_classic_found) : activity
                            .getResources().getString(R.string.no_vip_found));
                }
            } else {
                // With no cars, the type button stays selected, booking is disabled and the info
                // window shows "no cars".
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
                btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
                if (carMarkerList != null && !carMarkerList.isEmpty()) {
                    carMarkerList.clear();
                }
                // Uses newLatitude/newLongitude only; when they are null setCurrentLocationMarker
                // does nothing.
                setCurrentLocationMarker(newLatitude, newLongitude);
                txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
            }
        }
    }

    /**
     * Local Class. Click listener that opens the date and time picker dialog.
     */
    private class DateTimeInputListener implements View.OnClickListener {
        /**
         * Opens the date and time picker; the chosen value reaches this fragment through
         * setDateTime.
         */
        @Override public void onClick(View view) {
            DateTimeDialog dateTimeDialog = new DateTimeDialog(activity);
            dateTimeDialog.show();
        }
    }

    /**
     * Local Class. Click listener that hides the vehicle package panel.
     */
    private class VehicleBackClick implements View.OnClickListener {
        @Override public void onClick(View view) {
            // Slides the panel down by its own height and resets the flag, so the next book tap
            // opens it again before booking.
            isVehicleListViewed = false;
            lnLayoutVehiclePackage.animate().translationY(lnLayoutVehiclePackage.getHeight())
                    .setDuration(450);
        }
    }

    /**
     * Local Class. Click listener of the cancel trip button; fetches the cancellation charges.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            getCancellationChargesApi();
        }
    }

    /**
     * Local Class. Click listener that calls the driver.
     */
    private class CallDriverOnClickListener implements View.OnClickListener {
        /**
         * Calls the driver's number from the booking model, or shows an unavailable message when
         * it is null or empty.
         */
        @Override public void onClick(View view) {
            if (bookingStatusResponseModel != null) {
                if (bookingStatusResponseModel.getDriverNumber() != null && !bookingStatusResponseModel
                        .getDriverNumber()
                        .equalsIgnoreCase("")) {
                    // When AppPermission.requestPermission returns true, nothing is called on this
                    // tap.
                    if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
                        return;
                    }
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + bookingStatusResponseModel.getDriverNumber()));
                    activity.startActivity(callIntent);
                } else {
                    showDialog(
                            activity.getResources().getString(R.string.driver_number_unavailable), "",
                            false);
                }
            }
        }
    }

    /**
     * Local Class. CountDownTimer for starting the Driver location api call.
     */
    private class DriverLocationApiCountDownTimer extends CountDownTimer {
        public DriverLocationApiCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * Both the final callback and every 10-second tick poll the driver location.
         */
        @Override public void onFinish() {
            callDriverLocationApi();
        }

        @Override public void onTick(long millisUntilFinished) {
            callDriverLocationApi();
        }
    }

    /**
     * Local Class. ApiCallResult for Driver location api call
     */
    private class DriverLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * API results go through the shared handler with isFromApi true, so they are also
         * re-broadcast.
         */
        @Override public void apiCallResult(String result) {
            handleTripStatusResponse(result, true);
        }
    }

    /**
     * Local Class. ApiCallResult for the cancel trip api call.
     */
    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String result) {
            MessageModel messageModel = responseParser.getSuccessModel(result);
            // Only a SUCCESS type resets the screen: booking view, a cleared map including routes,
            // hidden ETA texts, a confirmation and re-centring on the GPS position.
            if (messageModel != null && (messageModel == null || messageModel.getType() != null)) {
                if (messageModel.getType() != null && messageModel.getType()
                        .equalsIgnoreCase(
                                "SUCCESS")) {
                    visibleBookingView();
                    mapBookCar.clear();
                    txtETA.setVisibility(View.GONE);
                    txtDriverStatus.setVisibility(View.GONE);
                    showDialog(
                            activity.getResources().getString(R.string.trip_cancelled)
                            , "", true);
                    setCurrentMarkerInCenter(currentLatitude, currentLongitude);
                }
            }
        }
    }

    // Shows the server's charges message with a yes/no choice; choosing yes sends
    // "call_cancel_trip" to TwoButtonDialog.
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String result) {
            ChargesModel chargesModel = responseParser.getChargesModel(result);
            if (chargesModel != null) {
                showTwoButtonDialog(chargesModel.getMessage(), "call_cancel_trip", true);
            }
        }
    }

    // Cancels the trip for the current tourId when the confirm dialog's action is
    // "call_cancel_trip".
    public class TwoButtonDialog implements CommunicationInterface {
        @Override public void setCommunication(String behaviourName) {
            if (behaviourName.equalsIgnoreCase("call_cancel_trip")) {
                TripCancelApi(tourId);
            }
        }
    }

    /**
     * Local Class. Receives the socket connection status.
     */
    private class SocketStatusBroadcastReceiver extends BroadcastReceiver {
        /**
         * A connected socket replaces polling, so the timer stops. When it drops, polling restarts
         * only if PassengerMenuActivity.isToStartTimerForDriverLocation allows it.
         */
        @Override public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole
                    .equalsIgnoreCase("business owner")) {
                boolean socketStatus = intent.getBooleanExtra("SOCKET_BROADCAST_STATUS", false);
                if (socketStatus) {
                    if (driverLocationApiCountDownTimer != null) {
                        driverLocationApiCountDownTimer.cancel();
                    }
                } else if (PassengerMenuActivity.isToStartTimerForDriverLocation) {
                    startDriverLocationApiCountDownTimer();
                }
            }
        }
    }

    /**
     * Local Class. Receives the request success broadcast and shows the requesting progress.
     */
    private class RequestSuccessBroadcastReceiver extends BroadcastReceiver {
        /**
         * A successful request clears the flight and time inputs and closes the panel. For
         * passengers it also starts status polling, shows a non-cancelable requesting dialog and
         * schedules the expiry check.
         */
        @Override public void onReceive(Context context, Intent intent) {
            dateTimeVal = "";
            etFlightNo.setText("");
            isVehicleListViewed = false;
            userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole
                    .equalsIgnoreCase("business owner")) {
                if (rltLayoutCarDetails != null) {
                    rltLayoutCarDetails.setVisibility(View.GONE);
                }
                if (requestProgressCountDownTimer != null) {
                    requestProgressCountDownTimer.cancel();
                }
                // Polls every 10 seconds; the lifetime of about 31.7 million years means it runs
                // until cancelled.
                requestProgressCountDownTimer = new RequestProgressCountDownTimer(999999999999999999L, 10000);
                requestProgressCountDownTimer.start();
                requestingProgressDialog = new ProgressDialog(activity);
                requestingProgressDialog
                        .setMessage(getActivity().getResources().getString(R.string._requesting));
                requestingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                requestingProgressDialog.setCancelable(false);
                requestingProgressDialog.setCanceledOnTouchOutside(false);
                requestingProgressDialog.show();
                // The expiry check fires 130 seconds later, after about 13 status polls. Any
                // earlier pending check is removed first.
                mTripExpireHandler.removeCallbacks(tripExpireRunnable);
                mTripExpireHandler.postDelayed(tripExpireRunnable, 130000);
            }
        }
    }

    /**
     * Local Class. CountDownTimer for polling the request status.
     */
    private class RequestProgressCountDownTimer extends CountDownTimer {

        public RequestProgressCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onFinish() {
        }

        /**
         * Each tick polls the request status without cancelling a poll still in flight.
         */
        @Override public void onTick(long timeLeftInMilliSeconds) {
            callRequestStatusApi(false);
        }
    }

    /**
     * Local Class. ApiCallResult for the expire trip api call.
     */
    private class ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * The tour id is cleared and the requesting state torn down first. A "201" status code
         * then shows the booking view and a no-car dialog, and any other code polls the driver
         * location.
         */
        @Override public void apiCallResult(String result) {
            ExpireResponseModel messageModel = responseParser.getExpireResponseModel(result);
            ApplicationController.CURRENT_TOUR_ID = "";
            cancelRequestingDialogAndApi();
            if (messageModel != null) {
                if (messageModel.getStatusCode() != null) {
                    if (messageModel != null && messageModel.getStatusCode()
                            .equalsIgnoreCase("201")) {
                        visibleBookingView();
                        if (noCarNotificationDialog != null) {
                            noCarNotificationDialog.cancel();
                        }
                        noCarNotificationDialog = new NoCarNotificationDialog(activity);
                        noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        noCarNotificationDialog.show();
                    } else {
                        callDriverLocationApi();
                    }
                }
            }
        }
    }

    /**
     * Local Class. Receives the passenger current booking status updates.
     */
    private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver {
        /**
         * Merges each non-null car field from the broadcast into bookingStatusResponseModel. For
         * passenger roles it then updates visibility and one-shot dialogs from the status, and
         * hands pending or new trips to handleTripStatusResponse.
         */
        @Override public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole
                    .equalsIgnoreCase("business owner")) {
                String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
                DriverLocationModel driverLocationModel =
                        responseParser.getDriverLocationModel(currentBookingJson);
                BookingStatusResponseModel bookingStatusResponseTemp =
                        responseParser.getBookingStatusResponse(currentBookingJson);
                if (bookingStatusResponseTemp.getCarPlateNo() != null) {
                    bookingStatusResponseModel.setCarPlateNo(bookingStatusResponseTemp.getCarPlateNo());
                }
                if (bookingStatusResponseTemp.getModelName() != null) {
                    bookingStatusResponseModel.setModelName(bookingStatusResponseTemp.getModelName());
                }
                if (bookingStatusResponseTemp.getCarYear() != null) {
                    bookingStatusResponseModel.setCarYear(bookingStatusResponseTemp.getCarYear());
                }
                if (bookingStatusResponseTemp.getCarTypeId() != null) {
                    bookingStatusResponseModel.setCarTypeId(bookingStatusResponseTemp.getCarTypeId());
                }
                if (bookingStatusResponseTemp.getCarColor() != null) {
                    bookingStatusResponseModel.setCarColor(bookingStatusResponseTemp.getCarColor());
                }
                if (bookingStatusResponseTemp.getDriverNumber() != null) {
                    bookingStatusResponseModel
                            .setDriverNumber(bookingStatusResponseTemp.getDriverNumber());
                }
                if (bookingStatusResponseTemp.getRating() != null) {
                    bookingStatusResponseModel.setRating(bookingStatusResponseTemp.getRating());
                }
                if (driverLocationModel != null && driverLocationModel.getStatus() != null) {
                    String status = driverLocationModel.getStatus();
                    // Only pending and new trips rerun the full handler, with isFromApi false so
                    // it does not broadcast again.
                    if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("new")) {

                        handleTripStatusResponse(currentBookingJson, false);
                    }
                    if (status.equalsIgnoreCase("accepted") || status
                            .equalsIgnoreCase("on the way")) {
                        txtCancellationTime.setVisibility(View.VISIBLE);
                        txtWaitingTime.setVisibility(View.VISIBLE);
                        txtETA.setVisibility(View.VISIBLE);
                        if (bookingStatusResponseTemp.isQueued()) {
                            txtDriverStatus.setVisibility(View.VISIBLE);
                        } else {
                            txtDriverStatus.setVisibility(View.GONE);
                        }
                    } else {
                        btnCancelTrip.setVisibility(View.GONE);
                        btnCallDriver.setVisibility(View.GONE);
                        txtETA.setVisibility(View.GONE);
                        txtDriverStatus.setVisibility(View.GONE);
                        txtCancellationTime.setVisibility(View.GONE);
                        txtWaitingTime.setVisibility(View.GONE);
                    }
                    // Accepted re-arms both one-shot dialogs for the next waiting and on-the-way
                    // events.
                    if (status.equalsIgnoreCase("accepted")) {
                        flagWaiting = true;
                        flagOnTheWay = true;
                    }
                    // The waiting dialog fills "passengerName", "waitingCharge" (the rounded
                    // per-minute fare) and "waitingTime" into the message, and shows once per
                    // arming.
                    if (bookingStatusResponseTemp.getStatus()
                            .equalsIgnoreCase("arrived & waiting") && flagWaiting) {
                        flagWaiting = false;
                        double waitingCharges = bookingStatusResponseTemp.getPerMinuteFare();
                        showDialog(activity.getResources().getString(R.string.arrived_waiting_msg)
                                        .replace("passengerName", appPreferenceManager.getFirstName())
                                        .replace("waitingCharge",
                                                "" + CommonUtils.getInstance().getRoundOffValue(waitingCharges))
                                        .replace("waitingTime",
                                                "" + bookingStatusResponseTemp.getWaitingTime()), "",
                                true);
                    }
                    if (status.equalsIgnoreCase("passenger unavailable")) {
                    }
                    if ((status.equalsIgnoreCase("on the way")) && flagOnTheWay) {
                        flagOnTheWay = false;
                        showDialog(
                                activity.getResources().getString(R.string.on_the_way_msg)
                                        .replace("passengerName",
                                                appPreferenceManager.getFirstName()), "", true);
                    }
                }
            }
        }
    }

    /**
     * Local Class. ApiCallResult for the request status api call.
     */
    private class StatusApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * Result of a request-status poll. A business error 400 or a "pending" status ends the
         * request with the no-car dialog. "accepted" stores the booking, shows the driver-on-route
         * dialog and polls the driver location so the trip view appears.
         */
        @Override public void apiCallResult(String requestStatus) {
            userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole
                    .equalsIgnoreCase("business owner")) {
                responseParser.setToShowErrorDailog(false);
                BookingStatusResponseModel bookingStatusResponseTemp =
                        responseParser.getBookingStatusResponse(requestStatus);
                // With no booking model the reply is read as an error model. Error dialogs stay
                // off until handleTripStatusResponse turns them back on.
                if (bookingStatusResponseTemp == null) {
                    MessageModel messageModel = responseParser.getErrorModel(requestStatus);
                    if (messageModel != null && messageModel.getType().equals("ERROR-BUSSINESS")) {
                        if (messageModel.getStatusCode() == 400) {
                            if (requestingProgressDialog != null) {
                                requestingProgressDialog.dismiss();
                            }
                            new AlertDialogMessage();
                            if (noCarNotificationDialog != null) {
                                noCarNotificationDialog.cancel();
                            }
                            noCarNotificationDialog = new NoCarNotificationDialog(activity);
                            noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            noCarNotificationDialog.show();
                            cancelRequestProgressTimer();
                        }
                    }
                } else if (bookingStatusResponseTemp.getStatus() != null) {
                    // Polling stops and isRouteDrawn is reset before the driver-location poll, so
                    // the first trip update draws a fresh route.
                    if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase("accepted")) {
                        flagWaiting = true;
                        flagOnTheWay = true;
                        bookingStatusResponseModel = bookingStatusResponseTemp;
                        Logger.debug("Driver Details: "
                                + new Gson().toJson(bookingStatusResponseModel));
                        cancelRequestProgressTimer();
                        if (driverOnRouteNotificationDialog != null) {
                            driverOnRouteNotificationDialog.cancel();
                        }
                        driverOnRouteNotificationDialog =
                                new DriverOnRouteNotificationDialog(activity, bookingStatusResponseModel);
                        driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        driverOnRouteNotificationDialog.show();
                        isRouteDrawn = false;
                        callDriverLocationApi();
                    } else if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase("pending")) {
                        cancelRequestProgressTimer();
                        if (noCarNotificationDialog != null) {
                            noCarNotificationDialog.cancel();
                        }
                        noCarNotificationDialog = new NoCarNotificationDialog(activity);
                        noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        noCarNotificationDialog.show();
                    }
                }
            }
        }
    }

    // Passed to the parser so an API error dialog's OK button triggers no further action.
    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override public void onAlertDialogOkButtonListener() {
        }
    }

    // Stores the raw credit JSON and the balance rounded up to a whole number, so 12.1 becomes 13.
    // For passengers it writes the balance into menu item 4.
    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {
        @Override public void apiCallResult(String result) {
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            CreditModel creditModel = new Gson().fromJson(result, CreditModel.class);
            if (creditModel != null && responseParser.getCreditBalanceModel(result) != null) {
                appPreferenceManager.setCreditDetailsData(result);
                int creditBalance = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(creditBalance + "");
                if (activity instanceof PassengerMenuActivity
                        && appPreferenceManager.getUserRole().equalsIgnoreCase("passenger")) {
                    ((PassengerMenuActivity) activity).setMenuTitle(4,
                            activity.getResources().getString(R.string.talleren_credits)
                                    + "    " + activity.getResources().getString(R.string.currency_name)
                                    + new AppPreferenceManager(activity).getCreditBalance());
                }
            }
        }
    }

    // Maps the tapped vehicle's label to carId: taxi "1", classic "2", VIP "3". It compares
    // against the localised strings and leaves carId unchanged for other labels.
    private class onItemClick implements CarTypeHorAdapter.OnItemClickListener {

        @Override
        public void onItemClick(VehicleDetailModel item) {
            if (item.getVehicleType().equalsIgnoreCase(activity.getResources().getString(R.string.taxi))) {
                carId = "1";
            } else if (item.getVehicleType().equalsIgnoreCase(activity.getResources().getString(R.string.classic))) {
                carId = "2";
            } else if (item.getVehicleType().equalsIgnoreCase(activity.getResources().getString(R.string.vip))) {
                carId = "3";
            }
        }
    }

    // Starts full-screen Places autocomplete from the fragment with code 1020, so the result comes
    // to onActivityResult here. Play Services errors clear the widget flag and show an error
    // toast.
    private class addressTextViewClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                isGooglePlaceWidget = true;
                txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                isAddressLoaded = false;
                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .build(activity);
                startActivityForResult(intent, 1020);
            } catch (GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException ignored) {
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Pickup geofence result bound to one position and car type. SUCCESS starts the nearby search
    // there; no model or any other type disables booking and shows "no cars".
    private class PickupGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        private double latitude;
        private double longitude;
        private String carId;

        protected PickupGeoFencingApiCallResult(double lattitude, double longitude, String carId) {
            this.latitude = lattitude;
            this.longitude = longitude;
            this.carId = carId;
        }

        @Override
        public void apiCallResult(String result) {
            MessageModel msgModel = responseParser.getSuccessModel(result);
            if (msgModel == null) {
                clearMapPins(latitude, longitude);
                txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
                btnBookNow.setEnabled(false);
                btnBookNow.setClickable(false);
                btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            } else if (msgModel.getType().equalsIgnoreCase("SUCCESS")) {
                showNearbyCars(latitude, longitude, carId);
            } else {
                clearMapPins(latitude, longitude);
                txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
                btnBookNow.setEnabled(false);
                btnBookNow.setClickable(false);
                btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            }
        }
    }

    // Enables booking only for a SUCCESS type. A business error shows the first server message,
    // and any other type, error included, disables booking.
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            MessageModel msgModel = new Gson().fromJson(result, MessageModel.class);
            if (msgModel != null) {
                if (msgModel.getType().equalsIgnoreCase("SUCCESS")) {
                    btnBookNow.setEnabled(true);
                    btnBookNow.setClickable(true);
                    btnBookNow.setBackgroundResource(R.drawable.selector_book_car);
                } else {
                    if (msgModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        showDialog(msgModel.getMessages()[0], "", true);
                    }
                    btnBookNow.setEnabled(false);
                    btnBookNow.setClickable(false);
                    btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
                }
            }
        }
    }

    // Marks a widget-driven change and opens the favourites list through the activity with code
    // 1121. Its result is handled by favLocationProcessing.
    private class favLocationIconClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            isGooglePlaceWidget = true;
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, 1121);
        }
    }

    // Keeps zoomLevel in step with the camera. Outside a trip and widget use, it makes the camera
    // centre the new pickup once it is more than 200 m from the current one, then searches cars
    // and geocodes the centre off the main thread.
    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            zoomLevel = cameraPosition.zoom;
            if (!isGooglePlaceWidget && !isCurrentBooking) {
                if (txtAddDestination != null) {
                    txtAddDestination.clearFocus();
                    hideKeyboard(txtAddDestination);
                }
                if (currentLatitude != null && currentLongitude != null) {
                    LatLng center = mapBookCar.getCameraPosition().target;
                    Location current_location = new Location("locationA");
                    current_location.setLatitude(currentLatitude);
                    current_location.setLongitude(currentLongitude);
                    Location new_location = new Location("locationB");
                    new_location.setLatitude(center.latitude);
                    new_location.setLongitude(center.longitude);
                    // For example, a pan of 150 m leaves the pickup unchanged, while 250 m moves
                    // it to the new centre.
                    if (current_location.distanceTo(new_location) > 200) {
                        canContinueSearching = true;
                        currentLatitude = newLatitude = center.latitude;
                        currentLongitude = newLongitude = center.longitude;
                        txtAddDestination.setText(activity.getResources()
                                .getString(R.string.searching));
                        isGooglePlaceWidget = false;
                        locationJson = "";
                        showNearbyCars(newLatitude, newLongitude, carId);
                        final double geoLat = newLatitude;
                        final double geoLng = newLongitude;
                        // The geocode runs on a plain thread because Geocoder blocks, and its
                        // result is posted back to the main thread only while the fragment is
                        // attached.
                        try {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String geoAddress = getGeoAddress(geoLat, geoLng);
                                    Log.i("qwert", "passed to geo address" + String.valueOf(geoLat) + " " + String.valueOf(geoLng));
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A result is applied only if the pickup has not
                                                // moved since the lookup started, so a slow reply
                                                // for an older centre cannot overwrite a newer
                                                // address.
                                                if (!firstTime && geoLat == newLatitude && geoLng == newLongitude) {
                                                    if (txtAddDestination != null) {
                                                        destinationPlace = geoAddress;
                                                        txtAddDestination.setText(destinationPlace);
                                                        txtInfoWindow.setText(activity.getResources()
                                                                .getString(R.string.searching));
                                                    }
                                                }
                                                firstTime = false;
                                            }
                                        });
                                    }
                                }
                            })).start();
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }
    }
}
