package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.adapter.RentalPackageListAdapter;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.dialogs.RentalExtendedTimeDialog;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.MessageModel;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {

    // Views
    private TextView txtAddSource;
    private TextView txtCar3RentalFare;
    private TextView txtCar2RentalFare;
    private TextView txtChargesValue;
    private TextView txtRentalTime;
    private TextView txtETA;
    private EditText etDateTimeValue;
    private Button btnBookNow;
    private Button btnExtendTime;
    private RadioButton rbClassic;
    private RadioButton rbVip;
    // Objects
    private Activity activity;
    private Handler mETAHandler;
    // Instances
    private RentalPackageCountDownTimer rentalPackageCountDownTimer;
    private FreeWaitingCountDownTimer freeWaitingCountDownTimer;
    // Variables
    private String dateTimeVal, userRole;
    private String carId;
    private long eta;
    private boolean isPackageListViewed;
    private boolean isPackageDetailListViewed;
    // Booking status of the current ride
    private BookingStatusResponseModel bookingStatusResponseModel;
    // rental package detail of the selected package
    private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;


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
                // On failure the empty string is still returned, so onPostExecute always starts a
                // ParserTask, even with no data.
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The queued job flag is passed through unchanged so the parser step knows which route
            // it is drawing.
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
        // When both the new value and the stored eta are 0, only the label and a blank are shown.
        // Otherwise minutes come from integer division, so a value under 60 with eta 0 displays "0
        // mins".
        if ((val == 0) && (eta == 0)) {
            txtETA.setText(activity.getResources().getString(R.string.eta_colon) + activity.getResources().getString(R.string.blank_space));
        } else {
            String minString = " mins";
            // Seconds become whole minutes and the stored eta is added, e.g. val 150 and eta 3
            // give 2 + 3 = 5, shown as "5 mins". Only a total of exactly 1 uses the singular
            // "min".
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
            // The pending callback is removed before posting, so at most one ETA refresh is
            // queued. Each call restarts the 30000 ms (30 s) wait.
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
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        // Coordinates are written in Java's default double format, e.g. origin (12.5, 77.1) gives
        // "origin=12.5,77.1".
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
        // Any failure while connecting or reading is swallowed, and the method returns an empty
        // string or nothing usable. Only closing the stream in finally can still throw
        // IOException.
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
                // Lines are appended without separators. This does not change the meaning of the
                // JSON response.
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


    private void alignMyLocation(View mapView) {
        // Nothing is moved if the map view or the looked-up child view is missing.
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it at the top, below the source address view
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // The top margin is the source address height plus 50 px, which keeps the button just
            // below that view. The right margin is 30 px.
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
        etDateTimeValue.setText(dateTime);
        // The displayed text and the value sent to the server are kept separately. Only
        // dateTimeVal is meant for requests.
        dateTimeVal = dateTimeServer;

    }


    // Views
    private ListView lvPackage;
    private LinearLayout lnLayoutPackage;
    // list for rental arena price package
    private ArrayList<RentalPackageResponseModel> rentalPackageList;
    // selected rental package response model
    private RentalPackageResponseModel rentalPackageResponseModel;
    // object for list adapter
    private RentalPackageListAdapter packageListAdapter;
    // variables
    private int start = 0;
    private boolean loadMore = true;
    private int listPosition = 0;
    private int length = 10;

    /**
     * Call api for get rental package list
     */
    public void getPackageApi() {
        // Fetches one page of packages starting at start, with length items per page (10).
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRentalPackageApiCallAsyncTask(start, length,
                activity, new RentalPackageApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * reset list after apply new operation or calls
     */
    private void resetRentalPackageList() {
        // Paging starts again from the first item with a new, empty list, so results from an
        // earlier query are not mixed in.
        start = 0;
        loadMore = true;
        listPosition = 0;
        rentalPackageList = new ArrayList<>();
    }

    private void setAdapter() {
        if (rentalPackageList != null) {
            // A new adapter is built on every call. Restoring listPosition keeps the user's scroll
            // position after the list is reloaded.
            packageListAdapter = new RentalPackageListAdapter(activity, rentalPackageList);
            packageListAdapter.setOnPackageRadioClickListener(new PackageRadioClick());
            lvPackage.setAdapter(packageListAdapter);
            lvPackage.setSelection(listPosition);
        }
    }


    private Handler rentalPackageExpireHandler;

    /**
     * Runnable to recalculate the ETA
     */
    private Runnable setETARunnable = new Runnable() {
        @Override
        public void run() {
            calculateETA();
        }
    };

    /**
     * call api for get rental package and its detail on selected package
     *
     * @param rentalFareID rental fare id
     */
    public void getRentalPackageDetailsApi(String rentalFareID) {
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
            // A response containing an HTML page header is treated as a server error page, and a
            // generic error is shown instead of being parsed.
            if (result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                // This replaces the shared responseParser field, which the reassign receiver also
                // uses.
                responseParser = new ResponseParser(activity);
                rentalPackageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(result);
                // A response that cannot be parsed leaves the fare views as they are.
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
        // Only the fare text of the checked car type is updated. If neither radio button is
        // checked, nothing changes.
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
        lnLayoutPackage.setVisibility(View.VISIBLE);
        isPackageListViewed = true;
        isPackageDetailListViewed = false;
        // Slides the panel into place over 450 ms. Hiding slides it down by its own height but
        // leaves it VISIBLE.
        lnLayoutPackage.animate().translationY(0).setDuration(450);
    }

    /**
     * Will hide the rental package list after selection
     */
    private void hidePackageInfoList() {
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

    public class ExtendedTimeDialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String reason, String clickType) {
            // Only an "ok" click, in any letter case, with a non-empty tourId sends the extension.
            // The reason string carries the minutes value.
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
        // The free waiting timer is cancelled first so the two timers never write to the same text
        // view together. The rental timer ticks once per second.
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
        // The rental timer is cancelled for the same reason. This timer ticks every 100 ms, so the
        // seconds field refreshes more often than it changes.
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

        @Override
        public void onFinish() {
            // Remaining time is recorded as zero before the expiry handler is set up. A fresh
            // Handler is created on each finish, bound to the looper of the thread running
            // onFinish.
            bookingStatusResponseModel.setRemainingTime(0L);
            rentalPackageExpireHandler = new Handler();
            callRentalPackageExpireHandler();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // 900000 ms is 15 minutes. From then on the extend button is shown on every tick, and
            // this timer never hides it again.
            if (millisUntilFinished <= 900000) {
                btnExtendTime.setVisibility(View.VISIBLE);
            }
            // Hours, then minutes and seconds left over after the larger units are removed, e.g.
            // 3,725,000 ms gives 01:02:05. Hours are not wrapped, so 25 hours shows as 25.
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
            // The free waiting time is zeroed in the model before manageRentalPackageTimer runs,
            // so that call sees the waiting period as over.
            bookingStatusResponseModel.setFreeWaitingTime(0L);
            manageRentalPackageTimer();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // Same hours, minutes and seconds breakdown as the rental timer. Both timers write to
            // txtRentalTime, so only one of them may run at a time.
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
        RentalPackageDetailModel rentalPackageDetailModel = new RentalPackageDetailModel();
        RentalPackageDetailResponseModel rentalPackageDetailResponseModel = new RentalPackageDetailResponseModel();

        // String concatenation turns each value into text. Any null value becomes the text "null".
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

    private void removeExtendedRentalHandler() {
        // The handler is only created when the rental timer finishes. Until then it is null and
        // there is nothing to remove.
        if (rentalPackageExpireHandler != null) {
            rentalPackageExpireHandler.removeCallbacks(setExtendedRentalTime);
        }
    }

    /**
     * set the rental package value i.e. hours and kilometer
     */
    private void setRentalPackageValue() {
        String rentalHours = bookingStatusResponseModel.getRentalHours();
        String rentalKM = bookingStatusResponseModel.getRentalKilometer();

        // The summary is only set when both hours and kilometres are present; otherwise the
        // previous text stays.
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
        // Both timers are cancelled, but the fields keep their references.
        if (rentalPackageCountDownTimer != null) {
            rentalPackageCountDownTimer.cancel();
        }
        if (freeWaitingCountDownTimer != null) {
            freeWaitingCountDownTimer.cancel();
        }
    }

    private String locationJson = "";

    /**
     * This method calls the pickup geofencing api for the given location
     *
     * @param latitude  pickup latitude value
     * @param longitude pickup longitude value
     */
    private void callPickupGeoFencingApi(double latitude, double longitude) {
        // A coordinate of exactly 0 skips the check, so the book button keeps its previous state.
        if (latitude != 0.0 && longitude != 0) {
            // The cached location JSON is cleared before each new check.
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
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(result, MessageModel.class);
            // An unparseable or empty response, for which Gson returns null, disables booking just
            // like a rejection.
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
                // Only the first server message is shown.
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
        // From Android 13 (TIRAMISU) a receiver's export state must be declared. This one only
        // accepts broadcasts from inside the app.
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
        // Must use the same application context the receiver was registered on. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().getApplicationContext().unregisterReceiver(passengerReassignCurrentBookingBroadcastReceiver);
    }

    /**
     * Shows the driver on route dialog when the current booking is reassigned
     */
    private class PassengerReassignCurrentBookingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            userRole = appPreferenceManager.getUserRole();
            // Operator and business owner accounts ignore reassignment broadcasts.
            if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
                BookingStatusResponseModel bookingStatusResponseModel = responseParser.getBookingStatusResponse(currentBookingJson);
                if (bookingStatusResponseModel != null) {
                    // Any previous dialog is closed first so only one driver-on-route dialog is
                    // shown at a time.
                    if (driverOnRouteNotificationDialog != null) {
                        driverOnRouteNotificationDialog.cancel();
                        driverOnRouteNotificationDialog.dismiss();
                    }
                    driverOnRouteNotificationDialog = new DriverOnRouteNotificationDialog(activity, bookingStatusResponseModel);
                    // The window feature must be requested before show().
                    driverOnRouteNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    driverOnRouteNotificationDialog.show();
                }
            }
        }
    }

    // Variable for notification dialog
    private DriverOnRouteNotificationDialog driverOnRouteNotificationDialog;
    /**
     * Broadcast receiver for reassigned current bookings
     */
    private PassengerReassignCurrentBookingBroadcastReceiver passengerReassignCurrentBookingBroadcastReceiver;
    /**
     * Reassign handling passenger intent filter
     */
    private IntentFilter passengerReassignCurrentBookingIntentFilter;

    private class OngoingTripPackageInfoClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Package info is only shown for bookings that carry rental hours.
            if (bookingStatusResponseModel != null &&
                    !TextUtils.isEmpty(bookingStatusResponseModel.getRentalHours())) {
                showPackageInfo();
            }

        }
    }

}
