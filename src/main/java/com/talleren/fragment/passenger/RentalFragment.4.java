package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {
    private GoogleMap mapBookCar;

    private Activity activity;
    private ApiCallAsyncTask requestStatusApiCallAsyncTask = null;
    private boolean isSearching = true;
    private String tripStatus = "";


    private Marker destinationMarker;

    private Toast singleToast;
    private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
    private IntentFilter passengerCurrentBookingStatusIntentFilter;

    private Double currentLatitude;
    private Double currentLongitude;
    private TextView txtAddSource;
    private boolean canContinueSearching = false;

    private boolean isGooglePlaceWidget = false;
    private boolean isAddressLoaded = false;

    // Zoom applied whenever the camera is re-centred on a location.
    private float zoomLevel = 16.0f;
    private Double newLatitude;
    private Double newLongitude;
    private Marker passengerMarker;
    private RequestProgressCountDownTimer requestProgressCountDownTimer;
    public ProgressDialog requestingProgressDialog;

    private String locationJson = "";
    private String sourcePlace;
    private String userRole;


    private boolean isRouteDrawn = false;
    private boolean isDriverFree = true;
    private RelativeLayout rltLayoutCarDetails;
    private TextView txtCarName, txtCarNo, txtCharges, txtChargesValue, txtCarColor, txtDriverName, txtCancellationTime, txtWaitingTime;

    private ImageView imgDriver;
    private DriverLocationModel driverLocationModel;
    private Button btnCallDriver, btnCancelTrip;
    private Marker pickupActiveTripMarker;
    private long eta;
    private TextView txtDriverStatus;

    // Clears the flag that onActivityResult checks for a picker result; it is posted 500 ms after
    // a place is accepted.
    private Runnable widgetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            isGooglePlaceWidget = false;
            hideKeyboard(rltLayoutLocation);
        }
    };
    private String carId;
    private DriverLocationApiCountDownTimer driverLocationApiCountDownTimer;
    private TextView txtRentalChargesLabel;
    private boolean isCurrentBooking;
    private LocationBroadcastReceiver broadCastReciver;

    private BookingStatusResponseModel bookingStatusResponseModel;

    // Timers, receivers and handlers are stopped before super.onDestroyView() so no callback
    // reaches views being torn down. Each receiver must be registered by then, because
    // Context.unregisterReceiver throws IllegalArgumentException for a receiver it does not know.
    @Override
    public void onDestroyView() {
        if (driverLocationApiCountDownTimer != null) {
            driverLocationApiCountDownTimer.cancel();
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

    // A failure to find or remove the map fragment is logged and ignored so the rest of the
    // teardown still runs.
    public void removeMapFragment() {
        try {
            SupportMapFragment mapFragment = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView));
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Pins are reset only while the trip is neither accepted nor on the way, the states in which
    // calculateETA draws the driver route. A zero latitude or longitude counts as no fix and
    // changes nothing.
    private void clearMapPins(Double latitude, Double longitude) {
        if (tripStatus != null && !tripStatus.equalsIgnoreCase("accepted")
                && !tripStatus.equalsIgnoreCase("on the way")) {
            if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
                LatLng updatedLatLang = new LatLng(latitude, longitude);
                if (latitude != null && longitude != null) {
                    // This removes every marker and route on the map, so the location marker is
                    // added back right after.
                    mapBookCar.clear();
                }
                setCurrentLocationMarker(latitude, longitude);
            }
        }
    }

    // With an active booking the pickup is shown as one draggable passenger marker; the earlier
    // passenger and pickup markers are removed first so no duplicates remain. The camera is always
    // re-centred at zoomLevel facing north.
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

                // A new pickup position during an accepted or on-the-way trip changes the ETA, so
                // it is recalculated.
                if (tripStatus != null && (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way"))) {
                    calculateETA();
                }

            }
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoomLevel).bearing(0).build();
            mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            isSearching = true;
        }
    }

    private FareCalculatorDialog dialogFareCalculator;

    // dialogFareCalculator must already exist; this only forwards to it.
    public void setLatLngDataToFareDialog(Double lat, Double lng, String address, boolean isDestination) {
        dialogFareCalculator.setLatLngDataToFareDialog(lat, lng, address, isDestination);
    }

    // One Toast is reused so rapid messages replace each other instead of queueing. On the first
    // call singleToast is null, the call throws, and the catch creates it.
    public void showAToast(String message) {
        try {
            singleToast.getView().isShown();
            singleToast.setText(message);
        } catch (Exception e) {
            singleToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        singleToast.show();
    }

    // Operators and business owners never request booking status. A socket-triggered call cancels
    // the request still in flight so an older request does not run alongside the new one.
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

    public void cancelRequestingDialogAndApi() {
        AlertDialogMessage dialogMessage = new AlertDialogMessage();
        cancelRequestProgressTimer();
        ((PassengerMenuActivity) getActivity()).setMenuTitle(0, activity.getResources().getString(R.string.current_booking));
        // The booking form is restored only if it is not already showing.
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


    // Registered on the application context, so it must be unregistered on that same context, as
    // unregisterBroadcastReceiversTripStatus does.
    private void registerBroadcastreceiversTripStatus() {
        passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
        passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
        getActivity().getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
    }

    private void unregisterBroadcastReceiversTripStatus() {
        getActivity().getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    private void TripCancelApi(String tripId) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(tripId, getActivity(), new CancelTripApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private void TripExpireApi(String tripId) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getExpireTripPassengerApiTask(tripId, getActivity(), new ExpireTripApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String msg) {
            // Only a response typed SUCCESS, in any case, resets the view and informs the
            // passenger; other responses change nothing here.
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

    private CommonInfoDialog commonInfoDialog;
    private CommonMessageDialog commonMessageDialog;

    // Any info or yes/no dialog already open is dismissed first, so at most one of them is
    // visible.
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

    private void showTwoButtonDialog(String message, String tag, boolean isCancelAble) {
        dismissEarlierDialog();
        commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes), message, tag, new TwoButtonDialog());
        commonMessageDialog.show();
        commonMessageDialog.setCancelable(isCancelAble);
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String data) {

        }
    }

    public class TwoButtonDialog implements CommunicationInterface {
        @Override
        public void setCommunication(String data) {
            // Only the cancel-trip tag acts; the trip cancelled is the one in tourId.
            if (data.equalsIgnoreCase("call_cancel_trip")) {
                TripCancelApi(tourId);
            }
        }
    }


    private void setCarDetailLayout() {
        // US symbols with a dot separator keep the printed charge independent of the device
        // locale.
        DecimalFormatSymbols dotDecimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        dotDecimalFormatSymbols.setDecimalSeparator('.');

        // Pattern "00" prints no fraction digits and at least two integer digits, rounding
        // half-even, so charges of 7.6 show as "08" and 125.4 as "125"; the pattern has no
        // grouping, so 1250 stays "1250".
        DecimalFormat decimalFormat = new DecimalFormat("00", dotDecimalFormatSymbols);

        userRole = appPreferenceManager.getUserRole();
        if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            // Any exception while parsing or binding is swallowed, so the views keep whatever the
            // earlier steps already set.
            try {
                String carDetailsDataString = appPreferenceManager.getCarDetailsData();
                // An empty or missing stored string leaves bookingStatusResponseModel at its
                // previous value rather than clearing it.
                if (carDetailsDataString != null && carDetailsDataString.length() > 0) {
                    Gson gson = new Gson();
                    bookingStatusResponseModel = gson.fromJson(carDetailsDataString, BookingStatusResponseModel.class);
                }
                // The card is shown only for a booking with a photo URL, a car colour other than
                // "-1" and a status other than pending or assigned; every other case hides it.
                if (bookingStatusResponseModel != null && bookingStatusResponseModel.getPhotoUrl() != null &&
                        !bookingStatusResponseModel.getCarColor().equalsIgnoreCase("-1") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("pending")
                        && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("assigned")) {
                    // A queued driver is still busy on another trip. When the booking leaves the
                    // queued state, the map is cleared once and the route, driver location and ETA
                    // are rebuilt; isDriverFree limits this to that single transition.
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

                    // Outside accepted, arrived & waiting and on the way the call and cancel
                    // buttons are hidden; nothing in this method shows them again.
                    if (!bookingStatusResponseModel.getStatus().equalsIgnoreCase("accepted") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("arrived & waiting") && !bookingStatusResponseModel.getStatus().equalsIgnoreCase("on the way")) {
                        btnCallDriver.setVisibility(View.GONE);
                        btnCancelTrip.setVisibility(View.GONE);
                    }

                    // For rental bookings the per-trip charge is hidden and the rental package
                    // label and value are shown instead.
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

    private void loadDriverImage(String imageUrl) {
        // The stored photo path is relative and gets the server base address and project name
        // prepended; the placeholder shows while the image loads.
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
        if (photoUrl != null && !photoUrl.equals("")) {
            Picasso.with(activity).load(photoUrl).placeholder(R.drawable.icon_profile).into(imgDriver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1020: place search, 4568: end of rental, 1121: favourite location
        if (requestCode == 1020) {
            // A favourite chosen earlier no longer applies once a place comes back from the
            // picker.
            locationJson = "";
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(activity, data);

                // The result is used only while isGooglePlaceWidget is set; otherwise the
                // selection is dropped.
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

                    // The widget flag stays set for 500 ms, then is cleared and the keyboard
                    // hidden.
                    new Handler().postDelayed(widgetFlagRunnable, 500);

                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(activity, data);
            }
        } else if (requestCode == 4568) {
            // The activity rebuilds the rental screen once the rental flow returns.
            if (activity != null && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setRentalFragment();
            }
        } else if (requestCode == 1121) {
            favLocationProcessing(data);
        }
    }

    // Returns the lines of the first geocoder match joined by ", ", so lines "A" and "B" give "A,
    // B". Falls back to the unknown-location text when there is no activity, no match or an
    // IOException. getFromLocation blocks until the lookup finishes.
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

    // data must be non-null. isGooglePlaceWidget is held true while the marker and nearby cars are
    // set up, then cleared.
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


    // The pending ETA handler is reset first so only one cycle runs. For a queued driver the time
    // is measured from the driver position to the driver destination. Otherwise eta is set to 1
    // and a distance request starts without a progress bar.
    private void calculateETA() {
        resetETAHandler();
        if (tripStatus != null && driverLocationModel != null) {

            if (tripStatus.equalsIgnoreCase("accepted") || tripStatus.equalsIgnoreCase("on the way")) {

                if (driverLocationModel.isQueued()) {
                    calculateDestSourceTime(driverLocationModel.getLatitude(), driverLocationModel.getLongitude(), driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude());
                } else {
                    eta = 1;
                    ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude(), driverLocationModel.getLatitude(), driverLocationModel.getLongitude(), activity, new ETACalculateApiCallResult());
                    apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                    apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                }

                // The route is drawn once until isRouteDrawn is reset. A queued driver gets two
                // legs, one between driver destination and driver position and one between the
                // getSlatitude/getSlongitude point and the driver destination, plus a destination
                // marker. Any other driver gets one leg from that point to the driver, and the old
                // destination marker is removed.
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
}
