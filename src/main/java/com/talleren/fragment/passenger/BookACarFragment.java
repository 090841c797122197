/*
 * Drives the passenger's map screen: the rider picks a pickup point, sees nearby cars of one type
 * with an arrival estimate, and moves on to the destination screen; once a trip exists the same
 * layout turns into a tracking view with the driver's car, route, ETA and car details. Pickup
 * coordinates sit in shared fields written by GPS, map panning, place search, favourites and
 * marker drags, and they feed showNearbyCars. Trip updates from the driver-location API and
 * several broadcasts funnel into handleTripStatusResponse, which picks hideBookingViews or
 * visibleBookingView. Receivers registered in onCreateView, plus the polling timers and handlers,
 * are released in onDestroyView.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PredictionModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DirectionsJSONParser;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.LocationListActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.SelectDestinationActivity;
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

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class BookACarFragment extends AbstractFragment {
	private boolean isIgnore;
	public ImageButton ibtnSedan;
	public ImageButton ibtnHatchBack;
	public ImageButton ibtnSuv;
	private ApiCallAsyncTask apiCallAsyncTaskGetNearbyCars;
	private ArrayList<Marker> carMarkerList;
	private Button btnBookNow;
	private RelativeLayout rltLayoutTaxi;
	// Camera zoom reused by every programmatic camera move. CameraChangedListener overwrites it
	// with the rider's own zoom, so re-centring keeps the scale the rider chose.
	private float zoomLevel = 16f;
	private TextView txtDriverName;
	private TextView txtCarColor;
	private TextView txtCarName;
	private TextView txtCarNo;
	private RelativeLayout rltLayoutCarDetails;
	private RelativeLayout rltLayoutMapOverlay;
	private RelativeLayout rltLayoutLocation;
	// Selected car type as a string. The selection code pairs "1" with the SUV button, "2" with
	// the hatchback and "3" with the sedan. onCreateView starts it at "2" to match the preselected
	// hatchback button.
	private String carId;
	private GoogleMap mapBookCar;
	// Read by the info window to show the searching text while the passenger marker has no nearby
	// cars. It is set true whenever the camera is moved to a pickup point and false once a
	// nearby-cars reply arrives.
	private boolean isSearching = true;
	private TextView txtAddSource;
	private String sourcePlace;
	private View view;
	private View fragmentView;
	private Marker passengerMarker;
	// Reference pickup point. CameraChangedListener measures map drags against it, and most places
	// that choose a new pickup set it together with newLatitude.
	private Double currentLatitude;
	private Double currentLongitude;
	// Pickup point that is actually searched and booked. While it is null, callers fall back to
	// currentLatitude/currentLongitude.
	private Double newLatitude;
	private Double newLongitude;
	private Activity activity;
	private CommonInfoDialog commonInfoDialog;
	private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch;
	private boolean isPlaceSearch;

	private LocationBroadcastReceiver broadCastReciver;
	private IntentFilter locationBroadcastFilter;
	// Lets the first location broadcast trigger one refresh of nearby cars, done as a simulated
	// click on the refresh button.
	private boolean isFirstTimeNearByCalled = true;
	private ImageButton ibtnClearTextField;
	private ImageButton ibtnMenu;
	private ImageButton ibtnMyLocation;
	private SlidingFragmentActivity slidingFragmentActivity;
	private TextView txtInfoWindow;
	private Marker carActiveTripMarker;
	private Marker pickupActiveTripMarker;
	private CommonMessageDialog commonMessageDialog;
	private Marker destinationMarker;
	private Button btnBookLater;
	private Toast singleToast;
	public ProgressDialog requestingProgressDialog;
	private NoCarNotificationDialog noCarNotificationDialog;
	public String tourId;
	private SocketStatusBroadcastReceiver socketStatusBroadcastReceiver;
	private IntentFilter socketStatusIntentFilter;
	private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
	// Body of the repeating ETA refresh. calculateETA starts by calling resetETAHandler, which
	// reposts this runnable 30 s later, so the loop continues until removeETAHandler runs.
	private Runnable setETARunnable = new Runnable() {
		@Override
		public void run() {
			calculateETA();
		}
	};
	private Handler mETAHandler;
	private DriverLocationModel driverLocationModel;
	private TextView txtETA;
	private TextView txtDriverStatus;
	private Handler mSeacrhNearByCarsHandler;
	private String placeToSearch;
	private Handler mTripExpireHandler;
	// Fires 130 s after a ride request is shown as in progress. The expire call is only made if
	// the requesting dialog is still on screen, so a request that the status poll has already
	// settled is left alone.
	private Runnable tripExpireRunnable = new Runnable() {

		@Override
		public void run() {
			if (requestingProgressDialog != null
					&& requestingProgressDialog.isShowing()) {
				TripExpireApi(ApplicationController.CURRENT_TOUR_ID);

			}

		}
	};
	private RequestProgressCountDownTimer requestProgressCountDownTimer;
	private IntentFilter requestProcessIntentFilter;
	private RequestSuccessBroadcastReceiver requestSuccessBroadcastReceiver;
	// While true, the camera follows the driver's car on each update. A touch on the map overlay
	// turns it off for 10 s through FocusOnCarCountDownTimer.
	private boolean focusOnCar = true;
	private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
	private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
	private ArrayList<PredictionModel> predictionList;
	private boolean firstTime = false;
	private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
	private IntentFilter passengerCurrentBookingStatusIntentFilter;
	private BookingStatusResponseModel bookingStatusResponseModel;
	private Button btnCancelTrip;
	private String userRole;
	private Double driverLat;
	private Double driverLng;
	// True while a trip is active. It blocks nearby-car searches, location broadcasts and
	// camera-pan handling from moving the pickup point, and it makes setCurrentLocationMarker draw
	// a draggable passenger pin.
	private boolean isCurrentBooking;
	private RelativeLayout rltLayoutDriverEtaStatus;
	private Button btnCallDriver;
	// Set on each 'accepted' status and cleared when the matching notice is shown, so the
	// arrived-and-waiting and on-the-way notices each appear once per acceptance.
	private boolean flagWaiting = false;
	private boolean flagOnTheWay = false;
	// Minutes added on top of a computed travel time, with a value that depends on the path.
	// Nearby-car results store the driver's reported value, calculateETA sets 1, and the
	// queued-job lookup stores the converted first-leg duration.
	private long eta;
	private boolean isDriverEngaged = false;
	private double driverDestLat;
	private double driverDestLng;
	private boolean canContinueSearching = false;
	private String tripStatus = "";
	private RelativeLayout rltLayoutFareCalculator;
	private FareCalculatorDialog dialogFareCalculator;
	// While true, CameraChangedListener ignores camera moves. This keeps the camera animations
	// started by a place pick or a favourite selection from being taken as the rider dragging the
	// map.
	private boolean isGooglePlaceWidget = false;
	private ImageView imgPassengerIcon;
	// Gate for callReverseGeoLocationApi. It is cleared while an address chosen through place
	// search must stay in the address field, and set again by my-location clicks and marker drags.
	private boolean isAddressLoaded = false;
	// Latest device position from LocationBroadcastReceiver. visibleBookingView re-centres on it
	// when both values are non-null and non-zero.
	private Double receiverLat;
	private Double receiverLng;
	private ApiCallAsyncTask requestStatusApiCallAsyncTask;
	private TextView txtWaitingTime;
	private TextView txtCharges;
	private TextView txtCancellationTime;
	private ImageView imgDriver;
	// Position passed to the destination screen as currentLatitude/currentLongitude. It is copied
	// from currentLatitude on location broadcasts, so it stays null until one arrives, and "" +
	// null then puts the text "null" in the bundle.
	private Double currentLatForDestScreen;
	private Double currentLngForDestScreen;
	// JSON of a favourite location picked as the pickup, forwarded as PickupLocationJson. Every
	// other way of changing the pickup resets it to empty, so an earlier favourite is not sent
	// with a different point.
	private String locationJson = "";
	private PassengerReassignCurrentBookingBroadcastReceiver passengerReassignCurrentBookingBroadcastReceiver;
	private IntentFilter passengerReassignCurrentBookingIntentFilter;
	// Makes handleTripStatusResponse start the ETA loop only once per trip. It is reset when the
	// status leaves the active set.
	private boolean isETACalled = false;
	// calculateETA draws routes only while this is false. StatusApiCallResult and the
	// queued-to-free transition in setCarDetailLayout reset it to force a redraw.
	private boolean isRouteDrawn = false;
	// Remembers whether the last car-details pass saw an unqueued driver, so the switch from
	// queued to free clears the map and redraws only once.
	private boolean isDriverFree = true;
	private String place_id = "";

	// Order matters here. Views must be bound by initView before any status handling or marker
	// drawing. The current-booking replay runs before addDefaultMaker, so an active trip has
	// already set isCurrentBooking and suppresses the nearby-car search. Every receiver of the
	// fragment is registered here and released in onDestroyView.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String menuTitle;
		String currentBookingJson;
		registerLocationBroadCastReceiver();
		activity = getActivity();
		view = inflater.inflate(R.layout.fragment_book_a_car, null);
		isRouteDrawn = false;
		initView(view);
		// Allows the reverse geocode that addDefaultMaker starts to fill the address field.
		isAddressLoaded = true;
		txtInfoWindow.setText(activity.getResources()
				.getString(R.string.searching));

		mSeacrhNearByCarsHandler = new Handler();
		ibtnHatchBack.setSelected(true);
		mTripExpireHandler = new Handler();
		userRole = appPreferenceManager.getUserRole();
		// A booking already known to the hosting activity is replayed here with isFromApi false,
		// so it is displayed without being rebroadcast.
		menuTitle = ((PassengerMenuActivity) getActivity()).getTitle(0);
		currentBookingJson = ((PassengerMenuActivity) getActivity()).currentBookingJson;
		if (menuTitle != null && menuTitle.equals("CURRENT_BOOKING")
				&& currentBookingJson != null) {
			handleTripStatusResponse(currentBookingJson, false);
		}
		// Set after the status replay and before addDefaultMaker, so the first search uses the
		// hatchback type selected above.
		carId = "2";
		addDefaultMaker();
		registerBroadcastReceiver();
		registerBroadcastreceiversTripStatus();
		registerReassignBookingBroadcastreceivers();
		((PassengerMenuActivity) getActivity()).callCarFareApiTask();

		// The map draws the device position, but its built-in button is hidden in favour of
		// ibtnMyLocation.
		mapBookCar.setMyLocationEnabled(true);
		mapBookCar.getUiSettings().setMyLocationButtonEnabled(false);
		mapBookCar.setTrafficEnabled(true);
		// Starts with an empty model. handleTripStatusResponse replaces it only when a response
		// carries a photo URL and a car colour.
		bookingStatusResponseModel = new BookingStatusResponseModel();

		// Low-credit flags are reset on each creation before the credit balance is fetched again.
		new AppPreferenceManager(activity).setLowCreditStatus(false);
		new AppPreferenceManager(activity).setIsLowCreditUpdate(false);
		getCreditApi();

		mETAHandler = new Handler();

		return view;
	}

	// Seeds the pickup from GPSTracker, preferring the coordinates cached in ApplicationController
	// when both are set. A GPSTracker reading is still required: without one the method only shows
	// a toast. Both newLatitude and currentLatitude receive the point, and then the marker, the
	// nearby-car search and the address lookup follow. Any exception in those steps schedules this
	// same method again after 2 s, with no limit on retries.
	public void addDefaultMaker() {
		Location location = new GPSTracker(activity).getLocation();
		if (location != null) {

			double defaultLat = location.getLatitude();
			double defaultLng = location.getLongitude();
			if (ApplicationController.PASSENGER_CURRENT_LAT != null
					&& ApplicationController.PASSENGER_CURRENT_LNG != null) {
				defaultLat = ApplicationController.PASSENGER_CURRENT_LAT;
				defaultLng = ApplicationController.PASSENGER_CURRENT_LNG;
			}
			try {
				newLatitude = defaultLat;
				currentLatitude = defaultLat;

				newLongitude = defaultLng;
				currentLongitude = defaultLng;
				setCurrentLocationMarker(defaultLat, defaultLng);
				showNearbyCars(defaultLat, defaultLng, carId);
				callReverseGeoLocationApi(defaultLat, defaultLng);
			} catch (Exception e2) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						addDefaultMaker();
					}

				}, (2000));

			}

		} else {

			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.location_unavailable), Toast.LENGTH_LONG)
					.show();

		}
	}

	// Registers the socket-status and request-processing receivers on the application context.
	// Both fields are overwritten on every call, so unregisterBroadcastReceiver must run once for
	// each call.
	private void registerBroadcastReceiver() {

		socketStatusBroadcastReceiver = new SocketStatusBroadcastReceiver();
		socketStatusIntentFilter = new IntentFilter(
				"com.talleren.driver.SocketStatusBroadcast");

		getActivity().getApplicationContext().registerReceiver(
				socketStatusBroadcastReceiver, socketStatusIntentFilter);

		requestSuccessBroadcastReceiver = new RequestSuccessBroadcastReceiver();
		requestProcessIntentFilter = new IntentFilter(
				"com.talleren.driver.RequestProcessBroadcastReceiver");

		getActivity().getApplicationContext().registerReceiver(
				requestSuccessBroadcastReceiver, requestProcessIntentFilter);

	}

	// Counterpart of registerBroadcastReceiver, called from onDestroyView. Android throws
	// IllegalArgumentException when a receiver that is not registered is unregistered.
	private void unregisterBroadcastReceiver() {
		getActivity().getApplicationContext().unregisterReceiver(
				socketStatusBroadcastReceiver);
		getActivity().getApplicationContext().unregisterReceiver(
				requestSuccessBroadcastReceiver);
	}

	// Polls the driver location every 10 s. The huge millisInFuture makes the countdown
	// effectively endless, and any earlier timer is cancelled first so that only one poll loop
	// runs.
	private void startDriverLocationApiCountDownTimer() {
		if (driverLocationApiCountDownTimer != null) {
			driverLocationApiCountDownTimer.cancel();
		}

		driverLocationApiCountDownTimer = new DriverLocationApiCountDownTimer(
				99999999999999L, 10 * 1000L);
		driverLocationApiCountDownTimer.start();
	}

	// Fetches the current trip from the server and passes the reply through
	// DriverLocationApiCallResult into handleTripStatusResponse with isFromApi true. The ETA and
	// driver-status texts stay hidden until that reply decides whether to show them.
	public void callDriverLocationApi() {

		txtETA.setVisibility(View.GONE);
		txtDriverStatus.setVisibility(View.GONE);
		DriverLocationApiCallResult driverLocationApiCallResult = new DriverLocationApiCallResult();

		ApiCallAsyncTask driverLocationAsyncTask = AsyncTaskForRequest
				.getDriverLocationApi(activity, driverLocationApiCallResult);
		driverLocationAsyncTask.execute(driverLocationAsyncTask);
	}

	// Central trip-state switch; operators and business owners return at once. The JSON is parsed
	// twice, into driverLocationModel and into a booking status, and a status that has a photo and
	// colour is cached in preferences for setCarDetailLayout. With no driver location, a business
	// error 400 ends tracking and restores the booking view. Otherwise the status chooses between
	// tracking (hideBookingViews, markers, ETA) and the booking view, and a null or unlisted
	// status goes to the booking view.
	public void handleTripStatusResponse(String currentBookingJson,
			boolean isFromApi) {
		appPreferenceManager = new AppPreferenceManager(activity);
		userRole = appPreferenceManager.getUserRole();
		if (userRole != null
				&& (userRole.equalsIgnoreCase("operator")
				|| userRole
						.equalsIgnoreCase("business owner"))) {
			return;
		}
		responseParser = new ResponseParser(activity);
		// Parsing is done quietly and error dialogs are switched back on just after, so a reply
		// that is not a booking does not pop a dialog.
		responseParser.setToShowErrorDailog(false);
		driverLocationModel = responseParser
				.getDriverLocationModel(currentBookingJson);
		BookingStatusResponseModel bookingStatusResponseTemp = responseParser
				.getBookingStatusResponse(currentBookingJson);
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

			MessageModel messageModel = responseParser
					.getErrorModel(currentBookingJson);
			if (messageModel != null
					&& messageModel.getType() != null
					&& messageModel.getType().equalsIgnoreCase(
							"ERROR-BUSSINESS")
					&& messageModel.getStatusCode() == 400) {

				// The trip is over, so the polling timer stops and the trip marker references are
				// reset.
				if (driverLocationApiCountDownTimer != null) {
					driverLocationApiCountDownTimer.cancel();
				}

				pickupActiveTripMarker = null;
				carActiveTripMarker = null;

				if (getActivity() != null) {
					((PassengerMenuActivity) getActivity()).setMenuTitle(0,
							activity.getResources().getString(
									R.string.pick_n_drop));
					// The booking view is rebuilt only when it is not already on screen, judged by
					// whether the address field is shown.
					if (!txtAddSource.isShown()) {
						visibleBookingView();
					}
				}

			}
		} else {

			// Replies fetched from the API are rebroadcast so that
			// PassengerCurrentBookingStatusBroadcastReceiver can raise its status notices. That
			// receiver calls back here with isFromApi false, which keeps the broadcast from
			// looping.
			if (isFromApi && driverLocationModel != null) {

				Intent intent = new Intent();
				intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
				driverLocationModel.setLatitude(driverLocationModel
						.getLatitude());
				driverLocationModel.setLongitude(driverLocationModel
						.getLongitude());

				driverLocationModel.setSlatitude(driverLocationModel
						.getSlatitude());
				driverLocationModel.setSlongitude(driverLocationModel
						.getSlongitude());
				// The queued flag comes from the booking-status parse and is copied onto the
				// location model before the model is serialised into the broadcast.
				driverLocationModel.setQueued(bookingStatusResponseTemp
						.isQueued());
				driverLocationModel.setStatus(driverLocationModel
						.getStatus());

				intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",
						new Gson().toJson(driverLocationModel));
				activity.sendBroadcast(intent);

			}

			// With a live socket the 10 s polling is not needed and is cancelled. Without one, a
			// socket connection is started, and SocketStatusBroadcastReceiver restarts polling if
			// it later reports a disconnect.
			if (SocketHelper.getInstance(activity).isConnected()) {
				if (driverLocationApiCountDownTimer != null) {
					driverLocationApiCountDownTimer.cancel();
				}

			} else {
				SocketHelper.getInstance(activity).initSocketHelper();

			}
			clearCarPins();
			if (driverLocationModel != null) {

				tripStatus = (driverLocationModel.getStatus());

				tourId = (driverLocationModel.getTourId());
			}
			// Statuses that keep a trip on screen switch to the tracking layout. Anything else
			// falls through to the final else below and restores booking.
			if (tripStatus == null) {

				visibleBookingView();

			} else if (tripStatus
					.equalsIgnoreCase("accepted")
					|| tripStatus
							.equalsIgnoreCase("assigned")
					|| tripStatus.equalsIgnoreCase("started")
					|| tripStatus.equalsIgnoreCase("new")
					|| tripStatus
							.equalsIgnoreCase("pending")
					|| tripStatus
							.equalsIgnoreCase("arrived & waiting")
					|| tripStatus
					.equalsIgnoreCase("on the way")) {

				hideBookingViews();

				// The ETA starts once per trip, and only for 'accepted' or 'on the way'. After
				// that, calculateETA keeps itself running every 30 s through setETARunnable.
				if (!isETACalled
						&& (tripStatus
								.equalsIgnoreCase("accepted") || tripStatus
								.equalsIgnoreCase("on the way"))) {

					calculateETA();
					isETACalled = true;
					txtETA.setVisibility(View.VISIBLE);
					if (bookingStatusResponseTemp.isQueued()) {
						txtDriverStatus.setVisibility(View.VISIBLE);
					} else {
						txtDriverStatus.setVisibility(View.GONE);
					}

				} else if (tripStatus
						.equalsIgnoreCase("assigned")
						|| tripStatus
								.equalsIgnoreCase("started")
						|| tripStatus
								.equalsIgnoreCase("new")
						|| tripStatus
								.equalsIgnoreCase("pending")
						|| tripStatus
								.equalsIgnoreCase("arrived & waiting")) {
					// Statuses before the driver approaches, or after the trip starts, show no
					// ETA, and the repeating ETA refresh is stopped.
					if (txtETA != null) {
						txtETA.setVisibility(View.GONE);
					}
					if (txtDriverStatus != null) {
						txtDriverStatus.setVisibility(View.GONE);
					}
					removeETAHandler();

				}
				clearCarPins();

				// A coordinate of -1 marks an unknown driver position. No car pin is drawn in that
				// case, and the camera falls back to the pickup pin below.
				if (driverLocationModel != null
						&& driverLocationModel.getLatitude() != -1
						&& driverLocationModel.getLongitude() != -1) {

					// The car pin icon is chosen by type id: "1" uses pin_taxi, "2" pin_classic
					// and "3" pin_vip. A null or other id keeps pin_classic.
					int carDrawable = R.drawable.pin_classic;
					if (driverLocationModel.getCarTypeId() != null) {
						if (driverLocationModel.getCarTypeId()
								.equalsIgnoreCase("1")) {
							carDrawable = R.drawable.pin_taxi;
						} else if (driverLocationModel.getCarTypeId()
								.equals("2")) {
							carDrawable = R.drawable.pin_classic;
						} else if (driverLocationModel.getCarTypeId()
								.equals("3")) {
							carDrawable = R.drawable.pin_vip;

						}
					}

					// The previous car pin is removed before the new one is added, so each update
					// moves a single pin.
					if (carActiveTripMarker != null) {
						carActiveTripMarker.remove();
					}
					if (mapBookCar != null) {
						carActiveTripMarker = mapBookCar
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														driverLocationModel
																.getLatitude(),
														driverLocationModel
																.getLongitude()))
										.icon(BitmapDescriptorFactory
												.fromResource(carDrawable)));
						if (focusOnCar) {
							animateCameraOnMarker(carActiveTripMarker
									.getPosition());

						}

					}

				}

				if (pickupActiveTripMarker != null) {
					pickupActiveTripMarker.remove();
				}

				// The draggable pickup pin from setCurrentLocationMarker is replaced by a fixed
				// pickup pin at the trip's source coordinates.
				if (passengerMarker != null) {
					passengerMarker.remove();
				}

				if (driverLocationModel != null && mapBookCar != null) {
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
						if (focusOnCar) {
							animateCameraOnMarker(pickupActiveTripMarker
									.getPosition());
						}
					}
				}

				// Dragging is switched off while a trip is tracked, since the booking now fixes
				// the pickup.
				if (mapBookCar != null) {
					mapBookCar.setOnMarkerDragListener(null);

				}

			} else {

				// A finished or unknown status resets the per-trip flags, so the next trip starts
				// its ETA and route afresh.
				driverLocationModel = null;
				isETACalled = false;
				isRouteDrawn = false;
				visibleBookingView();

			}
		}

	}

	// Returns the screen to booking mode: it disconnects the socket, shows the pickup widgets and
	// car-type buttons, hides the trip controls and clears trip state. initView runs again on the
	// stored view to rebind widgets and listeners. It creates a fresh carMarkerList, which is why
	// clearCarPins must run first. Finally, if a device position has been broadcast, the pickup
	// marker and nearby cars are refreshed there.
	private void visibleBookingView() {

		SocketHelper.getInstance(activity).dissconnectSocket();

		rltLayoutLocation.setVisibility(View.VISIBLE);
		rltLayoutDriverEtaStatus.setVisibility(View.GONE);
		bookingStatusResponseModel = new BookingStatusResponseModel();
		rltLayoutCarDetails.setVisibility(View.VISIBLE);
		if (driverOnRouteNotificationDialog != null
				&& driverOnRouteNotificationDialog.isShowing()) {
			driverOnRouteNotificationDialog.dismiss();
		}
		imgPassengerIcon.setVisibility(View.VISIBLE);
		txtInfoWindow.setVisibility(View.VISIBLE);
		isCurrentBooking = false;
		txtInfoWindow.setVisibility(View.VISIBLE);
		carActiveTripMarker = null;
		passengerMarker = null;
		tripStatus = "";
		txtETA.setVisibility(View.GONE);
		txtDriverStatus.setVisibility(View.GONE);
		clearCarPins();
		txtHeader.setText(getActivity().getResources().getString(
				R.string.pick_n_drop));
		txtAddSource.setVisibility(View.VISIBLE);
		ibtnRight.setVisibility(View.VISIBLE);

		ibtnSedan.setVisibility(View.VISIBLE);
		ibtnSuv.setVisibility(View.VISIBLE);
		rltLayoutTaxi.setVisibility(View.VISIBLE);
		ibtnHatchBack.setVisibility(View.VISIBLE);
		btnCancelTrip.setVisibility(View.GONE);
		btnCallDriver.setVisibility(View.GONE);
		ibtnClearTextField.setVisibility(View.VISIBLE);
		initView(fragmentView);

		((PassengerMenuActivity) getActivity()).setMenuTitle(0,
				activity.getResources().getString(R.string.pick_n_drop));

		if (receiverLat != null && receiverLat != 0 && receiverLng != null
				&& receiverLng != 0) {
			setCurrentLocationMarker(receiverLat, receiverLng);

			showNearbyCars(receiverLat, receiverLng, carId);

		}

	}

	// Switches to trip-tracking mode. It sets isCurrentBooking, hides the pickup search, centre
	// pin and car-type buttons, shows the call and cancel buttons, dismisses any fare calculator
	// and fills in the car details. The widget changes only run when the views exist and the
	// fragment is attached. Operators and business owners return before any change.
	private void hideBookingViews() {
		userRole = appPreferenceManager.getUserRole();
		if (userRole.equalsIgnoreCase("operator")
				|| userRole
						.equalsIgnoreCase("business owner")) {

			return;
		}

		isCurrentBooking = true;
		if (rltLayoutLocation != null && txtInfoWindow != null
				&& rltLayoutTaxi != null && txtAddSource != null) {

			rltLayoutLocation.setVisibility(View.GONE);
			rltLayoutDriverEtaStatus.setVisibility(View.VISIBLE);

			clearCarPins();
			if (getActivity() != null) {
				txtInfoWindow.setVisibility(View.GONE);
				((PassengerMenuActivity) getActivity()).setMenuTitle(0,
						"CURRENT_BOOKING");

				rltLayoutTaxi.setVisibility(View.GONE);
				imgPassengerIcon.setVisibility(View.GONE);
				txtInfoWindow.setVisibility(View.GONE);

				txtHeader.setText(getActivity().getResources().getString(
						R.string.current_booking));
				txtAddSource.setVisibility(View.GONE);
				ibtnRight.setVisibility(View.INVISIBLE);
				ibtnHatchBack.setVisibility(View.GONE);
				ibtnSedan.setVisibility(View.GONE);
				ibtnSuv.setVisibility(View.GONE);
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

	// Centres the camera on a point at the current zoomLevel with north up. It is used to follow
	// the car pin or the pickup pin.
	private void animateCameraOnMarker(LatLng currentLocation) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(currentLocation).zoom(zoomLevel).bearing(0) // orientation
				.build();
		mapBookCar.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	// Binds every widget from the given root, takes the map synchronously through getMap, installs
	// the marker and info-window handlers, and wires listeners through setListeners. It also
	// replaces carMarkerList with an empty list and re-enables Book Now, so calling it again
	// resets both. The root is kept in fragmentView for the later call from visibleBookingView.
	private void initView(View view) {

		super.initUI(view);
		imgNavbar.setBackgroundColor(activity.getResources().getColor(
				android.R.color.transparent));
		ibtnLeft.setImageResource(R.drawable.img_menu_red);
		this.fragmentView = view;
		txtHeader.setText(activity.getResources()
				.getString(R.string.pick_n_drop));
		// The text header stays hidden and the logo shows in its place.
		txtHeader.setVisibility(View.GONE);
		ibtnLocation.setImageResource(R.drawable.icon_favorite_location_red);
		ibtnAppLogo.setVisibility(View.VISIBLE);
		ibtnMyLocation = (ImageButton) view
				.findViewById(R.id.ibtn_current_location);
		slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
		txtInfoWindow = (TextView) view.findViewById(R.id.txt_info_window);
		mapBookCar = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();
		mapBookCar.setOnMarkerClickListener(new CarMarkerOnClickListener());
		mapBookCar.setInfoWindowAdapter(new CarInfoWindowAdapter());

		imgPassengerIcon = (ImageView) view
				.findViewById(R.id.img_user_map_icon);
		btnCancelTrip = (Button) view.findViewById(R.id.btn_cancel_trip);
		btnCallDriver = (Button) view.findViewById(R.id.btn_call_driver);
		btnBookNow = (Button) view.findViewById(R.id.btn_booknow);
		ibtnHatchBack = (ImageButton) view.findViewById(R.id.ibtn_hatchback);
		ibtnSuv = (ImageButton) view.findViewById(R.id.ibtn_suv);
		ibtnSedan = (ImageButton) view.findViewById(R.id.ibtn_sedan);
		txtDriverName = (TextView) view.findViewById(R.id.txt_driver_name);
		txtCarColor = (TextView) view.findViewById(R.id.txt_car_color);
		txtCarName = (TextView) view.findViewById(R.id.txt_car_name);
		txtCarNo = (TextView) view.findViewById(R.id.txt_car_number);
		imgDriver = (ImageView) view.findViewById(R.id.img_driver);

		rltLayoutCarDetails = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_cardetails);
		rltLayoutCarDetails.setVisibility(View.GONE);
		rltLayoutTaxi = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_cartype);
		ibtnMenu = (ImageButton) view.findViewById(R.id.ibtn_left);
		ibtnMenu.setVisibility(View.VISIBLE);
		txtAddSource = (TextView) view.findViewById(R.id.txt_add_source);
		ibtnRight.setVisibility(View.GONE);
		ibtnRight.setImageResource(R.drawable.btn_done);
		rltLayoutFareCalculator = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_fare_calculator);
		ibtnClearTextField = (ImageButton) view
				.findViewById(R.id.ibtn_clear_text_field);
		rltLayoutMapOverlay = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_map_overlay);

		carMarkerList = new ArrayList<Marker>();
		btnBookNow.setEnabled(true);
		btnBookNow.setClickable(true);
		rltLayoutLocation = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_location);

		txtETA = (TextView) view.findViewById(R.id.txt_eta);
		txtDriverStatus = (TextView) view.findViewById(R.id.txt_driver_status);
		txtCancellationTime = (TextView) view
				.findViewById(R.id.txt_cancellation_time);
		txtWaitingTime = (TextView) view.findViewById(R.id.txt_waiting_time);
		txtCharges = (TextView) view.findViewById(R.id.txt_charges);
		btnBookLater = (Button) view.findViewById(R.id.btn_booklater);
		rltLayoutDriverEtaStatus = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_driver_eta_status);
		setListeners();

	}

	// Each car-type button gets separate listener instances for click and long click. The refresh
	// button is hidden here; LocationBroadcastReceiver triggers it with performClick.
	private void setListeners() {
		txtAddSource.setOnClickListener(new addressTextViewClick());

		mapBookCar.setOnCameraChangeListener(new CameraChangedListener());
		ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());

		btnBookNow.setOnClickListener(new BookNowClickListener());

		ibtnHatchBack.setOnLongClickListener(new CarHatchbackButtonListener());
		ibtnHatchBack.setOnClickListener(new CarHatchbackButtonListener());

		ibtnSedan.setOnLongClickListener(new CarSedanButtonListener());
		ibtnSedan.setOnClickListener(new CarSedanButtonListener());

		ibtnSuv.setOnClickListener(new CarSuvButtonListener());
		ibtnSuv.setOnLongClickListener(new CarSuvButtonListener());
		ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
		rltLayoutMapOverlay.setOnTouchListener(new MapOverlayOnTouchListener());
		ibtnRefresh.setOnClickListener(new RefreshCarsNearbyOnClickListener());

		ibtnRefresh.setVisibility(View.GONE);
		btnCancelTrip.setOnClickListener(new CancelTripOnClickListener());
		btnCallDriver.setOnClickListener(new CallDriverOnClickListener());
		ibtnLocation.setOnClickListener(new favLocationIconClick());
		ibtnLocation.setVisibility(View.VISIBLE);
		ibtnMyLocation.setOnClickListener(new myLocationClick());
		btnBookLater.setOnClickListener(new BookLaterClickListener());


	}

	// Fetches the credit balance without a progress bar. GetCreditApiResult stores the balance and
	// updates the menu.
	private void getCreditApi() {
		GetCreditApiResult getCreditApiResult = new GetCreditApiResult();

		ApiCallAsyncTask creditAsynTask = AsyncTaskForRequest
				.getCreditBalanceApiTask(activity, getCreditApiResult);
		creditAsynTask.setProgressBarVisible(false);
		creditAsynTask.execute(creditAsynTask);

	}

	// Formats a number with at least two integer digits and no fraction, using US symbols so the
	// output does not vary with the device locale. For example, 5 gives "05", 123.4 gives "123",
	// and 7.5 gives "08" under DecimalFormat's default half-even rounding.
	public String formatFigureToTwoPlaces(double exponentValue) {
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);

		String output = myFormatter.format(exponentValue);

		return output;
	}

	// Starts a nearby-car search for one car type at the given point; nothing happens while a trip
	// is active. Any search still running is cancelled so that only the latest reply draws pins.
	// The map is then reset around the point, and an empty type falls back to carId.
	// GetNearbyCarsApiResultDelegate handles the reply and carries the type used for the request.
	private void showNearbyCars(Double latitude, Double longitude,
			String carTypeId) {
		canContinueSearching = true;

		if (canContinueSearching && !isCurrentBooking) {
			txtInfoWindow.setText(activity.getResources().getString(
					R.string.searching));

			if (apiCallAsyncTaskGetNearbyCars != null) {
				apiCallAsyncTaskGetNearbyCars.cancel(true);
			}
			// clearMapPins may clear the whole map and re-centre it, so it runs before the new
			// request is sent.
			clearMapPins(latitude, longitude);

			if (carTypeId == null || carTypeId.length() == 0) {
				carTypeId = carId;
			}
			if (latitude != null && longitude != null) {
				apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest
						.getNearByCarsApiCallAsyncTask(latitude, longitude,
								activity, new GetNearbyCarsApiResultDelegate(
										carTypeId), carTypeId);
				apiCallAsyncTaskGetNearbyCars
						.execute(apiCallAsyncTaskGetNearbyCars);
			}

		}
		canContinueSearching = false;
	}

	// Turns a nearby-car reply into UI state. It selects the matching type button and records the
	// first car's position, plus its eta and destination if that driver is not free. It then pins
	// every car of the requested type and starts an arrival-time lookup. An empty or unparsable
	// list disables Book Now and shows the ride-later text instead.
	private class GetNearbyCarsApiResultDelegate implements
			ApiCallAsyncTaskDelegate {
		private String carTypeId;

		private GetNearbyCarsApiResultDelegate(String carId) {
			carTypeId = carId;

		}

		public void apiCallResult(String data) {
			Logger.debug("Nearby Cars--->" + data);
			responseParser.setToShowErrorDailog(false);

			ArrayList<NearbyCarsModel> nearbyCarsList = responseParser
					.getNearbyCarsModel(data);
			responseParser.setToShowErrorDailog(true);
			if (nearbyCarsList != null && !nearbyCarsList.isEmpty()) {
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
				// Cleared so the info window stops showing the searching text.
				isSearching = false;
				// Only the first car in the reply feeds the booking bundle. A parse failure here
				// is swallowed and leaves the previous values in place.
				try {
					driverLat = Double.parseDouble(nearbyCarsList.get(0)
							.getLatitude());
					driverLng = Double.parseDouble(nearbyCarsList.get(0)
							.getLongitude());

					if (!nearbyCarsList.get(0).getDriverStatus()
							.equalsIgnoreCase("free")) {
						eta = nearbyCarsList.get(0).getEta();
						driverDestLat = nearbyCarsList.get(0)
								.getDestinationLatitude();
						driverDestLng = nearbyCarsList.get(0)
								.getDestinationLongitude();

						isDriverEngaged = true;
					} else {
						isDriverEngaged = false;
					}

				} catch (Exception e) {

				}
				// After the reversal, the car of the requested type that came first in the reply
				// is added last. That last marker is the one the ETA lookup below measures to.
				Collections.reverse(nearbyCarsList);
				if (carMarkerList != null) {
					clearCarPins();
				}
				boolean isCarFound = false;
				imgPassengerIcon.setImageResource(R.drawable.user_map_pin);
				btnBookNow.setEnabled(true);
				btnBookNow.setClickable(true);
				btnBookNow.setAlpha(1f);

				btnBookNow
						.setBackgroundResource(R.drawable.selector_circular_action);
				for (NearbyCarsModel nearbyCarsModel : nearbyCarsList) {

					// Cars of other types in the same reply are skipped. If none match, a toast
					// below names the missing type.
					if (nearbyCarsModel.getCarTypeId().equals(carTypeId)) {
						isCarFound = true;
						Logger.debug("Nearby cars list Latitude"
								+ nearbyCarsModel.getLatitude());
						Double nearbyLat = Double.parseDouble(nearbyCarsModel
								.getLatitude());
						Double nearbyLng = Double.parseDouble(nearbyCarsModel
								.getLongitude());
						carMarkerList.add(addNearbyCabMapPins(nearbyLat,
								nearbyLng, carTypeId));
					}

				}
				// boundToMap re-centres on the pickup point one second later. The builder is only
				// passed on if posting that step fails.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				if (newLatitude != null) {
					setCurrentLocationMarker(newLatitude, newLongitude);
				} else {
					setCurrentLocationMarker(currentLatitude, currentLongitude);

				}

				for (Marker marker : carMarkerList) {
					builder.include(marker.getPosition());
				}

				boundToMap(builder);

				// With a free driver, the arrival time is measured from the pickup point to that
				// last car. With an engaged driver, it is measured from the pickup to the driver's
				// current destination, and ETANearByApiCallResult then adds the driver's eta.
				if (!carMarkerList.isEmpty()) {
					if (!isDriverEngaged) {
						ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(
										newLatitude,
										newLongitude,
										carMarkerList.get(
												carMarkerList.size() - 1)
												.getPosition().latitude,
										carMarkerList.get(
												carMarkerList.size() - 1)
												.getPosition().longitude,
										activity, new ETANearByApiCallResult());
						apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
						apiCallAsyncTaskCalculateETA
								.execute(apiCallAsyncTaskCalculateETA);
					} else {
						ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(newLatitude, newLongitude,
										driverDestLat, driverDestLng, activity,
										new ETANearByApiCallResult());
						apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
						apiCallAsyncTaskCalculateETA
								.execute(apiCallAsyncTaskCalculateETA);
					}

				}

				// The toast text depends on the type: "1" reports no taxi, "2" no classic car, and
				// any other type no VIP car.
				if (!isCarFound) {
					showAToast(carTypeId.equals("1") ? activity
							.getResources().getString(R.string.no_taxi_found)
							: (carTypeId.equals("2") ? activity.getResources()
									.getString(R.string.no_classic_found)
									: activity.getResources().getString(
											R.string.no_vip_found)));
				}
			} else {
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
				// With no cars, booking now is disabled, the marker list is emptied and the centre
				// pin switches to the no-car image, leaving only a later booking.
				isSearching = false;
				btnBookNow.setEnabled(false);
				btnBookNow.setClickable(false);

				btnBookNow
						.setBackgroundResource(R.drawable.selector_circular_action_disabled);

				if (carMarkerList != null && !carMarkerList.isEmpty()) {
					carMarkerList.clear();
				}
				setCurrentLocationMarker(newLatitude, newLongitude);

				txtInfoWindow.setText(activity
						.getString(R.string.ride_later_only));
				imgPassengerIcon
						.setImageResource(R.drawable.user_map_pin_no_car);

			}

		}

	}

	// Retry wrapper that calls boundToMap again. boundToMap schedules it 500 ms later when posting
	// the centring runnable throws.
	private class MapBoundRunnable implements Runnable {
		private LatLngBounds.Builder builder;

		public MapBoundRunnable(LatLngBounds.Builder builder) {
			this.builder = builder;
		}

		public void run() {
			boundToMap(builder);
		}

	}

	// Schedules MapCenterRunnable one second later. If posting throws, it retries itself after 500
	// ms with the same builder.
	private void boundToMap(LatLngBounds.Builder builder) {
		try {

			new Handler().postDelayed(new MapCenterRunnable(), 1000);

		} catch (Exception e) {
			new Handler().postDelayed(new MapBoundRunnable(builder), 500);

		}

	}

	// Centres on newLatitude/newLongitude when a pickup has been chosen, and otherwise on
	// currentLatitude/currentLongitude.
	private class MapCenterRunnable implements Runnable {

		public void run() {
			if (newLatitude != null) {
				setCurrentMarkerInCenter(newLatitude, newLongitude);
			} else {
				setCurrentMarkerInCenter(currentLatitude, currentLongitude);
			}
		}

	}

	// Animates the camera to the point at zoomLevel with north up. Both arguments must be
	// non-null, because LatLng takes primitives and unboxing a null Double throws.
	private void setCurrentMarkerInCenter(Double lattitude, Double longitude) {
		LatLng currentLocation = new LatLng(lattitude, longitude);

		float currentZoomLevel = mapBookCar.getCameraPosition().zoom;
		if (currentZoomLevel > 11) {
			currentZoomLevel = currentZoomLevel - 2;
		}
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(currentLocation).zoom(zoomLevel).bearing(0) // orientation
				.build();
		mapBookCar.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	// Removes each nearby-car marker from the map, lets clearMapPins reset the map around the
	// pickup point, and then empties the list. It does nothing while carMarkerList is null, which
	// is only the case before initView has run.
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

	// Adds one car marker using the same black taxi icon for every type, and returns it so the
	// caller can keep it in carMarkerList.
	private Marker addNearbyCabMapPins(Double latitude, Double longitude,
			String carTypeId) {
		LatLng currentLocation = new LatLng(latitude, longitude);
		Marker marker = null;

		if (latitude != null && longitude != null) {
			marker = mapBookCar.addMarker(new MarkerOptions()
					.position(currentLocation)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.taxi_icon_black)));

		}
		return marker;

	}

	// Each resume refreshes the parser, asks the server for the current trip once, and restarts
	// the 30 s ETA cycle.
	@Override
	public void onResume() {
		responseParser = new ResponseParser(activity);
		callDriverLocationApi();
		resetETAHandler();
		super.onResume();

	}

	// Listens for device-location broadcasts on the application context. It is called first in
	// onCreateView, before the activity field is set, so it uses getActivity() directly.
	private void registerLocationBroadCastReceiver() {
		broadCastReciver = new LocationBroadcastReceiver();
		locationBroadcastFilter = new IntentFilter(
				"com.talleren.driver.LocationBroadcast");
		getActivity().getApplicationContext().registerReceiver(broadCastReciver,
				locationBroadcastFilter);
		Logger.debug("");

	}

	// First step of cancelling a trip. The server's charge message is shown in a yes/no dialog
	// tagged call_cancel_trip, and TwoButtonDialog sends the cancel only for that tag.
	private class CancellationChargesApiCallResult implements
			ApiCallAsyncTaskDelegate {

		public void apiCallResult(String data) {

			ChargesModel chargesModel = responseParser.getChargesModel(data);
			if (chargesModel != null) {
				showTwoButtonDialog(chargesModel.getMessage(),
						"call_cancel_trip", true);
			}

		}
	}

	// Feeds every driver-location reply into handleTripStatusResponse as API data, whether it came
	// from onResume, the polling timer or a status change.
	private class DriverLocationApiCallResult implements
			ApiCallAsyncTaskDelegate {
		public void apiCallResult(String data) {

			handleTripStatusResponse(data, true);
		}
	}

	// Triggered by the cancel button. It shows the server's charge message for confirmation before
	// any cancel request is sent.
	private void getCancellationChargesApi() {
		ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest
				.getCancellationChargesApiTask(getActivity(),
						new CancellationChargesApiCallResult());
		cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);

	}

	// Resolves the stored place_id to coordinates through GeoCodeApiCallResult, which then
	// searches for cars there.
	private void callGeoLocationApi() {

		ApiCallAsyncTask geoCodeApiTask = AsyncTaskForRequest
				.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
		geoCodeApiTask.execute(geoCodeApiTask);

	}

	// Looks up an address for the pickup point unless isAddressLoaded is false or a coordinate is
	// null or zero. The request sends the currentLatitude/currentLongitude fields rather than the
	// arguments; every caller here has just set those fields to the same values, so the two agree.
	// locationJson is cleared because a looked-up address replaces any favourite.
	private void callReverseGeoLocationApi(Double currentLatitude,
			Double currentLongitude) {

		if (isAddressLoaded && (currentLatitude != null && currentLongitude != null
				&& currentLatitude != 0.0 && currentLongitude != 0.0)) {
			locationJson = "";
			ApiCallAsyncTask geoCodeApiTask = AsyncTaskForRequest
					.getReverseGeoCodeFromMapApi(activity, this.currentLatitude,
							this.currentLongitude,
							new ReverseGeoCodeApiCallResult());
			geoCodeApiTask.setProgressBarVisible(false);
			geoCodeApiTask.execute(geoCodeApiTask);
		}
	}

	// Removes the child map fragment during teardown. Any exception is logged and ignored, so
	// onDestroyView still reaches the receiver unregistration that follows.
	public void removeMapFragment() {

		try {
			SupportMapFragment mapBookCar = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapView);
			if (mapBookCar != null) {
				getChildFragmentManager().beginTransaction().remove(mapBookCar)
						.commit();

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	// Handles device-location broadcasts outside a trip. The latitude and longitude extras are
	// strings parsed with Double.valueOf, which throws if either is missing or not a number. The
	// position is kept in receiverLat/receiverLng. The marker is then re-centred on
	// currentLatitude/currentLongitude, which this broadcast does not change, the first broadcast
	// triggers one nearby-car refresh, and the address is looked up again.
	private class LocationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isCurrentBooking) {
				receiverLat = Double.valueOf(intent.getStringExtra("latitude"));
				receiverLng = Double.valueOf(intent.getStringExtra("longitude"));
				if (isPlaceSearch && newLatitude == null && newLongitude == null) {
					currentLatitude = Double
							.valueOf(intent.getStringExtra("latitude"));
					currentLongitude = Double.valueOf(intent
							.getStringExtra("longitude"));
				} else {
					// The point shown before this update is what the destination screen later
					// receives as the current location.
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

	// Wipes the whole map, including routes and trip markers, and re-centres on the point. This
	// only happens when no approaching trip is shown and both coordinates are non-null and
	// non-zero; 'accepted' or 'on the way' keep the map. A null tripStatus also skips the wipe.
	private void clearMapPins(Double latitude, Double longitude) {
		LatLng currentLocation;
		if (tripStatus != null
				&& !tripStatus.equalsIgnoreCase("accepted")
				&& !tripStatus.equalsIgnoreCase("on the way")
				&& (latitude != null && longitude != null && latitude != 0 && longitude != 0)) {
			currentLocation = new LatLng(latitude, longitude);
			if (latitude != null && longitude != null) {
				mapBookCar.clear();

			}

			setCurrentLocationMarker(latitude, longitude);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Stops every timer and handler first so that none fires against a torn-down view. It then
	// removes the map fragment and unregisters each receiver registered in onCreateView.
	@Override
	public void onDestroyView() {
		if (driverLocationApiCountDownTimer != null) {
			driverLocationApiCountDownTimer.cancel();
		}
		if (requestProgressCountDownTimer != null) {
			requestProgressCountDownTimer.cancel();
		}
		if (focusOnCarCountDownTimer != null) {
			focusOnCarCountDownTimer.cancel();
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
		super.onDestroyView();
	}

	private void unregisterLocationBroadcastReceiver() {
		getActivity().getApplicationContext().unregisterReceiver(broadCastReciver);

	}

	// Moves the camera to a pickup point at zoomLevel and marks a search as pending. Outside a
	// trip, the fixed centre image shows the pickup, so no marker is added. During a trip, a
	// draggable passenger pin replaces the old pin and the pickup marker, the drag listener is
	// installed, and the ETA is recomputed for an approaching driver. Null coordinates do nothing.
	private void setCurrentLocationMarker(Double latitud, Double longitude) {
		if (latitud != null && longitude != null) {
			LatLng currentLocation = new LatLng(latitud, longitude);
			hideKeyboard(txtAddSource);

			if (isCurrentBooking) {

				if (passengerMarker != null) {
					passengerMarker.remove();
				}
				if (pickupActiveTripMarker != null) {
					pickupActiveTripMarker.remove();
				}

				passengerMarker = mapBookCar
						.addMarker(new MarkerOptions()
								.position(currentLocation)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.user_pin))
								.draggable(true));
				passengerMarker.showInfoWindow();

				mapBookCar
						.setOnMarkerDragListener(new PickUpPointMarkerDragListener());
				if (tripStatus != null
						&& (tripStatus.equalsIgnoreCase("accepted") || tripStatus
								.equalsIgnoreCase("on the way"))) {
					calculateETA();
				}
			}
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(currentLocation).zoom(zoomLevel).bearing(0) // orientation
					.build();
			mapBookCar.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			isSearching = true;

		}
	}

	// During a trip, dropping the passenger pin makes its position the new pickup in every
	// coordinate field. The listener then clears the address, redraws, reverse-geocodes and
	// searches again. The address field is emptied as soon as a drag starts.
	private class PickUpPointMarkerDragListener implements
			GoogleMap.OnMarkerDragListener {

		@Override
		public void onMarkerDrag(Marker marker) {

		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			// Re-enables reverse geocoding so the dropped point gets an address, even after a
			// place search turned it off.
			isAddressLoaded =true;
			passengerMarker = marker;
			LatLng latLng = marker.getPosition();
			currentLatitude = latLng.latitude;
			currentLongitude = latLng.longitude;
			newLatitude = latLng.latitude;
			newLongitude = latLng.longitude;
			txtAddSource.setText("");
			clearCarPins();
			setCurrentLocationMarker(newLatitude, newLongitude);
			callReverseGeoLocationApi(newLatitude, newLongitude);
			showNearbyCars(newLatitude, newLongitude, carId);

		}

		@Override
		public void onMarkerDragStart(Marker marker) {
			txtAddSource.setText("");
		}

	}

	// Returning true consumes every marker tap, so the map neither opens an info window nor moves
	// the camera on a click.
	private class CarMarkerOnClickListener implements
			GoogleMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {
			if (marker.equals(pickupActiveTripMarker)) {
				if (marker.equals(passengerMarker)) {

				}

			} else if (marker.equals(passengerMarker)) {
			}

			return true;
		}

	}

	// Writes the first formatted address of the reverse geocode into the address field and
	// sourcePlace. A failed parse or an empty result list shows the unknown-location text, which
	// Book Now refuses as a pickup.
	private class ReverseGeoCodeApiCallResult implements
			ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String data) {

			GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(data);
			isIgnore = true;
			if (geoCodeModel == null) {

				txtAddSource.setText(getActivity().getResources().getString(
						R.string.unknown_location));
			} else {
				sourcePlace = txtAddSource.getText().toString();
				if (geoCodeModel.getResultGeoCodeList() != null
						&& geoCodeModel.getResultGeoCodeList().size() > 0) {

					sourcePlace = geoCodeModel.getResultGeoCodeList().get(0)
							.getFormattedAddress();
					txtAddSource.setText(sourcePlace);
				} else {
					txtAddSource.setText(getActivity().getResources().getString(
							R.string.unknown_location));
				}

			}
		}
	}

	// Takes the first geocode result as the new pickup and starts a nearby-car search there.
	private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String data) {

			GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(data);
			if (geoCodeModel != null) {

				newLatitude = geoCodeModel.getResultGeoCodeList().get(0)
						.getGeoMetryModel().getLocationModel().getLat();
				newLongitude = geoCodeModel.getResultGeoCodeList().get(0)
						.getGeoMetryModel().getLocationModel().getLng();

				if (newLongitude != null && newLatitude != null) {

					showNearbyCars(newLatitude, newLongitude, carId);
				}

			}

		}
	}

	// Asks the server whether a pickup point is allowed before searching. A zero coordinate skips
	// the check, and any favourite JSON is dropped because the pickup has changed.
	private void callPickupGeoFencingApi(double latitude, double longitude,
			String carId) {
		if (latitude != 0 && longitude != 0) {
			locationJson = "";

			ApiCallAsyncTask pickupGeoFencingTask = AsyncTaskForRequest
					.getPickupGeoFencingApi(activity, latitude, longitude,
							new PickupGeoFencingApiCallResult(latitude,
									longitude, carId));
			pickupGeoFencingTask.setProgressBarVisible(false);
			pickupGeoFencingTask.execute(pickupGeoFencingTask);
		}

	}

	// Keeps the coordinates and car type of the request, so the reply acts on the point that was
	// checked. A SUCCESS type starts the nearby-car search. A missing or different reply clears
	// the map around the point, shows the no-cars text and disables Book Now.
	private class PickupGeoFencingApiCallResult implements
			ApiCallAsyncTaskDelegate {
		private double latitude, longitude;
		private String carId;

		protected PickupGeoFencingApiCallResult(double lattitude,
				double longitude, String carId) {
			latitude = lattitude;
			this.longitude = longitude;
			this.carId = carId;

		}

		public void apiCallResult(String data) {
			MessageModel messageModel = responseParser.getSuccessModel(data);

			if (messageModel == null) {
				clearMapPins(latitude, longitude);

				txtInfoWindow.setText(activity.getResources().getString(
						R.string.no_cars));
				btnBookNow.setEnabled(false);
				btnBookNow.setClickable(false);

			} else if (messageModel.getType().equalsIgnoreCase(
					"SUCCESS")) {
				showNearbyCars(latitude, longitude, carId);
			} else {
				clearMapPins(latitude, longitude);

				txtInfoWindow.setText(activity.getResources().getString(
						R.string.no_cars));

				btnBookNow.setEnabled(false);
				btnBookNow.setClickable(false);

			}

		}
	}

	// Supplies a custom window for each marker; because getInfoWindow returns a view, the Maps API
	// does not use getInfoContents. The text is chosen in this order: a trip-time estimate to the
	// pickup unless the trip has started; a running or pending message from tripStatus; an
	// estimate between pickup and car; for the passenger pin, the time to the first nearby car or
	// a searching/no-cars message; an estimate to the tapped marker; otherwise pickup unknown.
	private class CarInfoWindowAdapter implements
			GoogleMap.InfoWindowAdapter {

		@SuppressLint("InflateParams")
		@Override
		public View getInfoContents(Marker marker) {

			return null;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getInfoWindow(Marker marker) {
			View view;
			String reachingTime;
			if (marker.equals(pickupActiveTripMarker)
					&& carActiveTripMarker != null
					&& !"started".equalsIgnoreCase(tripStatus)) {
				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						carActiveTripMarker.getPosition().latitude,
						carActiveTripMarker.getPosition().longitude);
			} else if (tripStatus != null
					&& tripStatus
							.equalsIgnoreCase("started")) {
				reachingTime = getActivity().getResources().getString(
						R.string._running_trip);
			} else if (tripStatus != null
					&& (tripStatus
							.equalsIgnoreCase("pending") || tripStatus
							.equalsIgnoreCase("new"))) {
				reachingTime = getActivity().getResources().getString(
						R.string.request_pending);
			} else if (pickupActiveTripMarker != null
					&& carActiveTripMarker != null) {
				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						carActiveTripMarker.getPosition().latitude,
						carActiveTripMarker.getPosition().longitude);
			} else if (marker.equals(passengerMarker)
					&& passengerMarker != null) {

				if (carMarkerList != null && !carMarkerList.isEmpty()) {
					LatLng carPosition = carMarkerList.get(0).getPosition();
					reachingTime = calculateReachingTime(
							passengerMarker.getPosition().latitude,
							passengerMarker.getPosition().longitude,
							carPosition.latitude, carPosition.longitude);
				} else if (isSearching) {
					reachingTime = getActivity().getResources().getString(
							R.string.searching);
				} else {
					reachingTime = getActivity().getResources().getString(
							R.string.no_cars);
				}

			} else if (passengerMarker != null) {
				
				reachingTime = calculateReachingTime(
						passengerMarker.getPosition().latitude,
						passengerMarker.getPosition().longitude,
						marker.getPosition().latitude,
						marker.getPosition().longitude)
						;
			} else {

				reachingTime = getActivity().getResources().getString(
						R.string.pickup_unknown);
			}

			// The layout can only be inflated while the fragment is attached to an activity.
			if (getActivity() != null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.item_min_reached, null);
				TextView txtReachingTime = (TextView) view
						.findViewById(R.id.txt_address);
				txtReachingTime.setWidth((int) CommonUtils.dpTopx(50, activity));
				txtReachingTime.setText(reachingTime);
			} else {
				view = null;
			}
			return view;

		}

	}

	// Converts the CommonUtils.distFrom distance into minutes using the fixed speedMeterPerSec of
	// 4.91744, rounding any part minute up. For example, a distance of 1000 takes about 203 s,
	// which is 3 min 23 s and shows as "4 min" plus the away text. The away_1 text replaces this
	// only when the whole-second time is 0, which needs a distance under about 4.9; 30 s already
	// rounds up to 1 min.
	private String calculateReachingTime(Double passengerLattitude,
			Double passsengerLongitude, Double carLattitude,
			Double carLongitude) {

		double dist = CommonUtils.distFrom(passengerLattitude,
				passsengerLongitude, carLattitude, carLongitude);
		double speedMeterPerSec = 4.91744;
		double timeInSeconds = dist / speedMeterPerSec;
		int minRequired = (int) ((int) timeInSeconds / 60);
		int secRequired = (int) ((int) timeInSeconds % 60);
		String reachingTime = minRequired + " min";
		if (secRequired != 0) {
			minRequired = minRequired + 1;
			reachingTime = minRequired + " min";
		}

		reachingTime = reachingTime + " "
				+ (getActivity().getResources().getString(R.string.away));

		if (minRequired == 0) {
			reachingTime = getActivity().getResources().getString(
					R.string.away_1);
		}
		return reachingTime;
	}

	// Only empties the address field and leaves the stored pickup coordinates unchanged. Book Now
	// then asks for a pickup until an address is set again.
	private class ClearTextFieldOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			txtAddSource.setText("");

		}
	}

	// Any touch on the overlay stops the camera following the car for 10 s, restarting the
	// countdown on each touch, and shows the car's info window. It returns false so the touch
	// still reaches the map underneath.
	private class MapOverlayOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (focusOnCarCountDownTimer != null) {
				focusOnCarCountDownTimer.cancel();
			}
			focusOnCar = false;
			focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(
					10 * 1000L, 10 * 1000L);
			focusOnCarCountDownTimer.start();
			if (carActiveTripMarker != null) {
				carActiveTripMarker.showInfoWindow();
			}
			switch (event.getAction()) {

			}

			return false;
		}
	}

	// Switches trip updates between the socket and polling. A connected socket stops the 10 s
	// driver-location polling, and a disconnect restarts it when PassengerMenuActivity's flag
	// allows. Operators and business owners are ignored, and a missing extra counts as
	// disconnected.
	private class SocketStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				return;
			}

			boolean isConnected = intent.getBooleanExtra(
					"SOCKET_BROADCAST_STATUS", false);

			if (isConnected) {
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

	// Re-runs the search for whichever type button is selected, mapping hatchback to "2", sedan to
	// "3" and anything else to "1". Nothing happens while no button is selected.
	private class RefreshCarsNearbyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (ibtnSedan.isSelected() || ibtnHatchBack.isSelected()
					|| ibtnSuv.isSelected()) {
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

	// Cancel only starts the charge lookup. The trip itself is cancelled after the rider confirms
	// in the dialog.
	private class CancelTripOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			getCancellationChargesApi();

		}

	}

	private class MenuButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			slidingFragmentActivity.toggle();
		}

	}

	// A click selects hatchback type "2", disables Book Now until the search reply re-enables it,
	// and searches at the chosen pickup or, if there is none, at the current point. A long click
	// opens the fare calculator for type 2, but only while car pins are shown; it returns true so
	// the click does not also fire.
	private class CarHatchbackButtonListener implements View.OnClickListener,
			View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			Logger.debug("Hatchback Button on Click");
			ibtnSedan.setSelected(false);
			ibtnHatchBack.setSelected(true);
			ibtnSuv.setSelected(false);
			btnBookNow.setEnabled(false);
			btnBookNow.setClickable(false);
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
			boolean result = false;
			if (carMarkerList != null && !carMarkerList.isEmpty()) {
				ibtnSedan.setSelected(false);
				ibtnHatchBack.setSelected(true);
				ibtnSuv.setSelected(false);
				SlidingFragmentActivity slideActivity = (SlidingFragmentActivity) getActivity();
				dialogFareCalculator = new FareCalculatorDialog(slideActivity,
						rltLayoutFareCalculator,
						2, ibtnHatchBack,
						ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
				dialogFareCalculator.show();
				result = true;
				canContinueSearching = false;
				resetSearchHandler();

			}
			return result;
		}

	}

	// Same flow as the hatchback listener, with type "3" used both for the search and for the fare
	// calculator.
	private class CarSedanButtonListener implements View.OnClickListener,
			View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			Logger.debug("Sedan Button on Click");
			ibtnSedan.setSelected(true);
			ibtnHatchBack.setSelected(false);
			ibtnSuv.setSelected(false);
			btnBookNow.setEnabled(false);
			btnBookNow.setClickable(false);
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
			boolean result = false;
			if (carMarkerList != null && !carMarkerList.isEmpty()) {
				ibtnSedan.setSelected(true);
				ibtnHatchBack.setSelected(false);
				ibtnSuv.setSelected(false);
				SlidingFragmentActivity slideActivity = (SlidingFragmentActivity) getActivity();
				dialogFareCalculator = new FareCalculatorDialog(slideActivity,
						rltLayoutFareCalculator, 3,
						ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude,
						currentLongitude);
				dialogFareCalculator.show();
				canContinueSearching = false;
				resetSearchHandler();
				result = true;

			}
			return result;

		}

	}

	// Same flow with type "1". The long-click result starts as true and becomes false when no car
	// pins exist, which matches the other two listeners.
	private class CarSuvButtonListener implements View.OnClickListener,
			View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			Logger.debug("SUV Button on Click");
			ibtnSedan.setSelected(false);
			ibtnHatchBack.setSelected(false);
			ibtnSuv.setSelected(true);
			btnBookNow.setEnabled(false);
			btnBookNow.setClickable(false);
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
			boolean result = true;
			if (carMarkerList != null && !carMarkerList.isEmpty()) {
				ibtnSedan.setSelected(false);
				ibtnHatchBack.setSelected(false);
				ibtnSuv.setSelected(true);
				SlidingFragmentActivity slideActivity = (SlidingFragmentActivity) getActivity();
				dialogFareCalculator = new FareCalculatorDialog(slideActivity,
						rltLayoutFareCalculator, 1,
						ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude,
						currentLongitude);
				dialogFareCalculator.show();
				canContinueSearching = false;
				resetSearchHandler();

			} else {
				result = false;
			}
			return result;
		}

	}

	private void resetSearchHandler() {

	}

	// Opens the full-screen place search with request code 1020. Before launching,
	// isGooglePlaceWidget stops camera moves from overriding the choice, and isAddressLoaded stops
	// reverse geocoding from overwriting the picked address. If Play services cannot open the
	// search, both flags and the previous info text are restored.
	private class addressTextViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			CharSequence previousInfo = txtInfoWindow.getText();
			try {
				isGooglePlaceWidget = true;
				txtInfoWindow.setText(activity.getResources().getString(
						R.string.searching));
				isAddressLoaded =false;
				Intent intent = new PlaceAutocomplete.IntentBuilder(
						PlaceAutocomplete.MODE_FULLSCREEN).build(activity);
				startActivityForResult(intent, 1020);

			} catch (GooglePlayServicesRepairableException e) {
				isAddressLoaded = true;
				isGooglePlaceWidget = false;
				txtInfoWindow.setText(previousInfo);
				showAToast(activity.getResources().getString(R.string.error_occured));
			} catch (GooglePlayServicesNotAvailableException e) {
				isAddressLoaded = true;
				isGooglePlaceWidget = false;
				txtInfoWindow.setText(previousInfo);
				showAToast(activity.getResources().getString(R.string.error_occured));
			}
		}

	}

	// Validates the pickup and opens the destination screen for an immediate ride with request
	// code 4567. The address text must not be empty, the unknown-location text or the searching
	// text. A missing pickup falls back to the current point, the car type is read from the
	// selected button, and null driver coordinates are sent as 0. Driver eta and destination are
	// added only when the nearest driver is engaged. Any exception shows a generic error toast.
	private class BookNowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				if (!isNetworkAvailable(activity)) {
					showDialog(
							activity.getString(R.string.internet_connection),
							"", true);
				} else {
					hideKeyboard(txtAddSource);

					if (!txtAddSource.getText().toString().trim()
							.equalsIgnoreCase("")
							&& !txtAddSource.getText().toString().trim()
									.equalsIgnoreCase(
											activity.getResources().getString(
													R.string.unknown_location))
							&& !txtAddSource
									.getText()
									.toString()
									.trim()
									.equalsIgnoreCase(
											activity.getResources().getString(
													R.string.searching))) {

						if (!txtAddSource.getText().toString().trim()
								.equalsIgnoreCase("")) {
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

							sourcePlace = txtAddSource.getText().toString();
							Bundle bundle = new Bundle();
							bundle.putString("pickUpPlace", sourcePlace);
							// Coordinates travel as strings built with "" +, so a null value would
							// reach the destination screen as the text "null".
							bundle.putString("pickUpLatitude", "" + newLatitude);
							bundle.putString("pickUpLongitude", ""
									+ newLongitude);
							bundle.putString("currentLatitude",
									"" + currentLatForDestScreen);
							bundle.putString("currentLongitude",
									"" + currentLngForDestScreen);

							bundle.putString("carId", carId);
							if (driverLat == null) {
								driverLat = 0d;
							}
							if (driverLng == null) {
								driverLng = 0d;
							}
							bundle.putDouble("driverLocationLat", driverLat);
							bundle.putDouble("driverLocationLng", driverLng);
							bundle.putBoolean("isDriverEngaged",
									isDriverEngaged);

							if (isDriverEngaged) {
								bundle.putLong("eta", eta);
								bundle.putDouble("driverDestLat", driverDestLat);
								bundle.putDouble("driverDestLng", driverDestLng);
							}
							if (locationJson != null && locationJson.length() > 0) {
								bundle.putString("PickupLocationJson", locationJson);
							}

							bundle.putBoolean("isRideLater",
									false);
							Intent intent = new Intent(activity,
									SelectDestinationActivity.class);
							intent.putExtras(bundle);
							activity.startActivityForResult(intent,
									4567);
							// The tour id is cleared as a new booking begins.
							ApplicationController.CURRENT_TOUR_ID = "";
						}

					} else {
						showDialog(activity.getResources().getString(
								R.string.pickup_unknown), "", true);
					}
				}
			} catch (Exception e) {
				Log.e("BookNow", e.toString());
				showAToast(activity.getResources().getString(R.string.error_occured));
			}

		}
	}

	// Same checks and bundle as Book Now, but with isRideLater true and request code 4599.
	// Exceptions here are swallowed without a message.
	private class BookLaterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				if (!isNetworkAvailable(activity)) {
					showDialog(
							activity.getString(R.string.internet_connection),
							"", true);
				} else {
					hideKeyboard(txtAddSource);
					if (!txtAddSource.getText().toString().trim()
							.equalsIgnoreCase("")
							&& !txtAddSource.getText().toString().trim()
									.equalsIgnoreCase(
											activity.getResources().getString(
													R.string.unknown_location))
							&& !txtAddSource
									.getText()
									.toString()
									.trim()
									.equalsIgnoreCase(
											activity.getResources().getString(
													R.string.searching))) {
						if (!txtAddSource.getText().toString().trim()
								.equalsIgnoreCase("")) {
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
							sourcePlace = txtAddSource.getText().toString();
							if (driverLat == null) {
								driverLat = 0d;
							}

							if (driverLng == null) {
								driverLng = 0d;
							}
							Bundle bundle = new Bundle();
							bundle.putString("pickUpPlace", sourcePlace);
							bundle.putString("pickUpLatitude", "" + newLatitude);
							bundle.putString("pickUpLongitude", ""
									+ newLongitude);
							bundle.putString("currentLatitude",
									"" + currentLatForDestScreen);
							bundle.putString("currentLongitude",
									"" + currentLngForDestScreen);
							bundle.putString("carId", carId);

							bundle.putDouble("driverLocationLat", driverLat);
							bundle.putDouble("driverLocationLng", driverLng);
							bundle.putBoolean("isDriverEngaged",
									isDriverEngaged);

							if (isDriverEngaged) {
								bundle.putLong("eta", eta);
								bundle.putDouble("driverDestLat", driverDestLat);
								bundle.putDouble("driverDestLng", driverDestLng);
							}
							
							if (locationJson != null && locationJson.length() > 0) {
								bundle.putString("PickupLocationJson", locationJson);
							}
							bundle.putBoolean("isRideLater",
									true);
							Intent intent = new Intent(activity,
									SelectDestinationActivity.class);
							intent.putExtras(bundle);
							activity.startActivityForResult(intent,
									4599);
							ApplicationController.CURRENT_TOUR_ID = "";

						}
					} else {
						showDialog(activity.getResources().getString(
								R.string.pickup_unknown), "", true);
					}
				}
			} catch (Exception e) {
			}

		}
	}

	// Handles the place search (1020), the return from an immediate booking (4567) and the
	// favourites list (1121). A picked place becomes both pickup fields, so the 100 m pan check
	// starts from it; it also triggers a search and fills the address. isAddressLoaded is set
	// false so no reverse geocode replaces the chosen text, and widgetFlagRunnable lifts the pan
	// guard 500 ms later. Any non-OK result clears the widget flag at once.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1020) {
			locationJson = "";
			if (resultCode == Activity.RESULT_OK) {
				Place place = PlaceAutocomplete.getPlace(activity, data);
				if (place.getLatLng() != null
						&& isGooglePlaceWidget) {
					LatLng mLatLng = place.getLatLng();
					newLatitude = mLatLng.latitude;
					newLongitude = mLatLng.longitude;
					
					currentLatitude = newLatitude;
					currentLongitude = newLongitude;
					canContinueSearching = true;
					if (newLongitude != null && newLatitude != null) {

						showNearbyCars(newLatitude, newLongitude, carId);
					}
					txtAddSource.setText(place.getAddress());
					isAddressLoaded = false;
					locationJson = "";
					sourcePlace = place.getAddress().toString();
							
					new Handler().postDelayed(widgetFlagRunnable, 500);
				}
			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				PlaceAutocomplete.getStatus(activity, data);
			}
			if (resultCode != Activity.RESULT_OK) {
				isGooglePlaceWidget = false;
			}

		} else if (requestCode == 4567) {
			// After an immediate booking, only operators and business owners are put back on the
			// booking view here.
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				visibleBookingView();
			}

		} else if (requestCode == 1121) {
			favLocationProcessing(data);
		}

	}

	// Ends the grace period after a place pick: it re-enables pan handling and hides the keyboard.
	private Runnable widgetFlagRunnable = new Runnable() {
		@Override
		public void run() {
			isGooglePlaceWidget = false;
			hideKeyboard(rltLayoutLocation);

		}
	};

	// Synchronous Geocoder lookup that CameraChangedListener runs on a background thread. The
	// address lines of the first result are joined with ", ", so lines "a" and "b" give "a, b". An
	// IOException gives the unknown-location text, as do having no attached activity or no
	// results. Other Throwables are ignored and leave whatever text was built so far.
	private String getGeoAddress(double lat, double lng) {

		String address = activity.getResources().getString(R.string.unknown_location);
		if (getActivity() != null) {
			Geocoder geocoder;
			List<Address> addresses;
			geocoder = new Geocoder(getActivity(), Locale.getDefault());

			try {
				addresses = geocoder.getFromLocation(lat, lng, 1);
				if (addresses != null && addresses.size() > 0) {
					Address addressObj = addresses.get(0);
					address = "";
					if (addressObj != null) {
						for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
							address = address + addressObj.getAddressLine(i);
							if (i < addressObj.getMaxAddressLineIndex()) {
								address = address + ", ";
							}
						}
					} else {
						address = activity.getResources().getString(R.string.unknown_location);

					}

				}
			} catch (IOException e) {
				e.printStackTrace();
				address = activity.getResources().getString(R.string.unknown_location);

			} catch (Throwable e) {
			}
		}
		return address;
	}

	// Reuses one toast, so rapid messages replace each other instead of queuing.
	public void showAToast(String message) {
		try {
			// throws while no toast has been created yet
			singleToast.getView().isShown();
			singleToast.setText(message);
		} catch (Exception e) {
			singleToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		}
		singleToast.show();
	}

	// Asks the server for the state of a pending ride request, and StatusApiCallResult handles the
	// reply. A call with isFromSocket true cancels any request still in flight, while the 10 s
	// timer calls leave earlier ones running.
	public void callRequestStatusApi(boolean isFromSocket) {
		userRole = appPreferenceManager.getUserRole();
		if (userRole.equalsIgnoreCase("operator")
				|| userRole
						.equalsIgnoreCase("business owner")) {
			return;
		}
		if (isFromSocket && requestStatusApiCallAsyncTask != null) {
			requestStatusApiCallAsyncTask.cancel(true);

		}
		StatusApiCallResult statusApiCallResultDelegate = new StatusApiCallResult();
		requestStatusApiCallAsyncTask = AsyncTaskForRequest
				.getRequestStatusApiCallAsyncTask(activity,
						statusApiCallResultDelegate);
		requestStatusApiCallAsyncTask.execute(requestStatusApiCallAsyncTask);

	}

	// Ends the requesting phase after expiry. It stops the status timer and dialog, sets menu item
	// 0 to the current-booking title, and restores the booking view if the address field is
	// hidden.
	public void cancelRequestingDialogAndApi() {
		AlertDialogMessage alertDialogMessage;
		alertDialogMessage = new AlertDialogMessage();

		cancelRequestProgressTimer();
		((PassengerMenuActivity) getActivity()).setMenuTitle(
				0,
				activity.getResources().getString(R.string.current_booking));
		if (!txtAddSource.isShown()) {
			visibleBookingView();
		}

	}

	// Stops the 10 s status poll and dismisses the requesting dialog. Either may still be null, so
	// both are checked first.
	private void cancelRequestProgressTimer() {
		if (requestProgressCountDownTimer != null) {
			requestProgressCountDownTimer.cancel();

		}
		if (requestingProgressDialog != null) {
			requestingProgressDialog.dismiss(); // Cancel the dialog
		}
	}

	// Polls the request status every 10 s while a ride request is pending. It is started with an
	// effectively endless duration and stops only through cancelRequestProgressTimer or
	// onDestroyView.
	private class RequestProgressCountDownTimer extends CountDownTimer {

		public RequestProgressCountDownTimer(long millisInFuture,
				long countDownInterval) {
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

	// Reads a distance reply and shows the first element's duration through displayETA. Replies
	// with status ZERO_RESULTS or INVALID_REQUEST show an error toast. An element with
	// ZERO_RESULTS shows nothing, and any parse failure is swallowed.
	private class ETACalculateApiCallResult implements
			ApiCallAsyncTaskDelegate {

		public void apiCallResult(String data) {

			Gson gson = new Gson();
			try {
				DistanceResponseModel distanceResponseModel = gson.fromJson(
						data, DistanceResponseModel.class);
				if (!distanceResponseModel.getStatus().equalsIgnoreCase(
						"ZERO_RESULTS")
						&& !distanceResponseModel.getStatus()
								.equalsIgnoreCase("INVALID_REQUEST")) {

					if (distanceResponseModel.getRows().get(0).getElements()
							.get(0).getStatus() != null
							&& !distanceResponseModel.getRows().get(0)
									.getElements().get(0).getStatus()
									.equalsIgnoreCase("ZERO_RESULTS")) {
						for (int i = 0; i < distanceResponseModel.getRows()
								.get(0).getElements().size(); i++) {
							displayETA((int) distanceResponseModel.getRows()
									.get(0).getElements().get(0).getDuration()
									.getValue());

						}

					}

				} else {

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.error_occured), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
			}

		}

	}

	// Recomputes the arrival estimate while the trip is 'accepted' or 'on the way', and on every
	// call reschedules itself for 30 s later, even when the status does not match. A queued driver
	// is timed in two legs, to its current destination and then to the pickup. Otherwise eta is
	// set to 1 and the driver-to-pickup duration is fetched. Routes are drawn once per trip: a
	// queued driver gets a red leg to the destination, a green leg to the pickup and a destination
	// marker; otherwise there is one red route.
	private void calculateETA() {

		resetETAHandler();
		if (tripStatus != null
				&& driverLocationModel != null
				&& (tripStatus.equalsIgnoreCase("accepted") || tripStatus
						.equalsIgnoreCase("on the way"))) {

			if (driverLocationModel.isQueued()) {
				calculateDestSourceTime(driverLocationModel.getLatitude(),
						driverLocationModel.getLongitude(),
						driverLocationModel.getDriverDestinationLatitude(),
						driverLocationModel.getDriverDestinationLongitude());
			} else {
				// displayETA adds this extra minute, so a 900 s duration reads 15 + 1 = 16 mins.
				eta = 1;
				ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
						.getDistanceAsyncTask(
								driverLocationModel.getSlatitude(),
								driverLocationModel.getSlongitude(),
								driverLocationModel.getLatitude(),
								driverLocationModel.getLongitude(), activity,
								new ETACalculateApiCallResult());
				apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
				apiCallAsyncTaskCalculateETA
						.execute(apiCallAsyncTaskCalculateETA);
			}

			if (!isRouteDrawn) {
				isRouteDrawn = true;
				if (driverLocationModel.isQueued()) {
					startRouteDrawProcess(new LatLng(
							driverLocationModel.getDriverDestinationLatitude(),
							driverLocationModel.getDriverDestinationLongitude()),
							new LatLng(driverLocationModel.getLatitude(),
									driverLocationModel.getLongitude()), true);
					startRouteDrawProcess(new LatLng(
							driverLocationModel.getSlatitude(),
							driverLocationModel.getSlongitude()), new LatLng(
							driverLocationModel.getDriverDestinationLatitude(),
							driverLocationModel.getDriverDestinationLongitude()),
							false);

					destinationMarker = mapBookCar.addMarker(new MarkerOptions()
							.position(
									new LatLng(driverLocationModel
											.getDriverDestinationLatitude(),
											driverLocationModel
													.getDriverDestinationLongitude()))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.destination_point_icon)));
				} else {
					if (destinationMarker != null) {
						destinationMarker.remove();
					}
					startRouteDrawProcess(new LatLng(
							driverLocationModel.getSlatitude(),
							driverLocationModel.getSlongitude()), new LatLng(
							driverLocationModel.getLatitude(),
							driverLocationModel.getLongitude()), true);

				}

			}

		}

	}

	// First leg of the queued estimate: it times the trip from the driver's position to the
	// driver's own destination. ETACalculateOneTimeApiCallResult then starts the second leg.
	private void calculateDestSourceTime(
			Double passengerLattitude,
			Double passsengerLongitude,
			Double driverDestLat, Double driverDestLong) {
		ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
				.getDistanceAsyncTask(passengerLattitude, passsengerLongitude,
						driverDestLat, driverDestLong, activity,
						new ETACalculateOneTimeApiCallResult());
		apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
		apiCallAsyncTaskCalculateETA
				.execute(apiCallAsyncTaskCalculateETA);

	}

	// Stores the first leg in eta as whole minutes, or as 1 when the duration is 0 or 1 s. It then
	// times the second leg from the driver's destination to the pickup, and
	// ETACalculateApiCallResult adds that to eta. For example, 1200 s and then 600 s give eta 20
	// and a shown total of 10 + 20 = 30 mins.
	private class ETACalculateOneTimeApiCallResult implements
			ApiCallAsyncTaskDelegate {

		public void apiCallResult(String data) {

			Gson gson = new Gson();
			try {
				DistanceResponseModel distanceResponseModel = gson.fromJson(
						data, DistanceResponseModel.class);
				if (!distanceResponseModel.getStatus().equalsIgnoreCase(
						"ZERO_RESULTS")
						&& !distanceResponseModel.getStatus()
								.equalsIgnoreCase("INVALID_REQUEST")) {

					if (distanceResponseModel.getRows().get(0).getElements()
							.get(0).getStatus() != null
							&& !distanceResponseModel.getRows().get(0)
									.getElements().get(0).getStatus()
									.equalsIgnoreCase("ZERO_RESULTS")) {
						for (int i = 0; i < distanceResponseModel.getRows()
								.get(0).getElements().size(); i++) {
							eta = distanceResponseModel.getRows().get(0)
									.getElements().get(0).getDuration()
									.getValue();
							if (eta > 1) {
								eta = eta / 60;
							} else {
								eta = 1;
							}

						}

					}
					ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
							.getDistanceAsyncTask(
									driverLocationModel
											.getDriverDestinationLatitude(),
									driverLocationModel
											.getDriverDestinationLongitude(),
									driverLocationModel.getSlatitude(),
									driverLocationModel.getSlongitude(),
									activity, new ETACalculateApiCallResult());
					apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
					apiCallAsyncTaskCalculateETA
							.execute(apiCallAsyncTaskCalculateETA);

				} else {

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.error_occured), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
			}

		}

	}

	// Shows val seconds as whole minutes plus eta, so val 900 with eta 1 gives "16 mins". A total
	// of exactly 1 uses "min". When both are 0, only the ETA label and a blank are shown.
	private void displayETA(int val) {
		if (val == 0 && eta == 0) {
			txtETA.setText(activity.getResources().getString(
					R.string.eta_colon)
					+ activity.getResources().getString(R.string.blank_space));
		} else {
			String minString = " mins";
			int i = val / 60;
			if (eta != 0) {
				i = i + (int) eta;
			}

			if (i == 1) {
				minString = " min";
			}
			txtETA.setVisibility(View.VISIBLE);

			txtETA.setText(activity.getResources().getString(
					R.string.eta_colon)
					+ i + minString);
		}

	}

	// Opens the saved-locations list from the activity with request code 1121, raising
	// isGooglePlaceWidget before leaving the screen.
	private class favLocationIconClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			isGooglePlaceWidget = true;
			Intent intent = new Intent(activity,LocationListActivity.class);
			activity.startActivityForResult(intent,
					1121);
		}
	}

	// Applies a favourite chosen from the list. Its JSON is kept in locationJson for the booking
	// bundle, its address fills the field, and its coordinates become both pickup fields before
	// the marker and nearby cars update. Intents without LocationJson are ignored.
	private void favLocationProcessing(Intent data) {
		if (activity != null) {
			if (data.hasExtra("LocationJson")) {
				locationJson = data.getStringExtra("LocationJson");
				FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
				
				txtAddSource.setText(addLocationModel.getFavouriteAddress());
				
				isGooglePlaceWidget = true;
				sourcePlace=addLocationModel.getFavouriteAddress();
				currentLatitude = addLocationModel.getFavouriteLatitude();
				newLatitude = addLocationModel.getFavouriteLatitude();
				currentLongitude = addLocationModel.getFavouriteLongitude();
				newLongitude = addLocationModel.getFavouriteLongitude();
				setCurrentLocationMarker(addLocationModel.getFavouriteLatitude(), addLocationModel.getFavouriteLongitude());
				showNearbyCars(addLocationModel.getFavouriteLatitude(),
						addLocationModel.getFavouriteLongitude(), carId);
				isGooglePlaceWidget = false;
			}

		}
	}

	// Forwards a location chosen for the fare calculator to the dialog that a long click on a
	// car-type button creates. Until some long click has opened the dialog, the field is null.
	public void setLatLngDataToFareDialog(Double lat, Double lng, String address,
			boolean isDestination) {
		dialogFareCalculator.setLatLngDataToFareDialog(lat, lng, address, isDestination);

	}

	// Stores the raw credit reply and the balance rounded up to a whole number, so 12.3 becomes
	// 13. For passengers, the balance is shown in menu item 4 after the credits label and
	// currency. Nothing is stored unless both Gson and the response parser accept the reply.
	private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String data) {
			responseParser
					.setAlertDialogListener(new ApiErrorOkButtonListener());
			CreditModel creditModel = new Gson()
					.fromJson(data, CreditModel.class);
			if (creditModel != null && responseParser.getCreditBalanceModel(data) != null) {
				appPreferenceManager.setCreditDetailsData(data);
				int credits = (int) Math.ceil(creditModel.getCredit());

				appPreferenceManager.setCreditBalance("" + credits);
				if (activity instanceof PassengerMenuActivity
						&& appPreferenceManager.getUserRole()
								.equalsIgnoreCase("passenger")) {

					((PassengerMenuActivity) activity).setMenuTitle(

					4,
							activity.getResources().getString(
									R.string.talleren_credits) + "    "
									+ activity.getResources()
											.getString(R.string.currency_name)
									+ new AppPreferenceManager(activity)
											.getCreditBalance());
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

	// Shows a single-button info dialog after dismissing any dialog this fragment already shows,
	// so only one is visible at a time.
	private void showDialog(String message, String id, boolean canCancel) {
		dismissEarlierDialog();
		commonInfoDialog = new CommonInfoDialog(getActivity(),
				getActivity().getResources().getString(R.string.ok), message,
				id, new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(canCancel);

	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String id) {

		}

	}

	private void dismissEarlierDialog() {
		if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
			commonInfoDialog.dismiss();
		}
		if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
			commonMessageDialog.dismiss();
		}
	}

	// Reacts to trip updates, whether they come from the socket or are rebroadcast by
	// handleTripStatusResponse. Non-null car and driver fields are merged into
	// bookingStatusResponseModel. The ETA and timing texts are shown only for 'accepted' or 'on
	// the way', and pending or new trips are pushed through handleTripStatusResponse. The
	// arrived-and-waiting and on-the-way notices each show once after an acceptance.
	private class PassengerCurrentBookingStatusBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				return;
			}
		
			String currentBookingJson = intent
					.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
			DriverLocationModel driverLocationModel = responseParser
					.getDriverLocationModel(currentBookingJson);
			BookingStatusResponseModel bookingStatusResponseTemp = responseParser
					.getBookingStatusResponse(currentBookingJson);
			// Only non-null fields overwrite the stored model, so a partial update keeps details
			// already known.
			if (bookingStatusResponseTemp
					.getCarPlateNo() != null) {
				bookingStatusResponseModel.setCarPlateNo(bookingStatusResponseTemp.getCarPlateNo());
			}
			if (bookingStatusResponseTemp
					.getModelName() != null) {
				bookingStatusResponseModel.setModelName(bookingStatusResponseTemp.getModelName());
			}
			if (bookingStatusResponseTemp
					.getCarYear() != null) {
				bookingStatusResponseModel.setCarYear(bookingStatusResponseTemp.getCarYear());
			}
			if (bookingStatusResponseTemp
					.getCarTypeId() != null) {
				bookingStatusResponseModel.setCarTypeId(bookingStatusResponseTemp.getCarTypeId());
			}
			if (bookingStatusResponseTemp
					.getCarColor() != null) {
				bookingStatusResponseModel.setCarColor(bookingStatusResponseTemp.getCarColor());
			}
			if (bookingStatusResponseTemp
					.getDriverNumber() != null) {
				bookingStatusResponseModel.setDriverNumber(bookingStatusResponseTemp.getDriverNumber());
			}
			if (bookingStatusResponseTemp
					.getRating() != null) {
				bookingStatusResponseModel.setRating(bookingStatusResponseTemp.getRating());
			}
			

			if (driverLocationModel != null
					&& driverLocationModel.getStatus() != null) {

				String status = driverLocationModel.getStatus();
				if (status.equalsIgnoreCase("pending")
						|| status.equalsIgnoreCase("new")) {

					handleTripStatusResponse(currentBookingJson, false);
				}

				if (status.equalsIgnoreCase("accepted")
						|| status.equalsIgnoreCase("on the way")) {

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

				if (status.equalsIgnoreCase("accepted")) {
					
					flagWaiting = true;
					flagOnTheWay = true;

				}

				// The waiting notice fills the passengerName, waitingCharge and waitingTime
				// placeholders of the string resource, with the charge rounded through
				// CommonUtils.
				if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase(
						"arrived & waiting")
						&& flagWaiting) {
					flagWaiting = false;

					double perMinFare = bookingStatusResponseTemp.getPerMinuteFare();
					showDialog(activity.getResources()
							.getString(R.string.arrived_waiting_msg)
							.replace("passengerName", appPreferenceManager.getFirstName())
							.replace("waitingCharge", ""+ CommonUtils.getInstance().getRoundOffValue(perMinFare))
							
							.replace("waitingTime",
											""
													+ bookingStatusResponseTemp
															.getWaitingTime()),
							"", true);

				}

				if (status.equalsIgnoreCase("passenger unavailable")) {

				}

				if (status.equalsIgnoreCase("on the way") && flagOnTheWay) {
					flagOnTheWay = false;

					showDialog(
							activity.getResources()
									.getString(R.string.on_the_way_msg)
									.replace("passengerName",appPreferenceManager.getFirstName() ),
									"", true);
				}

			}

		}
	}

	// Registers the trip-update receiver, which is paired with
	// unregisterBroadcastReceiversTripStatus in onDestroyView.
	private void registerBroadcastreceiversTripStatus() {

		passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();

		passengerCurrentBookingStatusIntentFilter = new IntentFilter(
				"com.talleren.driver.PassengerCurrentBookingBrodcast");

		getActivity().getApplicationContext().registerReceiver(
				passengerCurrentBookingStatusBroadcastReceiver,
				passengerCurrentBookingStatusIntentFilter);
	}

	private void unregisterBroadcastReceiversTripStatus() {
		getActivity().getApplicationContext().unregisterReceiver(
				passengerCurrentBookingStatusBroadcastReceiver);

	}

	// Sends the cancel request for the given tour. It is only called from TwoButtonDialog after
	// the rider confirms.
	private void TripCancelApi(String tourId) {

		CancelTripApiCallResult cancelTripApiCallResult = new CancelTripApiCallResult();

		ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest
				.getCancelTripPassengerApiTask(tourId, getActivity(),
						cancelTripApiCallResult);
		cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
	}

	// Only a SUCCESS reply returns to the booking view and shows the trip-cancelled notice. Any
	// other reply leaves the trip view as it is.
	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
		public void apiCallResult(String data) {
			MessageModel messageModel = responseParser.getSuccessModel(data);

			if (messageModel != null
					&& (messageModel == null || messageModel.getType() != null)) {

				if (messageModel != null && messageModel.getType() != null) {

					if (messageModel
							.getType()
							.equalsIgnoreCase("SUCCESS")) {

						visibleBookingView();
						txtETA.setVisibility(View.GONE);
						txtDriverStatus.setVisibility(View.GONE);
						showDialog(activity.getResources().getString(
								R.string.trip_cancelled), "", true);

					}
				}

			}

		}
	}

	// Tells the server that a pending request has timed out; tripExpireRunnable fires it.
	private void TripExpireApi(String tourId) {

		ExpireTripApiCallResult expireTripApiCallResult = new ExpireTripApiCallResult();

		ApiCallAsyncTask expireTripApiCallAsyncTask = AsyncTaskForRequest
				.getExpireTripPassengerApiTask(tourId, getActivity(),
						expireTripApiCallResult);
		expireTripApiCallAsyncTask.execute(expireTripApiCallAsyncTask);
	}

	// Whatever the reply, the tour id is cleared and the requesting phase ends. Status code "201"
	// returns to the booking view and shows the no-car dialog. Any other parsed reply fetches the
	// trip again through callDriverLocationApi.
	private class ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate {
		public void apiCallResult(String data) {
			ExpireResponseModel messageModel = responseParser
					.getExpireResponseModel(data);

			ApplicationController.CURRENT_TOUR_ID = "";
			cancelRequestingDialogAndApi();
			if (messageModel != null) {
				if (messageModel.getStatusCode() != null && messageModel.getStatusCode().equalsIgnoreCase("201")){

					visibleBookingView();
					if (noCarNotificationDialog != null) {
						noCarNotificationDialog.cancel();
					}
					noCarNotificationDialog = new NoCarNotificationDialog(
							activity);
					noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noCarNotificationDialog.show();

				} else {
					callDriverLocationApi();
				}
			}

		}
	}

	// Starts the waiting phase after a ride request is sent. It hides the car details, restarts
	// the 10 s status poll, shows a requesting dialog that cannot be cancelled, and schedules the
	// expiry check 130 s later, replacing any earlier one.
	private class RequestSuccessBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				return;
			}

			if (rltLayoutCarDetails != null) {
				rltLayoutCarDetails.setVisibility(View.GONE);
			}

			if (requestProgressCountDownTimer != null) {
				requestProgressCountDownTimer.cancel();
			}
			requestProgressCountDownTimer = new RequestProgressCountDownTimer(
					(999999999999999999L), 10 * 1000l);

			requestProgressCountDownTimer.start();

			// A new dialog is created on each broadcast, and tripExpireRunnable checks isShowing
			// on this instance.
			requestingProgressDialog = new ProgressDialog(activity);
			requestingProgressDialog.setMessage(getActivity().getResources()
					.getString(R.string._requesting));
			requestingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			requestingProgressDialog.setCancelable(false);
			requestingProgressDialog.setCanceledOnTouchOutside(false);
			requestingProgressDialog.show();
			// Removing before posting keeps a single expiry check, timed from the newest request.
			mTripExpireHandler.removeCallbacks(tripExpireRunnable);
			mTripExpireHandler.postDelayed(tripExpireRunnable, 130 * 1000l);

		}
	}

	// Dials the driver's number with ACTION_CALL. When AppPermission's requestPermission returns
	// true, the tap ends without calling. An empty or missing number shows a notice that cannot be
	// cancelled.
	private class CallDriverOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (bookingStatusResponseModel != null) {
				if (bookingStatusResponseModel.getDriverNumber() != null
						&& !bookingStatusResponseModel.getDriverNumber()
								.equalsIgnoreCase("")) {
					if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
						return;
					}
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri
							.parse("tel:"
									+ bookingStatusResponseModel
											.getDriverNumber()));
					activity.startActivity(callIntent);
				} else {
					showDialog(
							activity.getResources().getString(
									R.string.driver_number_unavailable), "",
							false);

				}

			}

		}

	}

	// One-shot 10 s timer started on a map touch. When it finishes, following resumes and the
	// camera moves back to the car.
	private class FocusOnCarCountDownTimer extends CountDownTimer {

		public FocusOnCarCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			focusOnCar = true;
			if (carActiveTripMarker != null) {
				animateCameraOnMarker(carActiveTripMarker.getPosition());
			}

		}

	}

	// Interprets each status poll during a pending request. A business error 400 or a 'pending'
	// status ends the wait with the no-car dialog. 'accepted' stores the booking details, ends the
	// wait, shows the driver-on-route dialog and fetches the trip so tracking starts, with the
	// route forced to redraw. Any other status leaves the poll running.
	private class StatusApiCallResult implements ApiCallAsyncTaskDelegate {
		public void apiCallResult(String data) {
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				return;
			}
			responseParser.setToShowErrorDailog(false);

			BookingStatusResponseModel bookingStatusResponseTemp = responseParser
					.getBookingStatusResponse(data);
			if (bookingStatusResponseTemp == null) {
				MessageModel messageModel = responseParser.getErrorModel(data);
				if (messageModel != null
						&& messageModel.getType().equals(
								"ERROR-BUSSINESS")
						&& messageModel.getStatusCode() == 400) {

					if (requestingProgressDialog != null) {
						requestingProgressDialog.dismiss();
					}
					AlertDialogMessage alertDialogMessage = new AlertDialogMessage();

					if (noCarNotificationDialog != null) {
						noCarNotificationDialog.cancel();
					}
					noCarNotificationDialog = new NoCarNotificationDialog(
							activity);
					noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noCarNotificationDialog.show();
					cancelRequestProgressTimer();
				}

			} else {

				if (bookingStatusResponseTemp.getStatus() != null) {
					if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase(
							"accepted")) {

						flagWaiting = true;
						flagOnTheWay = true;

						bookingStatusResponseModel = bookingStatusResponseTemp;

						Logger.debug("Driver Details: "
								+ new Gson()
										.toJson(bookingStatusResponseModel));
						cancelRequestProgressTimer();
						if (driverOnRouteNotificationDialog != null) {
							driverOnRouteNotificationDialog.cancel();
						}
						driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(
								activity, bookingStatusResponseModel);
						driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						driverOnRouteNotificationDialog.show();

						isRouteDrawn = false;
						callDriverLocationApi();

					} else if (bookingStatusResponseTemp.getStatus()
							.equalsIgnoreCase("pending")) {

						cancelRequestProgressTimer();

						if (noCarNotificationDialog != null) {
							noCarNotificationDialog.cancel();
						}
						noCarNotificationDialog = new NoCarNotificationDialog(
								activity);
						noCarNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						noCarNotificationDialog.show();
					}
				}
			}
		}

	}

	// Yes/no dialog whose id is handed back to TwoButtonDialog; it replaces any dialog already
	// shown.
	private void showTwoButtonDialog(String message, String id,
			boolean canceAble) {
		dismissEarlierDialog();
		commonMessageDialog = new CommonMessageDialog(activity,
				activity.getResources().getString(R.string.no),
				activity.getResources().getString(R.string.yes), message, id,
				new TwoButtonDialog());
		commonMessageDialog.show();
		commonMessageDialog.setCancelable(canceAble);

	}

	// Only the call_cancel_trip id triggers an action, which sends the cancel for the current
	// tourId.
	public class TwoButtonDialog implements CommunicationInterface {

		@Override
		public void setCommunication(String id) {
			if (id.equalsIgnoreCase("call_cancel_trip")) {
				TripCancelApi(tourId);
			}

		}
	}

	// Fills the driver and car panel from the car details cached in preferences, which replace the
	// in-memory model when present. The panel shows only when a photo, colour and status exist,
	// the colour is not "-1" and the status is neither pending nor assigned. A queued driver shows
	// the status text, and the first pass after the driver becomes free clears the map and
	// restarts location, ETA and route. Calling is disabled while the driver is queued. Exceptions
	// are swallowed.
	private void setCarDetailLayout() {
		

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat decimalFormat = new DecimalFormat("00", otherSymbols);

		userRole = appPreferenceManager.getUserRole();
		if (userRole.equalsIgnoreCase("operator")
				|| userRole
						.equalsIgnoreCase("business owner")) {
			return;
		}
		try {
			String carDetailsData = appPreferenceManager.getCarDetailsData();
			if (carDetailsData != null && carDetailsData.length() > 0) {
				bookingStatusResponseModel = new Gson().fromJson(
						carDetailsData, BookingStatusResponseModel.class);

			}

			if (bookingStatusResponseModel != null
					&& bookingStatusResponseModel.getPhotoUrl() != null
					&& bookingStatusResponseModel.getCarColor() != null
					&& bookingStatusResponseModel.getStatus() != null
					&& !bookingStatusResponseModel.getCarColor()
							.equalsIgnoreCase("-1")
					&& !bookingStatusResponseModel.getStatus()
							.equalsIgnoreCase("pending")
					&& !bookingStatusResponseModel.getStatus()
							.equalsIgnoreCase("assigned")) {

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

				if (driverLocationModel != null
						&& driverLocationModel.isQueued()) {

					btnCallDriver.setEnabled(false);
					btnCallDriver.setClickable(false);

					btnCallDriver
							.setBackgroundResource(R.drawable.selector_btn_disabled);
				} else {
					btnCallDriver.setEnabled(true);
					btnCallDriver.setClickable(true);

					btnCallDriver
							.setBackgroundResource(R.drawable.selector_common_positive_rounded);
				}

				rltLayoutCarDetails.setVisibility(View.VISIBLE);

				txtDriverName.setText(bookingStatusResponseModel
						.getFullName());

				txtCarColor.setText(bookingStatusResponseModel
						.getCarColor());

				txtCarName.setText(bookingStatusResponseModel
						.getModelName());

				txtCarNo.setText(bookingStatusResponseModel
						.getCarPlateNo());

				// Charges use the "00" pattern, so 7 shows as "07" and any fraction is rounded
				// away.
				txtCharges
						.setText(
								activity.getString(R.string.charges)
										+ ":  "
										+ activity
												.getString(R.string.currency_name)
										+ decimalFormat
												.format(bookingStatusResponseModel
														.getCharges()));

				txtWaitingTime
						.setText(String.format(
								activity.getString(R.string.free_waiting_time_colon),
								bookingStatusResponseModel.getWaitingTime()));

				txtCancellationTime.setText(String.format(activity
						.getString(R.string.cancellation_time_colon),
						bookingStatusResponseModel.getCancelTime()));
				loadDriverImage(bookingStatusResponseModel.getPhotoUrl());
				// The call and cancel buttons are hidden for every status other than accepted,
				// arrived & waiting and on the way, for example once the trip has started.
				if (!bookingStatusResponseModel.getStatus().equalsIgnoreCase(
						"accepted")
						&& !bookingStatusResponseModel
								.getStatus()
								.equalsIgnoreCase(
										"arrived & waiting")
						&& !bookingStatusResponseModel.getStatus()
								.equalsIgnoreCase("on the way")) {
					btnCallDriver.setVisibility(View.GONE);
					btnCancelTrip.setVisibility(View.GONE);
				}
			} else {
				rltLayoutCarDetails.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	// Builds the photo address by joining the server base, the project name and the relative path,
	// then loads it with a profile placeholder.
	private void loadDriverImage(String imageUrl) {
		String imageName;
		imageName = AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;

		if (imageName != null && !imageName.equals("")) {

			Picasso.with(activity).load(imageName)
					.placeholder(R.drawable.icon_profile).into(imgDriver);
		}
	}

	// Fallback poll used while the socket is down: onTick fetches the trip every 10 s, and
	// onFinish fetches once more if the countdown ever ends.
	private class DriverLocationApiCountDownTimer extends CountDownTimer {

		public DriverLocationApiCountDownTimer(long millisInFuture,
				long countDownInterval) {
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

	// Treats a map pan of more than 100 m from the reference point as a new pickup, except during
	// a trip or the grace period after a place pick. The centre becomes both pickup fields, the
	// address shows the searching text, the search restarts and a background Geocoder lookup fills
	// in the address. Every camera change also stores the zoom for later animations.
	private class CameraChangedListener implements
			GoogleMap.OnCameraChangeListener {
		@Override
		public void onCameraChange(CameraPosition position) {
			zoomLevel = position.zoom;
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

					// Location.distanceTo returns metres, so the threshold is 100 m; smaller moves
					// keep the current pickup.
					if (current_location.distanceTo(new_location) > 100) {
						canContinueSearching = true;
						newLatitude = center.latitude;
						newLongitude = center.longitude;
						currentLatitude = center.latitude;
						currentLongitude = center.longitude;
						txtAddSource.setText(activity.getResources().getString(
								R.string.searching));
						isGooglePlaceWidget = false;
						locationJson = "";

						showNearbyCars(newLatitude, newLongitude, carId);
						
						// The coordinates are captured so the reply can be matched to the pan that
						// asked for it.
						final double geoLat = newLatitude;
						final double geoLng = newLongitude;
						try {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									final String geoAddress = getGeoAddress(geoLat, geoLng);
									Log.i("qwert","passed to geo address"+String.valueOf(geoLat)+" "+String.valueOf(geoLng));
									if (getActivity()!=null)
									{
										getActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// A late address is dropped if the pickup has moved
												// since, so only the newest lookup updates the
												// field.
												if (!firstTime && txtAddSource!=null
														&& geoLat == newLatitude && geoLng == newLongitude) {
													
													sourcePlace = geoAddress;
													txtAddSource.setText(sourcePlace);
													txtInfoWindow
													.setText(activity
															.getResources()
															.getString(
																	R.string.searching));
													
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

	// Returns the pickup to the device position, re-enables reverse geocoding and pan handling,
	// and drops any favourite.
	private class myLocationClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			isAddressLoaded = true;
			isGooglePlaceWidget = false;
			locationJson = "";
			txtInfoWindow.setText(activity.getResources().getString(
					R.string.searching));
			setGoogleMapLocation();
		}
	}

	// Uses the map's own my-location reading when it has one, and otherwise a GPSTracker reading;
	// either becomes both pickup fields before drawing, searching and reverse-geocoding. On the
	// GPSTracker path, an exception retries through addDefaultMaker after 2 s. With no reading at
	// all, a toast reports that the location is unavailable.
	private void setGoogleMapLocation() {
		if (mapBookCar != null && mapBookCar.getMyLocation() != null) {
			newLatitude = mapBookCar.getMyLocation().getLatitude();
			currentLatitude = newLatitude;

			newLongitude = mapBookCar.getMyLocation().getLongitude();
			currentLongitude =newLongitude ;
			setCurrentLocationMarker(currentLatitude, currentLongitude);

			showNearbyCars(currentLatitude, currentLongitude, carId);
			callReverseGeoLocationApi(currentLatitude, currentLongitude);
		} else {
			Location location = new GPSTracker(activity).getLocation();
			if (location != null) {
				double defaultLat = location.getLatitude();
				double defaultLng = location.getLongitude();
				try {
					newLatitude = defaultLat;
					currentLatitude = defaultLat;

					newLongitude = defaultLng;
					currentLongitude = defaultLng;
					setCurrentLocationMarker(defaultLat, defaultLng);
					showNearbyCars(defaultLat, defaultLng, carId);
					callReverseGeoLocationApi(defaultLat, defaultLng);
				} catch (Exception e2) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							addDefaultMaker();
						}

					}, (2000));

				}

			} else {

				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.location_unavailable),
						Toast.LENGTH_LONG).show();

			}
		}
	}

	// Listens for reassigned bookings; the receiver is unregistered in onDestroyView.
	private void registerReassignBookingBroadcastreceivers() {
		passengerReassignCurrentBookingBroadcastReceiver = new PassengerReassignCurrentBookingBroadcastReceiver();
		passengerReassignCurrentBookingIntentFilter = new IntentFilter(
				"com.talleren.driver.PassengerReassignCurrentBookingBroadcast");

		getActivity().getApplicationContext().registerReceiver(
				passengerReassignCurrentBookingBroadcastReceiver,
				passengerReassignCurrentBookingIntentFilter);

	}

	private void unregisterReassignBookingBroadcastReceivers() {

		getActivity().getApplicationContext().unregisterReceiver(
				passengerReassignCurrentBookingBroadcastReceiver);

	}

	// When a booking is handed to another driver, any earlier driver dialog is closed and a new
	// one shows the details from the broadcast. The stored booking model and the map are not
	// changed here.
	private class PassengerReassignCurrentBookingBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			userRole = appPreferenceManager.getUserRole();
			if (userRole.equalsIgnoreCase("operator")
					|| userRole
							.equalsIgnoreCase("business owner")) {
				return;
			}
			String currentBookingJson = intent
					.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");

			BookingStatusResponseModel bookingStatusResponseModel = responseParser
					.getBookingStatusResponse(currentBookingJson);
			if (bookingStatusResponseModel != null) {
				if (driverOnRouteNotificationDialog != null) {
					driverOnRouteNotificationDialog.cancel();
					driverOnRouteNotificationDialog.dismiss();
				}
				driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(
						activity, bookingStatusResponseModel);
				driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				driverOnRouteNotificationDialog.show();

			}

		}

	}

	// Route drawing pipeline: DownloadTask fetches the directions JSON off the UI thread,
	// ParserTask decodes it off the UI thread, and ParserTask's onPostExecute adds the polyline.
	// The flag picks red when true and the green theme colour when false.
	private void startRouteDrawProcess(LatLng origin, LatLng dest,
			boolean isQueuedJobRoute) {

		// Getting URL to the Google Directions API
		String url = getDirectionsUrl(origin, dest);

		DownloadTask downloadTask = new DownloadTask(isQueuedJobRoute);

		// Start downloading json data from Google Directions API
		downloadTask.execute(url);
	}

	// For example, origin 1.5,2.5 and destination 3.5,4.5 give the base URL followed by
	// "directions/json?origin=1.5,2.5&destination=3.5,4.5&sensor=false".
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

		// Sensor disabled
		String sensor = "sensor=false";

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/"
				+ output + "?" + parameters;

		return url;
	}

	// Reads the whole response body into one string, dropping line breaks. Errors while connecting
	// or reading are logged and give "", which ParserTask then fails to parse, so no route is
	// drawn. Only failures while closing the stream are thrown.
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			Log.d("Exception while downloading url", e.toString());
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

	// Fetches data from url passed
	private class DownloadTask extends AsyncTask<String, Void, String> {
		boolean isQueuedJobRoute = false;

		public DownloadTask(boolean isQueuedJobRoute) {
			this.isQueuedJobRoute = isQueuedJobRoute;

		}

		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {

			// For storing data from web service
			String data = "";

			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ParserTask parserTask = new ParserTask(isQueuedJobRoute);

			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);

		}
	}

	/** A class to parse the Google Directions response in JSON format */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		boolean isQueuedJobRoute = false;

		public ParserTask(boolean isQueuedJobRoute) {
			this.isQueuedJobRoute = isQueuedJobRoute;

		}

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			// Stays null when the JSON is empty or malformed, and onPostExecute treats that as no
			// route.
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			
			ArrayList<LatLng> points;
			PolylineOptions lineOptions = null;
			MarkerOptions markerOptions = new MarkerOptions();

			// Traversing through all the routes
			if (result!=null && !result.isEmpty()) {
				
			for (int i = 0; i < result.size(); i++) {
				points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					// Each point is a map whose "lat" and "lng" entries are strings produced by
					// DirectionsJSONParser.
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);

					points.add(position);
				}

				// Adding all the points in the route to LineOptions

				lineOptions.addAll(points);
				lineOptions.width(5);

				if (!isQueuedJobRoute) {
					if (activity != null) {
						lineOptions
								.color(activity.getResources().getColor(
										R.color.color_green_btn_press));
					}
				} else {
					lineOptions.color(Color.RED);
				}
			}
			}
			// Drawing the last route's polyline on the map
			if (lineOptions != null) {

				mapBookCar.addPolyline(lineOptions);
			}
		}
	}

	// Shows the nearby-car arrival time in the info text. Durations in seconds are added to a
	// starting value of 1 and then divided by 60, so one 600 s element gives (1 + 600) / 60 = 10.
	// For an engaged driver, eta divided by 60000 is added, so an eta of 300000 adds 5. A total of
	// 0 or 1 shows the away_1 text.
	private class ETANearByApiCallResult implements
			ApiCallAsyncTaskDelegate {

		public void apiCallResult(String data) {

			Gson gson = new Gson();
			try {
				DistanceResponseModel distanceResponseModel = gson.fromJson(
						data, DistanceResponseModel.class);
				if (!distanceResponseModel.getStatus().equalsIgnoreCase(
						"ZERO_RESULTS")
						&& !distanceResponseModel.getStatus()
								.equalsIgnoreCase("INVALID_REQUEST")) {

					if (distanceResponseModel.getRows().get(0).getElements()
							.get(0).getStatus() != null
							&& !distanceResponseModel.getRows().get(0)
									.getElements().get(0).getStatus()
									.equalsIgnoreCase("ZERO_RESULTS")) {
						int time = 1;
						for (int i = 0; i < distanceResponseModel.getRows()
								.get(0).getElements().size(); i++) {
							time = time
									+ (distanceResponseModel.getRows().get(0)
											.getElements().get(0).getDuration()
											.getValue());

						}
						time = (int) (time / 60);
						if (eta > 0 && isDriverEngaged) {
							long minute = (eta / 1000) / 60;
							int etaMin = (int) minute;
							time = time + etaMin;
						}

						String reachingTime = time
								+ getActivity().getResources().getString(
										R.string.mins);
						if (time == 0 || time == 1) {
							reachingTime = getActivity().getResources()
									.getString(R.string._away_1);
						}
						txtInfoWindow.setText(reachingTime);

					}

				} else {

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.error_occured), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
			}

		}

	}

	// Restarts the ETA cycle. Any pending run is removed first so only one is ever queued, then
	// calculateETA is posted 30 s ahead. It does nothing before onCreateView creates the handler.
	private void resetETAHandler() {
		if (mETAHandler != null) {
			mETAHandler.removeCallbacks(setETARunnable);

			mETAHandler.postDelayed(setETARunnable,
					30000L);
		}
	}

	// Stops the ETA cycle. It is called when a trip leaves the approaching states and during
	// teardown.
	private void removeETAHandler() {
		if (mETAHandler != null) {
			mETAHandler.removeCallbacks(setETARunnable);

		}

	}
}
