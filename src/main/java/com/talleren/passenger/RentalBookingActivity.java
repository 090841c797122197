/*
 * Runs the passenger's rental booking screen: a map centred on a pickup point that shows nearby
 * cars of the chosen type, plus a three-step flow (package, car type, pickup time) that hands
 * everything to ConfirmRentalBookingActivity. Once a booking exists, the same screen switches to
 * tracking mode. That mode is driven by polling timers for the driver-location and request-status
 * APIs and by app-wide broadcasts for location, socket state, request progress and trip status,
 * which funnel into handleTripStatusResponse and the current-booking receiver. Those callbacks
 * share mutable fields such as newLatitude/currentLatitude, tripStatus, isCurrentBooking and the
 * marker references. Receivers are registered on the application context in onCreate and
 * unregistered in onDestroy, and onResume creates the responseParser that many API callbacks read.
 */
package com.talleren.passenger;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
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
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DateTimeDialog;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.DirectionsJSONParser;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageListResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.permissions.AppPermission;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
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

import org.json.JSONObject;

/**
 * Works in two modes switched by visibleBookingView and hideBookingViews: booking mode, where the
 * map drives the pickup point and nearby-car search, and current-booking mode, where
 * isCurrentBooking is true and the map tracks the driver.
 */
public class RentalBookingActivity extends AbstractFragmentActivity {
	
	//Fields
	private Activity activity;
	/**
	 * Polls the request-status API every 10 seconds after a ride request goes out;
	 * RequestSuccessBroadcastReceiver starts it and cancelRequestProgressTimer stops it.
	 */
	private RequestProgressCountDownTimer requestProgressCountDownTimer; 
	/**
	 * Single toast reused by showAToast so repeated messages replace each other instead of
	 * queueing.
	 */
	private Toast singleToast;
	private GoogleMap mapBookCar;
	private LocationBroadcastReceiver broadCastReciver;
	private NoCarNotificationDialog noCarNotificationDialog;
	/**
	 * Nearby-car pins currently on the map; GetNearbyCarsApiResultDelegate fills it in reversed
	 * response order and clearCarPins empties it.
	 */
	private ArrayList<Marker> carMarkerList;
	private ArrayList<PredictionModel> predictionList;
	/**
	 * Trip id taken from the latest driver-location response; TwoButtonDialog passes it to the
	 * cancel API.
	 */
	public String tourId;
	/**
	 * Server-format pickup time stored by setDateTime and sent to the confirm screen as
	 * rentalTimeLogs.
	 */
	private String dateTimeVal;
	private FareCalculatorDialog dialogFareCalculator;
	/**
	 * newLatitude/newLongitude hold the chosen pickup point, currentLatitude/currentLongitude the
	 * reference point for the camera's 200 m move check, receiverLat/receiverLng the last
	 * broadcast device location, and currentLatForDestScreen the value handed to the confirm
	 * screen.
	 */
	private Double currentLatForDestScreen,currentLngForDestScreen,newLatitude,newLongitude,currentLatitude,currentLongitude,receiverLat,receiverLng;
	private Double driverLat,driverLng;
	private CommonMessageDialog commonMessageDialog;
	private CommonInfoDialog commonInfoDialog;
	/**
	 * tripStatus starts empty, meaning no active trip; locationJson is non-empty only after a
	 * favourite location is picked and is then forwarded as PickupLocationJson.
	 */
	private String placeToSearch,sourcePlace,carId,place_id="",userRole,locationJson="",tripStatus = "";
	/**
	 * isGooglePlaceWidget suppresses the camera listener while an address comes from a picker,
	 * isAddressLoaded gates reverse geocoding, isCurrentBooking selects tracking mode,
	 * isRouteDrawn makes calculateETA draw routes once, and isSearching picks the info window's
	 * placeholder text.
	 */
	private boolean isSearching=true,isGooglePlaceWidget = false,isAddressLoaded=false,firstTime=false,isCurrentBooking = false,isRouteDrawn=false;
    private boolean isIgnore;
	private IntentFilter locationBroadcastFilter;
	private IntentFilter passengerCurrentBookingStatusIntentFilter;
	private SocketStatusBroadcastReceiver socketStatusBroadcastReceiver;
	private IntentFilter socketStatusIntentFilter;
	private IntentFilter requestProcessIntentFilter;
	private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch,apiCallAsyncTaskGetNearbyCars,requestStatusApiCallAsyncTask;
	private DriverLocationModel driverLocationModel;
	private	BookingStatusResponseModel bookingStatusResponseModel;
	private Marker carActiveTripMarker,passengerMarker,pickupActiveTripMarker,destinationMarker;
	private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
	/**
	 * Tracks the user's last camera zoom so programmatic camera moves keep it; the my-location
	 * button resets it to 16.
	 */
	private float zoomLevel = 16;
	private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
	private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
	private boolean isDriverEngaged = false;
	/**
	 * Destination of a busy nearby driver, used as the end point of the nearby ETA request when
	 * isDriverEngaged is true.
	 */
	private double driverDestLat,driverDestLng;
	/**
	 * mTripExpireHandler runs tripExpireRunnable and mETAHandler runs setETARunnable;
	 * mSeacrhNearByCarsHandler is only created here.
	 */
	private Handler mSeacrhNearByCarsHandler,mTripExpireHandler,mETAHandler;
	/**
	 * flagWaiting, flagOnTheWay and flagStarted make the current-booking receiver show each status
	 * dialog once per transition rather than on every broadcast.
	 */
	private boolean flagWaiting = false;
	private boolean flagOnTheWay = false;
	private boolean flagStarted = false;
	private boolean isETACalled = false;
	/**
	 * Set from three places: the first nearby car (ETANearByApiCallResult divides it by 1000 and
	 * 60), ETACalculateOneTimeApiCallResult (whole minutes), and calculateETA (1 for a non-queued
	 * driver); displayETA adds it to its minute count unchanged.
	 */
	private long 	eta;
	/**
	 * While false, driver-location updates do not move the camera; MapOverlayOnTouchListener
	 * clears it and FocusOnCarCountDownTimer restores it.
	 */
	private boolean focusOnCar = true;
	private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
	public ProgressDialog requestingProgressDialog;
	/**
	 * loadMore blocks overlapping package page requests, isFirstTimeNearByCalled makes the first
	 * location broadcast trigger a refresh, and isDriverFree remembers whether the assigned driver
	 * was last seen queued.
	 */
	private boolean loadMore = true,isFirstTimeNearByCalled = true,isDriverFree = true;
	/**
	 * List index restored by setAdapter after a new page is appended, so the list does not jump to
	 * the top.
	 */
	private int listPosition = 0;

	//UI Components	
	private TextView txtAddSource,txtDriverName,txtCarColor,txtCarName,txtCarNo,txtETA,txtDriverStatus,txtWaitingTime,txtCancellationTime,
	txtCharges,txtInfoWindow,txtTaxiRentalFare,txtClassicRentalFare,txtVipRentalFare,txtVehiclePackageName;
	private ImageButton ibtnMenu,ibtnClearTextField,ibtnRefresh;
	private Button btnCallDriver,btnCancelTrip,btnBookNow;
	private RelativeLayout rltLayoutCarDetails,rltLayoutTaxi,rltLayoutFareCalculator,rltLayoutMapOverlay,rltLayoutLocation;
	private EditText etDateTimeValue;
	public ImageButton ibtnSedan,ibtnHatchBack,ibtnSuv;
	private ImageView imgDriver,imgPassengerIcon,ibtnClassicInfo, ibtnTaxiInfo,ibtnVipInfo,imgPackageBack,imgVehicleBack;
	/**
	 * Set and cleared inside showNearbyCars and set by the camera and place handlers;
	 * showNearbyCars sets it to true before testing it.
	 */
	private boolean canContinueSearching =false;
	private boolean isPlaceSearch = false;
	private RadioButton rbTaxi,rbClassic,rbVip;
	/**
	 * Step flags for NextButtonOnClickListener: the first is set when the package list is shown,
	 * the second when the vehicle panel is shown.
	 */
	private boolean isPackageListViewed,isPackageDetailListViewed;
	private ListView lvPackage;
	private RentalPackageListAdapter packageListAdapter;
	private LinearLayout lnLayoutPackage,lnLayoutVehiclePackage;
	private ArrayList<RentalPackageResponseModel> rentalPackageList;
	/**
	 * Paging window for the package API: start is the offset of the next page and length its size.
	 */
	private int start = 0;
	private int length = 10;
	/**
	 * Package picked in the list; it defaults to the first entry of the first page and supplies
	 * the rental fare id for the details request.
	 */
	private RentalPackageResponseModel rentalPackageResponseModel;
	/**
	 * Fare details for the chosen package and car type; its rental fare id and charges go to the
	 * confirm screen.
	 */
	private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;



	/**
	 * Sets up the view, receivers and map before any location work, because addDefaultMaker and
	 * the receivers read mapBookCar and the text views that initView creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_rental);
		activity=this;
		registerLocationBroadCastReceiver();
		activity=this;
		isRouteDrawn =false;
		initView();
		setStatusBar();
		isAddressLoaded = true;
		txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
		mSeacrhNearByCarsHandler = new Handler();
		// Hatchback is pre-selected to match carId "2" below, which is the same mapping
		// RefreshCarsNearbyOnClickListener uses.
		ibtnHatchBack.setSelected(true);
		mTripExpireHandler = new Handler();
		userRole = appPreferenceManager.getUserRole();
		carId = "2";
		addDefaultMaker();
		registerBroadcastReceiver();
		registerBroadcastreceiversTripStatus();
		// Returning false from the button listener keeps the map's default behaviour of moving the
		// camera to the device location after the listener re-runs the address and nearby search.
		mapBookCar.setMyLocationEnabled(true);
		mapBookCar.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

			@Override
			public boolean onMyLocationButtonClick() {
				isAddressLoaded = true;
				isGooglePlaceWidget = false;
				locationJson = "";
				txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
				addCurrentMarker(); 
				zoomLevel = 16.0f;
				return false;
			}
		});
		bookingStatusResponseModel = new  BookingStatusResponseModel();
		// Resets both low-credit flags in preferences each time the screen is created.
		new AppPreferenceManager(activity).setLowCreditStatus(false);
		new AppPreferenceManager(activity).setIsLowCreditUpdate(false);
		// Requests the first page of packages (start 0, length 10); the result appends to
		// rentalPackageList, which onResume creates.
		getPackageApi();
		mETAHandler = new Handler();
	}
	/**
	 * Re-reads the device location and repeats the nearby-car search and reverse geocoding without
	 * redrawing the pickup marker; a stored passenger location in ApplicationController wins over
	 * the GPS fix.
	 */
	private void addCurrentMarker()
	{
		GPSTracker gpsTracker = new GPSTracker(activity);
		Location location = gpsTracker.getLocation();
		if(location!=null){
			double defaultLat =  location.getLatitude() ;
			double defaultLng = location.getLongitude();
			if(ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG!=null)
			{
				defaultLat = ApplicationController.PASSENGER_CURRENT_LAT;
				defaultLng = ApplicationController.PASSENGER_CURRENT_LNG;
			}
			try {
				showNearbyCars(defaultLat,defaultLng, carId);
				newLatitude = currentLatitude = defaultLat;
				newLongitude = currentLongitude = defaultLng;
				callReverseGeoLocationApi(defaultLat,defaultLng);
			} catch (Exception e) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						addDefaultMaker();
					}
				}, 2000);
			}
		}
		else
		{
			Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the pickup point to the device location (or the stored passenger location), centres the
	 * map there, loads nearby cars and fills the address; if that throws it schedules itself again
	 * after 2 seconds, and it only shows a toast when no location is available.
	 */
	public void addDefaultMaker() {
		GPSTracker gpsTracker = new GPSTracker(activity);
		Location location = gpsTracker.getLocation();
		if(location!=null){
			double defaultLat =  location.getLatitude() ;
			double defaultLng = location.getLongitude();
			if(ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG!=null)
			{
				defaultLat = ApplicationController.PASSENGER_CURRENT_LAT;
				defaultLng = ApplicationController.PASSENGER_CURRENT_LNG;
			}
			try {
				newLatitude = currentLatitude = defaultLat;
				newLongitude = currentLongitude = defaultLng;
				setCurrentLocationMarker(defaultLat,defaultLng);
				showNearbyCars(defaultLat,defaultLng, carId);
				callReverseGeoLocationApi(defaultLat,defaultLng);
			} catch (Exception e) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						addDefaultMaker();
					}
				}, 2000);
			}
		}
		else
		{
			Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable), Toast.LENGTH_LONG).show();
		}
	}
	// Broadcast receiver registration Method
	private void registerBroadcastReceiver() {
		socketStatusBroadcastReceiver = new SocketStatusBroadcastReceiver();
		socketStatusIntentFilter = new IntentFilter("com.talleren.driver.SocketStatusBroadcast");
		activity.getApplicationContext().registerReceiver(socketStatusBroadcastReceiver, socketStatusIntentFilter);
		
		requestSuccessBroadcastReceiver  = new RequestSuccessBroadcastReceiver(); 
		requestProcessIntentFilter = new IntentFilter("com.talleren.driver.RequestProcessBroadcastReceiver");
		activity.getApplicationContext().registerReceiver(requestSuccessBroadcastReceiver, requestProcessIntentFilter);
	}
	
	// Broadcast receiver Unregistration Method
	private void unregisterBroadcastReceiver(){
		activity.getApplicationContext().unregisterReceiver(socketStatusBroadcastReceiver);
		activity.getApplicationContext().unregisterReceiver(requestSuccessBroadcastReceiver);
	}
	

	/**
	 * Cancels any running poller first so only one timer calls the driver-location API; the huge
	 * duration (about three thousand years) means it effectively never finishes and just ticks
	 * every 10 seconds.
	 */
	private void startDriverLocationApiCountDownTimer()
	{
		if(driverLocationApiCountDownTimer!=null)
		{
			driverLocationApiCountDownTimer.cancel();
		}
		driverLocationApiCountDownTimer = new DriverLocationApiCountDownTimer(99999999999999L,10000);
		driverLocationApiCountDownTimer.start();
	}
	
	/**
	 * Hides the ETA and driver-status labels until handleTripStatusResponse decides whether to
	 * show them again.
	 */
	public void callDriverLocationApi()
	{
		txtETA.setVisibility(View.GONE);
		txtDriverStatus.setVisibility(View.GONE);
		ApiCallAsyncTask apiCallasync = AsyncTaskForRequest.getDriverLocationApi(activity, new DriverLocationApiCallResult());
		apiCallasync.execute(apiCallasync);
	}

	/**
	 * Each tick, and the finish, fires one driver-location request; the socket receiver and
	 * handleTripStatusResponse cancel it once the socket is connected.
	 */
	private class DriverLocationApiCountDownTimer extends CountDownTimer
	{
		public DriverLocationApiCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			callDriverLocationApi();
		}

		@Override
		public void onFinish() {
			callDriverLocationApi();
		}
	}

	/**
	 * Routes driver-location results into handleTripStatusResponse with isFromApi true, so the
	 * result is also re-broadcast to the current-booking receiver.
	 */
	private class DriverLocationApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {

			handleTripStatusResponse(result , true);
		}
	}

	/**
	 * Central tracking update: parses driver location and booking status from one response, caches
	 * the car details for setCarDetailLayout, then either resets to booking mode or draws the
	 * driver and pickup pins. The operator and business-owner roles skip all of it. With isFromApi
	 * false, called from the current-booking receiver, the result is not re-broadcast, which keeps
	 * the receiver from calling back into this method in a loop.
	 */
	public void handleTripStatusResponse(String result, boolean isFromApi)
	{
		appPreferenceManager = new AppPreferenceManager(activity);
		userRole = appPreferenceManager.getUserRole();
		if(userRole !=null && userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
		{

		}else
		{
			responseParser=new ResponseParser(activity);
			// Error dialogs are suppressed while parsing the two optional shapes and re-enabled
			// before the error model is read.
			responseParser.setToShowErrorDailog(false);
			driverLocationModel = responseParser.getDriverLocationModel(result);
			BookingStatusResponseModel bookingStatusResponseTemp =responseParser.getBookingStatusResponse(result);
			// Car details are cached only when photo URL and car colour are present, so a response
			// without them keeps the previously saved details.
			if( bookingStatusResponseTemp != null && bookingStatusResponseTemp.getPhotoUrl() != null && bookingStatusResponseTemp.getCarColor() != null)
			{
				bookingStatusResponseModel = bookingStatusResponseTemp;
				Log.d("Driver Dtails: " ,new Gson().toJson(bookingStatusResponseModel));
				String carDetailsData = new Gson().toJson(bookingStatusResponseModel);
				appPreferenceManager.setCarDetailsData(carDetailsData);
			}
			responseParser.setToShowErrorDailog(true);
			if(driverLocationModel==null)
			{
				MessageModel messageModel = responseParser.getErrorModel(result);

				// A 400 business error means there is no active trip: polling stops, trip markers
				// are forgotten and booking mode is restored if the address field is hidden.
				if(messageModel!=null && messageModel.getType()!=null && messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS") && messageModel.getStatusCode()==400)
				{
					if(driverLocationApiCountDownTimer!=null)
					{
						driverLocationApiCountDownTimer.cancel();
					}
					pickupActiveTripMarker = null;
					carActiveTripMarker = null;
					if (activity != null) {
						if (!txtAddSource.isShown()) {
							visibleBookingView();
						}
					}
				}
			}
			else
			{
				// Re-broadcasts the model so the current-booking receiver also sees API results;
				// the queued flag comes from the booking-status part, false when that part is
				// missing.
				if (isFromApi && driverLocationModel != null) {

					Intent intent = new Intent();
					intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
					driverLocationModel.setLatitude(driverLocationModel.getLatitude());
					driverLocationModel.setLongitude(driverLocationModel.getLongitude());
					driverLocationModel.setSlatitude(driverLocationModel.getSlatitude());
					driverLocationModel.setSlongitude(driverLocationModel.getSlongitude());
					driverLocationModel.setQueued(bookingStatusResponseTemp != null && bookingStatusResponseTemp.isQueued());
					driverLocationModel.setStatus(driverLocationModel.getStatus());
					intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",new Gson().toJson(driverLocationModel));
					activity.sendBroadcast(intent);

				}
				// When the socket is up, pushes replace polling, so the timer is cancelled;
				// otherwise the socket is initialised.
				if(SocketHelper.getInstance(activity).isConnected())
				{
					if(driverLocationApiCountDownTimer!=null)
					{
						driverLocationApiCountDownTimer.cancel();
					}
				}
				else
				{
					SocketHelper.getInstance(activity).initSocketHelper();
				}

				clearCarPins();
				if (driverLocationModel != null) {
					tripStatus = driverLocationModel.getStatus();
					tourId= driverLocationModel.getTourId();
				}
				// A missing status returns to booking mode; the seven listed statuses count as an
				// active trip and any other status resets the trip state.
				if(tripStatus == null)
				{
					visibleBookingView();
				}
				else if(		tripStatus.equalsIgnoreCase("accepted")
						||		tripStatus.equalsIgnoreCase("assigned")
						|| 		tripStatus.equalsIgnoreCase("started")
						|| 		tripStatus.equalsIgnoreCase("new")
						|| 		tripStatus.equalsIgnoreCase("pending")
						|| 		tripStatus.equalsIgnoreCase("arrived & waiting")
						|| 		tripStatus.equalsIgnoreCase("on the way")  )

				{
					// The ETA request runs once per trip for accepted and on the way, guarded by
					// isETACalled; the other active statuses hide the ETA and stop its 30-second
					// refresh.
					hideBookingViews();
					if (isETACalled == false && (tripStatus.equalsIgnoreCase("accepted") ||  tripStatus.equalsIgnoreCase("on the way"))) {
						calculateETA();
						isETACalled = true;
						txtETA.setVisibility(View.VISIBLE);
						if (bookingStatusResponseTemp != null && bookingStatusResponseTemp.isQueued()) {

							txtDriverStatus.setVisibility(View.VISIBLE);

						} else {

							txtDriverStatus.setVisibility(View.GONE);
						}
					}
					else if(tripStatus.equalsIgnoreCase("assigned")
							|| 		tripStatus.equalsIgnoreCase("started")
							|| 		tripStatus.equalsIgnoreCase("new")
							|| 		tripStatus.equalsIgnoreCase("pending")
							|| 		tripStatus.equalsIgnoreCase("arrived & waiting"))
					{
						txtETA.setVisibility(View.GONE);
						txtDriverStatus.setVisibility(View.GONE);
						removeETAHandler();
					}
					clearCarPins();
					// A latitude and longitude of -1 mean the driver position is unknown, so no
					// car pin is drawn and the camera follows the pickup pin instead.
					if(driverLocationModel!=null && driverLocationModel.getLatitude() != -1 && driverLocationModel.getLongitude() != -1)
					{
						// Car type "1" gives the taxi pin, "2" the classic pin and "3" the VIP
						// pin; a missing or other id keeps the classic pin.
						int carDrawable = R.drawable.pin_classic;
						if(driverLocationModel.getCarTypeId() != null)
						{
							if(driverLocationModel.getCarTypeId().equalsIgnoreCase("1"))
							{
								carDrawable = R.drawable.pin_taxi;
							}
							else if(driverLocationModel.getCarTypeId().equals("2"))
							{
								carDrawable = R.drawable.pin_classic;
							}
							else if(driverLocationModel.getCarTypeId().equals("3"))
							{
								carDrawable = R.drawable.pin_vip;
							}
						}
						// The previous driver pin is removed before adding the new one so each
						// update leaves a single car marker.
						if(carActiveTripMarker!=null)
						{
							carActiveTripMarker.remove();
						}
						carActiveTripMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(driverLocationModel.getLatitude(),driverLocationModel.getLongitude())).icon(BitmapDescriptorFactory.fromResource(carDrawable)));
						if(focusOnCar)
						{
							animateCameraOnMarker(carActiveTripMarker.getPosition());
						}
					}
					if(pickupActiveTripMarker!=null)
					{
						pickupActiveTripMarker.remove();
					}
					if (passengerMarker!=null)
						passengerMarker.remove();

					if (driverLocationModel != null) {
						// The pickup pin is redrawn at the trip's source coordinates and is not
						// draggable while tracking.
						pickupActiveTripMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(driverLocationModel.getSlatitude(),driverLocationModel.getSlongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
						if(driverLocationModel.getLatitude() == -1 && driverLocationModel.getLongitude() == -1)
						{
							if(focusOnCar)
							{
								animateCameraOnMarker(pickupActiveTripMarker.getPosition());
							}
						}
					}
					// Removing the drag listener stops a later drag from resetting the pickup
					// point during a trip.
					mapBookCar.setOnMarkerDragListener(null);
				}
				else
				{
					// Clearing driverLocationModel and the ETA and route flags lets the next trip
					// start its ETA and route drawing afresh.
					driverLocationModel = null;
					isETACalled = false;
					isRouteDrawn = false;
					visibleBookingView();
				}
			}
		}
	}
	/**
	 * Switches back to booking mode: disconnects the socket, drops the cached booking, shows the
	 * booking controls and hides trip buttons and labels. It re-centres on the last broadcast
	 * location only when that location is known and both coordinates are non-zero.
	 */
	private void visibleBookingView()
	{
		SocketHelper.getInstance(activity).dissconnectSocket();
		rltLayoutLocation.setVisibility(View.VISIBLE);
		bookingStatusResponseModel = new BookingStatusResponseModel();
		rltLayoutCarDetails.setVisibility(View.VISIBLE);
		if(driverOnRouteNotificationDialog!=null && driverOnRouteNotificationDialog.isShowing()) {
			driverOnRouteNotificationDialog.dismiss();
		}
		imgPassengerIcon.setVisibility(View.VISIBLE);
		txtInfoWindow.setVisibility(View.VISIBLE);
		isCurrentBooking =  false;
		txtInfoWindow.setVisibility(View.VISIBLE);
		carActiveTripMarker = null;
		passengerMarker = null;
		tripStatus ="";
		txtETA.setVisibility(View.GONE);
		txtDriverStatus.setVisibility(View.GONE);
		clearCarPins();
		txtHeader.setText(activity.getResources().getString(R.string.rental_fixed_time));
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
		initUI();
		if(receiverLat!=null && receiverLat!=0.0 && receiverLng!=null && receiverLng!=0.0)
		{
			setCurrentLocationMarker(receiverLat, receiverLng);
			showNearbyCars(receiverLat,receiverLng,carId);
		}
	}

	/**
	 * Switches to tracking mode unless the role is operator or business owner: hides the booking
	 * controls, shows call and cancel, and fills the driver panel through setCarDetailLayout.
	 */
	private void hideBookingViews() {
		userRole = appPreferenceManager.getUserRole();
		if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
		{

		}else
		{
			isCurrentBooking =  true;
			rltLayoutLocation.setVisibility(View.GONE);
			clearCarPins();
			txtInfoWindow.setVisibility(View.GONE);
			rltLayoutTaxi.setVisibility(View.GONE);
			imgPassengerIcon.setVisibility(View.GONE);
			txtInfoWindow.setVisibility(View.GONE);
			txtHeader.setText(activity.getResources().getString(R.string.current_booking));
			txtAddSource.setVisibility(View.GONE);
			ibtnRefresh.setVisibility(View.GONE);
			ibtnRight.setVisibility(View.INVISIBLE);
			ibtnSedan.setVisibility(View.GONE);
			ibtnHatchBack.setVisibility(View.GONE);
			ibtnSuv.setVisibility(View.GONE);
			btnBookNow.setBackgroundResource(R.drawable.selector_book_car);
			btnBookNow.setVisibility(View.GONE);
			ibtnClearTextField.setVisibility(View. GONE);
			if(dialogFareCalculator!=null)
			{
				dialogFareCalculator.dismiss();
			}
			btnCallDriver.setVisibility(View.VISIBLE);
			btnCancelTrip.setVisibility(View.VISIBLE);
			setCarDetailLayout();
		}
	}
	/**
	 * Keeps the user's zoom and resets the bearing to north when following a marker.
	 */
	private void animateCameraOnMarker(LatLng currentLocation)
	{
		CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0).build();
		mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	/**
	 * Binds views and installs the map adapters; getMap() is read synchronously from the fragment,
	 * so the map must already exist when this runs.
	 */
	private void initView() {
		super.initUI();
		ibtnLocation.setVisibility(View.VISIBLE);
		txtHeader.setText(activity.getResources().getString(R.string.rental_fixed_time));
		txtNotificationCount.setVisibility(View.GONE);
		txtInfoWindow = (TextView) findViewById(R.id.txt_info_window);
		mapBookCar=((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		mapBookCar.setOnMarkerClickListener(new CarMarkerOnClickListener());
		mapBookCar.setTrafficEnabled(true);
		mapBookCar.setInfoWindowAdapter(new CarInfoWindowAdapter());
		imgPassengerIcon = (ImageView) findViewById(R.id.img_user_map_icon);
		btnCancelTrip=(Button) findViewById(R.id.btn_cancel_trip);
		btnCallDriver=(Button) findViewById(R.id.btn_call_driver);
		btnBookNow=(Button) findViewById(R.id.btn_booknow);
		ibtnHatchBack=(ImageButton) findViewById(R.id.ibtn_hatchback);
		ibtnSuv=(ImageButton) findViewById(R.id.ibtn_suv);
		ibtnSedan=(ImageButton) findViewById(R.id.ibtn_sedan);
		txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
		txtCarColor = (TextView) findViewById(R.id.txt_car_color);
		txtCarName = (TextView) findViewById(R.id.txt_car_name);
		txtCarNo = (TextView) findViewById(R.id.txt_car_number);
		imgDriver = (ImageView) findViewById(R.id.img_driver);
		rltLayoutCarDetails = (RelativeLayout) findViewById(R.id.rlt_layout_cardetails);
		rltLayoutCarDetails.setVisibility(View.GONE);
		rltLayoutTaxi =  (RelativeLayout) findViewById(R.id.rlt_layout_cartype);
		ibtnMenu = (ImageButton) findViewById(R.id.ibtn_left);
		ibtnMenu.setVisibility(View.VISIBLE);
		txtAddSource = (TextView) findViewById(R.id.txt_add_source);
		ibtnRight.setVisibility(View.GONE);
		ibtnRight.setImageResource(R.drawable.btn_done);
		rltLayoutFareCalculator = (RelativeLayout) findViewById(R.id.rlt_layout_fare_calculator);
		ibtnClearTextField = (ImageButton)findViewById(R.id.ibtn_clear_text_field);
		ibtnRefresh = (ImageButton)findViewById(R.id.ibtn_refresh);
		rltLayoutMapOverlay = (RelativeLayout) findViewById(R.id.rlt_layout_map_overlay);
		carMarkerList=new ArrayList<Marker>();
		btnBookNow.setEnabled(true);
		btnBookNow.setClickable(true);
		rltLayoutLocation=(RelativeLayout) findViewById(R.id.rlt_layout_location);
		txtETA= (TextView) findViewById(R.id.txt_eta);
		txtDriverStatus=(TextView) findViewById(R.id.txt_driver_status);
		txtCancellationTime = (TextView)findViewById(R.id.txt_cancellation_time);
		txtWaitingTime = (TextView)findViewById(R.id.txt_waiting_time);
		txtCharges = (TextView)findViewById(R.id.txt_charges);
		lnLayoutPackage = (LinearLayout) findViewById(R.id.ln_layout_package);
		lnLayoutVehiclePackage = (LinearLayout) findViewById(R.id.ln_layout_vehicle_package);
		ibtnClassicInfo = (ImageButton) findViewById(R.id.ibtn_classic_info);
		etDateTimeValue = (EditText) findViewById(R.id.et_date_time_value);
		lvPackage = (ListView) findViewById(R.id.lv_package);
		imgPackageBack = (ImageView) findViewById(R.id.img_package_back);
		imgVehicleBack = (ImageView) findViewById(R.id.img_vehicle_back);
		rbTaxi = (RadioButton) findViewById(R.id.rb_taxi);
		rbClassic = (RadioButton) findViewById(R.id.rb_classic);
		rbVip = (RadioButton) findViewById(R.id.rb_vip);
		txtTaxiRentalFare = (TextView) findViewById(R.id.txt_taxi_rental_fare);
		txtClassicRentalFare = (TextView) findViewById(R.id.txt_classic_rental_fare);
		txtVipRentalFare = (TextView) findViewById(R.id.txt_vip_rental_fare);
		ibtnTaxiInfo = (ImageButton) findViewById(R.id.ibtn_taxi_info);
		ibtnClassicInfo = (ImageButton) findViewById(R.id.ibtn_classic_info);
		ibtnVipInfo = (ImageButton) findViewById(R.id.ibtn_vip_info);
		txtVehiclePackageName = (TextView) findViewById(R.id.txt_vehicle_package_name);
		lnLayoutPackage.setMinimumHeight(lnLayoutVehiclePackage.getHeight());
		SupportMapFragment fragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
		View view=fragment.getView();
		// Moves the map's my-location control below the address field.
		alignMyLocation(view);
		setListeners();
	}

	private void setListeners() {
		txtAddSource.setOnClickListener(new addressTextViewClick());
		mapBookCar.setOnCameraChangeListener(new CameraChangedListener());
		btnBookNow.setOnClickListener(new NextButtonOnClickListener());
		ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
		rltLayoutMapOverlay.setOnTouchListener(new MapOverlayOnTouchListener());
		ibtnRefresh.setOnClickListener(new RefreshCarsNearbyOnClickListener());
		ibtnRefresh.setVisibility(View.VISIBLE);
		btnCancelTrip.setOnClickListener(new CancelTripOnClickListener());
		btnCallDriver.setOnClickListener(new CallDriverOnClickListener());
		ibtnLocation.setOnClickListener(new favLocationIconClick());
		etDateTimeValue.setOnClickListener(new DateTimeInputListener());
		lvPackage.setOnScrollListener(new RentalPackageListScrollListener());
		imgVehicleBack.setOnClickListener(new VehicleBackClick());
		imgPackageBack.setOnClickListener(new PackageBackClick());
		rbTaxi.setOnClickListener(new RadioTaxiClickListener());
		rbClassic.setOnClickListener(new RadioClassicClickListener());
		rbVip.setOnClickListener(new RadioVipClickListener());
		ibtnTaxiInfo.setOnClickListener(new PackageInfoClickListener());
		ibtnClassicInfo.setOnClickListener(new PackageInfoClickListener());
		ibtnVipInfo.setOnClickListener(new PackageInfoClickListener());
	}
	
	/**
	 * Opens the favourite-location list; the result comes back to onActivityResult with request
	 * code 1121 and is applied by favLocationProcessing.
	 */
	private class favLocationIconClick implements OnClickListener 
	{
		@Override
		public void onClick(View v) {
			// Setting the flag first stops the camera listener from reverse-geocoding over the
			// favourite while the map moves.
			isGooglePlaceWidget = true;
			Intent resultIntent  = new Intent(activity,LocationListActivity.class);
			activity.startActivityForResult(resultIntent,1121);
		}
	}
	/**
	 * Formats with pattern "00" in US symbols, which rounds to a whole number and pads to at least
	 * two digits: 5.6 gives "06" and 123.4 gives "123".
	 */
	@Override
	public  String formatFigureToTwoPlaces(double amount){
		Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');

		DecimalFormat myFormatter = new DecimalFormat("00" ,otherSymbols);

		String formattedValue = myFormatter.format(amount);
		return  formattedValue;
	}

	/**
	 * Does nothing while a current booking is shown. Otherwise it cancels any in-flight
	 * nearby-cars request so only the latest point's result draws pins, clears the map around the
	 * point and starts a new request; an empty carTypeId falls back to carId.
	 */
	private void showNearbyCars(Double latitude, Double longitude, String carTypeId)
	{
		canContinueSearching = true;
		if (canContinueSearching && !isCurrentBooking) {
			txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
			if (apiCallAsyncTaskGetNearbyCars != null) {
				apiCallAsyncTaskGetNearbyCars.cancel(true);
			}
			// clearMapPins wipes the whole map and redraws the pickup marker, so the old car pins
			// disappear before new ones arrive.
			clearMapPins(latitude, longitude);
			if (carTypeId == null || carTypeId.length() == 0) {
				carTypeId = carId;
			}
			if (latitude != null && longitude != null) {
				apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest.getNearByRentalCarsApiCallAsyncTask(latitude, longitude, activity, new GetNearbyCarsApiResultDelegate(carTypeId), carTypeId);
				apiCallAsyncTaskGetNearbyCars.execute(apiCallAsyncTaskGetNearbyCars);
			}
		}
		canContinueSearching = false;
	}


	/**
	 * Maps the selected button to a car type, hatchback to "2", sedan to "3", otherwise "1", and
	 * searches at the chosen pickup point, or at the reference point if none is chosen; nothing
	 * happens when no button is selected.
	 */
	private class RefreshCarsNearbyOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			if (ibtnSedan.isSelected() || ibtnHatchBack.isSelected() || ibtnSuv.isSelected()) {		
				if (carMarkerList != null)
					clearCarPins();
				carId = "1";
				if (ibtnHatchBack.isSelected()) {
					carId = "2";
				} else if (ibtnSedan.isSelected()) {
					carId = "3";
				} else {
					carId = "1";
				}
				if (newLatitude == null)
					showNearbyCars(currentLatitude, currentLongitude, carId);
				else
					showNearbyCars(newLatitude, newLongitude, carId);
			}
		}
	}

	/**
	 * Advances a three-step flow on each press: first it shows the package list, then the vehicle
	 * panel for the chosen package, then, with a car type and pickup time set, it opens the
	 * confirm screen. An empty, unknown or still-searching address stops the flow with a dialog,
	 * and any exception ends in a generic toast.
	 */
	private class NextButtonOnClickListener implements OnClickListener {


		@Override
		public void onClick(View v) {
			try {
				if (!isNetworkAvailable(activity)) {

					showDialog(getString(R.string.internet_connection),
							"", true);

				} else {
					hideKeyboard(txtAddSource);
					if (!txtAddSource.getText().toString().trim().equalsIgnoreCase("")
							&& !txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location))
							&& !txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {

						// Step one needs the package list to have loaded; otherwise the press does
						// nothing.
						if(!isPackageListViewed)
						{
							if(rentalPackageList != null)
							{
								showPackageInfoList();
							}
						}
						else
						{
							// Step three: needs both panels shown, a package chosen, one car radio
							// checked and a non-empty pickup time, each missing item giving its
							// own toast.
							if(isPackageListViewed && isPackageDetailListViewed && rentalPackageResponseModel != null)
							{
								if(rbTaxi.isChecked() || rbClassic.isChecked() || rbVip.isChecked())
								{
									String dateTime = etDateTimeValue.getText().toString();

									if(!TextUtils.isEmpty(dateTime)){
										// Falls back to the reference point when no pickup was
										// chosen explicitly.
										if (newLatitude == null)
											newLatitude = currentLatitude;
										if (newLongitude == null)
											newLongitude = currentLongitude;

										sourcePlace = txtAddSource.getText().toString();
										// Driver position and current location are sent as 0.0 and
										// isDriverEngaged as false for a rental request.
										currentLatForDestScreen =driverLat = 0.0;
										currentLngForDestScreen =driverLng=0.0;
										isDriverEngaged = false;
										Bundle bundle = new Bundle();
										bundle.putString("pickUpPlace",sourcePlace);
										bundle.putString("pickUpLatitude",""+String.valueOf(newLatitude));
										bundle.putString("pickUpLongitude",""+String.valueOf(newLongitude));
										bundle.putString("currentLatitude",""+String.valueOf(currentLatForDestScreen));
										bundle.putString("currentLongitude",""+String.valueOf(currentLngForDestScreen));
										bundle.putString("carId",carId);
										bundle.putDouble("driverLocationLat", driverLat);
										bundle.putDouble("driverLocationLng", driverLng);
										bundle.putBoolean("isDriverEngaged", isDriverEngaged);
										if(isDriverEngaged)
										{
											bundle.putLong("eta", 0);
											bundle.putDouble("driverDestLat", 0);
											bundle.putDouble("driverDestLng", 0);
										}
										// A favourite's JSON is forwarded only when the pickup
										// came from the favourites list.
										if(locationJson != null && locationJson.length()>0)
											bundle.putString("PickupLocationJson", locationJson);
										bundle.putString("rentalTimeLogs",dateTimeVal);
										bundle.putString("rentalFareID",rentalPackageDetailResponseModel.getRentalFareDetails().getRentalFareId());
										bundle.putString("pickUpTime",etDateTimeValue.getText().toString());
										bundle.putString("rentalCharges",rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges());
										bundle.putString("rentalPackageJson",new Gson().toJson(rentalPackageDetailResponseModel));
										// Inputs are reset before leaving so a return to this
										// screen starts again at step one.
										resetInputs();
										ApplicationController.CURRENT_TOUR_ID = "";
										Intent resultIntent  = new Intent(activity,ConfirmRentalBookingActivity.class);
										resultIntent.putExtras(bundle);
										// Request code 4567 ties to onActivityResult, which
										// finishes this activity on any result other than
										// RESULT_OK.
										activity.startActivityForResult(resultIntent, 4567);
										return;

									}else
									{
										Toast.makeText(activity, activity.getString(R.string.empty_date_time),Toast.LENGTH_SHORT).show();
									}
								}else
								{
									Toast.makeText(activity, activity.getString(R.string.empty_rental_car),Toast.LENGTH_SHORT).show();
								}
							}
							// Step two runs when the vehicle panel is not shown yet; it is skipped
							// after a failed step three because the detail flag is already true.
							if(!isPackageDetailListViewed && rentalPackageResponseModel != null)
							{
								if(!TextUtils.isEmpty(rentalPackageResponseModel.getRentalHours()) && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalKilometer()))
								{
										Float hours = Float.parseFloat(rentalPackageResponseModel.getRentalHours());
										// Packages of one hour or less show hours and kilometres
										// in one format; longer ones show the duration from
										// DateUtils and the kilometres on a second line, so "4"
										// hours takes the second form.
										if(hours <= 1)
										{
											txtVehiclePackageName.setText(String.format(activity.getString(R.string.format_hour_km), rentalPackageResponseModel.getRentalHours(), rentalPackageResponseModel.getRentalKilometer()));
										}else
										{
											txtVehiclePackageName.setText(DateUtils.calculateRentalDuration(rentalPackageResponseModel.getRentalHours(), activity) + "\n" + String.format(activity.getString(R.string.format_hours_km), rentalPackageResponseModel.getRentalKilometer()));
										}
								}
								lnLayoutVehiclePackage.setVisibility(View.VISIBLE);
								// Pre-selects taxi when no car type is checked, which also loads
								// the taxi fare details through the radio listener.
								if(!rbTaxi.isChecked() && !rbClassic.isChecked() && !rbVip.isChecked())
								{
									rbTaxi.performClick();
								}
								isPackageDetailListViewed = true;
							}
						}
					}
					else
					{
						showDialog(activity.getResources().getString(R.string.pickup_unknown),"",true);
					}
				}
			} catch (Exception e) {
				Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
			}
		}

	}
	private class ClearTextFieldOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			txtAddSource.setText("");
		}
	}
	/**
	 * Moves the pickup point to the camera centre when the user pans more than 200 metres in
	 * booking mode, and reverse-geocodes the new centre off the main thread.
	 */
	private class CameraChangedListener implements OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Zoom is stored on every change, even when the rest is skipped, so later camera moves
			// keep the user's zoom.
			zoomLevel = cameraPosition.zoom;
			if (!isGooglePlaceWidget && !isCurrentBooking) {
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
					// distanceTo returns metres: a pan of 150 m leaves the pickup unchanged, a pan
					// of 250 m moves it.
					if (current_location.distanceTo(new_location) > 200) {
						canContinueSearching  = true;
						// The reference point moves with the pickup, so the next 200 m is measured
						// from this centre.
						currentLatitude = newLatitude = center.latitude;
						currentLongitude = newLongitude = center.longitude;
						txtAddSource.setText(activity.getResources().getString(R.string.searching));
						isGooglePlaceWidget = false;
						locationJson = "";
						showNearbyCars(newLatitude, newLongitude, carId);
						try {
							final double lookupLat = newLatitude;
							final double lookupLng = newLongitude;
							// Geocoder blocks on I/O, so the lookup runs on its own thread and
							// only the text update goes back to the UI thread.
							new Thread(new Runnable() {
								public void run() {
									final String lookupPlace = getGeoAddress(lookupLat, lookupLng);
									Log.i("qwert","passed to geo address"+String.valueOf(lookupLat)+" "+String.valueOf(lookupLng));
									if (activity != null) {
										activity.runOnUiThread(new Runnable(){
											@Override
											public void run() {
												// Drops the result if the pickup moved again while
												// the lookup ran, so a slow answer cannot overwrite
												// a newer address.
												if (!Double.valueOf(lookupLat).equals(newLatitude) || !Double.valueOf(lookupLng).equals(newLongitude)) {
													return;
												}
												sourcePlace = lookupPlace;
												if (firstTime == false && txtAddSource != null) {
													txtAddSource.setText(sourcePlace);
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
	 * Returning true consumes marker taps, so the map neither moves the camera nor opens the
	 * default info window; info windows appear only where showInfoWindow is called.
	 */
	private class CarMarkerOnClickListener implements OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {
			if (marker.equals(pickupActiveTripMarker)) {

			} else if (marker.equals(passengerMarker)) {

			}
			return true;
		}
	}

	/**
	 * Any touch on the overlay pauses camera following for 10 seconds, restarting the countdown on
	 * each touch, and shows the car's info window; returning false lets the touch reach the map.
	 */
	private class MapOverlayOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(focusOnCarCountDownTimer!=null)
			{
				focusOnCarCountDownTimer.cancel();
			}
			focusOnCar = false;
			focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(10000,10000);
			focusOnCarCountDownTimer.start();
			if(carActiveTripMarker!=null)
			{
				carActiveTripMarker.showInfoWindow();
			}
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
			return false;
		}

	}
	/**
	 * Single 10-second countdown that re-enables following and re-centres on the driver when the
	 * user stops touching the map.
	 */
	private class FocusOnCarCountDownTimer extends CountDownTimer
	{
		public FocusOnCarCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			focusOnCar = true;
			if(carActiveTripMarker!=null)
			{
				animateCameraOnMarker(carActiveTripMarker.getPosition());
			}
		}
	}
	/**
	 * Retries boundToMap with the same bounds builder; it is posted only when posting the centring
	 * runnable throws.
	 */
	private class MapBoundRunnable implements Runnable
	{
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
	 * Re-centres on the chosen pickup point, or on the reference point when none is chosen.
	 */
	private class MapCenterRunnable implements Runnable
	{
		@Override
		public void run() {
			if (newLatitude != null)
				setCurrentMarkerInCenter(newLatitude, newLongitude);
			else
				setCurrentMarkerInCenter(currentLatitude, currentLongitude);
		}
	}

	/**
	 * Centres on the pickup 1 second after nearby pins are drawn rather than fitting the car
	 * bounds in the builder.
	 */
	private void boundToMap(LatLngBounds.Builder builder) {
		try {
			new Handler().postDelayed(new MapCenterRunnable(), 1000);
		} catch (Exception e) {
			new Handler().postDelayed(new MapBoundRunnable(builder), 500);
		}
	}

	/**
	 * Uses the stored zoomLevel for the camera; the zoom read from the current position is only
	 * adjusted locally.
	 */
	private void setCurrentMarkerInCenter(Double lattitude,Double longitude)
	{
		LatLng currentLocation = new LatLng(lattitude, longitude);
		float zoom = mapBookCar.getCameraPosition().zoom;
		if (zoom > 11) {
			zoom = zoom - 2;
		}
		CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0).build();
		mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	/**
	 * Removes every car pin, then lets clearMapPins wipe and redraw the pickup marker at the
	 * chosen or reference point.
	 */
	private void clearCarPins()
	{
		for (Marker marker : carMarkerList) {
			marker.remove();
		}
		if(newLatitude!=null){
			clearMapPins(newLatitude, newLongitude);}
		else
		{
			clearMapPins(currentLatitude, currentLongitude);
		}
		carMarkerList.clear();
	}



	/**
	 * Type "1" uses the taxi pin, "2" the classic pin and any other id the VIP pin.
	 */
	private Marker addNearbyCabMapPins(Double latitude, Double longitude,String carTypeId)
	{
		LatLng currentLocation = new LatLng(latitude, longitude);
		Marker marker = null;
		if(latitude != null && longitude != null)
		{
			marker = mapBookCar.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(carTypeId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carTypeId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)));
		}
		return marker;
	}

	/**
	 * Estimates travel minutes from straight-line distance at a fixed speed, rounding any leftover
	 * seconds up. For 1000 m: 1000 / 4.91744 ≈ 203.4 s, which is 3 min and 23 s, so the text
	 * becomes "4 min" plus the away string; a result of 0 minutes uses the away_1 string instead.
	 */
	private String calculateReachingTime(Double passengerLattitude, Double passsengerLongitude, Double carLattitude ,Double carLongitude) 
	{
		double distanceInMeters = CommonUtils.distFrom(passengerLattitude, passsengerLongitude, carLattitude ,carLongitude);
		double speedMeterPerSec = 4.91744;
		double timeInSeconds = distanceInMeters/speedMeterPerSec;
		int minRequired = (int) (timeInSeconds/60);
		int secRequired = (int) (timeInSeconds%60);
		String reachingTime = minRequired+ " min";
		if(secRequired!=0)
		{
			minRequired++;
			reachingTime = minRequired+ " min";
		}
		reachingTime = reachingTime+" "+activity.getResources().getString(R.string.away);
		if(minRequired ==0)
		{
			reachingTime = activity.getResources().getString(R.string.away_1);
		}
		return reachingTime;
	}

	/**
	 * Replaces the whole info window with a custom view; returning null from getInfoContents
	 * leaves the content path to the default.
	 */
	private class CarInfoWindowAdapter implements InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		/**
		 * Picks the text in priority order: pickup-to-car time when the tapped pickup marker has a
		 * car and the trip has not started, running trip, request pending, pickup-to-car time for
		 * any marker while both trip markers exist, nearest car to the passenger pin, time to the
		 * tapped car, or pickup unknown.
		 */
		@SuppressLint("InflateParams") 
		@Override
		public View getInfoWindow(Marker marker) {

			String reachingTime;
			if(marker.equals(pickupActiveTripMarker) && carActiveTripMarker!=null && !"started".equalsIgnoreCase(tripStatus))
			{
				reachingTime = calculateReachingTime( pickupActiveTripMarker.getPosition().latitude , pickupActiveTripMarker.getPosition().longitude, carActiveTripMarker.getPosition().latitude, carActiveTripMarker.getPosition().longitude);
			}
			else if (tripStatus != null && tripStatus.equalsIgnoreCase("started")) {
				reachingTime = activity.getResources().getString(R.string._running_trip);
			}
			else if(tripStatus != null && (tripStatus.equalsIgnoreCase("pending") || tripStatus.equalsIgnoreCase("new")))
			{
				reachingTime = activity.getResources().getString(R.string.request_pending);
			}
			else if(pickupActiveTripMarker!=null && carActiveTripMarker!=null)
			{
				reachingTime = calculateReachingTime( pickupActiveTripMarker.getPosition().latitude , pickupActiveTripMarker.getPosition().longitude, carActiveTripMarker.getPosition().latitude, carActiveTripMarker.getPosition().longitude);
			}
			else if(marker.equals(passengerMarker) && passengerMarker!=null)
			{
				// Uses the first car marker for the estimate; with no cars it shows searching
				// while a search is pending and no cars afterwards.
				if(carMarkerList!=null && !carMarkerList.isEmpty())
				{
					LatLng carPosition = carMarkerList.get(0).getPosition();
					reachingTime = calculateReachingTime( passengerMarker.getPosition().latitude , passengerMarker.getPosition().longitude, carPosition.latitude, carPosition.longitude);
				}

				else{
					if (isSearching) {
						reachingTime = activity.getResources().getString(R.string.searching);
					} else {
						reachingTime = activity.getResources().getString(R.string.no_cars);
					}
				}
			}
			else if(passengerMarker!=null)
			{
				reachingTime = calculateReachingTime( passengerMarker.getPosition().latitude , passengerMarker.getPosition().longitude, marker.getPosition().latitude, marker.getPosition().longitude);
			}
			else 
			{
				reachingTime = activity.getResources().getString(R.string.pickup_unknown);
			}
			// The view is built only while activity is set; otherwise null is returned and the map
			// falls back to its default.
			View view = null;
			if (activity != null) {
				view = activity.getLayoutInflater().inflate(R.layout.item_min_reached, null);
				TextView txtReachingTime = (TextView) view.findViewById(R.id.txt_address);
				txtReachingTime.setWidth((int) CommonUtils.dpTopx(50, activity));
				txtReachingTime.setText(reachingTime);
			}
			return view;
		}
	}

	/**
	 * Posted 130 seconds after a ride request; if the requesting dialog is still up the request is
	 * expired through the API.
	 */
	private Runnable tripExpireRunnable = new Runnable() {

		@Override
		public void run() {
			if(requestingProgressDialog!=null && requestingProgressDialog.isShowing())
			{
				TripExpireApi(ApplicationController.CURRENT_TOUR_ID);
			}
		}
	};

	/**
	 * Device-location updates drive the pickup marker and address only in booking mode; during a
	 * trip they are ignored.
	 */
	private class LocationBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isCurrentBooking)
			{
				// Coordinates arrive as strings and are kept as the last known device location for
				// visibleBookingView.
				receiverLat = Double.valueOf( intent.getStringExtra("latitude"));
				receiverLng = Double.valueOf (intent.getStringExtra("longitude"));
				// In place-search mode with no chosen pickup yet only the reference point is
				// updated; otherwise the marker, address and the destination-screen fallback
				// follow the reference point.
				if ((isPlaceSearch && newLatitude == null && newLongitude == null)) {
					currentLatitude = Double.valueOf(intent.getStringExtra("latitude"));
					currentLongitude = Double.valueOf(intent.getStringExtra("longitude"));
				} 
				else
				{
					if(currentLatitude!=null && currentLongitude!=null)
					{
						currentLatForDestScreen = currentLatitude;
						currentLngForDestScreen = currentLongitude;
					}
					setCurrentLocationMarker(currentLatitude,currentLongitude);
					// The first broadcast presses refresh once so nearby cars appear as soon as a
					// location is known.
					if(isFirstTimeNearByCalled) {
						ibtnRefresh.performClick();
						isFirstTimeNearByCalled = false;
					}
					callReverseGeoLocationApi(currentLatitude,currentLongitude);
				}
			}
		}
	}

	private void registerLocationBroadCastReceiver()
	{
		broadCastReciver = new LocationBroadcastReceiver();
		locationBroadcastFilter = new IntentFilter("com.talleren.driver.LocationBroadcast");
		activity.getApplicationContext().registerReceiver(broadCastReciver,locationBroadcastFilter);
		Logger.debug("");
	}

	/**
	 * Cancelling is two-step: the charges API result shows a yes/no dialog tagged
	 * "call_cancel_trip", and TwoButtonDialog calls the cancel API on that tag.
	 */
	private void getCancellationChargesApi()
	{
		ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancellationChargesApiTask(activity, new CancellationChargesApiCallResult());
		cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
	}

	private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			ChargesModel chargesModel = responseParser.getChargesModel(result);
			if(chargesModel != null) {
				showTwoButtonDialog(chargesModel.getMessage(),"call_cancel_trip",true);
			}
		}
	}

	private class CancelTripOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			getCancellationChargesApi();
		}
	}
	/**
	 * Collapses both panels, clears the pickup time and car choice, and hides the fare labels
	 * through showInfoViewCarTypeWise, which takes its final branch once no radio is checked.
	 */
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

	/**
	 * Geocodes the place_id field; the result sets the pickup point and searches nearby cars
	 * there.
	 */
	private void callGeoLocationApi()
	{
		ApiCallAsyncTask apiCallasync = AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
		apiCallasync.execute(apiCallasync);
	}

	private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
			if(geoCodeModel != null)
			{
				// Takes the first geocode result; an empty result list would throw here.
				newLatitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel().getLocationModel().getLat();
				newLongitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel().getLocationModel().getLng();
				if (newLongitude != null && newLatitude != null)
					showNearbyCars(newLatitude, newLongitude, carId);
			}
		}
	}

	/**
	 * Calls the driver's number from the booking status; a missing or empty number shows a dialog
	 * instead.
	 */
	private class CallDriverOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (bookingStatusResponseModel != null) {
				if (bookingStatusResponseModel.getDriverNumber() != null && !bookingStatusResponseModel.getDriverNumber().equalsIgnoreCase("")) {
					// When requestPermission returns true the call is not placed on this press.
					if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
						return;
					}
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + bookingStatusResponseModel.getDriverNumber()));
					activity.startActivity(callIntent);
				} else{
					showDialog(activity.getResources().getString(R.string.driver_number_unavailable),"",false);
				}
			}
		}
	}

	/**
	 * Draws nearby cars for one car type and starts an ETA request for the nearest one. With no
	 * cars it disables Book Now and shows no cars. The type captured at request time, not the
	 * current carId, decides which button is highlighted.
	 */
	private class GetNearbyCarsApiResultDelegate implements ApiCallAsyncTaskDelegate
	{
		private String carTypeId;

		private GetNearbyCarsApiResultDelegate(String carId) {
			carTypeId = carId;
		}
		@Override
		public void apiCallResult(String result) {
			Logger.debug("Nearby Cars--->" + result);
			responseParser.setToShowErrorDailog(false);
			ArrayList<NearbyCarsModel> nearbyCarsList = responseParser.getNearbyCarsModel(result);
			responseParser.setToShowErrorDailog(true);
			if (nearbyCarsList != null && !nearbyCarsList.isEmpty()) {
				// Type "1" highlights ibtnSuv, "2" ibtnHatchBack and anything else ibtnSedan, the
				// reverse of the refresh button's mapping.
				if (carTypeId.equals("1")) {
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}
				else if (carTypeId.equals("2")) {
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}
				else {
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}
				isSearching=false;
				try {
					// The first car in the response is treated as the nearest; if its status is
					// not "free" its ETA and destination are kept so the estimate includes
					// finishing the current job.
					driverLat = Double.parseDouble(nearbyCarsList.get(0).getLatitude());
					driverLng = Double.parseDouble(nearbyCarsList.get(0).getLongitude());
					if(!nearbyCarsList.get(0).getDriverStatus().equalsIgnoreCase("free"))
					{
						eta= nearbyCarsList.get(0).getEta();
						driverDestLat =  nearbyCarsList.get(0).getDestinationLatitude();
						driverDestLng =  nearbyCarsList.get(0).getDestinationLongitude();
						isDriverEngaged = true;
					}else
					{
						isDriverEngaged = false;
					}
				}catch (Exception e) {

				}
				// After the reverse the last marker in carMarkerList belongs to the first car of
				// the response, the one whose status was read above.
				Collections.reverse(nearbyCarsList);
				if(carMarkerList!=null)
					clearCarPins();
				boolean isCarFound = false;
				btnBookNow.setEnabled(true);
				btnBookNow.setClickable(true);
				btnBookNow.setBackgroundResource(R.drawable.selector_book_car);
				for (NearbyCarsModel nearbyCarsModel : nearbyCarsList) {
					isCarFound = true;
					Logger.debug("Nearby cars list Latitude"+nearbyCarsModel.getLatitude());
					Double nearbyLat = Double.parseDouble(nearbyCarsModel.getLatitude());
					Double nearbyLng = Double.parseDouble(nearbyCarsModel.getLongitude());
					carMarkerList.add(addNearbyCabMapPins(nearbyLat, nearbyLng, nearbyCarsModel.getCarTypeId()));
				}
				if (newLatitude != null)
					setCurrentLocationMarker(newLatitude, newLongitude);
				else
					setCurrentLocationMarker(currentLatitude, currentLongitude);
				// The builder gets every car position, but boundToMap only uses it if posting the
				// centring step fails.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : carMarkerList) {
					builder.include(marker.getPosition());
				}
				boundToMap(builder);
				if (!carMarkerList.isEmpty()) {
					if(!isDriverEngaged)
					{
					// A free driver gets the time from the pickup to that car; a busy one gets the
					// time from the pickup to its current destination, to which
					// ETANearByApiCallResult adds the stored eta.
					ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(newLatitude, newLongitude, carMarkerList.get(carMarkerList.size() - 1).getPosition().latitude, carMarkerList.get(carMarkerList.size() - 1).getPosition().longitude , activity,new ETANearByApiCallResult());
					apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
					apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
					}else
					{
						ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(newLatitude, newLongitude, driverDestLat,driverDestLng , activity,new ETANearByApiCallResult());
						apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
						apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
					}
				}
				// isCarFound is true whenever the loop ran, and this branch needs a non-empty
				// list, so the toast is not reached from here.
				if(!isCarFound)
				{
					showAToast(carTypeId.equals("1") ? (activity.getResources().getString(R.string.no_taxi_found)) : carTypeId.equals("2") ? (activity.getResources().getString(R.string.no_classic_found)) :(activity.getResources().getString(R.string.no_vip_found)));
				}
			} else {
				if (carTypeId.equals("1")) {
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}
				else if (carTypeId.equals("2")) {
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}
				else {
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}
				isSearching = false;
				// With no cars the Book Now button is disabled and shown with the reject
				// background until a later search finds cars.
				btnBookNow.setEnabled(false);
				btnBookNow.setClickable(false);
				btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
				if (carMarkerList != null && !carMarkerList.isEmpty()) {
					carMarkerList.clear();
				}

				setCurrentLocationMarker(newLatitude, newLongitude);
				txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
			}
		}
	}
	/**
	 * Turns a distance-matrix result into the "X minutes away" text in the info window; parse and
	 * index errors are swallowed so the text keeps its previous value.
	 */
	private class ETANearByApiCallResult implements ApiCallAsyncTaskDelegate
	{

		@Override
		public void apiCallResult(String result) {
			Gson gson = new Gson();
			try
			{
				DistanceResponseModel distanceResponseModel = gson.fromJson(result,DistanceResponseModel.class);
				try
				{
					// ZERO_RESULTS or INVALID_REQUEST at the top level shows an error toast; a
					// per-element ZERO_RESULTS leaves the text unchanged.
					if(distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST"))
					{
						Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
					}
					else
					{
						if(distanceResponseModel.getRows().get(0).getElements().get(0).getStatus()!= null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS"))
						{
							int time = 1;
							for(int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size() ; i++)
							{
								time += distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue();
							}
							// For one element of 600 seconds: time is 1 + 600 = 601, 601 / 60
							// gives 10 minutes.
							time = time / 60;
							// For a busy driver the stored eta is read as milliseconds, so 300000
							// adds 5 and the text becomes "15 minutes" plus the away string.
							if(eta>0 && isDriverEngaged)
							{
								time  += (int)(( eta / 1000 )/ 60);
							}
							String reachingTime = time+" minutes "+activity.getResources().getString(R.string.away);
							if(time ==0)
							{
								reachingTime = activity.getResources().getString(R.string.away_1);
							}
							txtInfoWindow.setText(reachingTime);
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			catch(Exception e)
			{
			}
			
		}
		
	}

	/**
	 * Feeds the driver-to-pickup duration in seconds into displayETA for the trip ETA label.
	 */
	private class ETACalculateApiCallResult implements ApiCallAsyncTaskDelegate
	{

		@Override
		public void apiCallResult(String result) {
			Gson gson = new Gson();
			try
			{
				DistanceResponseModel distanceResponseModel = gson.fromJson(result,DistanceResponseModel.class);
				try
				{
					if(distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST"))
					{
						Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
					}
					else
					{
						if(distanceResponseModel.getRows().get(0).getElements().get(0).getStatus()!= null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS"))
						{
							int time[] = new int[distanceResponseModel.getRows().get(0).getElements().size()];
							for(int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size() ; i++)
							{
								time[0] = distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue();
								displayETA(time[0]);
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Shows "ETA:" with a blank value when both the duration and eta are 0; otherwise duration
	 * minutes plus eta. A non-queued driver has eta 1, so 540 s gives 9 + 1 = 10 mins; a total of
	 * exactly 1 uses "min".
	 */
	private void displayETA(int time)
	{
		if(time ==0 && eta==0)
		{
			txtETA.setText(activity.getResources().getString(R.string.eta_colon)+activity.getResources().getString(R.string.blank_space));
		}
		else
		{
			String minString = " mins";
			int times = 0;
			times = time / 60;
			if(eta != 0)
			{
				times = times + (int)(eta );
			}
			if(times == 1)
			{
				minString  = " min";
			}
			txtETA.setVisibility(View.VISIBLE);
			txtETA.setText(activity.getResources().getString(R.string.eta_colon)+times+minString);
		}
	}
	/**
	 * Forwards a picked location to the open fare calculator dialog; dialogFareCalculator must
	 * have been created first.
	 */
	public void setLatLngDataToFareDialog(Double lat,Double lng,String address,boolean isDestination)
	{
		dialogFareCalculator.setLatLngDataToFareDialog(lat, lng, address,isDestination);
	}
	/**
	 * Reuses the existing toast by changing its text; when none exists the first call throws and a
	 * new toast is created.
	 */
	public void showAToast(String msg) {
		try {
			singleToast.getView().isShown();
			singleToast.setText(msg);
		} catch (Exception e) {
			singleToast = Toast.makeText(activity, msg,Toast.LENGTH_SHORT);

		}
		singleToast.show();
	}


	/**
	 * Posted 500 ms after a place is chosen so camera changes caused by showing that place do not
	 * trigger the 200 m reverse-geocode and overwrite the chosen address.
	 */
	private Runnable widgetFlagRunnable = new Runnable() {

		@Override
		public void run() {
			isGooglePlaceWidget = false;
			hideKeyboard(rltLayoutLocation);
		}
	};

	/**
	 * A socket-triggered call cancels the previous status request first, so a push supersedes a
	 * slow poll; the operator and business-owner roles make no request.
	 */
	public void callRequestStatusApi(boolean is_from_Socket)
	{
		userRole = appPreferenceManager.getUserRole();
		if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
		{

		}else
		{

			if (is_from_Socket) {
				if (requestStatusApiCallAsyncTask != null) {
					requestStatusApiCallAsyncTask.cancel(true);
				}
			}
			requestStatusApiCallAsyncTask = AsyncTaskForRequest.getRequestStatusApiCallAsyncTask(activity, new StatusApiCallResult());
			requestStatusApiCallAsyncTask.execute(requestStatusApiCallAsyncTask);
		}
	}

	/**
	 * Handles request-status polls: a 400 business error or a pending status means no car took the
	 * request and shows the no-car dialog, while accepted stops polling, shows the driver-on-route
	 * dialog and fetches the driver location.
	 */
	private class StatusApiCallResult implements ApiCallAsyncTaskDelegate 
	{
		@Override
		public void apiCallResult(String result) {
			userRole = appPreferenceManager.getUserRole();
			if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
			{

			}else
			{
				responseParser.setToShowErrorDailog(false);
				BookingStatusResponseModel bookingStatusResponseTemp = responseParser.getBookingStatusResponse(result);
				if(bookingStatusResponseTemp == null)
				{
					MessageModel messageModel = responseParser.getErrorModel(result);
					// Reads getType() without a null check, unlike the same test in
					// handleTripStatusResponse.
					if(messageModel!=null && messageModel.getType().equals("ERROR-BUSSINESS") && messageModel.getStatusCode()==400)
					{

						if(requestingProgressDialog != null )
						{
							requestingProgressDialog.dismiss();
						}
						new AlertDialogMessage();
						if(noCarNotificationDialog!=null)
						{
							noCarNotificationDialog.cancel();
						}
						noCarNotificationDialog = new NoCarNotificationDialog(activity);
						noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						noCarNotificationDialog.show();
						cancelRequestProgressTimer();
					}
				}
				else if(bookingStatusResponseTemp.getStatus()!=null)
				{
					if(bookingStatusResponseTemp.getStatus().equalsIgnoreCase("accepted"))
					{
						flagWaiting = true;
						flagOnTheWay = true;
						bookingStatusResponseModel = bookingStatusResponseTemp;
						Logger.debug("Driver Details: " + new Gson().toJson(bookingStatusResponseModel));
						cancelRequestProgressTimer();
						if(driverOnRouteNotificationDialog!=null)
						{
							driverOnRouteNotificationDialog.cancel();
						}
						driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(activity,bookingStatusResponseModel);
						driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						driverOnRouteNotificationDialog.show();
						isRouteDrawn = false;
						callDriverLocationApi();
					}
					else if(bookingStatusResponseTemp.getStatus().equalsIgnoreCase("pending"))
					{
						cancelRequestProgressTimer();
						if(noCarNotificationDialog!=null)
						{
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

	/**
	 * Stops request-status polling and closes the requesting dialog; both are null-safe so it can
	 * run before any request exists.
	 */
	private void cancelRequestProgressTimer() {
		if(requestProgressCountDownTimer!=null )
		{
			requestProgressCountDownTimer.cancel();
		}
		if(requestingProgressDialog !=null)
		{
			requestingProgressDialog.dismiss();
		}
	}

	/**
	 * The trip-status receiver is registered on the application context and has to be unregistered
	 * in onDestroy.
	 */
	private void registerBroadcastreceiversTripStatus()
	{
		passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
		passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
		activity.getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
	}

	private void unregisterBroadcastReceiversTripStatus()
	{
		activity.getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
	}

	/**
	 * Handles three request codes: 1020 for the place autocomplete, 4567 for the confirm screen,
	 * and 1121 for the favourites list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1020) {
			locationJson = "";
			if (resultCode == RESULT_OK) {
				Place place = PlaceAutocomplete.getPlace(activity, data);
				// The place is applied only while isGooglePlaceWidget is still set, so a result
				// after the flag was cleared is ignored.
				if (place.getLatLng() != null &&  isGooglePlaceWidget) {
					LatLng mLatLng = place.getLatLng();
					newLatitude = mLatLng.latitude;
					newLongitude = mLatLng.longitude;
					newLatitude = mLatLng.latitude;
					newLongitude = mLatLng.longitude;
					currentLatitude = newLatitude;
					currentLongitude = newLongitude;
					canContinueSearching = true;
					if (newLongitude != null && newLatitude != null)
						showNearbyCars(newLatitude, newLongitude, carId);
					txtAddSource.setText(place.getAddress());
					// Clearing isAddressLoaded stops callReverseGeoLocationApi from replacing the
					// picked address with a geocoded one.
					isAddressLoaded = false;
					locationJson = "";
					sourcePlace = place.getAddress().toString();
					new Handler().postDelayed(widgetFlagRunnable, 500);
				}
			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				PlaceAutocomplete.getStatus(activity, data);
			}
			// Cancelling or an error clears the widget flag at once so camera moves work again.
			if (resultCode != RESULT_OK) {
				isGooglePlaceWidget = false;
			}
		} else if(requestCode == 4567 && resultCode != -1)
		{
			// Any result other than RESULT_OK (-1) from the confirm screen closes this screen as
			// well.
			finish();
		} else if(requestCode == 1121)
		{
			favLocationProcessing(data);
			isGooglePlaceWidget = false;
		}
	}
	
	/**
	 * Joins all address lines of the first geocoder match with ", ", so lines "A" and "B" become
	 * "A, B"; no match or an I/O error leaves the unknown_location text. It blocks, which is why
	 * the camera listener runs it on a worker thread.
	 */
	private String getGeoAddress(double latitude,double longitude) {
		String address = activity.getResources().getString(R.string.unknown_location);
		if(activity!=null){
			
		Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
		try {
			try {
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (addresses != null && addresses.size() > 0) {
					Address addr = addresses.get(0);
					if (addr != null) {
						address="";
						for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
							address += addr.getAddressLine(i);
							if (i < addr.getMaxAddressLineIndex()) {
								address += ", ";}
						}
					}
					else
					{
						address = activity.getResources().getString(R.string.unknown_location);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				activity.getResources().getString(R.string.unknown_location);
			}
		} catch (Throwable e) {

		}
		}
		return address;
	}

	/**
	 * Applies a favourite chosen in the list: stores its JSON for the confirm screen, shows its
	 * address and makes it both the pickup and the reference point; without a LocationJson extra
	 * nothing changes.
	 */
	private void favLocationProcessing(Intent intent)
	{
		if(activity!=null && intent!=null && intent.hasExtra("LocationJson"))
		{
			locationJson = intent.getStringExtra("LocationJson");
			FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
			txtAddSource.setText(favouriteLocationModel.getFavouriteAddress());
			// The widget flag is held while the marker and camera are set so the camera listener
			// does not treat this move as a user pan.
			isGooglePlaceWidget = true;
			sourcePlace = favouriteLocationModel.getFavouriteAddress();
			currentLatitude = newLatitude = favouriteLocationModel.getFavouriteLatitude();
			currentLongitude = newLongitude = favouriteLocationModel.getFavouriteLongitude();
			setCurrentLocationMarker(favouriteLocationModel.getFavouriteLatitude(), favouriteLocationModel.getFavouriteLongitude());
			showNearbyCars(favouriteLocationModel.getFavouriteLatitude(), favouriteLocationModel.getFavouriteLongitude(), carId);
			isGooglePlaceWidget = false;
		}
	}

	/**
	 * Handles trip-status pushes, from the socket or re-broadcast by handleTripStatusResponse, by
	 * merging car details into the cached booking and showing each status dialog once.
	 */
	private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
			{

			}else
			{
				String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
				DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(currentBookingJson);
				BookingStatusResponseModel bookingStatusResponseTemp = responseParser.getBookingStatusResponse(currentBookingJson);
				// A payload without booking-status data is ignored entirely.
				if(bookingStatusResponseTemp == null)
				{
					return;
				}
				// Only non-null fields are copied, so a partial update keeps earlier car details.
				if(bookingStatusResponseTemp.getCarPlateNo() != null)
				{
					bookingStatusResponseModel.setCarPlateNo(bookingStatusResponseTemp.getCarPlateNo());
				}
				if(bookingStatusResponseTemp.getModelName() != null)
				{
					bookingStatusResponseModel.setModelName(bookingStatusResponseTemp.getModelName());
				}
				if(bookingStatusResponseTemp.getCarYear() != null)
				{
					bookingStatusResponseModel.setCarYear(bookingStatusResponseTemp.getCarYear());
				}
				if(bookingStatusResponseTemp.getCarTypeId() != null)
				{
					bookingStatusResponseModel.setCarTypeId(bookingStatusResponseTemp.getCarTypeId());
				}
				if(bookingStatusResponseTemp.getCarColor() != null)
				{
					bookingStatusResponseModel.setCarColor(bookingStatusResponseTemp.getCarColor());
				}
				if(bookingStatusResponseTemp.getDriverNumber() != null)
				{
					bookingStatusResponseModel.setDriverNumber(bookingStatusResponseTemp.getDriverNumber());
				}
				if(bookingStatusResponseTemp.getRating() != null)
				{
					bookingStatusResponseModel.setRating(bookingStatusResponseTemp.getRating());
				}
				if(driverLocationModel != null && driverLocationModel.getStatus() != null)
				{
					String status = driverLocationModel.getStatus();
					// Pending and new go back through handleTripStatusResponse with isFromApi
					// false, which redraws the pins without re-broadcasting.
					if(status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("new"))
					{
						handleTripStatusResponse(currentBookingJson , false);
					}
					// Accepted and on the way show the waiting, cancellation and ETA labels; any
					// other status hides them along with the call and cancel buttons.
					if(status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("on the way"))
					{
						txtCancellationTime.setVisibility(View.VISIBLE);
						txtWaitingTime.setVisibility(View.VISIBLE);
						txtETA.setVisibility(View.VISIBLE);
						if (bookingStatusResponseTemp.isQueued()) {

							txtDriverStatus.setVisibility(View.VISIBLE);

						} else {

							txtDriverStatus.setVisibility(View.GONE);
						}
						flagWaiting = true;
					}
					else
					{
						ApplicationController.IS_JOB_ACCEPTED = true;
						btnCancelTrip.setVisibility(View.GONE);
						btnCallDriver.setVisibility(View.GONE);
						txtETA.setVisibility(View.GONE);
						txtDriverStatus.setVisibility(View.GONE);
						txtCancellationTime.setVisibility(View.GONE);
						txtWaitingTime.setVisibility(View.GONE);
					}
					// The app-wide IS_RENTAL_BOOKING_ACCEPTED flag makes the accepted handling run
					// once, even when the same status is pushed repeatedly.
					if(status.equalsIgnoreCase("accepted") && !ApplicationController.IS_RENTAL_BOOKING_ACCEPTED)
					{
						ApplicationController.IS_RENTAL_BOOKING_ACCEPTED = true;

						flagWaiting = true;
						flagOnTheWay = true;
						bookingStatusResponseModel = bookingStatusResponseTemp;
						Logger.debug("Driver Details: " + new Gson().toJson(bookingStatusResponseModel));
						cancelRequestProgressTimer();
						if(driverOnRouteNotificationDialog!=null)
						{
							driverOnRouteNotificationDialog.cancel();
						}
						driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(activity,bookingStatusResponseModel);
						driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						driverOnRouteNotificationDialog.show();
						isRouteDrawn = false;
						callDriverLocationApi();
					}
					else
					{
						// The waiting dialog replaces the placeholders passengerName,
						// waitingCharge and waitingTime in the string with the user's first name,
						// the rounded per-minute fare and the free waiting time.
						if(bookingStatusResponseTemp.getStatus().equalsIgnoreCase("arrived & waiting")  && flagWaiting)
						{
							flagWaiting = false;
							ApplicationController.IS_JOB_WAITING = false;
							double perMinFare = bookingStatusResponseTemp.getPerMinuteFare();
							showDialog(activity.getResources().getString(R.string.arrived_waiting_msg).replace("passengerName", appPreferenceManager.getFirstName()).replace("waitingCharge",""+CommonUtils.getInstance().getRoundOffValue(perMinFare)).replace("waitingTime",""+bookingStatusResponseTemp.getWaitingTime()),"",true);

						}
						// flagStarted keeps the trip-started dialog to one showing; it also sets
						// flagWaiting again.
						if(bookingStatusResponseTemp.getStatus().equalsIgnoreCase("started") && !flagStarted)
						{
							flagWaiting = true;
							flagStarted = true;
							ApplicationController.IS_JOB_WAITING = false;
							if(flagStarted)
							{
								showDialog(activity.getResources().getString(R.string.rental_trip_started_msg),"",true);
								ApplicationController.IS_JOB_STARTED = true;
							}
						}
	                    if(status.equalsIgnoreCase("passenger unavailable"))
	                    {
	                    }
						// flagOnTheWay is set on acceptance and cleared here, so this dialog shows
						// once per accepted trip.
						if(status.equalsIgnoreCase("on the way") && flagOnTheWay)
						{
							flagOnTheWay = false;
							showDialog(activity.getResources().getString(R.string.on_the_way_msg).replace("passengerName", appPreferenceManager.getFirstName()),"",true);
						}
					}
				}
			}
		}
	}
	public class DialogDelegate implements CommunicationInterface
	{
		@Override
		public void setCommunication(String message) {

		}
	}
	/**
	 * Closes any earlier info or yes/no dialog first so at most one of them is on screen.
	 */
	private void showDialog(String msg,String action,boolean setCanceledOnTouchOutside)
	{
		dismissEarlierDialog();
		commonInfoDialog = new CommonInfoDialog(activity,activity.getResources().getString(R.string.ok),msg,action,new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(setCanceledOnTouchOutside);
	}
	private void dismissEarlierDialog() {
		if(commonInfoDialog!=null && commonInfoDialog.isShowing())
		{
			commonInfoDialog.dismiss();
		}
		if(commonMessageDialog!=null && commonMessageDialog.isShowing())
		{
			commonMessageDialog.dismiss();
		}
	}
	/**
	 * The yes/no dialog reports the given action string back through TwoButtonDialog when
	 * answered.
	 */
	private void showTwoButtonDialog(String msg, String action,boolean setCancelable)
	{
		dismissEarlierDialog();
		commonMessageDialog =new CommonMessageDialog(activity,activity.getResources().getString(R.string.no),activity.getResources().getString(R.string.yes),msg,action,new TwoButtonDialog());
		commonMessageDialog.show();
		commonMessageDialog.setCancelable(setCancelable);
	}
	/**
	 * Only the "call_cancel_trip" action is handled; it cancels the trip with the current tourId.
	 */
	public class TwoButtonDialog implements CommunicationInterface
	{
		@Override
		public void setCommunication(String message) {
			if(message.equalsIgnoreCase("call_cancel_trip"))
			{
				TripCancelApi(tourId);
			}
		}
	}
	private void TripCancelApi(String tripId)
	{
				ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(tripId,activity, new CancelTripApiCallResult());
				cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
	}
	private void TripExpireApi(String tripId)
	{
		ApiCallAsyncTask expireTripApiCallAsyncTask = AsyncTaskForRequest.getExpireTripPassengerApiTask(tripId,activity, new ExpireTripApiCallResult());
		expireTripApiCallAsyncTask.execute(expireTripApiCallAsyncTask);
	}
	/**
	 * Returns to booking mode and confirms the cancellation only when the success model's type is
	 * SUCCESS; other results leave the trip view unchanged.
	 */
	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if(messageModel!=null && (messageModel==null || messageModel.getType()!=null)&& messageModel.getType()!=null && messageModel.getType().equalsIgnoreCase("SUCCESS") ) {
				visibleBookingView();
				txtETA.setVisibility(View.GONE);
				txtDriverStatus.setVisibility(View.GONE);
				showDialog(activity.getResources().getString(R.string.trip_cancelled),"",true);
			}

		}
	}
	/**
	 * Clears the stored tour id and the requesting state whatever the outcome; status code "201"
	 * means the request expired unanswered and shows the no-car dialog, any other code re-checks
	 * the driver location.
	 */
	private class  ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			ExpireResponseModel messageModel = responseParser.getExpireResponseModel(result);
			ApplicationController.CURRENT_TOUR_ID = "";
			cancelRequestingDialogAndApi();
			if (messageModel !=null) {
				if (messageModel.getStatusCode() != null && messageModel.getStatusCode().equalsIgnoreCase("201")) {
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

	/**
	 * Stops request polling and closes its dialog; booking mode is restored only when the address
	 * field is hidden, as in tracking mode.
	 */
	public void cancelRequestingDialogAndApi() {
		new AlertDialogMessage();
		cancelRequestProgressTimer();
		if (!txtAddSource.isShown()) {
			visibleBookingView();
		}
	}


	/**
	 * Connected stops location polling because pushes take over; disconnected restarts 10-second
	 * polling only when PassengerMenuActivity allows it.
	 */
	private class SocketStatusBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
			{

			}else
			{
				boolean isConnected = intent.getBooleanExtra("SOCKET_BROADCAST_STATUS",false);
				if(isConnected)
				{
					if(driverLocationApiCountDownTimer!=null)
					{
						driverLocationApiCountDownTimer.cancel();
					}
				}
				else
				{
					if(PassengerMenuActivity.isToStartTimerForDriverLocation)
					{
						startDriverLocationApiCountDownTimer();
					}
				}
			}
		}
	}

	/**
	 * Polls request status on every 10-second tick; onFinish does nothing since the duration is
	 * never reached in practice.
	 */
	private class RequestProgressCountDownTimer extends CountDownTimer
	{
		public RequestProgressCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			callRequestStatusApi(false);
		}

		@Override
		public void onFinish() {

		}
	}

	/**
	 * Fires when a ride request has been sent: hides the driver panel, starts status polling,
	 * shows a non-cancellable requesting dialog and schedules the expiry check.
	 */
	private class RequestSuccessBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
			{

			}else
			{
				if(rltLayoutCarDetails!=null)
				{
					rltLayoutCarDetails.setVisibility(View.GONE);
				}
				if(requestProgressCountDownTimer!=null)
				{
					requestProgressCountDownTimer.cancel();
				}
				// The long duration keeps the timer ticking every 10 seconds until
				// cancelRequestProgressTimer or onDestroy stops it.
				requestProgressCountDownTimer = new RequestProgressCountDownTimer(999999999999999999L,10000);
				requestProgressCountDownTimer.start();
				requestingProgressDialog = new ProgressDialog(activity);
				requestingProgressDialog.setMessage(activity.getResources().getString(R.string._requesting));
				requestingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				requestingProgressDialog.setCancelable(false);
				requestingProgressDialog.setCanceledOnTouchOutside(false);
				requestingProgressDialog.show();
				// Any earlier expiry check is removed so only the latest request expires, 130
				// seconds (2 min 10 s) after it was sent.
				mTripExpireHandler.removeCallbacks(tripExpireRunnable);
				mTripExpireHandler.postDelayed(tripExpireRunnable, 130000);
			}
		}
	}
	private RequestSuccessBroadcastReceiver requestSuccessBroadcastReceiver;

	/**
	 * Skips the lookup after a picked address (isAddressLoaded false) and for missing or 0.0
	 * coordinates. The request sends currentLatitude/currentLongitude; the shown callers set those
	 * fields to the same values before calling.
	 */
	private void callReverseGeoLocationApi(Double latitude, Double longitude)
	{
		if(isAddressLoaded)
		{
			if(latitude!=null && longitude!=null) {
				if (latitude != 0.0 && longitude != 0.0) {
					locationJson = "";
					ApiCallAsyncTask apicallAsync = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, currentLatitude, currentLongitude, new ReverseGeoCodeApiCallResult());
					apicallAsync.setProgressBarVisible(false);
					apicallAsync.execute(apicallAsync);
				}
				}
		}
	}

	/**
	 * Shows the first formatted address from the result, or the unknown_location text when parsing
	 * fails or the list is empty.
	 */
	private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
			isIgnore=true;
			if(geoCodeModel == null)
			{
				txtAddSource.setText(activity.getResources().getString(R.string.unknown_location));
			}
			else
			{
				sourcePlace = txtAddSource.getText().toString();
				if(geoCodeModel.getResultGeoCodeList()!=null && geoCodeModel.getResultGeoCodeList().size()>0)
				{
					sourcePlace = geoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
					txtAddSource.setText(sourcePlace);
				}
				else
				{
					txtAddSource.setText(activity.getResources().getString(R.string.unknown_location));
				}
			}
		}
	}

	
	/**
	 * Wipes the entire map, trip markers and routes included, and redraws the pickup marker, but
	 * only when the trip is not accepted or on the way and both coordinates are non-zero; a null
	 * tripStatus also skips it.
	 */
	private void clearMapPins(Double latitude , Double longitude)
	{
		if(tripStatus!=null && !tripStatus.equalsIgnoreCase("accepted") && !tripStatus.equalsIgnoreCase("on the way"))
		{
			if(latitude!=null && longitude!=null && latitude!=0.0 && longitude != 0.0) {
				LatLng source = new LatLng(latitude, longitude);
				if (source != null) {
					if(latitude!=null && longitude!=null)
					{
						mapBookCar.clear();
					}
				}
				setCurrentLocationMarker(latitude, longitude);
			}
		}
	}


	/**
	 * The parser is created before the driver-location call because its callbacks read
	 * responseParser; the ETA refresh is scheduled and the package paging reset on every resume.
	 */
	@Override
	public void onResume() {
		responseParser=new ResponseParser(activity);
		callDriverLocationApi();
		resetETAHandler();
		resetRentalPackageList();
		super.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();

	}


	/**
	 * Stops both polling timers and the expiry and ETA handlers, then unregisters the four
	 * application-context receivers, which would otherwise keep receiving after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if(driverLocationApiCountDownTimer!=null)
		{
			driverLocationApiCountDownTimer.cancel();
		}
		if(requestProgressCountDownTimer!=null)
		{
			requestProgressCountDownTimer.cancel();
		}
		if(mTripExpireHandler!=null)
		{
			mTripExpireHandler.removeCallbacks(tripExpireRunnable);
		}
		removeMapFragment();
		unregisterLocationBroadcastReceiver();
		unregisterBroadcastReceiver();
		unregisterBroadcastReceiversTripStatus();
		removeETAHandler();
		super.onDestroy();
	}

	public void removeMapFragment()
	{
	}

	private void unregisterLocationBroadcastReceiver() {
		// Unregister receiver
		activity.getApplicationContext().unregisterReceiver(broadCastReciver);

	}

	
	/**
	 * Fills the driver panel from the car details cached in preferences, shown only when photo,
	 * colour and status are present, the colour is not "-1" and the status is neither pending nor
	 * assigned. Failures are swallowed and leave the panel as it was.
	 */
	private void setCarDetailLayout()
	{
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');

		DecimalFormat decimalFormat = new DecimalFormat("00",otherSymbols);
		userRole = appPreferenceManager.getUserRole();
		if(userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner"))
		{

		}else
		{
			try {
				String carDetailsData = appPreferenceManager.getCarDetailsData();
				if(carDetailsData!=null && carDetailsData.length()>0)
				{
					bookingStatusResponseModel =  new Gson().fromJson(carDetailsData,BookingStatusResponseModel.class);
				}
				if( bookingStatusResponseModel != null && bookingStatusResponseModel.getPhotoUrl()!= null && bookingStatusResponseModel.getCarColor() != null && bookingStatusResponseModel.getStatus() != null && !bookingStatusResponseModel.getCarColor().equalsIgnoreCase("-1") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("pending") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("assigned") )
				{
					// A queued driver shows the status label and marks the driver busy; when the
					// driver turns free after being queued the map is cleared and route, location
					// and ETA are fetched again.
					if(bookingStatusResponseModel != null && bookingStatusResponseModel.isQueued())
					{
						txtDriverStatus.setVisibility(View.VISIBLE);
						isDriverFree = false;
					}else
					{
						if(isDriverFree == false)
						{
							isDriverFree = true;
							mapBookCar.clear();
							isRouteDrawn = false;
							callDriverLocationApi();
							calculateETA();
							if(destinationMarker!=null) {
								destinationMarker.remove();
							}
						}
						txtDriverStatus.setVisibility(View.GONE);
					}
					// The call button is disabled while the latest driver location says the driver
					// is queued.
					if(driverLocationModel != null && driverLocationModel.isQueued())
					{

						btnCallDriver.setEnabled(false);
						btnCallDriver.setClickable(false);
						btnCallDriver.setBackgroundResource(R.drawable.selector_btn_disabled);
					}else
					{
						btnCallDriver.setEnabled(true);
						btnCallDriver.setClickable(true);
						btnCallDriver.setBackgroundResource(R.drawable.selector_common_positive_rounded);
					}
					rltLayoutCarDetails.setVisibility(View.VISIBLE);
					txtDriverName.setText(bookingStatusResponseModel.getFullName());
					txtCarColor.setText(bookingStatusResponseModel.getCarColor());
					txtCarName.setText(bookingStatusResponseModel.getModelName());
					txtCarNo.setText(bookingStatusResponseModel.getCarPlateNo());
					// Charges use the same "00" pattern as formatFigureToTwoPlaces, so 45.5 shows
					// as "46".
					txtCharges.setText(activity.getString(R.string.charges)+":  "+ activity.getString(R.string.currency_name) +  decimalFormat.format(bookingStatusResponseModel.getCharges()));
					txtWaitingTime.setText(String.format(activity.getString(R.string.free_waiting_time_colon), bookingStatusResponseModel.getWaitingTime()));
					txtCancellationTime.setText(String.format(activity.getString(R.string.cancellation_time_colon), bookingStatusResponseModel.getCancelTime()));
					loadDriverImage(bookingStatusResponseModel.getPhotoUrl());
					// Call and cancel stay visible only for accepted, arrived & waiting and on the
					// way.
					if (!bookingStatusResponseModel.getStatus().equalsIgnoreCase("accepted") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("arrived & waiting") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("on the way")) {
						btnCallDriver.setVisibility(View.GONE);
						btnCancelTrip.setVisibility(View.GONE);
					}
				}
				else
				{
					rltLayoutCarDetails.setVisibility(View.GONE);
				}
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Builds the photo URL from the server base address, project name and the returned path, and
	 * loads it with a profile placeholder.
	 */
	private void loadDriverImage(String driverImagePath) {
		String imageName = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + driverImagePath;
		if(imageName != null && !imageName.equals(""))
		{
			String imageUrlName=imageName;
			Picasso.with(activity).
			load(imageUrlName).placeholder(R.drawable.icon_profile).
			into(imgDriver);
		}
	}

	/**
	 * Each run calls calculateETA, which re-posts this runnable, so the ETA refreshes every 30
	 * seconds until removeETAHandler runs.
	 */
	private Runnable setETARunnable = new Runnable() {

		@Override
		public void run() {
			calculateETA();
		}
	};

	private void resetSearchHandler()
	{

	}

	/**
	 * Centres the map on the point at the stored zoom and sets isSearching so the info window
	 * shows searching until the nearby result arrives; in tracking mode it also replaces the
	 * passenger and pickup pins with one draggable pin.
	 */
	private void setCurrentLocationMarker(Double latitude,Double longitude) {
		if(latitude!=null && longitude!=null) {
			LatLng currentLocation = new LatLng(latitude, longitude);
			hideKeyboard(txtAddSource);

			ibtnLocation.setVisibility(View.VISIBLE);
			if (isCurrentBooking) {
				ibtnLocation.setVisibility(View.GONE);
				if (passengerMarker != null)
					passengerMarker.remove();
				if (pickupActiveTripMarker != null)
					pickupActiveTripMarker.remove();
				passengerMarker = mapBookCar.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(true));
				passengerMarker.showInfoWindow();
				mapBookCar.setOnMarkerDragListener(new PickUpPointMarkerDragListener());
				// Dragging the pickup during an accepted or on-the-way trip also refreshes the
				// ETA.
				if (tripStatus != null && (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way"))) {
					calculateETA();
				}
			}
			CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(zoomLevel).bearing(0).build();
			mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			isSearching = true;
		}
	}
	private class PickUpPointMarkerDragListener implements OnMarkerDragListener {

		@Override
		public void onMarkerDrag(Marker marker) {

		}

		/**
		 * Treats the drop point as the new pickup: it becomes both the chosen and the reference
		 * point, the pins are redrawn, the address is geocoded again and nearby cars are searched
		 * there.
		 */
		@SuppressLint("NewApi") 
		@Override
		public void onMarkerDragEnd(Marker marker) {

			isAddressLoaded = true;
			passengerMarker = marker;
			LatLng latLng = marker.getPosition();
			newLatitude = latLng.latitude;
			newLongitude = latLng.longitude;
			newLatitude = latLng.latitude;
			newLongitude = latLng.longitude;
			currentLatitude = newLatitude;
			currentLongitude = newLongitude;
			txtAddSource.setText("");
			clearCarPins();
			setCurrentLocationMarker(newLatitude,newLongitude);
			callReverseGeoLocationApi(newLatitude,newLongitude);
			showNearbyCars(newLatitude, newLongitude, carId);


		}

		/**
		 * Clearing the text at drag start shows that the old address no longer applies.
		 */
		@SuppressLint("NewApi") 
		@Override
		public void onMarkerDragStart(Marker marker) {
			txtAddSource.setText("");
		}
	}
	/**
	 * Removes any pending ETA run before posting a new one 30 seconds later, so repeated calls
	 * keep a single scheduled refresh.
	 */
	@SuppressLint("NewApi") 
	private void resetETAHandler()
	{
		if(mETAHandler!=null) {
			mETAHandler.removeCallbacks(setETARunnable);
			mETAHandler.postDelayed(setETARunnable, 30000);
		}
	}

	private void removeETAHandler()
	{
		if(mETAHandler!=null) {
			mETAHandler.removeCallbacks(setETARunnable);
		}
	}

	/**
	 * Refreshes the trip ETA for accepted or on-the-way trips and draws the route once per trip;
	 * the 30-second refresh is rescheduled on every call, even when the status does not qualify.
	 */
	@SuppressLint("NewApi") 
	private void calculateETA()
	{
		resetETAHandler();
		if(tripStatus!=null && driverLocationModel != null && (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way"))) {
			// A queued driver first needs the time to finish the current job (driver to its
			// destination), then the time from that destination to the pickup; a free driver needs
			// only pickup to driver, with eta set to 1.
			if (driverLocationModel.isQueued())
			{
				calculateDestSourceTime(driverLocationModel.getLatitude(), driverLocationModel.getLongitude(),driverLocationModel.getDriverDestinationLatitude(),driverLocationModel.getDriverDestinationLongitude());
			}else
			{
				eta = 1;
				ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude(), driverLocationModel.getLatitude(), driverLocationModel.getLongitude(), activity, new ETACalculateApiCallResult());
				apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
				apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
			}
			// Queued trips get a red route from the driver's destination to the driver, a green
			// one from the pickup to that destination and a destination marker; otherwise a red
			// pickup-to-driver route.
			if(!isRouteDrawn)
			{
				isRouteDrawn = true;
				if(driverLocationModel.isQueued())
				{
					//Driver Dest to driver source
					startRouteDrawProcess(new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude()),
							new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()),
							true);
					//Passenger to driver dest
					startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude()),new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude()),
							false);
					destinationMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_point_icon)));
				}
				else
				{
					if(destinationMarker!=null) {
						destinationMarker.remove();
					}
					startRouteDrawProcess(new LatLng(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude()), new LatLng(driverLocationModel.getLatitude(), driverLocationModel.getLongitude()), true);
				}
			}
		}
	}
	
	/**
	 * First leg of the queued ETA; its result chains the second request from the driver's
	 * destination to the pickup.
	 */
	private void calculateDestSourceTime(Double passengerLattitude, Double passsengerLongitude, Double driverDestLat , Double driverDestLong) 
	{
		ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(passengerLattitude, passsengerLongitude, driverDestLat, driverDestLong, activity, new ETACalculateOneTimeApiCallResult());
		apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
		apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
	}

	/**
	 * Stores the first leg in whole minutes (900 s gives 15, 1 s or less gives 1) and then
	 * requests the second leg, whose result displayETA adds to this value.
	 */
	private class ETACalculateOneTimeApiCallResult implements ApiCallAsyncTaskDelegate
	{

		@Override
		public void apiCallResult(String result) {
			Gson gson = new Gson();
			try
			{
				DistanceResponseModel distanceResponseModel = gson.fromJson(result,DistanceResponseModel.class);
				try
				{
					if(distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST"))
					{
						Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A per-element ZERO_RESULTS keeps the previous eta, but the second leg is
						// still requested.
						if(distanceResponseModel.getRows().get(0).getElements().get(0).getStatus()!= null && distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS"))
						{
							
						}
						else
						{
								eta= distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue();
								if(eta>1) {
									eta = eta/60;
								}else
								{
									eta =1;
								}
						}
						ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude(),driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude() , activity, new ETACalculateApiCallResult());
						apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
						apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);

					}
				}
				catch(Exception e)
				{
					
				}
			}
			catch(Exception e)
			{

			}
		}
	}
	/**
	 * Builds a Directions API URL and runs a download-then-parse chain that finally adds a
	 * polyline on the main thread.
	 */
	private void startRouteDrawProcess(LatLng source,LatLng dest,boolean isQueuedJobRoute)
	{
		// Getting URL to the Google Directions API
		String url = getDirectionsUrl(source,dest);
		DownloadTask downloadTask = new DownloadTask(isQueuedJobRoute);
		downloadTask.execute(url);
	}
	
	/**
	 * Downloads the route JSON off the main thread and hands it to ParserTask, passing the colour
	 * flag along.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String>{
		//Flag for distinguish job route with other passenger pickup/drop route
		boolean isQueuedJobRoute = false;

		DownloadTask(boolean isQueuedJobRoute)
		{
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
			// A failed download yields an empty string, which ParserTask cannot parse, so nothing
			// is drawn.
			ParserTask parserTask = new ParserTask(isQueuedJobRoute);
			parserTask.execute(result);
		}
	}

	/**
	 * Parses the directions JSON into point lists and builds a 5 px polyline: red for a route
	 * flagged as queued-job, the pressed-green button colour otherwise.
	 */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>>>{
		//flag to distinguish job route and other passanger pickup/drop route
		boolean isQueuedJobRoute = false;
		ParserTask(boolean isQueuedJobRoute)
		{
			this.isQueuedJobRoute = isQueuedJobRoute;
		}
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try{
				// Parsing happens in the background; any parse error leaves routes null and
				// onPostExecute draws nothing.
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
			if(result!=null && !result.isEmpty())
			{
				for(int i=0;i<result.size();i++){
					points = new ArrayList<LatLng>();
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
					lineOptions.width(5);
					if(!isQueuedJobRoute)
					{
						if(activity!=null)
							lineOptions.color(activity.getResources().getColor(R.color.color_green_btn_press));
					}
					else
					{
						lineOptions.color(Color.RED);

					}
				}
			}
			if(lineOptions!=null)
				mapBookCar.addPolyline(lineOptions);
		}
	}


	/**
	 * Produces "directions/json?origin=lat,lng&destination=lat,lng&sensor=false" after the
	 * configured Google API base URL.
	 */
	private String getDirectionsUrl(LatLng source,LatLng dest){
		String str_origin = "origin="+source.latitude+","+source.longitude;
		String str_dest = "destination="+dest.latitude+","+dest.longitude;
		String sensor = "sensor=false";
		String parameters = str_origin+"&"+str_dest+"&"+sensor;
		String output = "json";
		String url = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/"+output+"?"+parameters;
		return url;
	}
	/**
	 * Reads the whole body, joining lines without separators; any failure is logged and gives an
	 * empty string, and the stream and connection are closed in finally.
	 */
	private String downloadUrl(String strUrl) throws IOException{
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
			Log.d("Exception while downloading url", e.toString());
		}finally{
			if(iStream != null)
				iStream.close();
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}
	/**
	 * Checks whether the pickup lies in the service area before searching for cars; 0.0
	 * coordinates make no request.
	 */
	private void callPickupGeoFencingApi(double latitude , double longitude , String carId)
	{
		if(latitude!=0.0 && longitude!=0.0) {
			locationJson = "";
			ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getPickupGeoFencingApi(activity, latitude, longitude, new PickupGeoFencingApiCallResult(latitude, longitude, carId));
			apiCallAsyncTask.setProgressBarVisible(false);
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}
	}
	/**
	 * Searches nearby cars only for a SUCCESS answer; a missing or other answer clears the pins,
	 * shows no cars and disables Book Now.
	 */
	private class PickupGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate
	{
		private double latitude,longitude;
		private String carId;
		protected PickupGeoFencingApiCallResult(double lattitude,double longitude,String carId)
		{
			this.latitude = lattitude;
			this.longitude = longitude;
			this.carId = carId;
		}

		@Override
		public void apiCallResult(String result) {
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if(messageModel==null)
			{
				clearMapPins(latitude, longitude);
				txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
				btnBookNow.setEnabled(false);
				btnBookNow.setClickable(false);
				btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
			}
			else
			{
				if(messageModel.getType().equalsIgnoreCase("SUCCESS"))
				{
					showNearbyCars(latitude, longitude, carId);
				}
				else
				{
					clearMapPins(latitude, longitude);
					txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));
					btnBookNow.setEnabled(false);
					btnBookNow.setClickable(false);
					btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
				}
			}
		}
	}

	/**
	 * Keeps the display text in the field, which step three of the Next button requires to be
	 * non-empty, and the server-format value for the booking request.
	 */
	public void setDateTime(String dateTime ,String dateTimeServer)
	{
		etDateTimeValue.setText(dateTime);
		dateTimeVal = dateTimeServer;
	}

	/**
	 * Opens the full-screen place autocomplete with request code 1020; Play services errors reset
	 * the widget flag and show a toast.
	 */
	private class addressTextViewClick implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			try {
				isGooglePlaceWidget = true;
				txtInfoWindow.setText(getResources().getString(R.string.searching));
				// Clearing isAddressLoaded keeps reverse geocoding from overwriting the address
				// the user is about to pick.
				isAddressLoaded = false;
				Intent intent = new PlaceAutocomplete.IntentBuilder(
						PlaceAutocomplete.MODE_FULLSCREEN).build(activity);
				startActivityForResult(intent, 1020);
			} catch (GooglePlayServicesRepairableException e) {
				isGooglePlaceWidget = false;
				Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
			} catch (GooglePlayServicesNotAvailableException e) {
				isGooglePlaceWidget = false;
				Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DateTimeInputListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {

			DateTimeDialog dateTimeDialog =  new DateTimeDialog(activity);
			dateTimeDialog.show();
		}
	}
	/**
	 * Requests one page of packages using the current start offset and the page size of 10.
	 */
	public void getPackageApi()
	{
		ApiCallAsyncTask apiCallasync = AsyncTaskForRequest.getRentalPackageApiCallAsyncTask(start, length, activity, new RentalPackageApiResult());
		apiCallasync.execute(apiCallasync);
	}

	/**
	 * Appends a page to the package list and rebuilds the adapter. A null list stops paging; an
	 * empty first page shows a no-rental toast; the first item of the first page becomes the
	 * default package.
	 */
	private  class RentalPackageApiResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			Logger.debug(result);
			// An HTML page in place of JSON is treated as a server error.
			if (result.contains("<!DOCTYPE html><html><head>")) {
				Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
			} else {
				responseParser = new ResponseParser(activity);
				RentalPackageListResponseModel tempModel = responseParser.getRentalPackageResponseModel(result);
				ArrayList<RentalPackageResponseModel> tempModels = tempModel != null ? tempModel.getRentalFareLists() : null;
				if (tempModels == null) {
					loadMore = false;
				} else {
					loadMore = true;
					if(start == 0 && !tempModels.isEmpty()) {rentalPackageResponseModel = tempModel.getRentalFareLists().get(0);}
					if (tempModels.size() == 0 && start == 0) {
						Toast.makeText(activity, R.string.no_rental_msg,Toast.LENGTH_LONG).show();
					} else {
						rentalPackageList.addAll(tempModels);
						setAdapter();
					}
				}
			}

		}
	}
	/**
	 * Restarts paging from offset 0 with an empty list, which the next page result fills.
	 */
	private void resetRentalPackageList()
	{
		start = 0;
		loadMore = true;
		listPosition = 0;
		rentalPackageList = new ArrayList<>();
	}

	/**
	 * A new adapter is built for every page and the list jumps to listPosition, the item visible
	 * when the page was requested.
	 */
	private void setAdapter()
	{
		if(rentalPackageList != null)
		{
			packageListAdapter = new RentalPackageListAdapter(activity,rentalPackageList);
			packageListAdapter.setOnPackageRadioClickListener(new PackageRadioClick());
			lvPackage.setAdapter(packageListAdapter);
			lvPackage.setSelection(listPosition);

		}

	}

	/**
	 * Loads the next page when the list nears its end, at most one request at a time.
	 */
	private class RentalPackageListScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With first item 5, 6 visible and 10 loaded, 6 + 6 > 10 triggers the check.
			int lastItem = firstVisibleItem + 1;

			if (lastItem + visibleItemCount > totalItemCount) {
				if (rentalPackageList != null) {
					if (loadMore == true) {
						// More is fetched only when the last page was full: 10 loaded with start 0
						// gives 10 > 9, so start becomes 10; if that page returns 7, then 17 − 10
						// = 7 stops further requests.
						if(rentalPackageList.size()-start>9)
						{
								listPosition = lastItem;
								start = rentalPackageList.size();
								getPackageApi();
								loadMore = false;
						}
					}
				}
			}
		}
	}

	private class PackageBackClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			hidePackageInfoList();
		}
	}

	/**
	 * Hides the vehicle panel and clears its flag so the next Next press shows it again.
	 */
	private class VehicleBackClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			lnLayoutVehiclePackage.setVisibility(View.GONE);
			isPackageDetailListViewed = false;
		}
	}

	private void setRentalPackageResponse(RentalPackageResponseModel model)
	{
		rentalPackageResponseModel = model;
	}

	/**
	 * Records the package chosen in the list; fare details are loaded only when a car radio is
	 * clicked.
	 */
	private class PackageRadioClick implements RentalPackageListAdapter.PackageRadioClickListener
	{
		@Override
		public void onPackageRadioSelection(RentalPackageResponseModel packageModel) {

			setRentalPackageResponse(packageModel);
		}
	}

	/**
	 * Fetches fare details for a package and the current carId, so the radio listeners set carId
	 * before calling it.
	 */
	public void getRentalPackageDetailsApi(String rentalFareID)
	{
		ApiCallAsyncTask apiCallasync = AsyncTaskForRequest.getRentalPackageDetailsApiCallAsyncTask(rentalFareID,carId, activity, new RentalPackageDetailsApiResult());
		apiCallasync.execute(apiCallasync);
	}

	/**
	 * Stores the details and shows the fare for the checked car type; an HTML response shows an
	 * error toast instead.
	 */
	private class RentalPackageDetailsApiResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String result) {
			Logger.debug(result);
			if (result.contains("<!DOCTYPE html><html><head>")) {
				Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
			} else {
				responseParser = new ResponseParser(activity);
				rentalPackageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(result);
				if(rentalPackageDetailResponseModel != null)
				{
					showInfoViewCarTypeWise();
				}
			}

		}
	}

	/**
	 * Sets carId "1" for taxi, checks only this radio and reloads the fare for the chosen package.
	 */
	private class RadioTaxiClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			carId  = "1";
			rbTaxi.setChecked(true);
			rbClassic.setChecked(false);
			rbVip.setChecked(false);
			if(rentalPackageResponseModel != null && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())){
				getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
			}

		}
	}

	/**
	 * Sets carId "2" for classic, checks only this radio and reloads the fare for the chosen
	 * package.
	 */
	private class RadioClassicClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			carId  = "2";
			rbTaxi.setChecked(false);
			rbClassic.setChecked(true);
			rbVip.setChecked(false);
			if(rentalPackageResponseModel != null && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())){
				getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
			}

		}
	}

	/**
	 * Sets carId "3" for VIP, checks only this radio and reloads the fare for the chosen package.
	 */
	private class RadioVipClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			carId  = "3";
			rbTaxi.setChecked(false);
			rbClassic.setChecked(false);
			rbVip.setChecked(true);
			if(rentalPackageResponseModel != null && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())){
				getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
			}

		}
	}
	/**
	 * Slides the package list up over 450 ms and resets the vehicle step, so the next Next press
	 * opens the vehicle panel.
	 */
	private void showPackageInfoList()
	{
		lnLayoutPackage.setVisibility(View.VISIBLE);
		isPackageListViewed = true;
		isPackageDetailListViewed = false;
		lnLayoutPackage.animate().translationY(0).setDuration(450);
	}

	/**
	 * Slides the list down by its own height over 450 ms; the view stays visible, only translated
	 * out of place.
	 */
	private void hidePackageInfoList()
	{
		isPackageListViewed = false;
		lnLayoutPackage.animate().translationY(lnLayoutPackage.getHeight()).setDuration(450);
	}

	/**
	 * Shared by all three info buttons; shows package details only after they have loaded.
	 */
	private class PackageInfoClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(rentalPackageDetailResponseModel!=null)
			{
				PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity,rentalPackageDetailResponseModel);
				packageInfoDialog.show();
				packageInfoDialog.setCancelable(false);
			}
		}
	}

	/**
	 * Shows the info button and fare only for the checked car type. The first three branches read
	 * rentalPackageDetailResponseModel, so a radio must not be checked before its details have
	 * loaded.
	 */
	private void showInfoViewCarTypeWise()
	{

		if(rbTaxi.isChecked())
		{
			ibtnTaxiInfo.setVisibility(View.VISIBLE);
			ibtnClassicInfo.setVisibility(View.GONE);
			ibtnVipInfo.setVisibility(View.GONE);
			txtTaxiRentalFare.setVisibility(View.VISIBLE);
			txtTaxiRentalFare.setText(String.format(activity.getString(R.string.formatted_fare), rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges()));
			txtClassicRentalFare.setVisibility(View.GONE);
			txtVipRentalFare.setVisibility(View.GONE);
		}
		else if(rbClassic.isChecked())
		{
			ibtnTaxiInfo.setVisibility(View.GONE);
			ibtnClassicInfo.setVisibility(View.VISIBLE);
			ibtnVipInfo.setVisibility(View.GONE);
			txtTaxiRentalFare.setVisibility(View.GONE);
			txtClassicRentalFare.setVisibility(View.VISIBLE);
			txtClassicRentalFare.setText(String.format(activity.getString(R.string.formatted_fare), rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges()));
			txtVipRentalFare.setVisibility(View.GONE);
		}
		else if(rbVip.isChecked())
		{
			ibtnTaxiInfo.setVisibility(View.GONE);
			ibtnClassicInfo.setVisibility(View.GONE);
			ibtnVipInfo.setVisibility(View.VISIBLE);
			txtTaxiRentalFare.setVisibility(View.GONE);
			txtClassicRentalFare.setVisibility(View.GONE);
			txtVipRentalFare.setVisibility(View.VISIBLE);
			txtVipRentalFare.setText(String.format(activity.getString(R.string.formatted_fare), rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges()));
		}
		else
		{
			ibtnTaxiInfo.setVisibility(View.GONE);
			ibtnClassicInfo.setVisibility(View.GONE);
			ibtnVipInfo.setVisibility(View.GONE);
			txtTaxiRentalFare.setVisibility(View.GONE);
			txtClassicRentalFare.setVisibility(View.GONE);
			txtVipRentalFare.setVisibility(View.GONE);
		}
	}


	/**
	 * Looks up the view with id 2 beside the one with id 1 inside the map view, then pins it to
	 * the top of its RelativeLayout with a top margin of the address field's height plus 50 px and
	 * right and bottom margins of 30 px.
	 */
	private void alignMyLocation(View mapView)
	{
		if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null)
		{

			View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			rl.setMargins(0, CommonUtils.getTextViewHeight(txtAddSource)+50, 30, 30);
		}
	}
}
