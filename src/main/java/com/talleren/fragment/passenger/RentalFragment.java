/*
 * Drives the passenger's fixed-time rental screen on a Google map. Before a booking, it tracks a
 * pickup point from GPS, camera moves, place search or favourites, and shows nearby cars of the
 * chosen type with an ETA. It then walks the passenger through a package list, a vehicle and
 * package detail panel and a date before opening a confirmation activity. Once a booking exists,
 * trip JSON from the driver-location poll, the request-status poll or the booking broadcast flows
 * into handleTripStatusResponse, which swaps the booking controls for driver details, markers,
 * routes and a 30-second ETA loop. Rental timing lives in bookingStatusResponseModel, where
 * manageRentalPackageTimer picks a free-waiting countdown, a package countdown or a per-second
 * overtime counter. Five receivers are registered on the application context in onCreateView and
 * all are unregistered in onDestroyView; the operator and business owner roles skip most trip
 * handling.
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.talleren.adapter.RentalPackageListAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DateTimeDialog;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.dialogs.RentalExtendedTimeDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.googleplacemodels.ResultGeoCodeModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DirectionsJSONParser;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.ExtendedRentalResponseModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageListResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.models.ElementModel;
import com.talleren.models.RowsModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.operator.OperatorConfirmRentalBookingActivity;
import com.talleren.passenger.ConfirmRentalBookingActivity;
import com.talleren.passenger.LocationListActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.permissions.AppPermission;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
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
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class RentalFragment extends AbstractFragment {

  // Host activity captured in onCreateView; most strings, toasts and API tasks use it rather than
  // calling getActivity() again.
  private Activity activity;
  private View view;
  // Tour id of the active booking, refreshed from every driver-location update; the cancel-trip
  // and extend-time flows send it to the server.
  public String tourId;
  // place_id is the key sent by callGeoLocationApi. userRole is reread from preferences before
  // each role check, and the values operator and business owner switch off the passenger-only trip
  // handling.
  private String place_id = "", userRole;
  // Shared ETA offset. On the trip path it holds whole minutes that displayETA adds to the leg it
  // shows: 1 for a direct trip, or the first leg for a queued driver. The nearby-cars path stores
  // the first car's eta here, which ETANearByApiCallResult divides by 60000.
  private long eta;
  private static final String FORMAT = "%02d:%02d:%02d";
  // Markers of the nearby cars now on the map; clearCarPins removes them and empties the list, and
  // each nearby-cars reply refills it.
  private ArrayList<Marker> carMarkerList;
  private SlidingFragmentActivity slidingFragmentActivity;
  // flagWaiting and flagOnTheWay let the arrived and on-the-way dialogs show once per phase.
  // isDriverEngaged is true when the first nearby car's driver is not free, so the nearby ETA is
  // measured to that driver's destination instead of the car.
  private boolean flagWaiting = false, flagOnTheWay = true, isDriverEngaged = false;
  // Status text of the trip on screen; visibleBookingView sets it empty, which lets clearMapPins
  // wipe the map, while accepted and on the way keep routes on the map.
  private String tripStatus = "";
  // isSearching chooses between the searching and no-cars texts in the passenger marker's info
  // window; isPlaceSearch is read by the location receiver to decide whether the map follows the
  // device.
  private boolean isPlaceSearch, isSearching = true;
  private String placeToSearch, dateTimeVal;
  private String sourcePlace;
  // Holds tripExpireRunnable, posted 130 seconds after a ride request is shown as pending.
  private Handler mTripExpireHandler;
  // requestStatusApiCallAsyncTask is the last status poll, cancelled when a socket-driven poll
  // replaces it; apiCallAsyncTaskGetNearbyCars is cancelled before each new nearby search.
  private ApiCallAsyncTask requestStatusApiCallAsyncTask, apiCallAsyncTaskPlaceSearch,
      apiCallAsyncTaskGetNearbyCars;
  // currentLatitude/Longitude is the pickup the screen works from, newLatitude/Longitude the point
  // set by a camera move, drag, search or favourite, and the two are usually set together.
  // receiverLat/Lng is the last device position from the location broadcast, and
  // visibleBookingView uses it to restore the map. driverLat/Lng holds the first nearby car.
  private Double driverLat, driverLng, receiverLat, receiverLng, currentLatitude,
      currentLongitude, currentLatForDestScreen, currentLngForDestScreen, newLatitude, newLongitude;
  private Button btnBookNow, btnCallDriver, btnCancelTrip, btnExtendTime;
  private Toast singleToast;
  private NoCarNotificationDialog noCarNotificationDialog;
  // When false, driver updates stop moving the camera; a map touch clears it and
  // FocusOnCarCountDownTimer sets it back after 10 seconds.
  private boolean focusOnCar = true;
  private Marker destinationMarker, carActiveTripMarker, pickupActiveTripMarker;
  // Shown while a ride request waits for a driver; tripExpireRunnable calls the expire API only if
  // this dialog is still showing.
  public ProgressDialog requestingProgressDialog;
    // Booking status of the current ride
  private BookingStatusResponseModel bookingStatusResponseModel;
  // Runs setETARunnable 30 seconds after each resetETAHandler call.
  private Handler mETAHandler;
  // canContinueSearching is raised around nearby-car searches. isGooglePlaceWidget is up while a
  // place search or favourite sets the pickup, and the camera listener does not search while it is
  // up. isAddressLoaded allows reverse geocoding and is cleared when the address came from a place
  // search, so the chosen text is kept.
  private boolean firstTime = false, canContinueSearching = false, isGooglePlaceWidget = false,
      isAddressLoaded = false;
  // Destination of the first nearby car when its driver is engaged; the nearby ETA request targets
  // this point instead of the car.
  private double driverDestLat, driverDestLng;
    // Zoom applied whenever the camera is re-centred on a location.
    // Tracks the map's current zoom, starting at 16, and is updated on every camera change.
  private float zoomLevel = 16f;
  // JSON of a chosen favourite location, forwarded to the confirm screen as PickupLocationJson; it
  // is emptied whenever the pickup moves by any other route.
  private String locationJson = "";
  private CommonMessageDialog commonMessageDialog;
  private CommonInfoDialog commonInfoDialog;
    // Variable for notification dialog
  private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
// Set after the first ETA request of an accepted or on-the-way trip, so handleTripStatusResponse
// does not restart the ETA on every update.
private boolean isETACalled = false;
  // Lets calculateETA draw the route only once; it is cleared when the map is wiped or a new
  // driver accepts, so the next calculateETA redraws.
  private boolean isRouteDrawn = false;
  // False while the assigned driver is finishing a queued job; setCarDetailLayout turns it back to
  // true and then clears the map and refetches location, route and ETA.
  private boolean isDriverFree = true;
  private boolean isIgnore;
  // Latest driver location of the active trip; a latitude and longitude of -1 mean the driver's
  // position is unknown.
  private DriverLocationModel driverLocationModel;
  private IntentFilter socketStatusIntentFilter, requestProcessIntentFilter;
  private SocketStatusBroadcastReceiver socketStatusBroadcastReceiver;
  private RequestSuccessBroadcastReceiver requestSuccessBroadcastReceiver;
  private ImageButton ibtnRentalClassicInfo, ibtnRentalVIPInfo;

  private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
  private IntentFilter passengerCurrentBookingStatusIntentFilter;
  // Polls the driver location every 10 seconds while the socket is down.
  private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
  // Polls the request status every 10 seconds while a request waits for a driver.
  private RequestProgressCountDownTimer requestProgressCountDownTimer;
  private LocationBroadcastReceiver broadCastReciver;
  private IntentFilter locationBroadcastFilter;

  private View fragmentView;
  // True while a trip is on screen; it blocks nearby-car searches, camera-driven searches and
  // location-broadcast updates, and makes setCurrentLocationMarker draw a draggable passenger
  // marker.
  private boolean isCurrentBooking;
  private TextView txtExpiryTitle;
  private LinearLayout lnLayoutVehiclePackage, lnLayoutPackage;
  private ListView lvPackage;
  private RelativeLayout rltLayoutExtendPackage, rltLayoutTaxi, rltLayoutMapOverlay, rltLayoutCarDetails,
      rltLayoutLocation;
  private ImageView ivRentalCar2, ivRentalCar3, imgVehicleBack, imgPackageBack, ibtnClassicInfo, ibtnVipInfo,
      ibtnTaxiInfo, imgDriver;
  private RelativeLayout rltLayoutFareCalculator;
  private FareCalculatorDialog dialogFareCalculator;
  // Only one of the two rental countdowns runs at a time: each start method cancels the other, and
  // manageRentalPackageTimer cancels both before choosing.
  private RentalPackageCountDownTimer rentalPackageCountDownTimer;
  private FreeWaitingCountDownTimer freeWaitingCountDownTimer;
  // Car type id sent to the nearby-cars and package-detail APIs. The pins draw 1 as taxi, 2 as
  // classic and other values as VIP, and the type buttons map SUV to 1, hatchback to 2 and sedan
  // to 3.
  private String carId;
  private Handler mSeacrhNearByCarsHandler;
  // Lets the first location broadcast trigger exactly one refresh of nearby cars.
  private boolean isFirstTimeNearByCalled = true;
    /**
     * Broadcast receiver for reassigned current bookings
     */
  private PassengerReassignCurrentBookingBroadcastReceiver passengerReassignCurrentBookingBroadcastReceiver;
    /**
     * Reassign handling passenger intent filter
     */
  private IntentFilter passengerReassignCurrentBookingIntentFilter;

  public ImageButton ibtnSedan, ibtnSuv, ibtnHatchBack;
  private ImageButton ibtnMenu;

  private TextView txtTaxiRentalFare, txtClassicRentalFare, txtVipRentalFare;
  private TextView txtAddSource, txtCancellationTime, txtCar2, txtCar2RentalFare, txtCar2WithFare,
      txtCar3, txtCar3RentalFare, txtCar3WithFare, txtCarColor, txtCarName, txtCarNo, txtCharges,
      txtChargesValue, txtDriverName, txtDriverStatus, txtETA, txtInfoWindow, txtVehiclePackageName,
      txtWaitingTime;
  private EditText etDateTimeValue;
  private RadioButton rbClassic, rbTaxi, rbVip;
  private GoogleMap mapBookCar;
  private ArrayList<PredictionModel> predictionList;

    // list for rental arena price package
  private ArrayList<RentalPackageResponseModel> rentalPackageList;
    // selected rental package response model
  private RentalPackageResponseModel rentalPackageResponseModel;
    // rental package detail of the selected package
  private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;
  private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
  private TextView txtRentalTime, txtRentalChargesLabel;
  private Marker passengerMarker;
  // Posts setExtendedRentalTime every second once the rental package has run out.
  private Handler rentalPackageExpireHandler;
  private ImageView imgPassengerIcon;
  private ImageButton ibtnClearTextField;
  // isPackageListViewed and isPackageDetailListViewed record how far the Next button flow has
  // gone: the package list shown, then the vehicle and package detail shown.
  private boolean isPackageListViewed;
    // object for list adapter
  private RentalPackageListAdapter packageListAdapter;
  private boolean isPackageDetailListViewed;
  private ImageButton ibtnRefresh;
  // Paging state for the package list. start is the offset of the next request and length the page
  // size; loadMore blocks a second request until the current page arrives; listPosition is
  // restored after the adapter is rebuilt.
  private int start = 0;
  private boolean loadMore = true;
  private int listPosition = 0;
  private int length = 10;

    // Fires 130 seconds after a request is shown. If the requesting dialog is still up, no driver
    // has accepted, so the request stored in the global current tour id is expired on the server.
    private Runnable tripExpireRunnable = new Runnable() {

        @Override
        public void run() {
            if(requestingProgressDialog != null) {
            if (requestingProgressDialog.isShowing()) {
                TripExpireApi(ApplicationController.CURRENT_TOUR_ID);
            }
        }
        }
    };

  // Posted 500 ms after a place search result, so camera moves caused by centring on the new
  // pickup do not start a second search. It then lowers the flag and hides the keyboard.
  private Runnable widgetFlagRunnable = new Runnable() {

    @Override
    public void run() {
      isGooglePlaceWidget = false;
      hideKeyboard(rltLayoutLocation);
    }
  };

    /**
     * Runnable to recalculate the ETA
     */
    private Runnable setETARunnable = new Runnable() {
        @Override
        public void run() {
            calculateETA();
        }
    };

  // Grows the magnitude of the remaining time by one second and keeps its sign, for example 5000
  // becomes 6000, -3000 becomes -4000 and 0 becomes -1000, then lets manageRentalPackageTimer
  // refresh the display.
  private Runnable setExtendedRentalTime = new Runnable() {

    @Override
    public void run() {
      long remainingTime = bookingStatusResponseModel.getRemainingTime();
      long totalRemainingTimeLeft;
      // move the remaining time one second further away from zero
      if (remainingTime > 0L) {
        totalRemainingTimeLeft = remainingTime + 1000L;
      } else {
        totalRemainingTimeLeft = remainingTime - 1000L;
      }
      bookingStatusResponseModel.setRemainingTime(totalRemainingTimeLeft);
      manageRentalPackageTimer();
    }
  };

  // Builds the screen and starts its data flow in order: location receiver, views, any current
  // booking the activity hands over, the default pickup marker and nearby cars, the other
  // receivers, fares, credit and the first package page. handleTripStatusResponse runs before
  // addDefaultMaker, so isCurrentBooking is already set when the marker is placed.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    registerLocationBroadCastReceiver();
    activity = getActivity();
    view = inflater.inflate(R.layout.fragment_rental,
        null);
    isRouteDrawn = false;
    initView(view);
    isAddressLoaded = true;
    txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
    mSeacrhNearByCarsHandler = new Handler();
    // Hatchback starts selected, so the refresh button, which needs a selected type, works on the
    // first location broadcast; carId 2 set below matches this button.
    ibtnHatchBack.setSelected(true);

    mTripExpireHandler = new Handler();
    rentalPackageExpireHandler = new Handler();
    userRole = appPreferenceManager.getUserRole();
    // A title 0 of CURRENT_BOOKING means the activity opened this screen for an existing trip
    // whose JSON it already holds.
    String menuTitle = ((PassengerMenuActivity) getActivity()).getTitle(0);
    String currentBookingJson = ((PassengerMenuActivity) getActivity()).currentBookingJson;
    if (menuTitle != null && menuTitle.equals("CURRENT_BOOKING")) {
      if (currentBookingJson != null) {
        handleTripStatusResponse(currentBookingJson, false);
      }
    }
    carId = "2";
    addDefaultMaker();

    registerBroadcastReceiver();
    registerBroadcastreceiversTripStatus();
    registerReassignBookingBroadcastreceivers();
    ((PassengerMenuActivity) getActivity()).callCarFareApiTask();
    mapBookCar.setMyLocationEnabled(true);
    mapBookCar.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

      @Override
      public boolean onMyLocationButtonClick() {

        // Going back to the device location drops any searched or favourite pickup and re-enables
        // reverse geocoding; returning false keeps the map's own move to the location.
        isAddressLoaded = true;
        isGooglePlaceWidget = false;
        locationJson = "";
        txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
        addCurrentMarker();
        zoomLevel = 16f;
        return false;
      }
    });
    // Fresh empty booking model for the rental timer methods to read.
    bookingStatusResponseModel = new BookingStatusResponseModel();
    // Low-credit flags are reset each time the screen is built, before the credit balance is
    // fetched again.
    new AppPreferenceManager(activity).setLowCreditStatus(false);
    new AppPreferenceManager(activity).setIsLowCreditUpdate(false);
    getCreditApi();
    getPackageApi();
    mETAHandler = new Handler();
    return view;
  }

  // Like addDefaultMaker, but starts the nearby search before storing the point and places no
  // pickup marker of its own. A stored passenger location overrides the GPS reading. Any exception
  // retries addDefaultMaker after 2 seconds, and no location shows a toast.
  private void addCurrentMarker() {
    GPSTracker gpsTracker = new GPSTracker(activity);
    Location currentLocation = gpsTracker.getLocation();
    if (currentLocation != null) {
      double latitude = currentLocation.getLatitude();
      double longitude = currentLocation.getLongitude();
      // a location chosen by the passenger takes precedence over the GPS fix
      if (ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG != null) {
        latitude = ApplicationController.PASSENGER_CURRENT_LAT;
        longitude = ApplicationController.PASSENGER_CURRENT_LNG;
      }
      try {
        showNearbyCars(latitude, longitude, carId);
        currentLatitude = latitude;
        currentLongitude = longitude;
        newLatitude = latitude;
        newLongitude = longitude;
        callReverseGeoLocationApi(latitude, longitude);
      } catch (Exception e) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

          @Override
          public void run() {
            addDefaultMaker();
          }

        }, 2000);
      }

    } else {
      Toast.makeText(activity,
          activity.getResources().getString(R.string.location_unavailable),
          Toast.LENGTH_LONG).show();
    }

  }

  // Places the pickup marker at the device position or the stored passenger location, then
  // searches nearby cars and looks up the address. An exception reposts this method after 2
  // seconds, so it keeps retrying until the steps run; no GPS reading shows the
  // location-unavailable toast.
  public void addDefaultMaker() {

    GPSTracker gpsTracker = new GPSTracker(activity);
    Location currentLocation = gpsTracker.getLocation();
    if (currentLocation != null) {
      double latitude = currentLocation.getLatitude();
      double longitude = currentLocation.getLongitude();
      // a location chosen by the passenger takes precedence over the GPS fix
      if (ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG != null) {
        latitude = ApplicationController.PASSENGER_CURRENT_LAT;
        longitude = ApplicationController.PASSENGER_CURRENT_LNG;
      }
      try {
        currentLatitude = latitude;
        currentLongitude = longitude;
        newLatitude = latitude;
        newLongitude = longitude;
        setCurrentLocationMarker(latitude, longitude);
        showNearbyCars(latitude, longitude, carId);
        callReverseGeoLocationApi(latitude, longitude);
      } catch (Exception e) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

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

  // Registered on the application context, so these receivers stay active until
  // unregisterBroadcastReceiver removes them in onDestroyView.
  private void registerBroadcastReceiver() {

    socketStatusBroadcastReceiver = new SocketStatusBroadcastReceiver();
    socketStatusIntentFilter =
        new IntentFilter("com.talleren.driver.SocketStatusBroadcast");
    getActivity().getApplicationContext()
        .registerReceiver(socketStatusBroadcastReceiver, socketStatusIntentFilter);

    requestSuccessBroadcastReceiver = new RequestSuccessBroadcastReceiver();
    requestProcessIntentFilter =
        new IntentFilter("com.talleren.driver.RequestProcessBroadcastReceiver");
    getActivity().getApplicationContext()
        .registerReceiver(requestSuccessBroadcastReceiver, requestProcessIntentFilter);

  }

  private void unregisterBroadcastReceiver() {
    getActivity().getApplicationContext().unregisterReceiver(socketStatusBroadcastReceiver);
    getActivity().getApplicationContext().unregisterReceiver(requestSuccessBroadcastReceiver);
  }

    /**
     * Stops or starts the driver location polling depending on the socket connection
     */
    private class SocketStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation

            } else {
                // A live socket delivers updates itself, so polling stops; a lost socket restarts
                // polling only when the activity asked for driver-location tracking.
                boolean status = intent.getBooleanExtra("SOCKET_BROADCAST_STATUS", false);

                if (status) {
                    if (driverLocationApiCountDownTimer != null) {
                        driverLocationApiCountDownTimer.cancel();
                    }
                } else {
                    if (PassengerMenuActivity.isToStartTimerForDriverLocation) {
                        startDriverLocationApiCountDownTimer();
                    }

                }
            }

        }
    }

  // Cancels any running poll first, so only one timer ticks. The very long duration keeps the
  // countdown going, so onTick repeats the driver-location call every 10 seconds until it is
  // cancelled.
  private void startDriverLocationApiCountDownTimer() {

    if (driverLocationApiCountDownTimer != null) {
      driverLocationApiCountDownTimer.cancel();
    }

    driverLocationApiCountDownTimer = new DriverLocationApiCountDownTimer(99999999999999L, 10000);
    driverLocationApiCountDownTimer.start();

  }

		/**
		 * 	class for count down timer to get status of trip after few seconds
		 */
		private class DriverLocationApiCountDownTimer extends CountDownTimer{
	
			public DriverLocationApiCountDownTimer(long milliSecond,
					long countDownInterval) {
				super(milliSecond, countDownInterval);
			}
	
			@Override
			public void onFinish() {
				callDriverLocationApi();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				callDriverLocationApi();
			}
	
		} 

  // Hides the ETA and driver-status labels before each request; displayETA and the trip handlers
  // show them again for accepted or on-the-way trips. It is called by the poll timer, onResume and
  // several status handlers.
  public void callDriverLocationApi() {
    txtETA.setVisibility(TextView.GONE);
    txtDriverStatus.setVisibility(TextView.GONE);

    ApiCallAsyncTask apiCallAsyncTask =
        AsyncTaskForRequest.getDriverLocationApi(activity, new DriverLocationApiCallResult());

    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  // Replies without a tour id or with tour id -1 carry no trip and are ignored; the rest go to
  // handleTripStatusResponse as API data, so they are also rebroadcast.
  private class DriverLocationApiCallResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(String result) {
      DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(result);

      if (driverLocationModel != null) {

        if (!TextUtils.isEmpty(driverLocationModel.getTourId())
            && !driverLocationModel.getTourId().trim().equalsIgnoreCase("-1")) {

          // update UI now
          handleTripStatusResponse(result, true);

        }
      }
    }
  }

  // Ends the follow pause started by a map touch: camera follow is switched back on and the camera
  // recentres on the driver's car.
  private class FocusOnCarCountDownTimer extends CountDownTimer {

    public FocusOnCarCountDownTimer(long startTime, long interval) {
      super(startTime, interval);
    }

    @Override
    public void onFinish() {
      focusOnCar = true;
      if (null != carActiveTripMarker) {
        animateCameraOnMarker(carActiveTripMarker.getPosition());
      }
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
  }

  // Ticks every 10 seconds while a request is pending, and each tick polls the request status;
  // nothing happens on finish.
  private class RequestProgressCountDownTimer extends CountDownTimer {

    public RequestProgressCountDownTimer(long startTime, long interval) {

      super(startTime, interval);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onTick(long millisUntilFinished) {

      callRequestStatusApi(false);
    }

  }

	/**
	 * 
	 * @param json
	 * @param isFromApi
	 *            : true/false
	 */
	public void handleTripStatusResponse(String json, boolean isFromApi) {
		// Central trip-state handler for passengers. It parses the JSON twice, into a driver
		// location and a booking status. The booking status is kept only when it carries a driver
		// photo and car colour, and it is persisted for setCarDetailLayout. The handler then
		// either falls back to the booking view or redraws the active trip. isFromApi marks data
		// pulled by this screen.
		appPreferenceManager = new AppPreferenceManager(activity);
		userRole = appPreferenceManager.getUserRole();
		if ((userRole == null)
				|| (!userRole.equalsIgnoreCase("operator") && !userRole
						.equalsIgnoreCase("business owner"))) {

			responseParser = new ResponseParser(activity);
			// Error dialogs are muted while parsing, so a reply that is not a trip does not pop a
			// dialog; they are turned back on once the status is stored.
			responseParser.setToShowErrorDailog(false);
			driverLocationModel = responseParser.getDriverLocationModel(json);

			BookingStatusResponseModel bookingStatusResponseTemp = responseParser
					.getBookingStatusResponse(json);
			if (bookingStatusResponseTemp != null
					&& bookingStatusResponseTemp.getPhotoUrl() != null
					&& bookingStatusResponseTemp.getCarColor() != null) {
				bookingStatusResponseModel = bookingStatusResponseTemp;
				Log.d("Driver Dtails: ",
						new Gson().toJson(bookingStatusResponseModel));

				String carDetailsData = new Gson()
						.toJson(bookingStatusResponseModel);
				appPreferenceManager.setCarDetailsData(carDetailsData);
			}
			responseParser.setToShowErrorDailog(true);
			if (driverLocationModel == null) {

				// On Error response, visible the booking screen for booking.

				MessageModel messageModel = responseParser.getErrorModel(json);
				// A business error with status 400 means there is no current trip. Polling stops,
				// the trip markers are forgotten, and the booking controls return unless the
				// pickup field is already on screen.
				if (messageModel != null && messageModel.getType() != null
						&& messageModel.getType() != null
						&& messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")
						&&  messageModel.getStatusCode() == 400){
					if (driverLocationApiCountDownTimer != null) {
						driverLocationApiCountDownTimer.cancel();
					}
					pickupActiveTripMarker = null;
					carActiveTripMarker = null;
					if (getActivity() != null) {
						((PassengerMenuActivity) getActivity())
								.setMenuTitle(0, activity.getResources()
										.getString(R.string.package_rental));
						if (!txtAddSource.isShown())
							visibleBookingView();
					}

				}
			} else {
				// Rebroadcasting lets PassengerCurrentBookingStatusBroadcastReceiver treat polled
				// data like any other booking update. That receiver calls back here with isFromApi
				// false, so the same JSON is not sent twice.
				if (isFromApi && driverLocationModel != null) {
					Intent intent = new Intent();
					intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
					driverLocationModel.setLatitude(driverLocationModel
							.getLatitude());
					driverLocationModel.setLongitude(driverLocationModel
							.getLongitude());
					driverLocationModel.setSlatitude(Double
							.valueOf(driverLocationModel.getSlatitude()));
					driverLocationModel.setSlongitude(Double
							.valueOf(driverLocationModel.getSlongitude()));
					driverLocationModel
							.setQueued(bookingStatusResponseTemp.isQueued());
					driverLocationModel.setStatus(driverLocationModel
							.getStatus());
					intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",
							new Gson().toJson(driverLocationModel));
					activity.sendBroadcast(intent);
				}

				// With a live socket the poll is redundant and stops; otherwise the socket is set
				// up again while polling continues.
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
				// get trip status and mange it
				if (tripStatus == null) {

					visibleBookingView();

				} else if (!tripStatus.equalsIgnoreCase("accepted")
						&& !tripStatus.equalsIgnoreCase("assigned")
						&& !tripStatus.equalsIgnoreCase("started")
						&& !tripStatus.equalsIgnoreCase("new")
						&& !tripStatus.equalsIgnoreCase("pending")
						&& !tripStatus.equalsIgnoreCase("arrived & waiting")
						&& !tripStatus.equalsIgnoreCase("on the way")) {

					// A null status or any status outside accepted, assigned, started, new,
					// pending, arrived & waiting and on the way ends the trip view. A finished
					// trip also resets the ETA and route flags, so the next booking starts clean.
					driverLocationModel = null;
					
					isETACalled = false;
					isRouteDrawn = false;

					visibleBookingView();

				} else {
					hideBookingViews();

					// The ETA loop starts once per trip, on accepted or on the way, and the
					// driver-status label shows only for a queued driver; the other active
					// statuses hide the ETA and stop the loop.
					if (!isETACalled
							&& (tripStatus.equalsIgnoreCase("accepted") || tripStatus
									.equalsIgnoreCase("on the way"))) {
						// calculate ETA
						calculateETA();
						isETACalled = true;
						txtETA.setVisibility(View.VISIBLE);
						if (bookingStatusResponseTemp.isQueued())
							txtDriverStatus.setVisibility(View.VISIBLE);
						else
							txtDriverStatus.setVisibility(View.GONE);
					} else if (tripStatus.equalsIgnoreCase("assigned")
							|| tripStatus.equalsIgnoreCase("started")
							|| tripStatus.equalsIgnoreCase("new")
							|| tripStatus.equalsIgnoreCase("pending")
							|| tripStatus
									.equalsIgnoreCase("arrived & waiting")) {

						// Stop ETA setting task
						txtETA.setVisibility(View.GONE);
						txtDriverStatus.setVisibility(View.GONE);
						removeETAHandler();
					}

					clearCarPins();
					// A driver position of -1,-1 means no location yet: the car marker is skipped
					// and the camera follows the pickup instead.
					if (driverLocationModel != null
							&& driverLocationModel.getLatitude() != -1
							&& driverLocationModel.getLongitude() != -1) {
						// Car type 1 is drawn as a taxi pin, 3 as VIP, and anything else, null
						// included, as classic.
						int carDrawable = R.drawable.pin_classic;
						if (driverLocationModel.getCarTypeId() != null) {
							if (driverLocationModel.getCarTypeId().equalsIgnoreCase("1"))
								carDrawable = R.drawable.pin_taxi;
							else if (driverLocationModel.getCarTypeId().equals("2"))
									carDrawable = R.drawable.pin_classic;
							else if (driverLocationModel.getCarTypeId().equals("3"))
								carDrawable = R.drawable.pin_vip;
							
						}

						if (carActiveTripMarker != null)
							carActiveTripMarker.remove();

						carActiveTripMarker = mapBookCar
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														driverLocationModel.getLatitude(),
														driverLocationModel
																.getLongitude()))
										.icon(BitmapDescriptorFactory
												.fromResource(carDrawable)));
						// The camera follows the car unless a recent map touch paused following.
						if (focusOnCar){
							animateCameraOnMarker(carActiveTripMarker
									.getPosition());
						}
					}
					// Old pickup and passenger markers are removed before the pickup is redrawn,
					// not draggable, at the trip's pickup coordinates.
					if (pickupActiveTripMarker != null)
						pickupActiveTripMarker.remove();

					// clear old marker and add new one.
					if (passengerMarker != null)
						passengerMarker.remove();

					if (driverLocationModel != null) {
						pickupActiveTripMarker = mapBookCar
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														driverLocationModel
																.getSlatitude(),
														driverLocationModel
																.getSlongitude()))
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.user_pin))
										.draggable(false));
						
						
						if (driverLocationModel.getLatitude() == -1
								&& driverLocationModel.getLongitude() == -1) {
							if (focusOnCar){
								animateCameraOnMarker(pickupActiveTripMarker
										.getPosition());
							}
						}

					}

					// Drag handling is removed, so the pickup marker cannot be moved during a
					// trip.
					mapBookCar.setOnMarkerDragListener(null);

					// Handle rental and extend rental packages.
					if (isFromApi
							&& (bookingStatusResponseModel.getStatus()
									.equalsIgnoreCase("arrived & waiting") || bookingStatusResponseModel
									.getStatus().equalsIgnoreCase("started"))) {
						// Only API-pulled updates restart the rental timer, during arrived &
						// waiting or started; broadcast updates arrive with isFromApi false and
						// leave the running countdown alone.
						manageRentalPackageTimer();
					}

				}
			}
		}
	}

	/**
	 * It set the timer for rental package time.
	 */
	public void manageRentalPackageTimer() {
		// Picks one of three displays from bookingStatusResponseModel. Free waiting time left
		// during arrived & waiting starts the free-waiting countdown. Otherwise positive remaining
		// time starts the package countdown. Otherwise the package is over: abs(remainingTime) is
		// shown, grown each second by setExtendedRentalTime, and the extend button appears. Each
		// branch first stops all timers and any pending overtime tick. Example: remaining -65000
		// shows 65 seconds and is -66000 a second later.
		long remainingTime = bookingStatusResponseModel.getRemainingTime();
		long freeWaitingTime = bookingStatusResponseModel.getFreeWaitingTime();
		if (freeWaitingTime > 0
				&& bookingStatusResponseModel.getStatus().equalsIgnoreCase(
						"arrived & waiting")) {
			removeExtendedRentalHandler();
			removeAllTimers();
			btnExtendTime.setVisibility(View.GONE);
			txtExpiryTitle.setText(activity
					.getString(R.string.msg_free_waiting_time));

			rltLayoutExtendPackage.setVisibility(View.VISIBLE);
			startFreeWaitingTimeCountDownTimer(freeWaitingTime);
		} else if (remainingTime > 0) {
			removeExtendedRentalHandler();
			removeAllTimers();
			btnExtendTime.setVisibility(View.GONE);
			txtExpiryTitle.setText(activity
					.getString(R.string.msg_rental_end));

			rltLayoutExtendPackage.setVisibility(View.VISIBLE);
			startPackageCountDownTimer(remainingTime);
		} else {
			removeExtendedRentalHandler();
			removeAllTimers();
			callRentalPackageExpireHandler();
			txtExpiryTitle.setText(activity
					.getString(R.string.msg_rental_expire));
			txtRentalTime.setText(DateUtils
					.calculateTripDurationForInvoice(Math.abs(remainingTime)));
			rltLayoutExtendPackage.setVisibility(View.VISIBLE);
			btnExtendTime.setVisibility(View.VISIBLE);
		}
	}

	// Schedules one overtime tick a second from now; manageRentalPackageTimer removes pending
	// ticks before calling this, so on that path only one tick waits at a time.
	private void callRentalPackageExpireHandler() {
		if (rentalPackageExpireHandler != null)
			rentalPackageExpireHandler.postDelayed(setExtendedRentalTime, 1000);
	}

	/**
	 *Visible booking view
	 */
	private void visibleBookingView() {
		// disconnect socket connection.
		SocketHelper.getInstance(activity).dissconnectSocket();

		// Returns the screen to booking mode. It disconnects the socket, resets the booking model,
		// timers and trip markers, and shows the car-type and book controls. It rebinds all views
		// through initView and, if a device position has been received, redraws the pickup and
		// searches nearby cars there.
		rltLayoutLocation.setVisibility(View.GONE);
		bookingStatusResponseModel = new BookingStatusResponseModel();
		rltLayoutCarDetails.setVisibility(View.VISIBLE);
		removeAllTimers();
		removeExtendedRentalHandler();

		rltLayoutExtendPackage.setVisibility(View.GONE);

		if (driverOnRouteNotificationDialog != null
				&& driverOnRouteNotificationDialog.isShowing())
			driverOnRouteNotificationDialog.dismiss();

		imgPassengerIcon.setVisibility(View.VISIBLE);
		txtInfoWindow.setVisibility(View.GONE);
		isCurrentBooking = false;
		carActiveTripMarker = null;
		passengerMarker = null;
		tripStatus = "";

		txtETA.setVisibility(View.GONE);
		txtDriverStatus.setVisibility(View.GONE);

		clearCarPins();

		txtHeader.setText(getActivity().getResources().getString(
				R.string.rental_fixed_time));
		txtAddSource.setVisibility(View.VISIBLE);

		ibtnRefresh.setVisibility(View.VISIBLE);
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnSedan.setVisibility(View.VISIBLE);
		ibtnSuv.setVisibility(View.VISIBLE);
		rltLayoutTaxi.setVisibility(View.VISIBLE);
		ibtnHatchBack.setVisibility(View.VISIBLE);
		btnBookNow.setVisibility(View.VISIBLE);
		btnCancelTrip.setVisibility(View.GONE);
		btnCallDriver.setVisibility(View.GONE);
		ibtnClearTextField.setVisibility(View.VISIBLE);

		// initView re-finds every view, replaces carMarkerList with an empty list and reattaches
		// all listeners.
		initView(fragmentView);

		((PassengerMenuActivity) getActivity())
				.setMenuTitle(0, activity.getResources().getString(
								R.string.package_rental));

		// receiverLat/receiverLng come from the location broadcast; without a received position
		// the map is left as it is.
		if (receiverLat != null && receiverLat != 0 && receiverLng != null
				&& receiverLng != 0) {
			setCurrentLocationMarker(receiverLat, receiverLng);
			showNearbyCars(receiverLat, receiverLng, carId);
		}
	}

	// hide booking views
	private void hideBookingViews() {
		// Switches to trip mode for passengers: it marks isCurrentBooking, hides pickup search and
		// car-type controls, shows the call and cancel buttons and fills the driver card.
		// Operators and business owners see no change.
		userRole = appPreferenceManager.getUserRole();
		if (!userRole.equalsIgnoreCase("operator")
				&& !userRole.equalsIgnoreCase("business owner")) {
			isCurrentBooking = true;
			if (rltLayoutLocation != null)
				rltLayoutLocation.setVisibility(View.GONE);
			clearCarPins();
			if (getActivity() != null) {
				txtInfoWindow.setVisibility(View.GONE);
				((PassengerMenuActivity) getActivity())
						.setMenuTitle(0, activity
								.getString(R.string.current_booking));
				rltLayoutTaxi.setVisibility(View.GONE);
				imgPassengerIcon.setVisibility(View.GONE);
				txtInfoWindow.setVisibility(View.GONE);

				txtHeader.setText(getActivity().getResources().getString(
						R.string.current_booking));
				txtAddSource.setVisibility(View.GONE);
				ibtnRefresh.setVisibility(View.GONE);
				ibtnRight.setVisibility(View.INVISIBLE);
				ibtnHatchBack.setVisibility(View.GONE);
				ibtnSedan.setVisibility(View.GONE);
				ibtnSuv.setVisibility(View.GONE);
				btnBookNow
						.setBackgroundResource(R.drawable.selector_book_car);
				btnBookNow.setVisibility(View.GONE);
				ibtnClearTextField.setVisibility(View.GONE);

				// An open fare calculator is dismissed together with the booking controls.
				if (dialogFareCalculator != null)
					dialogFareCalculator.dismiss();

				btnCallDriver.setVisibility(View.VISIBLE);
				btnCancelTrip.setVisibility(View.VISIBLE);

				setCarDetailLayout();
			}
		}
	}

	// Centres on the point at the current shared zoom with a north-up bearing.
	private void animateCameraOnMarker(LatLng currentLocation) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(currentLocation).zoom(zoomLevel).bearing(0).build();
		mapBookCar.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

    private class ExtendTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showExtendTimeDialog();
        }
    }

    // Shows the package detail last fetched by getRentalPackageDetailsApi; before the first detail
    // reply a tap does nothing.
    private class PackageInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (rentalPackageDetailResponseModel != null) {
                PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, rentalPackageDetailResponseModel);
                packageInfoDialog.show();
                packageInfoDialog.setCancelable(false);
            }
        }
    }

    // The taxi option sets car type 1 and refetches details for the chosen package; unlike the
    // classic and VIP options, it changes no images or fare labels.
    private class RadioTaxiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            carId = "1";
            rbTaxi.setChecked(true);
            rbClassic.setChecked(false);
            rbVip.setChecked(false);

            if (rentalPackageResponseModel != null && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class PackageBackClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hidePackageInfoList();
        }
    }

    // Goes back from the vehicle panel to the package list, so the next Next tap shows the detail
    // step again.
    private class VehicleBackClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            lnLayoutVehiclePackage.setVisibility(View.GONE);
            lnLayoutPackage.setVisibility(View.VISIBLE);

            isPackageDetailListViewed = false;
        }
    }

    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DateTimeDialog dateTimeDialog = new DateTimeDialog(activity);
            dateTimeDialog.show();
        }
    }

    // Consumes every marker tap by returning true, so the map neither opens the tapped marker's
    // info window nor moves the camera; info windows open only through showInfoWindow calls.
    private class CarMarkerOnClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.equals(pickupActiveTripMarker)) {

            } else if (marker.equals(passengerMarker)) {

            } else {
            }
            return true;
        }
    }

    // Binds every view of the layout to its field, sets up the map (traffic, marker taps, custom
    // info windows) and attaches listeners. It runs on create and again from visibleBookingView;
    // each run replaces carMarkerList with an empty list and hides the driver card and the extend
    // button.
    private void initView(View fragmentView1) {
        super.initUI(fragmentView1);
        fragmentView = fragmentView1;

        ibtnLocation.setVisibility(View.VISIBLE);

        txtHeader.setText(activity.getResources().getString(R.string.rental_fixed_time));
        txtHeader
                .setBackground(getResources().getDrawable(R.drawable.nav_bar));

        // The menu button uses this activity reference to toggle the side menu.
        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
        txtInfoWindow = (TextView) fragmentView.findViewById(R.id.txt_info_window);

        mapBookCar = ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.mapView)).getMap();

        mapBookCar.setOnMarkerClickListener(new CarMarkerOnClickListener());
        mapBookCar.setTrafficEnabled(true);
        mapBookCar.setInfoWindowAdapter(new CarInfoWindowAdapter());

        imgPassengerIcon = (ImageView) fragmentView.findViewById(R.id.img_user_map_icon);
        btnCancelTrip = (Button) fragmentView.findViewById(R.id.btn_cancel_trip);
        btnCallDriver = (Button) fragmentView.findViewById(R.id.btn_call_driver);

        btnBookNow = (Button) fragmentView.findViewById(R.id.btn_booknow);
        ibtnHatchBack = (ImageButton) fragmentView
                .findViewById(R.id.ibtn_hatchback);
        ibtnSuv = (ImageButton) fragmentView.findViewById(R.id.ibtn_suv);
        ibtnSedan = (ImageButton) fragmentView.findViewById(R.id.ibtn_sedan);
        txtDriverName = (TextView) fragmentView
                .findViewById(R.id.txt_driver_name);
        txtCarColor = (TextView) fragmentView.findViewById(R.id.txt_car_color);
        txtCarName = (TextView) fragmentView.findViewById(R.id.txt_car_name);
        txtCarNo = (TextView) fragmentView.findViewById(R.id.txt_car_number);
        imgDriver = (ImageView) fragmentView.findViewById(R.id.img_driver);

        rltLayoutCarDetails = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_cardetails);
        rltLayoutCarDetails.setVisibility(View.GONE);
        rltLayoutTaxi = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_cartype);
        ibtnMenu = (ImageButton) fragmentView.findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);

        txtAddSource = (TextView) fragmentView
                .findViewById(R.id.txt_add_source);

        ibtnRight.setVisibility(View.GONE);
        ibtnRight.setImageResource(R.drawable.btn_done);

        rltLayoutFareCalculator = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_fare_calculator);
        ibtnClearTextField = (ImageButton) fragmentView.findViewById(R.id.ibtn_clear_text_field);

        ibtnRefresh = (ImageButton) fragmentView
                .findViewById(R.id.ibtn_refresh);
        rltLayoutMapOverlay = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_map_overlay);

        carMarkerList = new ArrayList<Marker>();

        btnBookNow.setEnabled(true);
        btnBookNow.setClickable(true);
        rltLayoutLocation = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_location);
        txtETA = (TextView) fragmentView.findViewById(R.id.txt_eta);
        txtDriverStatus = (TextView) fragmentView.findViewById(R.id.txt_driver_status);
        txtCancellationTime = (TextView) fragmentView.findViewById(R.id.txt_cancellation_time);
        txtWaitingTime = (TextView) fragmentView.findViewById(R.id.txt_waiting_time);
        txtCharges = (TextView) fragmentView.findViewById(R.id.txt_charges);
        lnLayoutPackage = (LinearLayout) fragmentView.findViewById(R.id.ln_layout_package);
        lnLayoutVehiclePackage = (LinearLayout) fragmentView.findViewById(R.id.ln_layout_vehicle_package);

        ibtnClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_classic_info);
        etDateTimeValue = (EditText) fragmentView.findViewById(R.id.et_date_time_value);
        lvPackage = (ListView) fragmentView.findViewById(R.id.lv_package);

        imgPackageBack = (ImageView) fragmentView.findViewById(R.id.img_package_back);
        imgVehicleBack = (ImageView) fragmentView.findViewById(R.id.img_vehicle_back);
        rbTaxi = (RadioButton) fragmentView.findViewById(R.id.rb_taxi);
        rbClassic = (RadioButton) fragmentView.findViewById(R.id.rb_classic);
        rbVip = (RadioButton) fragmentView.findViewById(R.id.rb_vip);

        txtTaxiRentalFare = (TextView) fragmentView.findViewById(R.id.txt_taxi_rental_fare);
        txtClassicRentalFare = (TextView) fragmentView.findViewById(R.id.txt_classic_rental_fare);
        txtVipRentalFare = (TextView) fragmentView.findViewById(R.id.txt_vip_rental_fare);
        ibtnTaxiInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_taxi_info);
        ibtnClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_classic_info);
        ibtnVipInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_vip_info);

        txtVehiclePackageName = (TextView) fragmentView.findViewById(R.id.txt_vehicle_package_name);
        lnLayoutPackage.setMinimumHeight(lnLayoutVehiclePackage.getHeight());

        txtRentalTime = (TextView) fragmentView.findViewById(R.id.txt_rental_time);
        rltLayoutExtendPackage = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_extend_package);
        btnExtendTime = (Button) fragmentView.findViewById(R.id.btn_extend_time);
        txtExpiryTitle = (TextView) fragmentView.findViewById(R.id.txt_expiry_title);
        txtChargesValue = (TextView) fragmentView.findViewById(R.id.txt_charges_value);
        txtRentalChargesLabel = (TextView) fragmentView.findViewById(R.id.txt_rental_charges);

        ivRentalCar3 = (ImageView) fragmentView.findViewById(R.id.iv_rental_car_3);
        ivRentalCar2 = (ImageView) fragmentView.findViewById(R.id.iv_rental_car_2);

        ibtnRentalClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_rental_classic_info);
        ibtnRentalVIPInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_rental_vip_info);

        txtCar3 = (TextView) fragmentView.findViewById(R.id.txt_car_3);
        txtCar2 = (TextView) fragmentView.findViewById(R.id.txt_car_2);
        txtCar3WithFare = (TextView) fragmentView.findViewById(R.id.txt_car_3_with_fare);
        txtCar2WithFare = (TextView) fragmentView.findViewById(R.id.txt_car_2_with_fare);

        txtCar2RentalFare = (TextView) fragmentView.findViewById(R.id.txt_car_2_rental_fare);
        txtCar3RentalFare = (TextView) fragmentView.findViewById(R.id.txt_car_3_rental_fare);

        btnExtendTime.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapView);
        View mapView = mapFragment.getView();
        alignMyLocation(mapView);

        setListeners();

    }

    /*
     * Function for setting event listener on all the views.
     */
    private void setListeners() {
        txtAddSource.setOnClickListener(new addressTextViewClick());
        mapBookCar
                .setOnCameraChangeListener(new CameraChangedListener());

        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        btnBookNow.setOnClickListener(new NextButtonClickListener());
        // Each car-type button has its own listener objects: a click searches nearby cars of that
        // type, and a long click opens the fare calculator for it.
        ibtnHatchBack
                .setOnLongClickListener(new CarHatchbackButtonListener());
        ibtnHatchBack.setOnClickListener(new CarHatchbackButtonListener());

        ibtnSedan.setOnLongClickListener(new CarSedanButtonListener());
        ibtnSedan.setOnClickListener(new CarSedanButtonListener());

        ibtnSuv.setOnClickListener(new CarSuvButtonListener());
        ibtnSuv.setOnLongClickListener(new CarSuvButtonListener());

        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        rltLayoutMapOverlay.setOnTouchListener(new MapOverlayOnTouchListener());
        ibtnRefresh.setOnClickListener(new RefreshCarsNearbyOnClickListener());
        ibtnRefresh.setVisibility(View.VISIBLE);

        btnCancelTrip.setOnClickListener(new CancelTripOnClickListener());
        btnCallDriver.setOnClickListener(new CallDriverOnClickListener());

        ibtnLocation.setOnClickListener(new favLocationIconClick());

        etDateTimeValue.setOnClickListener(new DateTimeInputListener());

        // Scrolling near the end of the package list requests the next page.
        lvPackage.setOnScrollListener(new RentalPackageListScrollListener());

        imgVehicleBack.setOnClickListener(new VehicleBackClick());
        imgPackageBack.setOnClickListener(new PackageBackClick());
        rbTaxi.setOnClickListener(new RadioTaxiClickListener());
        rbClassic.setOnClickListener(new RadioClassicClickListener());
        rbVip.setOnClickListener(new RadioVipClickListener());

        ibtnTaxiInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnClassicInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnVipInfo.setOnClickListener(new PackageInfoClickListener());

        btnExtendTime.setOnClickListener(new ExtendTimeClickListener());
        ibtnRentalVIPInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnRentalClassicInfo.setOnClickListener(new PackageInfoClickListener());

        // Tapping a car image acts like tapping the matching radio button.
        ivRentalCar2.setOnClickListener(new RadioClassicClickListener());
        ivRentalCar3.setOnClickListener(new RadioVipClickListener());
    }

    // Fetches the credit balance without a progress bar; GetCreditApiResult stores it and updates
    // the menu entry.
    private void getCreditApi() {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Formats with pattern 00 and US symbols: at least two integer digits, no fraction, half-even
    // rounding. For example 7 gives 07, 5.7 gives 06 and 123.4 gives 123.
    public String formatFigureToTwoPlaces(double number) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
        return myFormatter.format(number);
    }

    // Starts a nearby-cars search for one type around a point, unless a trip is on screen. It
    // cancels any earlier nearby task, wipes the map and redraws the pickup through clearMapPins,
    // then GetNearbyCarsApiResultDelegate draws the cars. A null or empty type falls back to
    // carId, and a null coordinate skips the request.
    private void showNearbyCars(final Double latitude, final Double longitude, String carTypeParam) {
        canContinueSearching = true;
        if (canContinueSearching && !isCurrentBooking) {
            txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
            if (apiCallAsyncTaskGetNearbyCars != null) {
                apiCallAsyncTaskGetNearbyCars.cancel(true);
            }
            clearMapPins(latitude, longitude);
            // Fall back to the selected car type when none is given
            String carType = carId;
            if (carTypeParam != null && carTypeParam.length() != 0) {
                carType = carTypeParam;
            }
            if (latitude != null && longitude != null) {
                apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest.getNearByRentalCarsApiCallAsyncTask(latitude, longitude, activity, new GetNearbyCarsApiResultDelegate(carType), carType);
                apiCallAsyncTaskGetNearbyCars.execute(apiCallAsyncTaskGetNearbyCars);
            }
        }
        canContinueSearching = false;
    }

    /*
     * Re-centres the map after a delay; falls back to fitting the given bounds.
     */
    private void boundToMap(LatLngBounds.Builder builder) {

        // MapCenterRunnable recentres on the newest pickup one second after the cars are drawn.
        // The builder is used only on the fallback path, which calls this method again after 500
        // ms.
        try {
            new Handler().postDelayed(
                    new MapCenterRunnable(), 1000);
        } catch (Exception e) {
            new Handler().postDelayed(
                    new MapBoundRunnable(builder), 500);
        }
    }

    /**
     * Animates the camera to centre on the given location.
     */
    private void setCurrentMarkerInCenter(Double lattitude, Double longitude) {
        // The camera takes the shared zoomLevel, so the user's last zoom is kept while recentring.
        LatLng currentLatng = new LatLng(lattitude, longitude);

        float currentZoomLevel = mapBookCar.getCameraPosition().zoom;
        float animateZoom;
        if (currentZoomLevel > 11) {
            animateZoom = currentZoomLevel - 2;

        } else {
            animateZoom = currentZoomLevel;

        }
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentLatng) // Sets the center of the map to location
                .zoom(zoomLevel) // Sets the zoom
                .bearing(0).build(); // Creates a CameraPosition from the builder

        mapBookCar.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
    }


    // Removes each nearby-car marker, then lets clearMapPins wipe the map and redraw the pickup at
    // the newest pickup, or at the current one when none was picked, and finally empties the list.
    private void clearCarPins() {
        if (carMarkerList != null) {
            for (Marker marker : carMarkerList) {
                marker.remove();
            }
            if (newLatitude != null) {
                clearMapPins(newLatitude, newLongitude);
            } else {
                clearMapPins(currentLatitude, currentLongitude);
            }
            carMarkerList.clear();
        }
    }

    // Returns null when a coordinate is null; type 1 draws a taxi pin, 2 a classic pin and any
    // other value a VIP pin.
    private Marker addNearbyCabMapPins(Double latitude, Double longitude, String carType) {
        Marker marker = null;
        if (latitude != null && longitude != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            marker = mapBookCar.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(carType.equalsIgnoreCase("1") ? R.drawable.pin_taxi : (carType.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip))));
        }
        return marker;
    }

    // Straight-line estimate for info windows: the CommonUtils.distFrom result divided by 4.91744
    // gives seconds, rounded up to whole minutes. For example, 1000 gives about 203.4 seconds,
    // which is 3 min 23 s and is shown as 4 min plus the away text. Only values under one second
    // stay at 0 and use the away_1 text.
    private String calculateReachingTime(Double passengerLattitude,
                                         Double passsengerLongitude, Double carLattitude, Double carLongitude) {
        double lat1 = passengerLattitude;
        double lng1 = passsengerLongitude;
        double lat2 = carLattitude;
        double lng2 = carLongitude;
        double dist = CommonUtils.distFrom(lat1, lng1, lat2, lng2);
        double metersPerSecond = 4.91744;
        double etaInSeconds = dist / metersPerSecond;

        int min = (int) (etaInSeconds / 60);

        int sec = (int) (etaInSeconds % 60);

        String reachingTime = min + " min";

        // Round up to the next full minute
        if (sec != 0) {
            min++;
            reachingTime = min + " min";
        }

        reachingTime = reachingTime + " " + getActivity().getResources().getString(R.string.away);

        if (min == 0) {

            reachingTime = getActivity().getResources().getString(R.string.away_1);
        }

        return reachingTime;

    }

    // Each return to the screen re-creates the parser, pulls the driver location once, schedules
    // the ETA loop and resets paging, so the next package reply starts a new list.
    @Override
    public void onResume() {
        responseParser = new ResponseParser(activity);

        callDriverLocationApi();
        resetETAHandler();
        resetRentalPackageList();
        super.onResume();
    }

    // Registers the receiver for location broadcasts.
    private void registerLocationBroadCastReceiver() {
        broadCastReciver = new LocationBroadcastReceiver();
        locationBroadcastFilter = new IntentFilter("com.talleren.driver.LocationBroadcast");
        getActivity().getApplicationContext().registerReceiver(broadCastReciver, locationBroadcastFilter);
        Logger.debug("");
    }

    // First step of cancelling: the charges are fetched, then CancellationChargesApiCallResult
    // asks the passenger to confirm.
    private void getCancellationChargesApi() {
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancellationChargesApiTask(getActivity(), new CancellationChargesApiCallResult());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    // Clears the package flow after a booking is handed to the confirm screen. Both panels are
    // hidden, the step flags reset so the next Next tap shows the list again, and the date and
    // radio choices are cleared. showInfoViewCarTypeWise then changes nothing, because no radio is
    // checked.
    private void resetInputs() {
        lnLayoutPackage.setVisibility(View.GONE);
        lnLayoutVehiclePackage.setVisibility(View.GONE);
        isPackageListViewed = false;
        isPackageDetailListViewed = false;
        etDateTimeValue.setText("");
        rbClassic.setChecked(false);
        rbTaxi.setChecked(false);
        rbVip.setChecked(false);
        showInfoViewCarTypeWise();
    }

    // Looks up coordinates for place_id; GeoCodeApiCallResult then searches nearby cars there.
    private void callGeoLocationApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Runs only when isAddressLoaded is set and both arguments are non-null and non-zero. The
    // request itself sends currentLatitude/currentLongitude, which each caller here sets to the
    // same point first. locationJson is cleared because the address will no longer come from a
    // favourite.
    private void callReverseGeoLocationApi(Double currentLat, Double currentLng) {
        if (isAddressLoaded && currentLat != null && currentLng != null && currentLat != 0.0 && currentLng != 0.0) {
            locationJson = "";
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, currentLatitude, currentLongitude, new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Stops every poll, timer and handler this screen started, and removes the map fragment. The
    // five receivers were registered on the application context, so they stay active until they
    // are unregistered here.
    @Override
    public void onDestroyView() {
        if (driverLocationApiCountDownTimer != null) {
            driverLocationApiCountDownTimer.cancel();
        }
        if (requestProgressCountDownTimer != null) {
            requestProgressCountDownTimer.cancel();
        }
        if (mTripExpireHandler != null) {
            mTripExpireHandler.removeCallbacks(tripExpireRunnable);
        }
        removeMapFragment();
        unregisterLocationBroadcastReceiver();
        unregisterBroadcastReceiver();
        unregisterBroadcastReceiversTripStatus();
        unregisterReassignBookingBroadcastReceivers();
        removeETAHandler();
        removeExtendedRentalHandler();
        removeAllTimers();
        super.onDestroyView();
    }

    private void unregisterLocationBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(broadCastReciver);
    }

    // Removes the nested map fragment; any failure is only logged.
    public void removeMapFragment() {
        try {
            SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView));
            if (mapFragment != null) {
                getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Wipes the whole map, routes included, and redraws the pickup marker. This happens only when
    // no accepted or on-the-way trip is shown, since that trip's route must stay, and only for a
    // non-null, non-zero point. An empty tripStatus counts as no trip.
    private void clearMapPins(Double latitude, Double longitude) {
        if (tripStatus != null && !tripStatus.equalsIgnoreCase("accepted")
                && !tripStatus.equalsIgnoreCase("on the way")) {
            if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
                LatLng updatedLatLang = new LatLng(latitude, longitude);
                if (latitude != null && longitude != null) {
                    mapBookCar.clear();
                }
                setCurrentLocationMarker(latitude, longitude);
            }
        }
    }

    // Moves the camera to the point at the shared zoom and marks a search as running for the info
    // window. Outside a trip no marker is added here. During a trip it replaces the passenger and
    // pickup markers with a draggable passenger marker, opens its info window and, for accepted or
    // on-the-way trips, recalculates the ETA.
    private void setCurrentLocationMarker(Double latitude, Double longitude) {
        if (latitude != null && longitude != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            hideKeyboard(txtAddSource);
            ibtnLocation.setVisibility(View.VISIBLE);
            if (isCurrentBooking) {
                ibtnLocation.setVisibility(View.GONE);
                if (passengerMarker != null) {
                    passengerMarker.remove();
                }
                if (pickupActiveTripMarker != null) {
                    pickupActiveTripMarker.remove();
                }
                passengerMarker = mapBookCar.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(true));
                passengerMarker.showInfoWindow();
                mapBookCar.setOnMarkerDragListener(new PickUpPointMarkerDragListener());

                if (tripStatus != null && (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way"))) {
                    calculateETA();
                }

            }
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoomLevel).bearing(0).build();
            mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            isSearching = true;
        }
    }

    // Forwards a chosen point to the fare calculator; the dialog must already have been opened by
    // a long press on a car-type button.
    public void setLatLngDataToFareDialog(Double lat, Double lng, String address, boolean isDestination) {
        dialogFareCalculator.setLatLngDataToFareDialog(lat, lng, address, isDestination);
    }

    // Reuses one toast, so quick messages replace each other. On first use the null toast throws,
    // and the catch creates a new one.
    public void showAToast(String message) {
        try {
            singleToast.getView().isShown();
            singleToast.setText(message);
        } catch (Exception e) {
            singleToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        singleToast.show();
    }

    // Passenger-only status poll. A socket-triggered call cancels the previous poll task first;
    // timer ticks just start another one.
    public void callRequestStatusApi(boolean isSocketCall) {
        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            if (isSocketCall && requestStatusApiCallAsyncTask != null) {
                requestStatusApiCallAsyncTask.cancel(true);
            }
            requestStatusApiCallAsyncTask = AsyncTaskForRequest.getRequestStatusApiCallAsyncTask(activity, new StatusApiCallResult());
            requestStatusApiCallAsyncTask.execute(requestStatusApiCallAsyncTask);
        }
    }

    // Stops the request poll and its dialog, and shows the booking controls unless the pickup
    // field is already on screen.
    public void cancelRequestingDialogAndApi() {
        AlertDialogMessage dialogMessage = new AlertDialogMessage();
        cancelRequestProgressTimer();
        ((PassengerMenuActivity) getActivity()).setMenuTitle(0, activity.getResources().getString(R.string.current_booking));
        if (!txtAddSource.isShown()) {
            visibleBookingView();
        }
    }

    private void cancelRequestProgressTimer() {
        if (requestProgressCountDownTimer != null) {
            requestProgressCountDownTimer.cancel();
        }
        if (requestingProgressDialog != null) {
            requestingProgressDialog.dismiss();
        }
    }


    // Receives trip updates, including those rebroadcast by handleTripStatusResponse.
    private void registerBroadcastreceiversTripStatus() {
        passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
        passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
        getActivity().getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
    }

    private void unregisterBroadcastReceiversTripStatus() {
        getActivity().getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    // Cancels the current tour once the passenger has confirmed the charges dialog.
    private void TripCancelApi(String tripId) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(tripId, getActivity(), new CancelTripApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Expires an unanswered request after the 130-second wait.
    private void TripExpireApi(String tripId) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getExpireTripPassengerApiTask(tripId, getActivity(), new ExpireTripApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // A SUCCESS reply brings back the booking controls and shows a trip-cancelled notice; any
    // other reply changes nothing.
    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String msg) {
            MessageModel messageModel = responseParser.getSuccessModel(msg);
            if (messageModel != null) {
                if (messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    visibleBookingView();
                    txtETA.setVisibility(View.GONE);
                    txtDriverStatus.setVisibility(View.GONE);
                    showDialog(activity.getResources().getString(R.string.trip_cancelled), "", true);
                }
            }
        }
    }

    // Closes any earlier info or two-button dialog before showing a one-button info dialog, so at
    // most one of them is open.
    private void showDialog(String message, String tag, boolean isCancelAble) {
        dismissEarlierDialog();
        commonInfoDialog = new CommonInfoDialog(getActivity(), getActivity().getResources().getString(R.string.ok), message, tag, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancelAble);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
        if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
            commonMessageDialog.dismiss();
        }
    }

    // Yes/No dialog; its tag comes back through TwoButtonDialog to select the action.
    private void showTwoButtonDialog(String message, String tag, boolean isCancelAble) {
        dismissEarlierDialog();
        commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes), message, tag, new TwoButtonDialog());
        commonMessageDialog.show();
        commonMessageDialog.setCancelable(isCancelAble);
    }

    // Info dialogs need no follow-up action.
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String data) {

        }
    }

    // A reply carrying the call_cancel_trip tag cancels the current tour; other tags are ignored.
    public class TwoButtonDialog implements CommunicationInterface {
        @Override
        public void setCommunication(String data) {
            if (data.equalsIgnoreCase("call_cancel_trip")) {
                TripCancelApi(tourId);
            }
        }
    }


    // Fills the driver card from the car details persisted by handleTripStatusResponse; the stored
    // JSON replaces bookingStatusResponseModel. The card shows only when photo, colour and status
    // exist, the colour is not -1 and the status is past pending and assigned. A queued driver
    // shows the busy label, and when that driver becomes free the map is cleared and location,
    // route and ETA are fetched again. Any exception leaves the card as it was.
    private void setCarDetailLayout() {
        DecimalFormatSymbols dotDecimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        dotDecimalFormatSymbols.setDecimalSeparator('.');

        // Pattern 00 with US symbols prints charges as whole amounts of at least two digits; for
        // example 5.4 prints as 05.
        DecimalFormat decimalFormat = new DecimalFormat("00", dotDecimalFormatSymbols);

        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            try {
                String carDetailsDataString = appPreferenceManager.getCarDetailsData();
                if (carDetailsDataString != null && carDetailsDataString.length() > 0) {
                    Gson gson = new Gson();
                    bookingStatusResponseModel = gson.fromJson(carDetailsDataString, BookingStatusResponseModel.class);
                }
                if (bookingStatusResponseModel != null && bookingStatusResponseModel.getPhotoUrl() != null &&
                        bookingStatusResponseModel.getCarColor() != null && bookingStatusResponseModel.getStatus() != null &&
                        !bookingStatusResponseModel.getCarColor().equalsIgnoreCase("-1") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("pending")
                        && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("assigned")) {
                    if (bookingStatusResponseModel.isQueued()) {
                        txtDriverStatus.setVisibility(View.VISIBLE);
                        isDriverFree = false;
                    } else {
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
                    // Calling is disabled while the driver is still on a queued job.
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

                    String chargesLabel = activity.getString(R.string.charges) + ":  " + activity.getString(R.string.currency_name);
                    txtCharges.setText(chargesLabel + decimalFormat.format(bookingStatusResponseModel.getCharges()));

                    String strWaitTime = String.format(activity.getString(R.string.free_waiting_time_colon), bookingStatusResponseModel.getWaitingTime());
                    txtWaitingTime.setText(strWaitTime);

                    String strCancellationTime = String.format(activity.getString(R.string.cancellation_time_colon), bookingStatusResponseModel.getCancelTime());
                    txtCancellationTime.setText(strCancellationTime);


                    loadDriverImage(bookingStatusResponseModel.getPhotoUrl());

                    // The call and cancel buttons stay visible only for accepted, arrived &
                    // waiting and on the way.
                    if (!bookingStatusResponseModel.getStatus().equalsIgnoreCase("accepted") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("arrived & waiting") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("on the way")) {
                        btnCallDriver.setVisibility(View.GONE);
                        btnCancelTrip.setVisibility(View.GONE);
                    }

                    // Rental bookings show package hours and kilometres in place of a charge.
                    if (bookingStatusResponseModel.isRental()) {
                        txtRentalChargesLabel.setVisibility(View.VISIBLE);
                        txtCharges.setVisibility(View.INVISIBLE);
                        setRentalPackageValue();
                    } else {
                        txtRentalChargesLabel.setVisibility(View.GONE);
                        txtCharges.setVisibility(View.VISIBLE);
                        txtChargesValue.setText(activity.getString(R.string.currency_name) + decimalFormat.format(bookingStatusResponseModel.getCharges()));
                    }
                } else {
                    rltLayoutCarDetails.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

        }
    }

    // The photo URL is the server base and project name followed by the relative path; Picasso
    // shows a profile placeholder until the image loads.
    private void loadDriverImage(String imageUrl) {
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
        if (photoUrl != null && !photoUrl.equals("")) {
            Picasso.with(activity).load(photoUrl).placeholder(R.drawable.icon_profile).into(imgDriver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1020: place search, 4568: end of rental, 1121: favourite location
        if (requestCode == 1020) {
            locationJson = "";
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(activity, data);

                // A picked place is used only while isGooglePlaceWidget is still up from the
                // address tap. It becomes both the current and the new pickup and triggers a
                // nearby search. It fills the address and turns off reverse geocoding so the
                // chosen text is kept, and it runs the geofence check that enables or disables
                // booking.
                if (place.getLatLng() != null && isGooglePlaceWidget) {
                    LatLng requestedLatLang = place.getLatLng();
                    currentLatitude = newLatitude = requestedLatLang.latitude;
                    currentLongitude = newLongitude = requestedLatLang.longitude;

                    canContinueSearching = true;

                    if (newLongitude != null && newLatitude != null) {
                        showNearbyCars(newLatitude, newLongitude, carId);
                    }

                    txtAddSource.setText(place.getAddress());
                    isAddressLoaded = false;

                    locationJson = "";
                    sourcePlace = place.getAddress().toString();

                    callPickupGeoFencingApi(currentLatitude, currentLongitude);

                    new Handler().postDelayed(widgetFlagRunnable, 500);

                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(activity, data);
            }
            // Any result other than OK lowers the widget flag at once.
            if (resultCode != Activity.RESULT_OK) {
                isGooglePlaceWidget = false;
            }
        } else if (requestCode == 4568) {
            // Returning from the confirm screen makes the activity rebuild the rental screen.
            if (activity != null && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setRentalFragment();
            }
        } else if (requestCode == 1121) {
            favLocationProcessing(data);
        }
    }

    // Blocking Geocoder lookup, called from a worker thread by the camera listener. The first
    // result's address lines are joined with commas, so lines A and B give A, B. No result, or an
    // IOException, gives the unknown-location text.
    private String getGeoAddress(double latitude, double longitude) {
        String strAddress = activity.getResources().getString(R.string.unknown_location);
        // Create an instance to get the address
        if (getActivity() != null) {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        strAddress = "";
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            strAddress += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                strAddress += ", ";
                            }
                        }
                    } else {
                        strAddress = activity.getResources().getString(R.string.unknown_location);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                strAddress = activity.getResources().getString(R.string.unknown_location);
            } catch (Throwable e) {
                // Any other geocoder failure keeps the address built so far
            }
        }
        return strAddress;
    }

    // Takes a favourite from the location list: its JSON is kept for the confirm screen, its
    // address and point become the pickup, and nearby cars are searched there. isGooglePlaceWidget
    // is up while the marker and search are set, so the camera listener skips its own search
    // during that span. Without a LocationJson extra nothing happens.
    private void favLocationProcessing(Intent data) {
        if (activity != null && data.hasExtra("LocationJson")) {
            locationJson = data.getStringExtra("LocationJson");

            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(locationJson, FavouriteLocationModel.class);

            txtAddSource.setText(addLocationModel.getFavouriteAddress());
            isGooglePlaceWidget = true;
            sourcePlace = addLocationModel.getFavouriteAddress();
            currentLatitude = newLatitude = addLocationModel.getFavouriteLatitude();
            currentLongitude = newLongitude = addLocationModel.getFavouriteLongitude();
            setCurrentLocationMarker(addLocationModel.getFavouriteLatitude(), addLocationModel.getFavouriteLongitude());
            showNearbyCars(addLocationModel.getFavouriteLatitude(), addLocationModel.getFavouriteLongitude(), carId);
            isGooglePlaceWidget = false;
        }
    }


    // Each call reschedules itself 30 seconds later through resetETAHandler, so once started it
    // repeats until removeETAHandler; only accepted or on-the-way trips do any work. A free
    // driver's ETA is one distance request from pickup to car plus the one-minute offset; a queued
    // driver's ETA comes from two chained requests through calculateDestSourceTime. The route is
    // drawn once per isRouteDrawn reset.
    private void calculateETA() {
        resetETAHandler();
        if (tripStatus != null && driverLocationModel != null) {

            if (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way")) {

                if (driverLocationModel.isQueued()) {
                    calculateDestSourceTime(driverLocationModel.getLatitude(), driverLocationModel.getLongitude(), driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude());
                } else {
                    // Resets the offset to one minute; ETACalculateApiCallResult adds it to the
                    // returned duration.
                    eta = 1;
                    ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude(), driverLocationModel.getLatitude(), driverLocationModel.getLongitude(), activity, new ETACalculateApiCallResult());
                    apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                    apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                }

                if (!isRouteDrawn) {
                    isRouteDrawn = true;

                    if (driverLocationModel.isQueued()) {
                        startRouteDrawProcess(new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude()), new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()), true);
                        startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude()), new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude()), false);
                        destinationMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_point_icon)));
                    } else {
                        if (destinationMarker != null) {
                            destinationMarker.remove();
                        }
                        startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude()), new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()), true);
                    }

                }
            }
        }
    }


    private void resetSearchHandler() {

    }

    // Fetches the directions JSON off the main thread and hands it to ParserTask, together with
    // the flag that selects the line colour. A failed download passes an empty string, which
    // ParserTask cannot parse, so no line is drawn.
    private class DownloadTask extends AsyncTask<String, Void, String> {

        boolean isQueuedJobRoute = false;

        DownloadTask(boolean isQueuedJobRoute) {
            this.isQueuedJobRoute = isQueuedJobRoute;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask(isQueuedJobRoute);
            parserTask.execute(result);
        }
    }


    /**
     * <p>
     * Call api to calculate estimated time of arrival
     *
     * @param passengerLattitude passenger latitude
     * @param passsengerLongitude passenger longitude
     * @param driverDestLat driver destination latitutde
     * @param driverDestLong driver destiantion longitutde
     */
    private void calculateDestSourceTime(Double passengerLattitude, Double passsengerLongitude, Double driverDestLat,
                                         Double driverDestLong) {
        // Called with the driver's position and its current job destination, so the first leg
        // timed runs from the driver to that destination; ETACalculateOneTimeApiCallResult then
        // times the leg from that destination to the pickup.
        ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(passengerLattitude,
                passsengerLongitude, driverDestLat, driverDestLong, activity, new ETACalculateOneTimeApiCallResult());
        apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
        apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
    }


    /**
     * Display ETA time
     *
     * @param val eta to display, in seconds
     */
    @SuppressLint("SetTextI18n")
    private void displayETA(int val) {
        // Shows val/60 minutes plus the eta offset. For example, val 610 with eta 1 gives 10 + 1 =
        // 11 mins, and a total of exactly 1 uses the singular. When val and eta are both 0, the
        // label is shown with a blank.
        if ((val == 0) && (eta == 0)) {
            txtETA.setText(activity.getResources().getString(R.string.eta_colon) + activity.getResources().getString(R.string.blank_space));
        } else {
            String minString = " mins";
            int i = val / 60;
            if (eta != 0) {
                i += eta;
            }
            if (i == 1) {
                minString = " min";
            }
            txtETA.setVisibility(View.VISIBLE);
            txtETA.setText(activity.getResources().getString(R.string.eta_colon) + i + minString);
        }
    }

    /**
     * Reschedule the ETA runnable after 30 seconds
     */
    private void resetETAHandler() {
        if (mETAHandler != null) {
            // Removing first keeps at most one ETA run pending.
            mETAHandler.removeCallbacks(setETARunnable);
            mETAHandler.postDelayed(setETARunnable, 30000);
        }
    }

    /**
     * Remove the pending ETA runnable
     */
    private void removeETAHandler() {
        if (mETAHandler != null) {
            mETAHandler.removeCallbacks(setETARunnable);
        }
    }


    /**
     * Will start the background process to draw route on google map
     */
    private void startRouteDrawProcess(LatLng origin, LatLng dest, boolean isQueuedJobRoute) {
        // get the places url
        String url = getDirectionsUrl(origin, dest);
        // start background task to fetch the directions
        DownloadTask downloadTask = new DownloadTask(isQueuedJobRoute);
        downloadTask.execute(url);
    }

    /**
     * Get directions url from origin to destination
     *
     * @param origin start point
     * @param dest end point
     * @return url string
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        /** Origin of route */
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        /** Destination of route */
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        /** Sensor enabled */
        String sensor = "sensor=false";
        /** Building the parameters to the web service */
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        /** Output format */
        String output = "json";
        /** building the url to the web service */
        String url = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/" + output + "?" + parameters;
        // For example, origin 1.5,2.5 and destination 3.5,4.5 give
        // directions/json?origin=1.5,2.5&destination=3.5,4.5&sensor=false after the API base URL.
        return url;
    }

    /**
     * Fetching the data from web service
     *
     * @param strUrl String
     * @return data String
     * @throws IOException Exception
     */
    private String downloadUrl(String strUrl) throws IOException {
        // Reads the whole response through a buffered reader and joins lines without separators.
        // An exception during the request leaves data empty. The stream and connection are closed
        // in finally, and a failing close throws to the caller.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            /** Creating an http connection to communicate with url */
            urlConnection = (HttpURLConnection) url.openConnection();
            /** Connecting to url */
            urlConnection.connect();
            /** Reading data from url */
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            // failures return the data read so far
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }


    // Moves a view found through the map fragment's child ids to the top of its parent. The top
    // margin is the address field's height plus 50, and the right and bottom margins are 30.
    // Nothing happens when the lookup finds no view.
    private void alignMyLocation(View mapView) {
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it at the top, below the source address view
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(0, CommonUtils.getTextViewHeight(txtAddSource) + 50, 30, 30);
        }
    }

    /**
     * <p>
     * Set date time frm dialog to edit text
     *
     * @param dateTime       formatted date time value
     * @param dateTimeServer date & tme value for the server
     */
    public void setDateTime(String dateTime, String dateTimeServer) {
        // The display text goes into the field; the server value is kept in dateTimeVal and sent
        // to the confirm screen as rentalTimeLogs.
        etDateTimeValue.setText(dateTime);
        dateTimeVal = dateTimeServer;

    }

    /**
     * Call api for get rental package list
     */
    public void getPackageApi() {
        // Requests one page of packages from offset start with page size length;
        // RentalPackageApiResult appends it to the list.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRentalPackageApiCallAsyncTask(start, length,
                activity, new RentalPackageApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * reset list after apply new operation or calls
     */
    private void resetRentalPackageList() {
        // Drops the loaded packages and paging state; the next reply is treated as a first page
        // again, which also makes its first package the default selection.
        start = 0;
        loadMore = true;
        listPosition = 0;
        rentalPackageList = new ArrayList<>();
    }

    // Rebuilds the adapter over the whole list after each page and scrolls back to listPosition,
    // the item the user had reached.
    private void setAdapter() {
        if (rentalPackageList != null) {
            packageListAdapter = new RentalPackageListAdapter(activity, rentalPackageList);
            packageListAdapter.setOnPackageRadioClickListener(new PackageRadioClick());
            lvPackage.setAdapter(packageListAdapter);
            lvPackage.setSelection(listPosition);
        }
    }

    /**
     * call api for get rental package and its detail on selected package
     *
     * @param rentalFareID rental fare id
     */
    public void getRentalPackageDetailsApi(String rentalFareID) {
        // The detail depends on both the package and carId, so each car-type change fetches it
        // again.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRentalPackageDetailsApiCallAsyncTask(rentalFareID,
                carId, activity, new RentalPackageDetailsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Will display the rental package detail according to selected car type
     */
    private class RentalPackageDetailsApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            Logger.debug(result);
            // An HTML page in place of JSON is treated as a server failure and only shows a toast.
            if (result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser = new ResponseParser(activity);
                rentalPackageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(result);
                if (rentalPackageDetailResponseModel != null) {
                    showInfoViewCarTypeWise();
                }
            }
        }

    }

    /**
     * will set the car wise rental fare
     */
    private void showInfoViewCarTypeWise() {
        // Writes the package charge into the label of the checked option; with taxi or nothing
        // checked, no label changes.
        if (rbClassic.isChecked()) {
            txtCar2RentalFare.setText(String.format(activity.
                    getString(R.string.formatted_fare), rentalPackageDetailResponseModel.
                    getRentalFareDetails().getRentalCharges()));
        } else if (rbVip.isChecked()) {
            txtCar3RentalFare.setText(String.format(activity.
                    getString(R.string.formatted_fare), rentalPackageDetailResponseModel.
                    getRentalFareDetails().getRentalCharges()));
        }
    }

    /**
     * Will show rental package list after selection transparent
     */
    private void showPackageInfoList() {
        // Makes the panel visible and slides it back to its resting place over 450 ms; the detail
        // step is marked as not yet shown.
        lnLayoutPackage.setVisibility(View.VISIBLE);
        isPackageListViewed = true;
        isPackageDetailListViewed = false;
        lnLayoutPackage.animate().translationY(0).setDuration(450);
    }

    /**
     * Will hide the rental package list after selection
     */
    private void hidePackageInfoList() {
        // Slides the panel down by its own height over 450 ms; it stays VISIBLE and is only moved
        // out of place.
        isPackageListViewed = false;
        lnLayoutPackage.animate().translationY(lnLayoutPackage.getHeight()).setDuration(450);
    }

    /**
     * Will set the selected rental package response
     *
     * @param rentalPackageResponseModel rental package response object
     */
    private void setRentalPackageResponse(RentalPackageResponseModel rentalPackageResponseModel) {
        this.rentalPackageResponseModel = rentalPackageResponseModel;
    }

    // On ok, the dialog's text is sent as the extension in minutes for the current tour; nothing
    // is sent while tourId is empty.
    public class ExtendedTimeDialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String reason, String clickType) {
            if (clickType.equalsIgnoreCase("ok")) {
                if (!TextUtils.isEmpty(tourId)) {
                    callExtendedPackageApi(tourId, reason);
                }
            }
        }
    }

    /**
     * this method will be called to init the timer on rental started
     *
     * @param remainingTime remaining time for rental ride
     */
    private void startPackageCountDownTimer(long remainingTime) {
        // Ticks every second and cancels the free-waiting timer first, so only one countdown
        // writes txtRentalTime.
        if (freeWaitingCountDownTimer != null) {
            freeWaitingCountDownTimer.cancel();
        }
        rentalPackageCountDownTimer = new RentalPackageCountDownTimer(remainingTime, 1000);
        rentalPackageCountDownTimer.start();
    }

    /**
     * this method will manage the free waiting time when user arrived at pickup location
     *
     * @param freeWaitingTime free waiting time
     */
    private void startFreeWaitingTimeCountDownTimer(long freeWaitingTime) {
        // Ticks every 100 ms and cancels the package timer first.
        if (rentalPackageCountDownTimer != null) {
            rentalPackageCountDownTimer.cancel();
        }
        freeWaitingCountDownTimer = new FreeWaitingCountDownTimer(freeWaitingTime, 100);
        freeWaitingCountDownTimer.start();
    }

    /**
     * Show the dialog to extend the rental time
     */
    private void showExtendTimeDialog() {
        RentalExtendedTimeDialog rentalExtendedTimeDialog = new RentalExtendedTimeDialog(activity,
                new ExtendedTimeDialogDelegate());
        rentalExtendedTimeDialog.show();
        rentalExtendedTimeDialog.setCancelable(false);
    }


    /**
     * will init the countdown timer for rental arena
     */
    private class RentalPackageCountDownTimer extends CountDownTimer {
        public RentalPackageCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * When the package ends, the remaining time is set to 0 and an overtime tick is posted on
         * a new handler. The first tick moves 0 to -1000, and manageRentalPackageTimer then shows
         * the overtime.
         */
        @Override
        public void onFinish() {
            bookingStatusResponseModel.setRemainingTime(0L);
            rentalPackageExpireHandler = new Handler();
            callRentalPackageExpireHandler();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // The extend button appears once 15 minutes (900000 ms) or less remain.
            if (millisUntilFinished <= 900000) {
                btnExtendTime.setVisibility(View.VISIBLE);
            }
            // Splits the milliseconds into hours, leftover minutes and leftover seconds; for
            // example, 3725000 gives 01:02:05.
            txtRentalTime.setText("" + String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS
                            .toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

        }
    }

    /**
     * will init the countdown timer for free waiting time
     */
    private class FreeWaitingCountDownTimer extends CountDownTimer {
        public FreeWaitingCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Free waiting is over: its time is zeroed, so manageRentalPackageTimer moves on to
            // the package countdown or to overtime.
            bookingStatusResponseModel.setFreeWaitingTime(0L);
            manageRentalPackageTimer();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            txtRentalTime.setText("" + String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS
                            .toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        }
    }

    /**
     * This method will call extended time api
     *
     * @param tourID        tour id value
     * @param timeInMinutes extended time value in minutes
     */
    public void callExtendedPackageApi(String tourID, String timeInMinutes) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getExtendedPackageApiTask(tourID, timeInMinutes,
                activity, new ExtendedApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * This method shows the rental package information of the current booking
     */
    public void showPackageInfo() {
        // Builds a package detail from the current booking's rental fields, each turned into text,
        // and shows it in the same dialog used before booking.
        RentalPackageDetailModel rentalPackageDetailModel = new RentalPackageDetailModel();
        RentalPackageDetailResponseModel rentalPackageDetailResponseModel = new RentalPackageDetailResponseModel();

        rentalPackageDetailModel.setRentalAdditionalKilometerCharges("" + bookingStatusResponseModel.getRentalAdditionalKilometerCharges());
        rentalPackageDetailModel.setRentalAdditionalMinuteCharges("" + bookingStatusResponseModel.getRentalAdditionalMinuteCharges());
        rentalPackageDetailModel.setRentalHours("" + bookingStatusResponseModel.getRentalHours());
        rentalPackageDetailModel.setRentalKilometer("" + bookingStatusResponseModel.getRentalKilometer());
        rentalPackageDetailModel.setRentalCharges("" + bookingStatusResponseModel.getRentalCharges());
        rentalPackageDetailModel.setCarTypeId("" + bookingStatusResponseModel.getCarTypeId());

        rentalPackageDetailResponseModel.setRentalFareDetails(rentalPackageDetailModel);

        PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, rentalPackageDetailResponseModel);
        packageInfoDialog.show();
        packageInfoDialog.setCancelable(false);
    }

    private class PackageRadioClick implements RentalPackageListAdapter.PackageRadioClickListener {

        @Override
        public void onPackageRadioSelection(RentalPackageResponseModel rentalPackageResponseModel) {
            setRentalPackageResponse(rentalPackageResponseModel);
        }
    }

    // Removes any pending overtime tick, so the next timer choice starts clean.
    private void removeExtendedRentalHandler() {
        if (rentalPackageExpireHandler != null) {
            rentalPackageExpireHandler.removeCallbacks(setExtendedRentalTime);
        }
    }

    /**
     * set the rental package value i.e. hours and kilometer
     */
    private void setRentalPackageValue() {
        // Needs both hours and kilometres. The hours are formatted by
        // DateUtils.calculateRentalDuration and shown with the kilometres through
        // format_hour_km_new_line.
        String rentalHours = bookingStatusResponseModel.getRentalHours();
        String rentalKM = bookingStatusResponseModel.getRentalKilometer();

        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            String rentalTimeOnMin = DateUtils.calculateRentalDuration(rentalHours, activity);
            //set the selected rental package
            txtChargesValue.setText(String.format(activity.getString(R.string.format_hour_km_new_line), rentalTimeOnMin,
                    rentalKM));
        }
    }

    /*
        * Remove all timers
        */
    private void removeAllTimers() {
        if (rentalPackageCountDownTimer != null) {
            rentalPackageCountDownTimer.cancel();
        }
        if (freeWaitingCountDownTimer != null) {
            freeWaitingCountDownTimer.cancel();
        }
    }

    /**
     * This method calls the pickup geofencing api for the given location
     *
     * @param latitude  pickup latitude value
     * @param longitude pickup longitude value
     */
    private void callPickupGeoFencingApi(double latitude, double longitude) {
        // Skipped when either coordinate is zero; the reply enables or disables the book button.
        if (latitude != 0.0 && longitude != 0) {
            locationJson = "";
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getPickupGeoFencingApi(activity, latitude, longitude,
                    new PickupGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * This class is used to process result of geofencing check
     */
    private class PickupGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // Status 200 allows booking. Any other status disables the button and shows the first
            // server message. A reply that parses to null disables it without a message.
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(result, MessageModel.class);
            if (messageModel == null) {
                btnBookNow.setEnabled(false);
                btnBookNow.setClickable(false);
                btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            } else if (messageModel.getStatusCode() == 200) {
                btnBookNow.setEnabled(true);
                btnBookNow.setClickable(true);
                btnBookNow.setBackgroundResource(R.drawable.selector_book_car);
            } else {
                btnBookNow.setEnabled(false);
                btnBookNow.setClickable(false);
                btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Will register the reassign booking receiver
     */
    private void registerReassignBookingBroadcastreceivers() {
        passengerReassignCurrentBookingBroadcastReceiver = new PassengerReassignCurrentBookingBroadcastReceiver();
        passengerReassignCurrentBookingIntentFilter = new IntentFilter("com.talleren.driver.PassengerReassignCurrentBookingBroadcast");
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().getApplicationContext().registerReceiver(passengerReassignCurrentBookingBroadcastReceiver,
                    passengerReassignCurrentBookingIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(passengerReassignCurrentBookingBroadcastReceiver,
                    passengerReassignCurrentBookingIntentFilter);
        }
    }

    /**
     * Will unregister the reassign booking receiver
     */
    private void unregisterReassignBookingBroadcastReceivers() {
        getActivity().getApplicationContext().unregisterReceiver(passengerReassignCurrentBookingBroadcastReceiver);
    }

    /**
     * Shows the driver on route dialog when the current booking is reassigned
     */
    private class PassengerReassignCurrentBookingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reassigned booking replaces any open driver-on-route dialog with one built from
            // the new booking status.
            userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
                BookingStatusResponseModel bookingStatusResponseModel = responseParser.getBookingStatusResponse(currentBookingJson);
                if (bookingStatusResponseModel != null) {
                    if (driverOnRouteNotificationDialog != null) {
                        driverOnRouteNotificationDialog.cancel();
                        driverOnRouteNotificationDialog.dismiss();
                    }
                    driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(activity, bookingStatusResponseModel);
                    driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    driverOnRouteNotificationDialog.show();
                }
            }
        }
    }

    // Opens the package info of an ongoing rental only when the booking carries rental hours.
    private class OngoingTripPackageInfoClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            if (bookingStatusResponseModel != null &&
                    !TextUtils.isEmpty(bookingStatusResponseModel.getRentalHours())) {
                showPackageInfo();
            }

        }
    }

    private class RadioClassicClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Classic sets car type 2, swaps the images and fare labels to the classic side and
            // fetches the details again; the VIP listener mirrors this with type 3.
            carId = "2";
            ivRentalCar2.setSelected(true);
            ivRentalCar2.setFocusable(true);
            ivRentalCar2.setImageResource(R.drawable.img_rental_car_2_selected);
            ivRentalCar3.setImageResource(R.drawable.img_rental_car_3);
            ivRentalCar3.setSelected(false);
            ivRentalCar3.setFocusable(false);

            txtCar2.setVisibility(View.VISIBLE);
            txtCar2RentalFare.setVisibility(View.VISIBLE);
            txtCar2WithFare.setVisibility(View.GONE);

            txtCar3.setVisibility(View.GONE);
            txtCar3RentalFare.setVisibility(View.GONE);
            txtCar3WithFare.setVisibility(View.VISIBLE);

            ibtnRentalClassicInfo.setVisibility(View.VISIBLE);
            ibtnRentalVIPInfo.setVisibility(View.GONE);

            rbTaxi.setChecked(false);
            rbClassic.setChecked(true);
            rbVip.setChecked(false);
            if (rentalPackageResponseModel != null &&
                    !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class RadioVipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            carId = "3";
            ivRentalCar3.setSelected(true);
            ivRentalCar3.setFocusable(true);

            ivRentalCar2.setSelected(false);
            ivRentalCar2.setFocusable(false);
            ivRentalCar2.setImageResource(R.drawable.img_rental_car_2);
            ivRentalCar3.setImageResource(R.drawable.img_rental_car_3_selected);

            txtCar2.setVisibility(View.GONE);
            txtCar2RentalFare.setVisibility(View.GONE);
            txtCar2WithFare.setVisibility(View.VISIBLE);

            txtCar3.setVisibility(View.VISIBLE);
            txtCar3RentalFare.setVisibility(View.VISIBLE);
            txtCar3WithFare.setVisibility(View.GONE);

            ibtnRentalClassicInfo.setVisibility(View.GONE);
            ibtnRentalVIPInfo.setVisibility(View.VISIBLE);

            rbTaxi.setChecked(false);
            rbClassic.setChecked(false);
            rbVip.setChecked(true);

            if (rentalPackageResponseModel != null &&
                    !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class RentalPackageApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            Logger.debug(result);
            if (result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity
                        , activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser = new ResponseParser(activity);
                RentalPackageListResponseModel tempModel = responseParser.getRentalPackageResponseModel(result);

                // A null fare list ends paging. Otherwise paging continues, and the first item of
                // the first page becomes the selected package.
                ArrayList<RentalPackageResponseModel> tempModels = tempModel.getRentalFareLists();

                if (tempModels == null) {
                    loadMore = false;
                } else {
                    loadMore = true;
                    if (start == 0 && !tempModels.isEmpty()) {
                        rentalPackageResponseModel = tempModel.getRentalFareLists().get(0);
                    }

                    // An empty first page disables booking with a toast. Any other page is
                    // appended and the adapter rebuilt, which adds nothing for an empty later
                    // page.
                    if (tempModels.size() == 0 && start == 0) {
                        Toast.makeText(activity, R.string.no_rental_msg, Toast.LENGTH_LONG).show();
                        btnBookNow.setEnabled(false);
                        btnBookNow.setClickable(false);
                        btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
                    } else {
                        btnBookNow.setEnabled(true);
                        btnBookNow.setClickable(true);
                        btnBookNow.setBackgroundResource(R.drawable.selector_book_car);

                        rentalPackageList.addAll(tempModels);
                        setAdapter();
                    }
                }
            }
        }
    }

    private class RentalPackageListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The end is near when the item after the first visible one, plus the visible count,
            // passes the total. A new page is requested only when at least 10 items arrived since
            // start. For example, with start 0 and 10 items, start becomes 10; if that page brings
            // 4, then 14 minus 10 is 4 and loading stops.
            int nextPosition = firstVisibleItem + 1;
            if ((nextPosition + visibleItemCount) > (totalItemCount)) {
                if (rentalPackageList != null) {
                    // Load the next page once at least a full page of new items has arrived
                    if (loadMore && rentalPackageList.size() - start > 9) {
                        listPosition = nextPosition;
                        start = rentalPackageList.size();
                        getPackageApi();
                        loadMore = false;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private class ETACalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // Reads the first element of the first row and shows its duration through displayETA.
            // A top-level ZERO_RESULTS or INVALID_REQUEST shows an error toast, and any parse or
            // index failure is ignored, which leaves the last ETA on screen.
            String status;

            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(result, DistanceResponseModel.class);

                status = distanceResponseModel.getStatus();
                if (status.equalsIgnoreCase("ZERO_RESULTS") || status.equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {

                            displayETA(distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue());
                        }
                    }

                }

            } catch (Exception e) {

            }
        }
    }

    private class ETACalculateOneTimeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // First leg of a queued driver's ETA. The duration in seconds becomes minutes in eta:
            // values of 1 or less become 1 and larger ones are divided by 60, so 900 gives 15 and
            // 30 gives 0. Whenever the top-level status is usable, it then times the leg from the
            // driver's job destination to the pickup, and ETACalculateApiCallResult adds the two.
            String status;

            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(result, DistanceResponseModel.class);

                status = distanceResponseModel.getStatus();
                if (status.equalsIgnoreCase("ZERO_RESULTS") || status.equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {
                            eta = distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue();
                            if (eta > 1) {
                                eta = eta / 60;
                            } else {
                                eta = 1;
                            }
                        }
                    }
                    //  Calculate ETA
                    ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude(), driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude(), activity, new ETACalculateApiCallResult());
                    apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                    apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                }

            } catch (Exception e) {

            }
        }
    }

    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        boolean isQueuedJobRoute = false;

        ParserTask(boolean isQueueJob) {
            isQueuedJobRoute = isQueueJob;
        }

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            // Parses the directions JSON on a worker thread into routes, each a list of lat/lng
            // maps; any failure returns null, so nothing is drawn.
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Builds a polyline for each route, but only the last one built is added, at width 5.
            // The isQueuedJobRoute leg is red; the others use color_green_btn_press.
            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            // Traversing through all the routes
            MarkerOptions markerOptions = new MarkerOptions();
            if (result != null) {
                if (!result.isEmpty()) for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(5);
                    if (!isQueuedJobRoute) {
                        if (activity != null)
                            lineOptions.color(activity.getResources().getColor(R.color.color_green_btn_press));
                    } else {
                        lineOptions.color(Color.RED);
                    }
                }
            }

            if (lineOptions != null) {
                mapBookCar.addPolyline(lineOptions);
            }
        }
    }

    private class ExtendedApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // A positive remaining time means the extension went through. The server's waiting,
            // package and remaining times replace the local ones, free waiting is zeroed, and
            // manageRentalPackageTimer starts the package countdown again. Other replies change
            // nothing.
            ExtendedRentalResponseModel extendedRentalResponseModel = responseParser.getExtendedRentalResponseModel(result);

            if (extendedRentalResponseModel != null && extendedRentalResponseModel.getRemainingTime() > 0) {
                Toast.makeText(activity, extendedRentalResponseModel.getMessage(), Toast.LENGTH_SHORT).show();
                removeExtendedRentalHandler();
                bookingStatusResponseModel.setArrivedAndWaitingTime(extendedRentalResponseModel.getArrivedAndWaitingTime());
                bookingStatusResponseModel.setPackageTimeInMillis(extendedRentalResponseModel.getPackageTimeInMillis());
                bookingStatusResponseModel.setRemainingTime(extendedRentalResponseModel.getRemainingTime());
                bookingStatusResponseModel.setFreeWaitingTime(0);
                manageRentalPackageTimer();
            }
        }
    }

    private class favLocationIconClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Started on the activity with request code 1121; the 1121 case in onActivityResult
            // handles it through favLocationProcessing.
            isGooglePlaceWidget = true;
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, 1121);
        }
    }

    private class StatusApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String resultResponse) {

            // Handles each request-status poll. A business 400 error, or a pending status, ends
            // the wait with the no-car dialog. Accepted stores the booking, re-arms the arrival
            // dialogs, stops the poll, shows the driver-on-route dialog and pulls the driver
            // location to switch to the trip view.
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation
            } else {
                responseParser.setToShowErrorDailog(false);
                BookingStatusResponseModel bookingStatusResponseTemp = responseParser.getBookingStatusResponse(resultResponse);
                if (bookingStatusResponseTemp == null) {
                    MessageModel errorModel = responseParser.getErrorModel(resultResponse);
                    if (errorModel != null) {
                        if (errorModel.getType().equals("ERROR-BUSSINESS")) {
                            if (errorModel.getStatusCode() == 400) {
                                if (requestingProgressDialog != null) {
                                    requestingProgressDialog.dismiss();
                                }
                                AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
                                if (noCarNotificationDialog != null) {
                                    noCarNotificationDialog.cancel();
                                }
                                noCarNotificationDialog = new NoCarNotificationDialog(activity);
                                noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                noCarNotificationDialog.show();
                                cancelRequestProgressTimer();
                            }
                        }
                    }
                } else {
                    if (bookingStatusResponseTemp.getStatus() != null) {
                        if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase("accepted")) {
                            flagWaiting = true;
                            flagOnTheWay = true;
                            bookingStatusResponseModel = bookingStatusResponseTemp;
                            Logger.debug("Driver Details: " + new Gson().toJson(bookingStatusResponseModel));
                            cancelRequestProgressTimer();
                            if (driverOnRouteNotificationDialog != null) {
                                driverOnRouteNotificationDialog.cancel();
                            }
                            driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(activity, bookingStatusResponseModel);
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
    }

    /**
     * Shows the requesting dialog and starts polling the request status
     */
    private class RequestSuccessBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A new request hides the driver card, restarts the 10-second status poll and shows a
            // requesting dialog that cannot be cancelled. It also arms the 130-second expiry
            // check; removing the earlier post first keeps only one check armed.
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation

            } else {
                if (rltLayoutCarDetails != null) {
                    rltLayoutCarDetails.setVisibility(View.GONE);
                }
                if (requestProgressCountDownTimer != null) {
                    requestProgressCountDownTimer.cancel();
                }
                requestProgressCountDownTimer = new RequestProgressCountDownTimer(999999999999999999L, 10000);
                requestProgressCountDownTimer.start();
                requestingProgressDialog = new ProgressDialog(activity);
                requestingProgressDialog.setMessage(getActivity().getResources().getString(R.string._requesting));
                requestingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                requestingProgressDialog.setCancelable(false);
                requestingProgressDialog.setCanceledOnTouchOutside(false);
                requestingProgressDialog.show();
                mTripExpireHandler.removeCallbacks(tripExpireRunnable);
                mTripExpireHandler.postDelayed(tripExpireRunnable, 130000L);

            }
        }
    }

    private class ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String resultResponse) {

            // Whatever the reply, the global tour id is cleared and the waiting UI closed. Status
            // code 201 brings back the booking controls with the no-car dialog; any other status
            // code pulls the driver location to show the current state.
            ExpireResponseModel messageModel = responseParser.getExpireResponseModel(resultResponse);
            ApplicationController.CURRENT_TOUR_ID = "";
            cancelRequestingDialogAndApi();
            if (messageModel != null) {
                if (messageModel.getStatusCode() != null) {
                    if (messageModel.getStatusCode().equalsIgnoreCase("201")) {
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
     * Passenger current booking status receiver.
     * It updates the driver details and the trip status views.
     */

    private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation

            } else {
                // The same JSON is parsed as a driver location and as a booking status; non-null
                // car and driver fields of the booking status are merged into the stored booking
                // model.
                String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
                DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(currentBookingJson);
                BookingStatusResponseModel bookingStatusResponseTemp = responseParser.getBookingStatusResponse(currentBookingJson);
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
                    bookingStatusResponseModel.setDriverNumber(bookingStatusResponseTemp.getDriverNumber());
                }
                if (bookingStatusResponseTemp.getRating() != null) {
                    bookingStatusResponseModel.setRating(bookingStatusResponseTemp.getRating());
                }

                if (driverLocationModel != null) {
                    if (driverLocationModel.getStatus() != null) {
                        String status = driverLocationModel.getStatus();
                        // Pending and new go through handleTripStatusResponse without being
                        // rebroadcast.
                        if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("new")) {
                            handleTripStatusResponse(currentBookingJson, false);
                        }
                        // Accepted and on the way show the cancellation-time, waiting-time and ETA
                        // labels; every other status hides them together with the call and cancel
                        // buttons.
                        if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("on the way")) {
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

                        // Accepted re-arms both one-time dialogs.
                        if (status.equalsIgnoreCase("accepted")) {
                            flagWaiting = true;
                            flagOnTheWay = true;
                        }

                        // The first arrived & waiting after arming starts the rental timer and
                        // shows the arrival dialog, with the passenger's first name in place of
                        // passengerName.
                        if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase("arrived & waiting") && flagWaiting) {
                            flagWaiting = false;
                            String rentalRatePerMinute = String.valueOf(bookingStatusResponseTemp.getPerMinuteFare());
                            manageRentalPackageTimer();
                            showDialog(activity.getResources().getString(R.string.rental_arrived_waiting_msg).replace("passengerName", appPreferenceManager.getFirstName()), "", true);
                        }
                        if (status.equalsIgnoreCase("passenger unavailable")) {
                        }

                        // The first on the way shows its dialog once and re-arms the arrival
                        // dialog.
                        if (status.equalsIgnoreCase("on the way") && flagOnTheWay) {
                            flagOnTheWay = false;
                            flagWaiting = true;
                            showDialog(activity.getResources().getString(R.string.on_the_way_msg).replace("passengerName", appPreferenceManager.getFirstName()), "", true);
                        }
                    }

                }


            }
        }
    }

    private class PickUpPointMarkerDragListener implements GoogleMap.OnMarkerDragListener {
        @Override
        public void onMarkerDragStart(Marker pickupPointMarker) {
            txtAddSource.setText("");
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // No Operation
        }

        @Override
        public void onMarkerDragEnd(Marker pickupPointMarker) {
            // The dropped point becomes both the current and the new pickup. The address is
            // cleared, the pickup redrawn and geocoded again, and nearby cars are searched, a
            // search that showNearbyCars skips while isCurrentBooking is set.
            isAddressLoaded = true;
            passengerMarker = pickupPointMarker;
            LatLng position = pickupPointMarker.getPosition();
            currentLatitude = newLatitude = position.latitude;
            currentLongitude = newLongitude = position.longitude;

            txtAddSource.setText("");
            clearCarPins();
            setCurrentLocationMarker(newLatitude, newLongitude);
            callReverseGeoLocationApi(newLatitude, newLongitude);
            showNearbyCars(newLatitude, newLongitude, carId);
        }
    }

    /**
     * Receives the device location updates
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignored during a trip. The received position is kept in receiverLat/receiverLng.
            // While a place search has set no new point, only the current coordinates follow the
            // device. Otherwise the map recentres on the stored current pickup, which this
            // broadcast does not change, the first broadcast presses refresh once, and the address
            // is looked up again.
            if (!isCurrentBooking) {
                receiverLat = Double.valueOf(intent.getStringExtra("latitude"));
                receiverLng = Double.valueOf(intent.getStringExtra("longitude"));

                if (isPlaceSearch && (newLatitude == null && newLongitude == null)) {
                    currentLatitude = Double.valueOf(intent.getStringExtra("latitude"));
                    currentLongitude = Double.valueOf(intent.getStringExtra("longitude"));
                } else {

                    if (currentLatitude != null && currentLongitude != null) {
                        currentLatForDestScreen = currentLatitude;
                        currentLngForDestScreen = currentLongitude;
                    }

                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                    if (isFirstTimeNearByCalled) {
                        ibtnRefresh.performClick();
                        isFirstTimeNearByCalled = false;
                    }
                    callReverseGeoLocationApi(currentLatitude, currentLongitude);
                }
            }
        }
    }

    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition pos) {
            // Every camera change records the zoom. Outside a trip and a place search, moving the
            // centre more than 200 m from the stored pickup makes the centre the new pickup,
            // starts a nearby search and geocodes it on a worker thread. The address is applied on
            // the UI thread only if the pickup is still that point, so a slow lookup from an older
            // move does not overwrite a newer one.
            zoomLevel = pos.zoom;
            if (!isGooglePlaceWidget && !isCurrentBooking) {
                if (txtAddSource != null) {
                    txtAddSource.clearFocus();
                    hideKeyboard(txtAddSource);
                }
                if (currentLatitude != null && currentLongitude != null) {
                    LatLng midLatLng = mapBookCar.getCameraPosition().target;
                    Location locationA = new Location("locationA");
                    locationA.setLatitude(currentLatitude);
                    locationA.setLongitude(currentLongitude);
                    Location locationB = new Location("locationB");
                    locationB.setLatitude(midLatLng.latitude);
                    locationB.setLongitude(midLatLng.longitude);

                    float distance = locationA.distanceTo(locationB);

                    // Only search again once the map center has moved more than 200 meters
                    if (distance > 200) {
                        canContinueSearching = true;
                        currentLatitude = newLatitude = midLatLng.latitude;
                        currentLongitude = newLongitude = midLatLng.longitude;
                        txtAddSource.setText(activity.getResources().getString(R.string.searching));
                        isGooglePlaceWidget = false;
                        locationJson = "";
                        showNearbyCars(newLatitude, newLongitude, carId);
                        final double geoLat = newLatitude;
                        final double geoLng = newLongitude;
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String geoAddress = getGeoAddress(geoLat, geoLng);
                                    Log.i("qwert", "passed to geo address" + String.valueOf(geoLat) + " " + String.valueOf(geoLng));
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!firstTime && geoLat == newLatitude && geoLng == newLongitude) {
                                                    if (txtAddSource != null) {
                                                        sourcePlace = geoAddress;
                                                        txtAddSource.setText(sourcePlace);
                                                        txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                                                    }
                                                }
                                                firstTime = false;
                                            }
                                        });
                                    }
                                }
                            }).start();

                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
    }

    private class ClearTextFieldOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtAddSource.setText("");
        }
    }

    /**
     * Gets the Reverse geocode Api call result.
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // Marks isIgnore and shows the first formatted address as the pickup text; no parse or
            // no result shows the unknown-location text, which the Next button rejects.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            isIgnore = true;
            if (geoCodeModel == null) {
                txtAddSource.setText(getActivity().getResources().getString(R.string.unknown_location));
                return;
            }
            sourcePlace = txtAddSource.getText().toString();
            if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                sourcePlace = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getFormattedAddress();
                txtAddSource.setText(sourcePlace);
            } else {
                txtAddSource.setText(getActivity().getResources().getString(R.string.unknown_location));
            }
        }
    }

    /**
     * Gets the Geocode Api call result.
     */
    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // Takes the first result's location as the new pickup and searches nearby cars there;
            // the current point and the marker are left unchanged.
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel == null || geoCodeModel.getResultGeoCodeList() == null
                    || geoCodeModel.getResultGeoCodeList().isEmpty()) {
                return;
            }
            newLatitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLat();
            newLongitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLng();
            if (newLongitude != null && newLatitude != null) {
                showNearbyCars(newLatitude, newLongitude, carId);
            }
        }
    }

    /**
     * Menu button listener
     */
    private class MenuButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            slidingFragmentActivity.toggle();

        }
    }

    /**
     * Next button listener: shows the package list, then the package details,
     * then opens the rental booking confirmation.
     */
    private class NextButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Three taps lead to booking. The first shows the package list, the next shows the
            // vehicle and package detail for the selected package, and the last, with a car option
            // and a date chosen, opens the confirm screen. Each step first needs a network and a
            // real pickup text, one that is not empty, unknown or searching. Exceptions are
            // swallowed and leave the step unchanged.
            try {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                    return;
                }
                hideKeyboard(txtAddSource);

                if (txtAddSource.getText().toString().trim().equalsIgnoreCase("") || txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location)) || txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {
                    showDialog(activity.getResources().getString(R.string.pickup_unknown), "", true);
                } else {
                    if (!isPackageListViewed) {
                        // show Rental package list
                        if (rentalPackageList != null) {
                            showPackageInfoList();
                        }
                    } else {
                        // Final step: with a package selected, a car option checked and a
                        // non-empty date, the pickup, car type, package JSON and times go to the
                        // confirm screen for the user's role with request code 4568.
                        if (isPackageListViewed && isPackageDetailListViewed && rentalPackageResponseModel != null) {
                            if (rbTaxi.isChecked() || rbClassic.isChecked() || rbVip.isChecked()) {
                                // date and time must be entered
                                String dateTime = etDateTimeValue.getText().toString();
                                if (!TextUtils.isEmpty(dateTime)) {
                                    // A pickup that was never moved falls back to the current
                                    // point.
                                    if (newLatitude == null) {
                                        newLatitude = currentLatitude;
                                    }
                                    if (newLongitude == null) {
                                        newLongitude = currentLongitude;
                                    }
                                    sourcePlace = txtAddSource.getText().toString();
                                    // The driver fields are zeroed and isDriverEngaged is false
                                    // here, so the eta and driver-destination extras below are not
                                    // added.
                                    currentLatForDestScreen = driverLat = 0.0;
                                    currentLngForDestScreen = driverLng = 0.0;
                                    isDriverEngaged = false;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("pickUpPlace", sourcePlace);
                                    bundle.putString("pickUpLatitude", newLatitude + "");
                                    bundle.putString("pickUpLongitude", newLongitude + "");
                                    bundle.putString("currentLatitude", currentLatForDestScreen + "");
                                    bundle.putString("currentLongitude", currentLngForDestScreen + "");
                                    bundle.putString("carId", carId);
                                    bundle.putDouble("driverLocationLat", driverLat);
                                    bundle.putDouble("driverLocationLng", driverLng);
                                    bundle.putBoolean("isDriverEngaged", isDriverEngaged);
                                    if (isDriverEngaged) {
                                        bundle.putLong("eta", 0);
                                        bundle.putDouble("driverDestLat", 0);
                                        bundle.putDouble("driverDestLng", 0);
                                    }
                                    // The favourite JSON goes along only when the pickup came from
                                    // a favourite.
                                    if (locationJson != null && locationJson.length() > 0)
                                        bundle.putString("PickupLocationJson", locationJson);

                                    bundle.putString("rentalTimeLogs", dateTimeVal);
                                    bundle.putString("rentalFareID", rentalPackageDetailResponseModel.getRentalFareDetails().getRentalFareId());
                                    bundle.putString("pickUpTime", etDateTimeValue.getText().toString());
                                    bundle.putString("rentalCharges", rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges());

                                    bundle.putString("rentalPackageJson", new Gson().toJson(rentalPackageDetailResponseModel));

                                    // Inputs are reset before leaving, so coming back starts at
                                    // the package list again.
                                    resetInputs();
                                    ApplicationController.CURRENT_TOUR_ID = "";
                                    if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                                        Intent intent = new Intent(activity, ConfirmRentalBookingActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivityForResult(intent, 4568);
                                    } else {
                                        // open activity to confirm rental booking package
                                        Intent intent = new Intent(activity, OperatorConfirmRentalBookingActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivityForResult(intent, 4568);
                                    }
                                    return;
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.empty_date_time), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // show toast for empty rental choosen
                                Toast.makeText(activity, activity.getString(R.string.empty_rental_car), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Detail step: shows the hours and kilometres of the selected package and
                        // swaps the list for the vehicle panel. It replays the checked car
                        // option's click, or classic when none is checked, so carId and the
                        // package detail match the current choice.
                        if (!isPackageDetailListViewed && rentalPackageResponseModel != null) {
                            // show Rental package details list
                            if (!TextUtils.isEmpty(rentalPackageResponseModel.getRentalHours()) && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalKilometer())) {
                                txtVehiclePackageName.setText(DateUtils.calculateRentalDuration(rentalPackageResponseModel.getRentalHours(), activity) + "\n" +
                                        String.format(activity.getString(R.string.format_hours_km), rentalPackageResponseModel.getRentalKilometer()));
                            }
                            lnLayoutVehiclePackage.setVisibility(View.VISIBLE);
                            lnLayoutPackage.setVisibility(View.GONE);
                            if (!rbClassic.isChecked() && !rbVip.isChecked()) {
                                rbClassic.performClick();
                            }
                            if (rbClassic.isChecked()) {
                                rbClassic.performClick();
                            }
                            if (rbVip.isChecked()) {
                                rbVip.performClick();
                            }
                            isPackageDetailListViewed = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Refresh button listener: shows the nearby cars of the selected car type.
     */
    private class RefreshCarsNearbyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Acts only when a car-type button is selected. It maps hatchback to 2, sedan to 3 and
            // anything else to 1, then searches at the newest pickup, or at the current one.
            if (ibtnSedan.isSelected() || ibtnHatchBack.isSelected() || ibtnSuv.isSelected()) {

                // to set car id according to car type selection
                if (carMarkerList != null) {
                    clearCarPins();
                }
                carId = "1";
                if (ibtnHatchBack.isSelected()) {
                    carId = "2";
                } else if (ibtnSedan.isSelected()) {
                    carId = "3";
                } else {
                    carId = "1";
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
     * Sedan button listener: a click shows nearby sedans, a long click opens the fare calculator.
     */
    private class CarSedanButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            Logger.debug("Sedan Button on Click");
            // Booking is disabled until the nearby search finds cars of the new type; a non-empty
            // result enables the button again.
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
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

        @Override
        public boolean onLongClick(View v) {
            // The fare calculator gets type 3 and the current point; returning true consumes the
            // long press, so the click listener does not fire as well.
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  3, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();

            return true;
        }
    }

    /**
     * SUV button listener: a click shows nearby SUVs, a long click opens the fare calculator.
     */
    private class CarSuvButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            // Same flow as the sedan listener, with type 1.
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

        @Override
        public boolean onLongClick(View v) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(true);
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  1, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();

            return true;
        }
    }

    /**
     * Hatchback button listener: a click shows nearby hatchbacks, a long click opens the fare calculator.
     */
    private class CarHatchbackButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            // Same flow as the sedan listener, with type 2.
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

        @Override
        public boolean onLongClick(View v) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(true);
            ibtnSuv.setSelected(false);
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  2, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();
            return true;
        }
    }

    /**
     * Cancellation Charges Api CallResult
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * Shows the charges message in a Yes/No dialog tagged call_cancel_trip; TwoButtonDialog
         * cancels the trip on that tag.
         */
        @Override
        public void apiCallResult(String result) {
            // get cancellation model
            ChargesModel chargesModel = responseParser.getChargesModel(result);
            if (chargesModel != null) {
                showTwoButtonDialog(chargesModel.getMessage(), "call_cancel_trip", true);
            }
        }
    }

    /**
     * Cancel trip button listener.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getCancellationChargesApi();
        }
    }

	/**
	 * handling marker info window
	 */
	private class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
		@Override
		public View getInfoWindow(Marker marker) {
			// Replaces the whole info window with item_min_reached holding one text, chosen in
			// this order: minutes from car to pickup for the pickup marker before the trip starts;
			// the running-trip text once started; the pending text for pending or new; minutes
			// between pickup and car when both trip markers exist; for the passenger marker,
			// minutes to the first car in carMarkerList or a searching or no-cars text; minutes
			// from the passenger marker to any other marker; otherwise the pickup-unknown text.
			View view = null;
			String reachingTime = "";
			if (marker.equals(pickupActiveTripMarker)
					&& carActiveTripMarker != null
					&& !"started".equalsIgnoreCase(tripStatus)) {

				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						carActiveTripMarker.getPosition().latitude,
						carActiveTripMarker.getPosition().longitude);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int) CommonUtils.dpTopx(50, activity));
					txtReachingTime.setText(reachingTime);
				}

			}
			else if (tripStatus != null
					&& tripStatus.equalsIgnoreCase("started")) {
				reachingTime = getActivity().getResources().getString(
						R.string._running_trip);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}

			}
			else if (tripStatus != null
					&& (tripStatus.equalsIgnoreCase("pending")
							||  tripStatus.equalsIgnoreCase("new"))) {
				reachingTime = getActivity().getResources().getString(
						R.string.request_pending);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else if(pickupActiveTripMarker != null && carActiveTripMarker != null){
				// calculate reaching time
				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						carActiveTripMarker.getPosition().latitude,
						carActiveTripMarker.getPosition().longitude);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else if (marker.equals(passengerMarker) && passengerMarker != null) {


				if(carMarkerList != null && !carMarkerList.isEmpty()) {
					LatLng firstMarkerPosition =  carMarkerList.get(0).getPosition();


					reachingTime = calculateReachingTime(
							passengerMarker.getPosition().latitude,
							passengerMarker.getPosition().longitude,
							firstMarkerPosition.latitude,
							firstMarkerPosition.longitude);


					if (getActivity() != null) {

						view = getActivity().getLayoutInflater().inflate(
								R.layout.item_min_reached, null);
						TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
						txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
						txtReachingTime.setText(reachingTime);
					}
				}
				else {
					if(isSearching) {
						reachingTime = getActivity().getResources().getString(
								R.string.searching);
					}
					else {
						reachingTime = getActivity().getResources().getString(
								R.string.no_cars);
					}

					if (getActivity() != null) {

						view = getActivity().getLayoutInflater().inflate(
								R.layout.item_min_reached, null);
						TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
						txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
						txtReachingTime.setText(reachingTime);
					}
				}
			}
			else if(passengerMarker != null){

				reachingTime = calculateReachingTime(
						passengerMarker.getPosition().latitude,
						passengerMarker.getPosition().longitude,
						marker.getPosition().latitude,
						marker.getPosition().longitude);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else {
				reachingTime = getActivity().getResources().getString(
						R.string.pickup_unknown);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			
			return view;
		}


		@Override
		public View getInfoContents(Marker marker) {
			// Used only when getInfoWindow returns null; returning null here then leaves the map's
			// default window.
			return null;
		}

	}

	private class MapCenterRunnable implements Runnable {

		@Override
		public void run() {

			// Centres on the newest pickup, or on the current one when none was picked.
			if (newLatitude != null) {

				setCurrentMarkerInCenter(newLatitude, newLongitude);

			} else {
				setCurrentMarkerInCenter(
						currentLatitude, currentLongitude);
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

    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult (String result) {

            // Only when both parsers accept the reply, the balance is rounded up to whole units
            // (12.1 becomes 13) and stored along with the raw JSON. Passengers also see it in menu
            // item 4.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            final Gson gson = new Gson();


            CreditModel creditModel = gson.fromJson(result, CreditModel.class);

            if (creditModel != null && responseParser.getCreditBalanceModel(result) != null) {

                appPreferenceManager.setCreditDetailsData(result);


                int creditBalance = (int) Math.ceil(creditModel.getCredit());


                appPreferenceManager.setCreditBalance("" + creditBalance);

                if(activity instanceof PassengerMenuActivity)
                {
                    if(appPreferenceManager.getUserRole()
                            .equalsIgnoreCase("passenger")){
                        ((PassengerMenuActivity) activity).setMenuTitle(4,
                                activity.getResources()
                                        .getString(R.string.talleren_credits)+"    "+activity.getResources()
                                        .getString(R.string.currency_name)+new AppPreferenceManager(activity)
                                        .getCreditBalance());
                    }

                }
            }

        }
    }


	/**
	 * get current car location
	 */
	private class GetNearbyCarsApiResultDelegate implements
			ApiCallAsyncTaskDelegate {

		private String carTypeId;

		private GetNearbyCarsApiResultDelegate(String carId) {

			carTypeId = carId;
		}

		@Override
		public void apiCallResult(String result) {
			Logger.debug("Nearby Cars--->"+result);
			final ArrayList<NearbyCarsModel> nearbyCarsList = responseParser
					.getNearbyCarsModel(result);

			// A non-empty reply reselects the button of the searched type and keeps the first
			// car's position. If that car's driver is not free, it also keeps the driver's eta and
			// job destination.
			if (nearbyCarsList != null && !nearbyCarsList.isEmpty()) {

				if(carTypeId.equals("1")){
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}else if(carTypeId.equals("2")){
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}else{
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}

				isSearching = false;
				
				try {

					driverLat =  Double.parseDouble(nearbyCarsList.get(0).getLatitude());
					driverLng =  Double.parseDouble(nearbyCarsList.get(0).getLongitude());

					if(!nearbyCarsList.get(0).getDriverStatus().equalsIgnoreCase("free")){
						eta = nearbyCarsList.get(0).getEta();
						driverDestLat = nearbyCarsList.get(0).getDestinationLatitude();
						driverDestLng = nearbyCarsList.get(0).getDestinationLongitude();
						isDriverEngaged = true;
					}
					else{
						isDriverEngaged = false;
					}
				} catch (Exception e1) {

				}
				
				// After the reverse, the first car in the reply becomes the last marker, which is
				// the one the ETA request below targets.
				Collections.reverse(nearbyCarsList);

				if (carMarkerList != null) {
					clearCarPins();
				}
                // Cars were found, so booking is enabled again.
                btnBookNow.setEnabled(true);
                btnBookNow.setClickable(true);
				btnBookNow.setBackgroundResource(R.drawable.selector_book_car);


				if(newLatitude != null){
					setCurrentLocationMarker(newLatitude, newLongitude);
				}
				else{
					setCurrentLocationMarker(currentLatitude, currentLongitude);
				}

				for (NearbyCarsModel nearbyCarsModel : nearbyCarsList) {
					Marker carMarker = addNearbyCabMapPins(Double.parseDouble(nearbyCarsModel.getLatitude()),
							Double.parseDouble(nearbyCarsModel.getLongitude()), carTypeId);
					if (carMarker != null) {
						carMarkerList.add(carMarker);
					}
				}

				// Bounds of all car markers are collected for boundToMap, which recentres on the
				// pickup after one second.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				for (final Marker marker : carMarkerList) {
					builder.include(marker.getPosition());
				}

				boundToMap(builder);

				// The ETA request runs from the newest pickup to the first car in the reply, or to
				// its job destination when that driver is engaged.
				if(!carMarkerList.isEmpty()) {
					ApiCallAsyncTask apiCallAsyncTaskCalculateETA;
					if(!isDriverEngaged) {
						apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(newLatitude, newLongitude, carMarkerList.get(carMarkerList.size() - 1).getPosition().latitude,
										carMarkerList.get(carMarkerList.size() - 1).getPosition().longitude,
										activity, new ETANearByApiCallResult());
					}
					else{
						apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(newLatitude, newLongitude, driverDestLat,
										driverDestLng, activity,
										new ETANearByApiCallResult());
					}
					apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
					apiCallAsyncTaskCalculateETA
							.execute(apiCallAsyncTaskCalculateETA);
				}

			} else {

				// No cars: the type's button is still reselected, the list is emptied, the pickup
				// is redrawn and the info text says no cars; the book button keeps its current
				// state.
				if(carTypeId.equals("1")){
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}else if(carTypeId.equals("2")){
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}else{
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}

				isSearching = false;

				if (carMarkerList != null && !carMarkerList.isEmpty()) {
					carMarkerList.clear();
				}
				setCurrentLocationMarker(newLatitude, newLongitude);

				txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));

			}

		}
	}
	/**
	 * api call for distance calculate
	 */
	private class ETANearByApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String response) {

			// Adds the duration of element 0 once per element to a start of 1 second, then
			// converts to whole minutes; one element of 300 s gives 301 / 60 = 5. An engaged
			// driver adds eta / 60000, so 120000 adds 2 minutes. Zero minutes uses the away_1
			// text. Errors and ZERO_RESULTS elements leave the text unchanged.
			final Gson gson = new Gson();

			try {

				DistanceResponseModel distanceResponseModel = gson
						.fromJson(response,
								DistanceResponseModel.class);

				if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") 
						|| distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.error_occured),
							Toast.LENGTH_LONG).show();

				} else {
					
					if(distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() == null || distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")){
						return;
					}

					int totalTime = 1;

					for (int i = 0; i < distanceResponseModel.getRows().get(0)
							.getElements().size(); i++) {
						totalTime = totalTime
								+ distanceResponseModel.getRows().get(0)
										.getElements().get(0).getDuration().getValue();
					}

					// seconds to minutes
					totalTime = totalTime / 60;
					
					if(eta > 0 && isDriverEngaged){
						totalTime = totalTime + (int)(eta/1000/60);
					}


					String reachingTime = totalTime + " minutes "
							+ getActivity().getResources().getString(R.string.away);

					if (totalTime == 0) {
						reachingTime = getActivity().getResources().getString(
								R.string.away_1);
					}
					
					txtInfoWindow.setText(reachingTime);
				}

			} catch (Exception exception) {

			}

		}

	}
    /**
     * handle call driver click
     */
    private class CallDriverOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if(bookingStatusResponseModel != null ){
                if(bookingStatusResponseModel.getDriverNumber() != null && !bookingStatusResponseModel.getDriverNumber().equalsIgnoreCase("")){
                    // ACTION_CALL dials immediately and needs the CALL_PHONE permission, which the
                    // tap asks for while it is not granted. A null or empty driver number shows a
                    // dialog instead.
                    if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
                        return;
                    }
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+bookingStatusResponseModel.getDriverNumber()));
                    activity.startActivity(callIntent);
                }else{
                    showDialog(activity.getResources().getString(R.string.driver_number_unavailable),"",false);
                }

            }


        }
    }
	private class ApiErrorOkButtonListener implements
			AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {

		}

	}
    /**
     * handle click of address field
     */
    private class addressTextViewClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
    	
            try {
                  // The widget flag is raised before launching, so onActivityResult accepts the
                  // place and the camera listener holds off its search; reverse geocoding is
                  // turned off so it does not replace the chosen text. The intent is started from
                  // the fragment with code 1020, so the result returns to this fragment.
                  isGooglePlaceWidget = true;
                  txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                  isAddressLoaded = false;
        
                  Intent intent = new PlaceAutocomplete.IntentBuilder(1)
                        .build(activity);
                  startActivityForResult(intent, 1020);


            } catch (GooglePlayServicesRepairableException e) {
                // If Play services are missing or need repair, the flag is lowered and an error
                // toast is shown.
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                isGooglePlaceWidget = false;
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }
        }
    }

	private class MapOverlayOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			// Any touch on the overlay pauses camera follow for 10 seconds, each touch restarting
			// the pause, and opens the car's info window; returning false lets the touch reach the
			// map below.
			if (focusOnCarCountDownTimer != null) {
				focusOnCarCountDownTimer.cancel();
			}
			focusOnCar = false;
			
			focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(10000,10000);
			focusOnCarCountDownTimer.start();

			if (carActiveTripMarker != null) {
				carActiveTripMarker.showInfoWindow();
			}

			switch (event.getAction()) {

			default:
				return false;
			}

		}
	}
}
