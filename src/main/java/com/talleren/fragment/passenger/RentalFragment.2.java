package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class RentalFragment extends AbstractFragment {

	private Activity activity;
	private View fragmentView;

	private Button btnBookNow, btnCallDriver, btnCancelTrip, btnExtendTime;
	private RelativeLayout rltLayoutLocation, rltLayoutExtendPackage;
	private RelativeLayout rltLayoutTaxi, rltLayoutCarDetails;

	private TextView txtAddSource, txtETA, txtDriverStatus;
	private ImageButton ibtnRefresh, ibtnClearTextField;
	public ImageButton ibtnSedan, ibtnSuv, ibtnHatchBack;
	private ImageView imgPassengerIcon;
	private TextView txtInfoWindow;

	private GoogleMap mapBookCar;
	private Double receiverLat, receiverLng;
	private Marker passengerMarker;
	private Marker carActiveTripMarker, pickupActiveTripMarker;
	private String carId;
	private FareCalculatorDialog dialogFareCalculator;
	private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
	private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;

	private BookingStatusResponseModel bookingStatusResponseModel;
	private DriverLocationModel driverLocationModel;
	private TextView txtRentalTime, txtExpiryTitle;
	public String tourId;
	private Handler rentalPackageExpireHandler;

	private String userRole;
	private String tripStatus = "";
	private boolean isCurrentBooking;
	private boolean focusOnCar = true;
	private float zoomLevel = 16.0F;
	private boolean isETACalled = false;
	private boolean isRouteDrawn = false;

	/**
	 * 
	 * @param json
	 * @param isFromApi
	 *            : true/false
	 */
	public void handleTripStatusResponse(String json, boolean isFromApi) {
		// Everything below runs only for passenger-side roles; an operator or business owner gets
		// no change at all, and a missing role counts as a passenger.
		appPreferenceManager = new AppPreferenceManager(activity);
		userRole = appPreferenceManager.getUserRole();
		if ((userRole == null)
				|| (!userRole.equalsIgnoreCase("operator") && !userRole
						.equalsIgnoreCase("business owner"))) {

			responseParser = new ResponseParser(activity);
			// Error dialogs are off while the driver location and booking status are read, because
			// a response may lack either one; they are turned back on before the error model is
			// read.
			responseParser.setToShowErrorDailog(false);
			driverLocationModel = responseParser.getDriverLocationModel(json);

			BookingStatusResponseModel bookingStatusResponseTemp = responseParser
					.getBookingStatusResponse(json);
			// The stored booking details are replaced, and saved to preferences as JSON, only when
			// the response carries both a photo URL and a car colour; otherwise the previous
			// details stay in use.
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
				// Only a business error with status 400 resets the screen to booking mode; any
				// other error leaves the trip view and its timers as they are.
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
						// Booking mode is entered only if it is not already showing, so repeated
						// error responses do not disconnect the socket and rebuild the view each
						// time.
						if (!txtAddSource.isShown())
							visibleBookingView();
					}

				}
			} else {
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

				// With a live socket, driver updates arrive through it and the polling timer is
				// stopped; without one, a reconnect is started and the timer keeps running.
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

					// Any status outside the seven active ones ends the trip view. The ETA and
					// route flags are cleared so the next booking works them out again.
					driverLocationModel = null;
					
					isETACalled = false;
					isRouteDrawn = false;

					visibleBookingView();

				} else {
					hideBookingViews();

					// ETA is requested only once per trip, on the first accepted or on-the-way
					// update; later updates with the same status skip it.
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
					// A latitude or longitude of -1 means there is no driver position. The car pin
					// is skipped, and the camera centres on the pickup instead.
					if (driverLocationModel != null
							&& driverLocationModel.getLatitude() != -1
							&& driverLocationModel.getLongitude() != -1) {
						// Car type "1" gets the taxi pin and "3" the VIP pin; any other or missing
						// type keeps the classic pin.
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
						if (focusOnCar){
							animateCameraOnMarker(carActiveTripMarker
									.getPosition());
						}
					}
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

					// This removes any drag handler from booking mode, so the pickup cannot be
					// moved during an active trip.
					mapBookCar.setOnMarkerDragListener(null);

					// Handle rental and extend rental packages.
					if (isFromApi
							&& (bookingStatusResponseModel.getStatus()
									.equalsIgnoreCase("arrived & waiting") || bookingStatusResponseModel
									.getStatus().equalsIgnoreCase("started"))) {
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
		long remainingTime = bookingStatusResponseModel.getRemainingTime();
		long freeWaitingTime = bookingStatusResponseModel.getFreeWaitingTime();
		// Free waiting time takes precedence over package time while the driver waits. Each branch
		// first clears existing handlers and timers so only one countdown runs.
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

	private void callRentalPackageExpireHandler() {
		// With no handler set, expiry updates are never posted; otherwise the first one runs after
		// 1000 ms.
		if (rentalPackageExpireHandler != null)
			rentalPackageExpireHandler.postDelayed(setExtendedRentalTime, 1000);
	}

	/**
	 *Visible booking view
	 */
	private void visibleBookingView() {
		// disconnect socket connection.
		SocketHelper.getInstance(activity).dissconnectSocket();

		rltLayoutLocation.setVisibility(View.GONE);
		// This drops the last booking's details so the next trip starts from an empty model.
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

		// The view is set up again after all visibility has been reset for booking mode.
		initView(fragmentView);

		((PassengerMenuActivity) getActivity())
				.setMenuTitle(0, activity.getResources().getString(
								R.string.current_booking));

		// A coordinate of 0 is treated as unset, so the location marker and nearby cars appear
		// only once a real position is known.
		if (receiverLat != null && receiverLat != 0 && receiverLng != null
				&& receiverLng != 0) {
			setCurrentLocationMarker(receiverLat, receiverLng);
			showNearbyCars(receiverLat, receiverLng, carId);
		}
	}

	// hide booking views
	private void hideBookingViews() {
		userRole = appPreferenceManager.getUserRole();
		if (!userRole.equalsIgnoreCase("operator")
				&& !userRole.equalsIgnoreCase("business owner")) {
			// This marks a current booking only for passenger roles, matching the role check in
			// the status handler.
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
				// INVISIBLE keeps the button's space in the header, unlike the other controls,
				// which are removed with GONE.
				ibtnRight.setVisibility(View.INVISIBLE);
				ibtnHatchBack.setVisibility(View.GONE);
				ibtnSedan.setVisibility(View.GONE);
				ibtnSuv.setVisibility(View.GONE);
				btnBookNow
						.setBackgroundResource(R.drawable.selector_book_car);
				btnBookNow.setVisibility(View.GONE);
				ibtnClearTextField.setVisibility(View.GONE);

				if (dialogFareCalculator != null)
					dialogFareCalculator.dismiss();

				btnCallDriver.setVisibility(View.VISIBLE);
				btnCancelTrip.setVisibility(View.VISIBLE);

				setCarDetailLayout();
			}
		}
	}

	private void animateCameraOnMarker(LatLng currentLocation) {
		// The bearing is reset to 0 so the map is north-up at the current zoom level.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(currentLocation).zoom(zoomLevel).bearing(0).build();
		mapBookCar.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

}
