package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talleren.R;
import com.talleren.adapter.RentalPackageListAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.GPSTracker;
import java.util.ArrayList;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class RentalFragment extends AbstractFragment {

  private Activity activity;
  private View view;
  public String tourId;
  private String place_id = "", userRole;
  private long eta;
  // Three zero-padded two-digit fields, for example the values 1, 5 and 9 format as "01:05:09".
  private static final String FORMAT = "%02d:%02d:%02d";
  private ArrayList<Marker> carMarkerList;
  private SlidingFragmentActivity slidingFragmentActivity;
  private boolean flagWaiting = false, flagOnTheWay = true, isDriverEngaged = false;
  private String tripStatus = "";
  private boolean isPlaceSearch, isSearching = true;
  private String placeToSearch, dateTimeVal;
  private String sourcePlace;
  private Handler mTripExpireHandler;
  private ApiCallAsyncTask requestStatusApiCallAsyncTask, apiCallAsyncTaskPlaceSearch,
      apiCallAsyncTaskGetNearbyCars;
  private Double driverLat, driverLng, receiverLat, receiverLng, currentLatitude,
      currentLongitude, currentLatForDestScreen, currentLngForDestScreen, newLatitude, newLongitude;
  private Button btnBookNow, btnCallDriver, btnCancelTrip, btnExtendTime;
  private Toast singleToast;
  private NoCarNotificationDialog noCarNotificationDialog;
  private boolean focusOnCar = true;
  private Marker destinationMarker, carActiveTripMarker, pickupActiveTripMarker;
  public ProgressDialog requestingProgressDialog;
  private BookingStatusResponseModel bookingStatusResponseModel;
  private Handler mETAHandler;
  private boolean firstTime = false, canContinueSearching = false, isGooglePlaceWidget = false,
      isAddressLoaded = false;
  private double driverDestLat, driverDestLng;
  private float zoomLevel = 16f;
  private String locationJson = "";
  private CommonMessageDialog commonMessageDialog;
  private CommonInfoDialog commonInfoDialog;
  private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
private boolean isETACalled = false;
  private boolean isRouteDrawn = false;
  private boolean isDriverFree = true;
  private boolean isIgnore;
  private DriverLocationModel driverLocationModel;
  private IntentFilter socketStatusIntentFilter, requestProcessIntentFilter;
  private SocketStatusBroadcastReceiver socketStatusBroadcastReceiver;
  private RequestSuccessBroadcastReceiver requestSuccessBroadcastReceiver;
  private ImageButton ibtnRentalClassicInfo, ibtnRentalVIPInfo;

  private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
  private IntentFilter passengerCurrentBookingStatusIntentFilter;
  private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
  private RequestProgressCountDownTimer requestProgressCountDownTimer;
  private LocationBroadcastReceiver broadCastReciver;
  private IntentFilter locationBroadcastFilter;

  private View fragmentView;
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
  private RentalPackageCountDownTimer rentalPackageCountDownTimer;
  private FreeWaitingCountDownTimer freeWaitingCountDownTimer;
  private String carId;
  private Handler mSeacrhNearByCarsHandler;
  private boolean isFirstTimeNearByCalled = true;
  private PassengerReassignCurrentBookingBroadcastReceiver passengerReassignCurrentBookingBroadcastReceiver;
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

  private ArrayList<RentalPackageResponseModel> rentalPackageList;
  private RentalPackageResponseModel rentalPackageResponseModel;
  private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;
  private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
  private TextView txtRentalTime, txtRentalChargesLabel;
  private Marker passengerMarker;
  private Handler rentalPackageExpireHandler;
  private ImageView imgPassengerIcon;
  private ImageButton ibtnClearTextField;
  private boolean isPackageListViewed;
  private RentalPackageListAdapter packageListAdapter;
  private boolean isPackageDetailListViewed;
  private ImageButton ibtnRefresh;
  private int start = 0;
  private boolean loadMore = true;
  private int listPosition = 0;
  private int length = 10;

  // Fires the expire call only while the requesting dialog is still showing; if the dialog is null
  // or already dismissed, the run does nothing.
  private Runnable tripExpireRunnable = new Runnable() {

    @Override
    public void run() {
      if (requestingProgressDialog != null && requestingProgressDialog.isShowing()) {
        TripExpireApi(ApplicationController.CURRENT_TOUR_ID);
      }
    }
  };

  // Clears the place-widget flag and hides the keyboard; posting it lets the flag stay set until
  // the runnable runs.
  private Runnable widgetFlagRunnable = new Runnable() {

    @Override
    public void run() {
      isGooglePlaceWidget = false;
      hideKeyboard(rltLayoutLocation);
    }
  };

  private Runnable setETARunnable = new Runnable() {

    @Override
    public void run() {
      calculateETA();
    }
  };

  // Grows the magnitude of the remaining time by one second and keeps its sign, for example 5000
  // becomes 6000, -3000 becomes -4000 and 0 becomes 1000, then lets manageRentalPackageTimer
  // refresh the display.
  private Runnable setExtendedRentalTime = new Runnable() {

    @Override
    public void run() {
      long remainingTime = bookingStatusResponseModel.getRemainingTime();
      long totalRemainingTimeLeft;
      // move the remaining time one second further away from zero
      if (remainingTime >= 0L) {
        totalRemainingTimeLeft = remainingTime + 1000L;
      } else {
        totalRemainingTimeLeft = remainingTime - 1000L;
      }
      bookingStatusResponseModel.setRemainingTime(totalRemainingTimeLeft);
      manageRentalPackageTimer();
    }
  };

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
    ibtnHatchBack.setSelected(true);

    mTripExpireHandler = new Handler();
    rentalPackageExpireHandler = new Handler();
    userRole = appPreferenceManager.getUserRole();
    String menuTitle = ((PassengerMenuActivity) getActivity()).getTitle(0);
    String currentBookingJson = ((PassengerMenuActivity) getActivity()).currentBookingJson;
    // The booking is restored from the activity's stored JSON only when the menu title is exactly
    // "CURRENT_BOOKING" and that JSON is not null.
    if (menuTitle != null && menuTitle.equals("CURRENT_BOOKING")) {
      if (currentBookingJson != null) {
        handleTripStatusResponse(currentBookingJson, false);
      }
    }
    // Set before addDefaultMaker, which passes carId to showNearbyCars for the first nearby-car
    // search.
    carId = "2";
    addDefaultMaker();

    registerBroadcastReceiver();
    registerBroadcastreceiversTripStatus();
    registerReassignBookingBroadcastreceivers();
    ((PassengerMenuActivity) getActivity()).callCarFareApiTask();
    // The Maps API throws a SecurityException here unless location permission has already been
    // granted.
    mapBookCar.setMyLocationEnabled(true);
    mapBookCar.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

      @Override
      public boolean onMyLocationButtonClick() {

        isAddressLoaded = true;
        isGooglePlaceWidget = false;
        locationJson = "";
        txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
        addCurrentMarker();
        zoomLevel = 16f;
        // Returning false keeps the map's default behaviour of moving the camera to the device
        // location.
        return false;
      }
    });
    bookingStatusResponseModel = new BookingStatusResponseModel();
    // Both low-credit flags are reset before getCreditApi runs, so results from an earlier screen
    // do not carry over.
    new AppPreferenceManager(activity).setLowCreditStatus(false);
    new AppPreferenceManager(activity).setIsLowCreditUpdate(false);
    getCreditApi();
    getPackageApi();
    mETAHandler = new Handler();
    return view;
  }

  // Unlike addDefaultMaker, this places no location marker. The coordinates are stored only after
  // showNearbyCars returns, so if it throws the previous coordinates stay in place.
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
        // Retries through addDefaultMaker after 2 seconds. A null location shows a toast and does
        // not retry.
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

  // Stores the coordinates before drawing and searching, so they are set even when a later step
  // throws. On an exception the method calls itself again after 2 seconds.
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

  private void registerBroadcastReceiver() {

    socketStatusBroadcastReceiver = new SocketStatusBroadcastReceiver();
    socketStatusIntentFilter =
        new IntentFilter("com.talleren.driver.SocketStatusBroadcast");
    // Registered on the application context, so unregisterBroadcastReceiver must use the same
    // context. An unmatched unregister throws IllegalArgumentException.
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

  private class SocketStatusBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      userRole = appPreferenceManager.getUserRole();

      // Operators and business owners never start or stop driver-location polling. The role is
      // read again on every broadcast.
      if (!(userRole.equalsIgnoreCase("operator")) && !(userRole.equalsIgnoreCase("business owner"))) {
        boolean isSocketConnected =
            intent.getBooleanExtra("SOCKET_BROADCAST_STATUS", false);

        // A connected socket stops the polling timer. A disconnected socket starts it only when
        // PassengerMenuActivity allows it.
        if (isSocketConnected) {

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

  private void startDriverLocationApiCountDownTimer() {

    // Cancelling the old timer first keeps only one poll loop running. Without it, each disconnect
    // broadcast would add another loop.
    if (driverLocationApiCountDownTimer != null) {
      driverLocationApiCountDownTimer.cancel();
    }

    // Acts as an endless 10-second poll. 99999999999999 ms is about 3,170 years, so onFinish is
    // never reached in practice. CountDownTimer also ticks once at start, so the first poll is
    // immediate.
    driverLocationApiCountDownTimer = new DriverLocationApiCountDownTimer(99999999999999L, 10000);
    driverLocationApiCountDownTimer.start();

  }

  private class DriverLocationApiCountDownTimer extends CountDownTimer {

    public DriverLocationApiCountDownTimer(long startTime, long interval) {

      super(startTime, interval);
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

  // ETA and driver status are hidden before each poll. They stay hidden if the response carries no
  // active tour.
  public void callDriverLocationApi() {
    txtETA.setVisibility(TextView.GONE);
    txtDriverStatus.setVisibility(TextView.GONE);

    ApiCallAsyncTask apiCallAsyncTask =
        AsyncTaskForRequest.getDriverLocationApi(activity, new DriverLocationApiCallResult());

    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  private class DriverLocationApiCallResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(String result) {
      DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(result);

      if (driverLocationModel != null) {

        // An empty tour id or "-1" means there is no active tour, and the screen is left
        // unchanged. Any other id is handled as a live trip status.
        if (!TextUtils.isEmpty(driverLocationModel.getTourId())
            && !driverLocationModel.getTourId().trim().equalsIgnoreCase("-1")) {

          // update UI now
          handleTripStatusResponse(result, true);

        }
      }
    }
  }

  // Ticks are ignored. When the timer finishes, the camera follows the car again and animates to
  // it if its marker exists.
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

  // Polls the request status on every tick. onFinish does nothing, so polling simply stops when
  // the time runs out.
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
}
