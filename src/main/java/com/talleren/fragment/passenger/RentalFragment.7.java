package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.Logger;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {

    private ImageButton ibtnRefresh;

    private TextView txtDriverStatus;

    public ProgressDialog requestingProgressDialog;

    private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;

    private NoCarNotificationDialog noCarNotificationDialog;

    private Activity activity;

    private Double currentLatitude;

    private Double currentLongitude;
    private boolean isCurrentBooking;
    private String carId;
    private Double newLatitude;
    private Double newLongitude;


    private RelativeLayout rltLayoutCarDetails;

    private String userRole;

    private RequestProgressCountDownTimer requestProgressCountDownTimer;

    private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;


    private TextView txtETA;

    private Button btnCallDriver;

    private Handler mTripExpireHandler;

    private TextView txtCancellationTime;

    private TextView txtWaitingTime;


    private Double currentLatForDestScreen;

    private Double currentLngForDestScreen;

    public String tourId;

    private Double receiverLat;

    private Double receiverLng;

    private String sourcePlace;

    private int start = 0;

    // Handles one status poll. Accepted opens the driver dialog and starts driver tracking.
    // Pending, or a business error with code 400, shows the no-car dialog. Operator and business
    // owner roles ignore every result.
    private class StatusApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String resultResponse) {

            userRole = appPreferenceManager.getUserRole();
            // getUserRole must return a non-null role here. The comparison ignores case.
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation
            } else {
                // Set before parsing so that a reply that is not a booking status is handled below
                // instead of by the parser's own error dialog.
                responseParser.setToShowErrorDailog(false);
                BookingStatusResponseModel bookingStatusResponseTemp = responseParser.getBookingStatusResponse(resultResponse);
                // A null booking status means the body is an error message. Only an
                // ERROR-BUSSINESS error with status 400 is acted on.
                if (bookingStatusResponseTemp == null) {
                    MessageModel errorModel = responseParser.getErrorModel(resultResponse);
                    if (errorModel != null) {
                        if (errorModel.getType().equals("ERROR-BUSSINESS")) {
                            if (errorModel.getStatusCode() == 400) {
                                if (requestingProgressDialog != null) {
                                    requestingProgressDialog.dismiss();
                                }
                                AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
                                // Any earlier no-car dialog is cancelled first, so only one is
                                // ever on screen.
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
                            // Arms both one-shot messages, so the next "on the way" and "arrived &
                            // waiting" broadcasts each show their dialog once.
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
                            // Reset so the route is drawn again for the newly accepted driver.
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
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation

            } else {
                if (rltLayoutCarDetails != null) {
                    rltLayoutCarDetails.setVisibility(View.GONE);
                }
                // Polls the request status every 10 000 ms. The duration is so large that the
                // timer never reaches onFinish in practice, so polling runs until
                // cancelRequestProgressTimer stops it.
                requestProgressCountDownTimer = new RequestProgressCountDownTimer(999999999999999999L, 10000);
                requestProgressCountDownTimer.start();
                requestingProgressDialog = new ProgressDialog(activity);
                requestingProgressDialog.setMessage(getActivity().getResources().getString(R.string._requesting));
                requestingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                requestingProgressDialog.setCancelable(false);
                requestingProgressDialog.setCanceledOnTouchOutside(false);
                requestingProgressDialog.show();
                // Gives the request 130 000 ms (130 s) before the expire check runs. The check
                // only acts if the requesting dialog is still up by then.
                mTripExpireHandler.postDelayed(tripExpireRunnable, 130000L);

            }
        }
    }

    private Runnable tripExpireRunnable = new Runnable() {

        @Override
        public void run() {
            // The trip is expired only while the requesting dialog is still showing. A request
            // already answered and dismissed is left alone.
            if(requestingProgressDialog != null) {
            if (requestingProgressDialog.isShowing()) {
                // Expires by the global CURRENT_TOUR_ID rather than tourId, so that value must
                // still hold the pending request's id when this runs.
                TripExpireApi(ApplicationController.CURRENT_TOUR_ID);
            }
        }
        }
    };


    // Only a SUCCESS reply changes the screen. It restores the booking view and confirms the
    // cancellation. Any other reply is ignored.
    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String resultResponse) {

            MessageModel messageModel = responseParser.getSuccessModel(resultResponse);
            if (messageModel != null) {
                if (messageModel == null || messageModel.getType() != null) {
                    if (messageModel.getType() != null) {
                        if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                            visibleBookingView();
                            txtETA.setVisibility(View.GONE);
                            txtDriverStatus.setVisibility(View.GONE);
                            showDialog(activity.getResources().getString(R.string.trip_cancelled), "", true);
                        }
                    }
                }

            }

        }
    }

    private class ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String resultResponse) {

            ExpireResponseModel messageModel = responseParser.getExpireResponseModel(resultResponse);
            // The global tour id is cleared before the response is checked, so even an unparseable
            // reply ends the current request.
            ApplicationController.CURRENT_TOUR_ID = "";
            cancelRequestingDialogAndApi();
            if (messageModel != null) {
                if (messageModel.getStatusCode() != null) {
                    // The status code is compared as the string "201", which means the request
                    // expired with no car. Any other code resumes driver location polling instead.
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
     * The Timer for Requesting
     */
    private class RequestProgressCountDownTimer extends CountDownTimer {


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
     * Stops or starts the driver location polling depending on the socket connection
     */
    private class SocketStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            if (userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                // No Operation

            } else {
                // True means the socket is connected, and its pushes replace HTTP polling. A
                // missing extra reads as false and is treated as disconnected.
                boolean status = intent.getBooleanExtra("SOCKET_BROADCAST_STATUS", false);

                if (status) {
                    if (driverLocationApiCountDownTimer != null) {
                        driverLocationApiCountDownTimer.cancel();
                    }
                } else {
                    // Polling restarts only if the menu activity has flagged that a driver is
                    // being tracked.
                    if (PassengerMenuActivity.isToStartTimerForDriverLocation) {
                        startDriverLocationApiCountDownTimer();
                    }

                }
            }

        }
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String operation) {


        }


    }

    public class TwoButtonDialog implements CommunicationInterface {

        @Override
        public void setCommunication(String operation) {

            // Only the "call_cancel_trip" operation is handled, and it cancels the trip in tourId.
            if (operation.equalsIgnoreCase("call_cancel_trip")) {
                TripCancelApi(tourId);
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
                // Non-null fields of the pushed booking are merged into the stored model, so a
                // field missing from a push keeps its last value. The stored model must already be
                // set, which happens on "accepted".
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
                        // Pending and new bookings are passed on to the general trip status
                        // handler.
                        if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("new")) {
                            handleTripStatusResponse(currentBookingJson, false);
                        }
                        // Only accepted and on-the-way trips show the ETA and time texts. The
                        // driver status line appears only while the booking is queued.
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
                            // Every other status hides the cancel and call buttons along with all
                            // trip texts.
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

                        // flagWaiting makes the arrival message and the rental package timer fire
                        // once. It is re-armed by "accepted" or by the "on the way" message.
                        if (bookingStatusResponseTemp.getStatus().equalsIgnoreCase("arrived & waiting") && flagWaiting) {
                            flagWaiting = false;
                            String rentalRatePerMinute = bookingStatusResponseTemp.getPerMinuteFare();
                            manageRentalPackageTimer();
                            // The literal "passengerName" in the string resource is replaced with
                            // the user's first name.
                            showDialog(activity.getResources().getString(R.string.rental_arrived_waiting_msg).replace("passengerName", appPreferenceManager.getFirstName()), "", true);
                        }
                        if (status.equalsIgnoreCase("passenger unavailable")) {
                        }

                        // Shown once per on-the-way transition. Setting flagWaiting re-arms the
                        // arrival message that follows.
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
            // The dragged point becomes both the current and the new location, so later camera and
            // location updates start from it.
            isAddressLoaded = true;
            passengerMarker = pickupPointMarker;
            LatLng position = pickupPointMarker.getPosition();
            currentLatitude = newLatitude = position.latitude;
            currentLongitude = newLongitude = position.longitude;

            txtAddSource.setText("");
            // Old car pins are cleared before the nearby cars around the new point are fetched, so
            // pins from the previous area do not remain.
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

            // Device location updates are ignored while a booking is in progress.
            if (!isCurrentBooking) {
                // The latitude and longitude extras must be numeric strings, since Double.valueOf
                // throws on null or non-numeric input.
                receiverLat = Double.valueOf(intent.getStringExtra("latitude"));
                receiverLng = Double.valueOf(intent.getStringExtra("longitude"));

                // During a place search with no chosen point yet, the coordinates are only stored.
                // The marker is not moved and no geocode runs.
                if (isPlaceSearch && (newLatitude == null && newLongitude == null)) {
                    currentLatitude = Double.valueOf(intent.getStringExtra("latitude"));
                    currentLongitude = Double.valueOf(intent.getStringExtra("longitude"));
                } else {

                    // Keeps the last known non-null position for the destination screen.
                    if (currentLatitude != null && currentLongitude != null) {
                        currentLatForDestScreen = currentLatitude;
                        currentLngForDestScreen = currentLongitude;
                    }

                    setCurrentLocationMarker(currentLatitude, currentLongitude);
                    // The first location fix triggers one refresh of nearby cars through the
                    // refresh button.
                    if (isFirstTimeNearByCalled) {
                        ibtnRefresh.performClick();
                        isFirstTimeNearByCalled = false;
                    }
                    callReverseGeoLocationApi(currentLatitude, currentLongitude);
                }
            }
        }
    }
    // Tracks the map's current zoom, starting at 16, and is updated on every camera change.
    private float zoomLevel = 16.0f;

    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition pos) {
            zoomLevel = pos.zoom;
            // Camera moves from the place widget, or during a booking, do not start a new search.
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

                    // distanceTo returns meters. For example, a pan of 150 m is ignored, while one
                    // of 250 m moves the pickup point and searches again.
                    float distance = locationA.distanceTo(locationB);

                    // Only search again once the map center has moved more than 200 meters
                    if (distance > 200) {
                        canContinueSearching = true;
                        currentLatitude = newLatitude = midLatLng.latitude;
                        currentLongitude = newLongitude = midLatLng.longitude;
                        txtAddSource.setText(activity.getResources().getString(R.string.searching));
                        isGooglePlaceWidget = false;
                        // The previous location JSON is cleared so that it is not reused for the
                        // new pickup point.
                        locationJson = "";
                        showNearbyCars(newLatitude, newLongitude, carId);
                        try {
                            // The address lookup runs on a background thread. The text views are
                            // only touched back on the UI thread, and only while the fragment is
                            // still attached to an activity.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sourcePlace = getGeoAddress(newLatitude, newLongitude);
                                    Log.i("qwert", "passed to geo address" + String.valueOf(newLatitude) + " " + String.valueOf(newLongitude));
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // When firstTime is set, the next lookup result is
                                                // dropped once and the flag is cleared.
                                                if (!firstTime) {
                                                    if (txtAddSource != null) {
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

    private boolean isFirstTimeNearByCalled = true;


    private Button btnCancelTrip;


    private Marker passengerMarker;

    private boolean flagWaiting = false;
    // Starts armed, so the first "on the way" push shows its message even without an "accepted"
    // event before it.
    private boolean flagOnTheWay = true;
    private boolean firstTime = false;
    private TextView txtInfoWindow;
    private boolean canContinueSearching = false;
    private boolean isGooglePlaceWidget = false;
    private boolean isPlaceSearch;
    private boolean isAddressLoaded = false;
    private TextView txtAddSource;


    private String locationJson = "";

    private BookingStatusResponseModel bookingStatusResponseModel;
    private DriverLocationModel driverLocationModel;

    private GoogleMap mapBookCar;

    private boolean isRouteDrawn = false;

    private class ClearTextFieldOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtAddSource.setText("");
        }
    }

}
