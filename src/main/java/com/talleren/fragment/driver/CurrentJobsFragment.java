/*
 * Runs the driver's current-job screen. It fetches the active tour from the server, shows it as a
 * pickup marker and a trip panel on a map, and moves the tour through its statuses (assigned,
 * accepted, on the way, arrived & waiting, started, then ended or cancelled) via confirmation,
 * mileage and reason dialogs that end in API calls. Each API result delegate updates the shared
 * tourDetailModel and fareDetailModel, stores them through the model classes and redraws through
 * showMapInfoWindow, often followed by callCurrentJobsApi to resync with the server. Receivers
 * registered in onCreateView feed in driver location and online state, and handlers and
 * CountDownTimers drive job expiry, rental package time, free waiting, socket polling and camera
 * follow, most of them stopped in onDestroyView. Ending a trip computes a fare from stored GPS
 * points off the main thread, uploads them as CSV, then calls the end-trip API and opens an
 * invoice or cash-collection screen.
 */
package com.talleren.fragment.driver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.SelectGoogleMapLocationActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.delegate.CommunicationInterfaceMultiple;
import com.talleren.dialogs.CancelTripDialog;
import com.talleren.dialogs.ChangePickupDestinationConfirmDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DriverInputMileageDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.dialogs.RentalExtendedTimeDialog;
import com.talleren.driver.AirportDriverInvoiceActivity;
import com.talleren.driver.CashCollectActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.driver.JobHistoryInvoiceActivity;
import com.talleren.driver.RentalJobHistoryInvoiceActivity;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.fileupload.FileUploadApiDelegate;
import com.talleren.fileupload.FileUploadAsyncTask;
import com.talleren.model.ChangePickUpDestinationRequestModel;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.model.EndTripModel;
import com.talleren.model.EndTripProcessModel;
import com.talleren.model.ExtendedRentalResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.MessageModel;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourEndModel;
import com.talleren.model.TripInvoiceModel;
import com.talleren.model.UserModel;
import com.talleren.models.GpsModel;
import com.talleren.models.Legs;
import com.talleren.models.ResponseModel;
import com.talleren.models.Routes;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.DriverOnDutyApi;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.FileUtils;
import com.talleren.utils.GPSTracker;
import com.talleren.utils.Logger;
import com.talleren.utils.UiUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressLint("ClickableViewAccessibility")
public class CurrentJobsFragment extends AbstractFragment implements AppConstants {
    /**
     * Pattern for the rental countdown text: hours, minutes and seconds, each zero-padded to at
     * least two digits, so 1 h 2 min 5 s prints as 01:02:05.
     */
    private static final String FORMAT = "%02d:%02d:%02d";
    /**
     * Cleared after the first on-duty resume has loaded the job; that path is the only one that
     * also starts the 30-second socket check loop, so later resumes take the reload-or-prompt path
     * instead.
     */
    public boolean isFirstTimeCurrentJobCall = true;
    /**
     * When true and tourDetailModel is already filled, onResume shows that tour straight away
     * without an API call and then clears this flag, so the next resume reloads from the server.
     */
    public boolean isFromNewJob;
    /**
     * Fare and tour of the job on screen, shared by every API delegate below; tourDetailModel is
     * null whenever no job is active, and many handlers check for that before calling the server.
     */
    public FareDetailModel fareDetailModel;
    public TourDetailModel tourDetailModel;
    private LinearLayout lnLayoutOnTheWay;
    private LinearLayout lnLayoutWaiting;
    private GoogleMap mapCurrentBooking;
    private RelativeLayout rltLayoutMapCurrentBookingOverLay;
    private TextView txtTripIdValue;
    private TextView txtTravelTime;
    private TextView txtTravelTimeValue;
    private TextView txtCharges;
    private TextView txtChargesValue;
    private TextView txtPaymentType;
    private TextView txtNameValue;
    private TextView txtPickupValue;
    private TextView txtDestinationValue;
    private TextView txtMessage;
    private TextView txtCountDownExpire;
    private LinearLayout lnrLayoutCall;
    private LinearLayout lnrLayoutStartTrip;
    private LinearLayout lnrLayoutEndTrip;
    private ImageButton ibtnRoute;
    private Vibrator vibrator;
    private ImageView imgDividerTime;
    private ImageView imgTimeDivider;
    private Ringtone ringtone;
    private MediaPlayer mPlayer;
    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private ImageView ibtnPackageInfo;
    private TextView txtRentalChargesValue;
    private TextView txtRentalTime;
    private RentalPackageCountDownTimer rentalPackageCountDownTimer;
    private FreeWaitingCountDownTimer freeWaitingCountDownTimer;
    private RelativeLayout rltLayoutExtendPackage;
    private Button btnExtendTime;
    private TextView txtExpiryTitle;
    private ImageView imgFlightDivider;
    private TextView txtFlightNumber;
    private TextView txtFlight;
    private TextView txtDestinationLabel;
    private ImageView imgDestinationDivider;
    private TextView txtChangePickup;
    private TextView txtChangeDestination;
    private Button btnChangePickup;
    private Button btnChangeDestination;
    /**
     * While true, drawRoute keeps the camera on the driver marker; a touch on the map overlay
     * clears it for 15 seconds through FocusOnCarCountDownTimer.
     */
    private boolean focusOnCar = true;
    private ImageView imgCloseDriverWindow;
    private CancelTripDialog cancelTripDialog;
    private Marker pickUpMarker;
    private Marker driverMarker;
    /**
     * True from the moment the map location picker is launched until 1.5 s after its result is
     * handled; while set, onResume skips its reload so returning from the picker does not reset
     * the screen.
     */
    private boolean isPickupDestinationLocationSelected;
    /**
     * Action tags handed to CommonMessageDialog and echoed back to DialogCommunicationDelegate on
     * confirmation, which maps each one to a mileage dialog, the cancel-reason dialog, the picker
     * or an API call.
     */
    private String TRIP_START = "TRIP_START";
    private String TRIP_END = "TRIP_END";
    private String TRIP_REFUSE = "TRIP_REFUSE";
    private String TRIP_WAITING = "TRIP_WAITING";
    private String TRIP_CANCEL = "TRIP_CANCEL";
    private String TRIP_ACCEPT = "TRIP_ACCEPT";
    private String TRIP_ON_THE_WAY = "TRIP_ON_THE_WAY";
    private String CHANGE_PICKUP = "CHANGE_PICKUP";
    private String CHANGE_DESTINATION = "CHANGE_DESTINATION";
    private int distanceInMts;
    private Handler handler;
    /**
     * True while the assigned-job expiry countdown owns the screen; the side menu is locked then,
     * and InfoWindowOutSideOnTouchListener will not hide the panel.
     */
    private boolean isTimerRunning = false;
    /**
     * Once a rental package has run out this stays true, so manageRentalPackageTimer shows
     * overtime counting up instead of restarting a countdown; a fresh current-job load of a
     * waiting or started job, or a successful extension, sets it back to false.
     */
    private boolean isExpireTimerStarted = false;
    /**
     * Set after the first assigned-job alert; playAlert checks it, and nothing in this class sets
     * it back to false, so later alert requests from this fragment instance are skipped.
     */
    private boolean isSoundPlayed = false;
    private CommonInfoDialog commonInfoDialog;
    private IntentFilter driverOnlineIntentFilter;
    private DriverOnlineBroadcastReceiver driverOnlinBroadcastReceiver;
    private CommonMessageDialog commonMessageDialog;
    private DriverInputMileageDialog driverInputMileageDialog;
    /**
     * Last odometer reading entered in a mileage or cancel-reason dialog; it is sent with the
     * status APIs that accept it and saved as the current mileage when they succeed.
     */
    private String mileageValue;
    /**
     * Which location the picker changes: true for pickup, false for destination. The picker
     * receives the inverse as IS_DESTINATION and the change request receives this value as is.
     */
    private boolean isSource = false;
    private Button btnWaiting;
    private Button btnRejectWaiting;
    private RelativeLayout rltItemContent;
    private RelativeLayout rltItemMapInfoWindow;
    private Button btnAccept;
    private Button btnReject;
    private Button btnCancelAfterAccept;
    private Button btnStart;
    private Button btnEndTrip;
    private RatingBar rbPassenger;
    private Button btnCancelOnTheWay;
    private Button btnOnTheWay;
    private Button btnArrived;
    private DriverMenuActivity activity;
    private double totalCharges = 0;
    /**
     * Names the action the mileage dialog is confirming; each action button sets it before opening
     * its dialog, and MileageDialogDelegate switches on it to pick the API.
     */
    private String mileageTripStatus;
    private DriverValidLocationBroadcastReceiver driverValidLocationBroadcastReceiver;
    private IntentFilter driverValidLocationIntentFilter;
    private ApiCallAsyncTask apiCallChangePickupDestinationAsyncTask;
    /**
     * Set just before the start API is called from the mileage dialog so StartTaskApiCallResult
     * reloads the job quietly, and cleared there.
     */
    private boolean isTripStarted = false;
    /**
     * Stops the ringtone if one is playing; any error from the player is ignored.
     */
    final Runnable runnableThread = new Runnable() {
        @Override
        public void run() {
            try {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
            } catch (Exception e) {

            }
        }
    };
    /**
     * Drives the repeating socket check: setSocketCheckRunnable is posted here every 30 seconds
     * once started, and removed in onDestroyView.
     */
    private Handler mSocketCheckHandler;
    /**
     * Posts setExtendedRentalTime once per second while a rental package is in overtime.
     */
    private Handler rentalPackageExpireHandler;
    /**
     * Each run re-arms itself through resetSocketCheckHandler before checking, which forms a
     * repeating 30-second loop.
     */
    private Runnable setSocketCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkSocketForCurrentJobs();
        }
    };

    /**
     * Advances rental overtime by one second per run and redraws it. After
     * RentalPackageCountDownTimer finishes the remaining time is -1, so the first run computes -1
     * - 1000 = -1001 and stores 1001; manageRentalPackageTimer then takes its overtime branch
     * because isExpireTimerStarted is true, shows 1001 ms and posts this runnable again, and the
     * next run computes 1001 + 1000 = 2001.
     */
    private Runnable setExtendedRentalTime = new Runnable() {
        @Override
        public void run() {
            if (tourDetailModel != null) {
                isExpireTimerStarted = true;
                long totalRemainingTimeLeft;
                long remainingTime = tourDetailModel.getRemainingTime();
                if (remainingTime >= 0) {
                    totalRemainingTimeLeft = remainingTime + 1000;
                } else {
                    totalRemainingTimeLeft = remainingTime - 1000;
                }
                // Stored as a magnitude, so every later run sees a non-negative value and keeps
                // adding a second.
                tourDetailModel.setRemainingTime(Math.abs(totalRemainingTimeLeft));
                manageRentalPackageTimer(tourDetailModel);
            }
        }
    };
    private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
    private boolean isFocusOnPassengerMarker = true;
    private Polyline polyline;
    private double changedDistanceInMts;
    private String changedLocationAddress;
    /**
     * Driver position for change requests, filled by getLastValidLatLong from the app's last valid
     * fix or its fallbacks; may stay null.
     */
    private Double validLatitude;
    private Double validLongitude;
    private ChangePickupDestinationConfirmDialog changePickupDestinationConfirmDialog;
    private JobExpireCountDownTimer jobExpireCountDownTimer;

    /**
     * Builds the screen in a fixed order: receivers, layout, map, on-duty flag, a replay of the
     * last valid driver location, notification clearing, delegates and handlers, then initUI and a
     * first drawRoute. initUI's listeners need the map and the dialog delegate, so both are set up
     * before it.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receivers must be registered before the replay broadcast below; sendBroadcast
        // delivers later on the main thread, once this method has returned and the map assigned
        // next is in place.
        registerBroadCast();
        View view = inflater.inflate(R.layout.fragment_current_jobs, null);

        // The map is taken synchronously from the child fragment; setCurrentLocationMarker retries
        // every 2 s while it is null.
        mapCurrentBooking = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView)).getMap();

        activity = (DriverMenuActivity) getActivity();

        // A tour id stored locally marks the driver as on duty, which onResume reads to decide
        // whether to load the job or prompt the driver to go online.
        String tourId = TourDetailModel.getCurrentTourId();
        if (tourId != null) {
            appPreferenceManager.setDriverOnDutyStatus(true);
        }
        // Replays the last valid location so DriverValidLocationBroadcastReceiver draws the driver
        // marker without waiting for the next location update; with no stored fix nothing is sent.
        if (ApplicationController.VALID_LAST_LAT != null && ApplicationController.VALID_LAST_LNG != null) {
            Intent intent = new Intent();
            intent.setAction("com.talleren.driver.DriverValidLocationBroadcast");
            intent.putExtra("latitude", ApplicationController.VALID_LAST_LAT);
            intent.putExtra("longitude", ApplicationController.VALID_LAST_LNG);
            getActivity().getApplicationContext().sendBroadcast(intent);
        }
        clearNotifications();

        dialogCommunicationDelegate = new DialogCommunicationDelegate();

        mSocketCheckHandler = new Handler();

        rentalPackageExpireHandler = new Handler();

        // Starts with the picker flag cleared so the first onResume runs its normal load.
        isPickupDestinationLocationSelected = false;

        initUI(view);

        // Draws the driver marker from locally recorded points right away, before any server reply
        // arrives.
        drawRoute();

        return view;
    }

    /**
     * Places the driver marker from the GPS points recorded for the locally current tour and keeps
     * the camera on it while following is on. If the tour on screen differs from the local current
     * tour, the old polyline is removed first. The marker is created only when none exists, at the
     * last recorded point, with the icon chosen from the driver's car type id: "1" the taxi pin,
     * "2" the classic pin, anything else the VIP pin.
     */
    private void drawRoute() {

        String tourId = TourDetailModel.getCurrentTourId();

        if (this.tourDetailModel != null && this.tourDetailModel.getTourId() != null) {

            // A tour change on screen means the old route no longer applies, so its polyline is
            // taken off the map.
            if (!this.tourDetailModel.getTourId().equalsIgnoreCase(tourId)) {
                if (this.polyline != null) {
                    this.polyline.remove();
                }
            }
        }

        // A null or blank id means no recorded tour, so nothing is drawn.
        if (tourId == null || tourId.trim().equals("")) {
            return;
        } else {
            ArrayList<GpsModel> gpsList = GpsModel.getTourGpsData(tourId);
            ArrayList<LatLng> routePoints = new ArrayList<>();

            if (gpsList != null) {
                for (GpsModel gpsModel : gpsList) {
                    LatLng latLng = new LatLng(gpsModel.getLat(), gpsModel.getLng());
                    routePoints.add(latLng);
                }

                Gson gson = new Gson();
                UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                // An existing marker is left where it is; DriverValidLocationBroadcastReceiver
                // moves it on each new fix, so this only seeds the first position.
                if (driverMarker == null && routePoints != null && routePoints.size() >0) {
                    //driver marker
                    driverMarker = mapCurrentBooking.addMarker(new MarkerOptions().position(routePoints.get(routePoints.size()-1)).icon(BitmapDescriptorFactory.fromResource(userModel.getCarModel().getCarTpeId().equalsIgnoreCase("1") ? R.drawable.pin_taxi :
                            userModel.getCarModel().getCarTpeId().equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));

                }

                // Clearing isFocusOnPassengerMarker makes the next redraw from
                // MapCameraChangeListener skip its delayed pan to the pickup while the camera is
                // on the driver; that listener sets it back to true afterwards.
                if (focusOnCar && driverMarker != null) {
                    animateCameraOnMarker(driverMarker.getPosition());
                    isFocusOnPassengerMarker = false;
                }
            }

        }
    }

    /**
     * Registers both receivers on the application context under fixed action strings;
     * unRegisterBroadcastReceiver must be called with the same instances, which onDestroyView
     * does, or they stay registered after the view is gone.
     */
    private void registerBroadCast() {
        driverOnlinBroadcastReceiver = new DriverOnlineBroadcastReceiver();
        driverOnlineIntentFilter = new IntentFilter("com.talleren.driver.DriverOnlineBroadcast");
        getActivity().getApplicationContext().registerReceiver(driverOnlinBroadcastReceiver,
                driverOnlineIntentFilter);

        driverValidLocationBroadcastReceiver = new DriverValidLocationBroadcastReceiver();
        driverValidLocationIntentFilter = new IntentFilter("com.talleren.driver.DriverValidLocationBroadcast");
        getActivity().getApplicationContext().registerReceiver(driverValidLocationBroadcastReceiver,
                driverValidLocationIntentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(driverOnlinBroadcastReceiver);
        getActivity().getApplicationContext().unregisterReceiver(driverValidLocationBroadcastReceiver);
    }


    /**
     * Chooses how to refresh on each resume, unless the driver is returning from the location
     * picker. A tour passed in with isFromNewJob is shown directly; the first on-duty resume
     * starts the socket check loop and loads the job; any later resume clears the panel and pickup
     * marker, then reloads if on duty or shows a cancelable prompt to go online.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!isPickupDestinationLocationSelected){
        stopMediaPlayer();
        setMenuTitle();
        appPreferenceManager = new AppPreferenceManager(getActivity());

        // A confirmation left open from before is closed so it cannot act on a job that the
        // refresh below may replace.
        if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
            commonMessageDialog.dismiss();
        }

        // Charges are rounded to a whole number padded to two digits, e.g. "7.6" becomes "08"; a
        // non-numeric value throws and is left unchanged.
        if ((isFromNewJob && tourDetailModel!=null)) {
            try {
                if (tourDetailModel.getCharges() != null) {
                    tourDetailModel.setCharges(formatFigureToTwoPlaces(Double.parseDouble(tourDetailModel.getCharges())));
                }
            } catch (Exception e) {
            }
            // The pickup marker is placed first; its camera-change listener then opens the trip
            // panel, and the direct showMapInfoWindow call fills it at once.
            setCurrentLocationMarker(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
            showMapInfoWindow(tourDetailModel, true);
            isFromNewJob = false;
        } else if (isFirstTimeCurrentJobCall && appPreferenceManager.getDriverOnDutyStatus()) {
            resetSocketCheckHandler();
            callCurrentJobsApi(true);
            isFirstTimeCurrentJobCall = false;
        } else {
            // Removes the old panel and pickup marker before the reload, so a job that ended
            // meanwhile does not stay visible.
            resetMap();
            if (appPreferenceManager.getDriverOnDutyStatus()) {
                callCurrentJobsApi(true);
            } else {
                try {
                    showDialog(getActivity().getResources().getString(R.string.driver_online_msg), "", true);
                } catch (Exception e) {

                }
            }
        }
        }
    }

    /**
     * Requests the driver's current job and hands the JSON to CurrentJobsApiResult, which updates
     * tourDetailModel, the stored tour id and the map. It returns quietly when the fragment is
     * detached, and first dismisses the shared AlertDialogMessage dialog so an old alert does not
     * sit over the refreshed screen. Background refreshes pass showProgress false.
     */
    public void callCurrentJobsApi(boolean showProgress) {
        if (getActivity() == null) {
            return;
        }
        if(AlertDialogMessage.alertDialog!=null) {
            AlertDialogMessage.alertDialog.dismiss();
        }
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCurrentJobAsyncTask(showProgress, getActivity(), new CurrentJobsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Hides the trip panel and removes the pickup marker; the driver marker and the rest of the
     * map are kept.
     */
    private void resetMap() {
        if (rltItemMapInfoWindow != null) {
            rltItemMapInfoWindow.setVisibility(View.GONE);
        }

        if (pickUpMarker != null) {
            pickUpMarker.remove();
        }
    }

    /**
     * Starts a download of this tour's CSV from the server base address plus the CSV download path
     * into the local CSV directory as <tourId>.csv; the completion delegate takes no further
     * action.
     */
    private void loadTripCsv(String tourId) {
        String dir = ApplicationController.CSV_DIR_PATH;

        final String fileName = tourId + ".csv";
        final String localPath = dir + fileName;

        FileDownloadModel fileDownloadModel = new FileDownloadModel();
        fileDownloadModel.setImageLocalPath(localPath);
        fileDownloadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + fileName);
        FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(localPath), fileDownloadModel, dir, getActivity());
        imageLoadAsynkTask.execute(imageLoadAsynkTask);
    }

    /**
     * Stores a started tour that arrived from the server: the tour row, its start time taken from
     * the tour's updatedAt, and the fare parsed from the same JSON and keyed to this tour, then
     * fetches its CSV. The end-trip flow later reads this fare through
     * FareDetailModel.getEndTripFareData.
     */
    private void insertTourData(String json, TourDetailModel tourDetail) {
        TourDetailModel.insertTourData(tourDetail);
        TourDetailModel.updateStartTime(tourDetail.getTourId(), tourDetail.getUpdatedAt());

        // The parsed fare is used at once, so the JSON passed in must carry fare data.
        fareDetailModel = responseParser.getFareModel(json);
        fareDetailModel.setTourId(tourDetail.getTourId());
        FareDetailModel.insertFareData(fareDetailModel);
        loadTripCsv(tourDetail.getTourId());
    }

    /**
     * Fills and shows the trip panel for one tour, choosing the action row, labels and change
     * buttons from its status, its booking kind and the job-expiry countdown. It also deletes
     * local data of every other tour and redraws the driver marker. It is called after each status
     * change and from MapCameraChangeListener; the second argument matters only for statuses
     * outside the five handled below, where it triggers a delayed pan to the pickup.
     */
    public void showMapInfoWindow(final TourDetailModel tour, boolean isFocusOnPassengerMarker) {
        // Both change buttons start hidden; the status branches below turn them back on only where
        // a change is allowed.
        showChangePickup(false);
        showChangeDestination(false);
        // Only the shown tour's local data is kept.
        TourDetailModel.deleteOtherTourData(tour.getTourId());

        drawRoute();
        txtTripIdValue.setText(tour.getUserTourId());

        if (!TextUtils.isEmpty(tour.getFirstName())) {
            txtNameValue.setText(tour.getFirstName() + " " + tour.getLastName());
        } else {
            txtNameValue.setText(activity.getString(R.string.blank_space));
        }
        rbPassenger.setRating(tour.getRating());

        // Payment type 0 shows as credits; any other value shows as cash.
        if (tour.getPaymentType() == 0) {
            txtPaymentType.setText(getActivity().getString(R.string.credits_));
        } else {
            txtPaymentType.setText(getActivity().getString(R.string.cash_));
        }

        // An assigned job carries an acceptance deadline; its countdown is rebuilt on every redraw
        // from the time stored when the job arrived, and any earlier countdown is cancelled first
        // so two never run together.
        if (tour.getStatus().equalsIgnoreCase("assigned")) {
            if (jobExpireCountDownTimer != null) {
                jobExpireCountDownTimer.cancel();
            }
            txtCountDownExpire.setVisibility(View.VISIBLE);
            imgCloseDriverWindow.setVisibility(View.GONE);

            long assignedTime = appPreferenceManager.getNewJobTime();
            // Despite the variable name this is the time elapsed since the job was stored, in
            // milliseconds.
            long remainingTime = System.currentTimeMillis() - assignedTime;

            // A missing expiry time is treated as 0, which hides the countdown below.
            int jobExpireTime = tour.getJobExpireTime() != null ? tour.getJobExpireTime() : 0;

            // Sets the countdown from jobExpireTime (seconds) and the elapsed time. With 30 s and
            // 10 s elapsed, |30 - 10| = 20 <= 30, so 30000 - 10000 = 20000 ms remain. With
            // jobExpireTime 0 and a second or more elapsed both tests fail and the next branch
            // hides the counter. When no assignment time is stored (0), elapsed is the whole epoch
            // time, both tests fail and the last branch runs the full 30 s.
            if (Math.abs(jobExpireTime - remainingTime / 1000) <= jobExpireTime || (jobExpireTime > 0 && assignedTime > 0 && remainingTime / 1000 > jobExpireTime)) {
                jobExpireCountDownTimer = new JobExpireCountDownTimer(jobExpireTime * 1000 - remainingTime, 1000);
                isTimerRunning = true;
                // While the countdown runs, the left menu button and the side-menu swipe are
                // disabled, so the driver cannot leave the offer through the menu.
                ibtnLeft.setClickable(false);
                activity.setMenuSlide(false);
                jobExpireCountDownTimer.start();
            } else if (jobExpireTime <= 0) {
                txtCountDownExpire.setVisibility(View.GONE);
                isTimerRunning = false;
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);
            } else {
                jobExpireCountDownTimer = new JobExpireCountDownTimer(jobExpireTime * 1000, 1000);
                jobExpireCountDownTimer.start();
                isTimerRunning = true;
                ibtnLeft.setClickable(false);
                activity.setMenuSlide(false);
            }
        } else {
            txtCountDownExpire.setVisibility(View.GONE);
            imgCloseDriverWindow.setVisibility(View.VISIBLE);
        }

        // Flight fields start hidden and are shown again only for airport bookings below.
        txtFlightNumber.setVisibility(View.GONE);
        txtFlight.setVisibility(View.GONE);
        imgFlightDivider.setVisibility(View.GONE);
        // Charges are shown with the currency name in front, e.g. the rounded "08" from onResume.
        txtChargesValue.setText(getActivity().getResources().getString(R.string.currency_name) + tour.getCharges());

        txtPickupValue.setText(tour.getSourceAddress());
        txtPickupValue.setTextColor(Color.BLACK);

        // An empty destination hides its label, value and divider together; a present one shows
        // all three again.
        if (!TextUtils.isEmpty(tour.getDestinationAddress())) {
            showDestinationFields();
            txtDestinationValue.setText(tour.getDestinationAddress());
            txtDestinationValue.setTextColor(Color.BLACK);
        } else {
            hideDestinationFields();
        }

        // The travel row reads driverMarker and the field tourDetailModel, not the tour argument,
        // so it reflects whatever tour the field holds.
        showReachingTime();

        // Rental tours show package text in place of charges and payment type; airport tours show
        // the flight number and a red airport suffix on the charges label; other tours show plain
        // charges and the payment type.
        if (tour.isRental()) {
            txtPaymentType.setVisibility(View.GONE);
            ibtnPackageInfo.setVisibility(View.GONE);
            txtRentalChargesValue.setVisibility(View.VISIBLE);
            txtChargesValue.setVisibility(View.INVISIBLE);
            setRentalPackageValue();

        } else if (tour.isAirportBooking()) {
            txtFlightNumber.setVisibility(View.VISIBLE);
            txtFlight.setVisibility(View.VISIBLE);
            imgFlightDivider.setVisibility(View.VISIBLE);
            txtFlightNumber.setText(tour.getAirportBookingFlightNumber());
            txtCharges.setText(Html.fromHtml(activity.getString(R.string.charges) + "<font color=\"#ff0000\"> (" + activity.getResources().getString(R.string.airport) + ")</font>"));
            txtRentalChargesValue.setVisibility(View.INVISIBLE);
            txtChargesValue.setVisibility(View.VISIBLE);
        } else {
            txtPaymentType.setVisibility(View.VISIBLE);
            ibtnPackageInfo.setVisibility(View.GONE);
            txtRentalChargesValue.setVisibility(View.INVISIBLE);
            txtCharges.setText(activity.getString(R.string.charges));
            txtChargesValue.setVisibility(View.VISIBLE);
        }

        rbPassenger.setRating(tour.getRating());

        final String status = tour.getStatus();


        // All five action rows are hidden first so at most one, matching the status below, ends up
        // visible; an unknown status leaves them all hidden.
        lnrLayoutCall.setVisibility(View.GONE);
        lnrLayoutStartTrip.setVisibility(View.GONE);
        lnrLayoutEndTrip.setVisibility(View.GONE);
        lnLayoutWaiting.setVisibility(View.GONE);
        lnLayoutOnTheWay.setVisibility(View.GONE);

        showReachingTime();

        rltItemMapInfoWindow.setVisibility(View.VISIBLE);

        // New job offer: show the call row, lock the menu and play the alert once, since
        // isSoundPlayed blocks repeats.
        if (status.equalsIgnoreCase("assigned")) {
            lnrLayoutCall.setVisibility(View.VISIBLE);
            txtMessage
                    .setText("Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
                            + ", "
                            + getActivity().getResources().getString(R.string.job_assigned));
            isTimerRunning = true;
            ibtnLeft.setClickable(false);
            activity.setMenuSlide(false);
            playAlert();
            isSoundPlayed = true;
        } else {
            // For every status past assigned, the expiry counter and travel row are hidden and the
            // menu is unlocked in each branch.
            txtCountDownExpire.setVisibility(View.INVISIBLE);
            txtTravelTime.setVisibility(View.GONE);
            txtTravelTimeValue.setVisibility(View.GONE);
            imgTimeDivider.setVisibility(View.GONE);
            if (status.equalsIgnoreCase("arrived & waiting")) {
                lnrLayoutStartTrip.setVisibility(View.VISIBLE);
                txtMessage.setText(
                        "Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
                                + ", "
                                + getActivity().getResources().getString(R.string.start_trip_msg));

                txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
                txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());

                isTimerRunning = false;
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);
                ibtnRight.setVisibility(View.GONE);

                // When the tour reports a changed pickup, a red notice replaces the address.
                if (tour.isSourceChanged()) {
                    txtPickupValue.setText(getActivity().getString(R.string.drive_new_pickup_location));
                    txtPickupValue.setTextColor(Color.RED);
                }

                // Pickup changes are offered only for tours that are neither airport nor rental
                // bookings.
                if (!tour.isAirportBooking() && !tour.isRental()) {
                    showChangePickup(true);
                } else {
                    showChangePickup(false);
                }

            } else if (status.equalsIgnoreCase("accepted")) {
                // The alert call here is skipped if the assigned-state alert has already played on
                // this fragment.
                playAlert();
                lnLayoutOnTheWay.setVisibility(View.VISIBLE);
                txtMessage.setText("Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
                        + ", "
                        + getActivity().getResources().getString(R.string.on_the_way_header_msg));

                txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
                txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());

                isTimerRunning = false;
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);

                ibtnRight.setVisibility(View.GONE);

            } else if (status.equalsIgnoreCase("started")) {
                lnrLayoutEndTrip.setVisibility(View.VISIBLE);
                txtMessage.setText(
                        "Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
                                + ", "
                                + getActivity().getResources().getString(R.string.drop_msg));

                txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
                txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());

                isTimerRunning = false;
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);
                ibtnRight.setVisibility(View.GONE);
                // Destination changes are not offered for rental or bon-plan tours.
                if (tour.isRental() || tour.isBonPlanTour()) {
                    showChangeDestination(false);
                } else {
                    showChangeDestination(true);
                }

                // When the tour reports a changed destination, a red notice replaces the address.
                if (tour.isDestinationChanged()) {
                    txtDestinationValue.setText(getActivity().getString(R.string.drive_new_dest_location));
                    txtDestinationValue.setTextColor(Color.RED);
                }


            } else if (status.equalsIgnoreCase("on the way")) {

                lnLayoutWaiting.setVisibility(View.VISIBLE);
                txtMessage
                        .setText("Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
                                + ", "
                                + getActivity().getResources().getString(R.string.arrived_trip_msg));

                txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
                txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());

                isTimerRunning = false;
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);

                ibtnRight.setVisibility(View.GONE);

                if (!tour.isAirportBooking() && !tour.isRental()) {
                    showChangePickup(true);
                } else {
                    showChangePickup(false);
                }

                if (tour.isSourceChanged()) {
                    txtPickupValue.setText(getActivity().getString(R.string.drive_new_pickup_location));
                    txtPickupValue.setTextColor(Color.RED);
                }

            }else{
                // For any other status, after 2 s the camera pans so the pickup sits 20 dp above
                // the map centre: the pickup's screen point is moved 20 dp down and that point
                // becomes the new centre. The runnable reads the field tourDetailModel when it
                // runs, not the tour argument.
                if(isFocusOnPassengerMarker) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LatLng latLng = new LatLng(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
                            Projection projection = mapCurrentBooking.getProjection();
                            Point point = projection.toScreenLocation(latLng);
                            point.y = (int) (point.y + CommonUtils.dpTopx(20, getActivity()));
                            LatLng updatedLatLng = projection.fromScreenLocation(point);
                            mapCurrentBooking.animateCamera(CameraUpdateFactory.newLatLng(updatedLatLng));

                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Fills the travel row from driverMarker and the field tourDetailModel. For an assigned job it
     * estimates arrival from CommonUtils.distFrom at a fixed 4.91744 m/s: 1000 m gives 203.35 s,
     * shown as "3 min 23 sec" plus the away text; anything under 60 s (under about 295 m) shows
     * the _away_1 text instead. Started, accepted and arrived jobs show the current time, charges
     * and rating; without a marker or tour the label shows "--".
     */
    private void showReachingTime() {
        if (driverMarker != null && tourDetailModel != null && tourDetailModel.getStatus().equalsIgnoreCase("started")) {

            txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
            txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());
            txtChargesValue
                    .setText(getActivity().getResources().getString(R.string.currency_name) + tourDetailModel.getCharges());

            rbPassenger.setRating(tourDetailModel.getRating());
        } else if (driverMarker != null && tourDetailModel != null && tourDetailModel.getStatus().equalsIgnoreCase("assigned")) {
            double distance = CommonUtils.distFrom(driverMarker.getPosition().latitude,
                    driverMarker.getPosition().longitude, tourDetailModel.getSourceLatitude(),
                    tourDetailModel.getSourceLongitude());
            double speedMeterPerSec = 4.91744;
            double timeInSec = distance / speedMeterPerSec;

            int minutesRequired = (int) (timeInSec / 60);
            // Seconds after the whole minutes; a zero remainder leaves the seconds part out, so
            // 120 s reads "2 min".
            int remainingSec = (int) (timeInSec % 60);
            String timeStr = minutesRequired + " min";
            if (remainingSec != 0) {
                timeStr += " " + remainingSec + " sec";
            }

            timeStr += " " + getActivity().getResources().getString(R.string.away);
            if (minutesRequired == 0) {
                timeStr = getActivity().getResources().getString(R.string._away_1);
            }
            txtTravelTime.setText(getResources().getString(R.string.travel_time));
            txtTravelTimeValue.setText(timeStr);
            txtTravelTime.setVisibility(View.VISIBLE);
            txtTravelTimeValue.setVisibility(View.VISIBLE);
        } else if (driverMarker != null && tourDetailModel != null && (tourDetailModel.getStatus().equalsIgnoreCase("accepted") || tourDetailModel.getStatus()
                .equalsIgnoreCase("arrived & waiting"))) {
            txtTravelTime.setText(getActivity().getResources().getString(R.string._travel_time));
            txtTravelTimeValue.setText(DateUtils.getInstance().getCurrentTime());
            txtChargesValue
                    .setText(getActivity().getResources().getString(R.string.currency_name) + tourDetailModel.getCharges());
            rbPassenger.setRating(tourDetailModel.getRating());
        } else {
            txtTravelTime.setText("--");
        }
    }

    /**
     * Binds every view, underlines the change-pickup and change-destination links, sets the
     * arrived button from the driver's shift state, then wires listeners and fonts. setListener
     * needs mapCurrentBooking, so initUI must run after the map is fetched in onCreateView.
     */
    @Override
    public void initUI(View view) {
        super.initUI(view);
        txtHeader.setText(getActivity().getResources().getString(R.string.current_jobs));

        rltItemContent = (RelativeLayout) view.findViewById(R.id.rlt_layout_content);
        rltItemMapInfoWindow = (RelativeLayout) view.findViewById(R.id.layout_item);
        txtCountDownExpire = (TextView) view.findViewById(R.id.txt_count_down_expire);
        txtTripIdValue = (TextView) view.findViewById(R.id.txt_trip_id_value);
        txtTravelTime = (TextView) view.findViewById(R.id.txt_travel_time);
        txtTravelTimeValue = (TextView) view.findViewById(R.id.txt_travel_time_value);
        txtCharges = (TextView) view.findViewById(R.id.txt_charges);
        txtChargesValue = (TextView) view.findViewById(R.id.txt_charges_value);
        txtMessage = (TextView) view.findViewById(R.id.txt_message);
        txtPaymentType = (TextView) view.findViewById(R.id.txt_payment_type);
        txtNameValue = (TextView) view.findViewById(R.id.txt_name_value);
        txtPickupValue = (TextView) view.findViewById(R.id.txt_pickup_value);
        txtDestinationValue = (TextView) view.findViewById(R.id.txt_destination_value);
        lnrLayoutCall = (LinearLayout) view.findViewById(R.id.lnr_layout_call);
        lnrLayoutEndTrip = (LinearLayout) view.findViewById(R.id.lnr_layout_end_trip);
        lnLayoutWaiting = (LinearLayout) view.findViewById(R.id.lnr_layout_waiting);
        btnRejectWaiting = (Button) view.findViewById(R.id.btn_reject_wait);
        btnWaiting = (Button) view.findViewById(R.id.btn_waiting);
        btnReject = (Button) view.findViewById(R.id.btn_reject);
        btnAccept = (Button) view.findViewById(R.id.btn_accept);
        lnrLayoutStartTrip = (LinearLayout) view.findViewById(R.id.lnr_layout_start_trip);
        ibtnRoute = (ImageButton) view.findViewById(R.id.ibtn_route);
        imgTimeDivider = (ImageView) view.findViewById(R.id.img_travel_divider);
        btnCancelAfterAccept = (Button) view.findViewById(R.id.btn_after_accept_cancel);
        btnStart = (Button) view.findViewById(R.id.btn_start);
        btnEndTrip = (Button) view.findViewById(R.id.btn_end_trip);
        rbPassenger = (RatingBar) view.findViewById(R.id.rb_driver);
        rltLayoutMapCurrentBookingOverLay = (RelativeLayout) view
                .findViewById(R.id.rlt_layout_map_current_booking_overlay);
        imgDividerTime = (ImageView) view.findViewById(R.id.img_trip_divider);
        btnOnTheWay = (Button) view.findViewById(R.id.btn_on_the_way);
        btnCancelOnTheWay = (Button) view.findViewById(R.id.btn_cancel_on_the_way);
        lnLayoutOnTheWay = (LinearLayout) view.findViewById(R.id.lnr_layout_on_the_way);
        ibtnPackageInfo = (ImageView) view.findViewById(R.id.ibtn_package_info);
        txtRentalChargesValue = (TextView) view.findViewById(R.id.txt_rental_charges_value);
        txtRentalTime = (TextView) view.findViewById(R.id.txt_rental_time);
        rltLayoutExtendPackage = (RelativeLayout) view.findViewById(R.id.rlt_layout_extend_package);
        btnExtendTime = (Button) view.findViewById(R.id.btn_extend_time);
        txtExpiryTitle = (TextView) view.findViewById(R.id.txt_expiry_title);
        txtChargesValue = (TextView) view.findViewById(R.id.txt_charges_value);
        btnExtendTime.setVisibility(View.GONE);
        txtFlight = (TextView) view.findViewById(R.id.txt_flight);
        txtFlightNumber = (TextView) view.findViewById(R.id.txt_flight_no);
        imgFlightDivider = (ImageView) view.findViewById(R.id.img_flight_divider);
        btnArrived = (Button) view.findViewById(R.id.btn_arrived);
        txtDestinationLabel = (TextView) view.findViewById(R.id.txt_destination);
        imgDestinationDivider = (ImageView) view.findViewById(R.id.img_destination_divider);
        txtChangePickup = (TextView) view.findViewById(R.id.txt_change_pickup);
        txtChangeDestination = (TextView) view.findViewById(R.id.txt_change_destination);
        btnChangePickup = (Button) view.findViewById(R.id.btn_change_pickup);
        btnChangeDestination = (Button) view.findViewById(R.id.btn_change_destination);
        imgCloseDriverWindow = (ImageView) view.findViewById(R.id.img_close);
        txtChangePickup.setPaintFlags(txtChangePickup.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtChangeDestination.setPaintFlags(txtChangeDestination.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        // The arrived button is shown while the driver has not reported arrival for the shift, or
        // when the shift is ending; in the end-shift case its label changes and
        // IArrivedClickListener logs the driver out instead.
        if (!DriverShiftUtils.isDriverArrived(activity) || DriverShiftUtils.isDriverEndShift(activity)) {
            btnArrived.setVisibility(View.VISIBLE);
        }
        if(DriverShiftUtils.isDriverEndShift(activity)){
            btnArrived.setText(activity.getString(R.string.driver_end_shift));
        } else {
            btnArrived.setText(activity.getString(R.string.i_arrived));
        }
        setListener();
        setButtonTypeFace();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setButtonTypeFace() {
        Typeface typeface = UiUtils.getInstance().createTypeFace(getActivity(), "VarelaRound-Regular.ttf");
        btnReject.setTypeface(typeface);
        btnCancelAfterAccept.setTypeface(typeface);
        btnStart.setTypeface(typeface);
        btnAccept.setTypeface(typeface);
        btnEndTrip.setTypeface(typeface);
        btnWaiting.setTypeface(typeface);
        btnRejectWaiting.setTypeface(typeface);
        btnOnTheWay.setTypeface(typeface);
        btnCancelOnTheWay.setTypeface(typeface);
    }

    /**
     * Attaches every listener. The three cancel buttons share CancelTripButtonOnClickListener, and
     * the link and the button for each change action share one listener class.
     */
    private void setListener() {
        ibtnRoute.setOnClickListener(new RouteButtonClickListener());

        rltItemMapInfoWindow.setOnTouchListener(new InfoWindowOutSideOnTouchListener());

        rltItemContent.setOnTouchListener(new ContentViewOnTouchListner());

        btnAccept.setOnClickListener(new AcceptButtonOnClickListener());

        btnReject.setOnClickListener(new RejectTripButtonOnClickListener());

        btnStart.setOnClickListener(new StartButtonOnClickListener());

        btnCancelAfterAccept.setOnClickListener(new CancelTripButtonOnClickListener());

        btnEndTrip.setOnClickListener(new EndTripButtonOnClickListener(false));

        btnRejectWaiting.setOnClickListener(new CancelTripButtonOnClickListener());

        btnWaiting.setOnClickListener(new ArrivedWaitingClickListener());

        rltLayoutMapCurrentBookingOverLay.setOnTouchListener(new MapOverlayOnTouchListener());

        // Turns on the map's my-location layer; its button reloads the job when the driver is on
        // duty and shows a toast otherwise, and returning false keeps the map's default
        // re-centring.
        mapCurrentBooking.setMyLocationEnabled(true);
        mapCurrentBooking.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (!appPreferenceManager.getDriverOnDutyStatus()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.driver_online_msg), Toast.LENGTH_LONG)
                            .show();
                } else {
                    callCurrentJobsApi(true);
                }
                return false;
            }
        });

        btnOnTheWay.setOnClickListener(new OnTheWayClickListener());

        btnCancelOnTheWay.setOnClickListener(new CancelTripButtonOnClickListener());

        txtRentalChargesValue.setOnClickListener(new PackageInfoClickListener());

        btnExtendTime.setOnClickListener(new ExtendTimeClickListener());

        btnArrived.setOnClickListener(new IArrivedClickListener());

        txtChangePickup.setOnClickListener(new ChangePickupClickListener());
        txtChangeDestination.setOnClickListener(new ChangeDestinationClickListener());

        btnChangePickup.setOnClickListener(new ChangePickupClickListener());
        btnChangeDestination.setOnClickListener(new ChangeDestinationClickListener());

        imgCloseDriverWindow.setOnClickListener(new CloseDriverInfoWindowClickListener());

    }

    /**
     * Sends the start request with the tour id and entered mileage; without a tour it shows the
     * no-active-tour dialog, whose OK reloads the job.
     */
    private void callStartTripApi(boolean isPickupChange) {
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverStartTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(),mileageValue, null, new StartTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Sends the arrived & waiting request with the tour id and entered mileage; the reply goes to
     * WaitingTripApiCallResult.
     */
    private void callWaitingTripApi() {
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverWaitingTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(),mileageValue, new WaitingTripApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Cancels without a reason or mileage; reached from a confirmed refusal and from the mileage
     * dialog when the cancel status is set.
     */
    private void callCancelTripApi() {
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverCancelTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new CancelTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Hides the panel and shows a non-cancelable dialog whose no_active_trip action makes
     * DialogDelegate reload the job.
     */
    private void showNoCurrentTourFoundAlert() {
        rltItemMapInfoWindow.setVisibility(View.GONE);
        showDialog(getActivity().getResources().getString(R.string.no_active_tour_found), "no_active_trip", false);
    }

    /**
     * Stops the expiry countdown before accepting, so its onFinish cannot clear tourDetailModel
     * while the request is in flight.
     */
    private void callAcceptTripApi() {
        if(jobExpireCountDownTimer!=null) {
            jobExpireCountDownTimer.cancel();
            txtCountDownExpire.setVisibility(View.GONE);
        }
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverAcceptTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new AcceptTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Releases everything tied to the view before the base call: the expiry timer, both receivers,
     * the child map fragment, any alert sound, the socket check loop, the overtime handler and the
     * rental countdowns.
     */
    @Override
    public void onDestroyView() {
        if(jobExpireCountDownTimer!=null) {
            jobExpireCountDownTimer.cancel();
        }
        unRegisterBroadcastReceiver();
        removeMapFragment();
        stopMediaPlayer();
        removeETAHandler();
        removeExtendedRentalHandler();
        removeAllTimers();
        super.onDestroyView();
    }

    /**
     * Starts the end-trip pipeline: CalualateFareAndCreateCsvAsyncTask computes the fare and
     * writes the CSV, the CSV is uploaded when present, and callEndTripApi then sends the end
     * request. isGoOffline travels through every step so a successful end can also take the driver
     * offline.
     */
    public void callTripEndApi(boolean isGoOffline) {
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            CalualateFareAndCreateCsvAsyncTask calualateFareAndCreateCsvAsyncTask = new CalualateFareAndCreateCsvAsyncTask();
            calualateFareAndCreateCsvAsyncTask.setGoOffline(isGoOffline);
            calualateFareAndCreateCsvAsyncTask.execute(calualateFareAndCreateCsvAsyncTask);
        }
    }

    /**
     * Turns the computed fare into the request model and sends it; EndTripApiCallResult keeps that
     * same model so it can add the server's payment figures for the cash screen.
     */
    private void callEndTripApi(FareDetailModel endTripFareDetailModel, boolean goOffline) {
        EndTripModel endTripForApi = setEndTripModel(endTripFareDetailModel);

        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripEndApiCallAsyncTask(endTripForApi, getActivity(),
                new EndTripApiCallResult(goOffline, endTripForApi));
        apiCallAsyncTask.execute(apiCallAsyncTask);


    }

    /**
     * Copies the fare into the end-trip request. Distance falls back to the stored trip distance
     * when the fare's distance is missing, zero or negative, so "0.00" sends the preference value
     * instead; a non-numeric distance throws from parseDouble. Cash received starts false, and
     * mileage is added only when one was entered.
     */
    private EndTripModel setEndTripModel(FareDetailModel fareDetail) {
        EndTripModel model = new EndTripModel();
        model.setAvgSpeed(fareDetail.getAvgSpeed());
        model.setDistanceFare(fareDetail.getDistanceFare());
        model.setDiscount(fareDetail.getDiscount());
        model.setDuration(fareDetail.getDuration());
        model.setTotal(fareDetail.getTotal());
        model.setCharges(fareDetail.getCharges());
        model.setTourId(fareDetail.getTourId());
        model.setWaitingTime(fareDetail.getWaitingTime());
        double distance = 0;

        if (fareDetail.getDistance() != null) {
            distance = Double.parseDouble(fareDetail.getDistance());
        }

        if (distance > 0) {
            model.setDistance(fareDetail.getDistance());
        } else {
            model.setDistance(appPreferenceManager.getTripDistance());
        }

        model.setCashReceived(false);

        if(!TextUtils.isEmpty(mileageValue)) {
            model.setMileage(mileageValue);
        }

        return model;
    }

    /**
     * Walks consecutive GPS points, summing distance and counting slow segments as waiting. For
     * each pair the gap is in seconds and speed in metres per second: 20 m over 10 s is 2 m/s,
     * below the threshold, so 10000 ms of waiting is added; 100 m over 10 s is 10 m/s and adds
     * nothing. Runs on the background thread of CalualateFareAndCreateCsvAsyncTask and logs every
     * segment.
     */
    private FareDetailModel calculateFareEndTrip(ArrayList<GpsModel> gpsList) {
        System.currentTimeMillis();
        double totalDistance = 0.0;
        long waitingTime = 0;

        String fileName = tourDetailModel.getTourId() + "_fare_details.txt";

        TourDetailModel.getTourDetailModel(tourDetailModel.getTourId());
        // At least two points are needed to form a segment; with zero or one, distance and waiting
        // stay 0.
        if (gpsList != null && !gpsList.isEmpty() && (gpsList.size() - 1) > 0) {
            for (int i = 0; i < gpsList.size() - 1; i++) {
                double distanceInMts = CommonUtils.distFrom(gpsList.get(i).getLat(), gpsList.get(i).getLng(),
                        gpsList.get(i + 1).getLat(), gpsList.get(i + 1).getLng());
                totalDistance = totalDistance + distanceInMts;
                // A zero time gap gives an infinite or NaN speed, and neither compares below the
                // threshold, so such a segment never counts as waiting.
                double time = (gpsList.get(i + 1).getLocationTime() - gpsList.get(i).getLocationTime());
                time = time / 1000;
                double speed = distanceInMts / time;

                // Segments slower than this speed count as waiting time
                if (speed < 4.444444) {
                    waitingTime += 1000 * time;
                }

                Logger.write(gpsList.get(i + 1).getLat() + "," + gpsList.get(i + 1).getLng() + ","
                        + gpsList.get(i + 1).getSpeed() + "," + gpsList.get(i + 1).getLocationTime() + ","
                        + distanceInMts + "," + speed + "," + time + "," + waitingTime);


            }
        }

        FareDetailModel fareDetailModelEndTrip = new FareDetailModel();
        fareDetailModelEndTrip.setTourId(tourDetailModel.getTourId());
        // Rental distance is the GPS sum in kilometres, so 1234.5 m becomes "1.23". Other tours
        // start from the server distance, or from the stored trip distance when the server's is
        // missing or "0".
        if (tourDetailModel.isRental()) {
            fareDetailModelEndTrip.setDistance("" + formatFigureToTwoPlacesDis(totalDistance / 1000));
        } else {
            if (tourDetailModel == null || tourDetailModel.getDistance() == null || (tourDetailModel.getDistance() != null && tourDetailModel.getDistance().equalsIgnoreCase("0"))) {
                try {
                    tourDetailModel.setDistance(appPreferenceManager.getTripDistance());
                } catch (Exception e) {
                    try {
                        tourDetailModel.setDistance(appPreferenceManager.getTripDistance());
                    } catch (Exception e1) {

                    }
                }
            }
            fareDetailModelEndTrip.setDistance("" + tourDetailModel.getDistance());
        }

        fareDetailModelEndTrip.setWaitingTime(waitingTime);
        // If charges and total parse, the distance is then replaced by the GPS sum for every tour
        // type; a null or non-numeric total throws before that line and the earlier distance
        // stays.
        try {
            fareDetailModelEndTrip.setCharges(tourDetailModel.getCharges());
            fareDetailModelEndTrip.setTotal(Double.parseDouble(tourDetailModel.getTotal()));
            fareDetailModelEndTrip.setDistance("" + formatFigureToTwoPlacesDis(totalDistance / 1000));
        } catch (Exception e) {

        }
        // Writes the resulting fare as JSON to a per-tour file under the app folder and to the
        // debug log.
        FileUtils.writeToFile("end trip fare api ;--->" + new Gson().toJson(fareDetailModelEndTrip), "/com.talleren", "end_trip" + fileName);
        Logger.debug("FARE DETAIL END TRIP MODEL " + new Gson().toJson(fareDetailModelEndTrip));
        return fareDetailModelEndTrip;
    }

    /**
     * The "00" pattern rounds to a whole number with at least two digits, using DecimalFormat's
     * default half-even rounding: 7.6 gives "08", 12.5 gives "12", 123.4 gives "123". US symbols
     * keep the output the same whatever the device locale.
     */
    public String formatFigureToTwoPlaces(double value) {
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new java.text.DecimalFormat("00",otherSymbols);

        return myFormatter.format(value);
    }

    /**
     * Formats with exactly two decimals and half-even rounding, independent of device locale:
     * 1.2345 gives "1.23" and 0.5 gives "0.50".
     */
    public String formatFigureToTwoPlacesDis(double value) {
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new java.text.DecimalFormat("0.00",otherSymbols);

        return myFormatter.format(value);
    }

    /**
     * Opens the cash collection screen with the tour's ids, passenger name, coordinates, booking
     * kind and the end-trip JSON, then clears the current tour, reloads the job and tells GPS
     * tracking the job is over. When on duty with a locally stored tour, tourDetailModel is
     * reloaded from storage before the invoice fields are read.
     */
    private void gotoCashCollectedActivity(String endTripFareJson) {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime", tourDetailModel.getDateTime());
        bundle.putString("tourId", tourDetailModel.getTourId());
        bundle.putString("userTourId", tourDetailModel.getUserTourId());
        bundle.putString("PASSENGER_FIRST_NAME", tourDetailModel.getFirstName());
        bundle.putString("PASSENGER_LAST_NAME", tourDetailModel.getLastName());
        bundle.putDouble("S_LAT", tourDetailModel.getSourceLatitude());
        bundle.putDouble("S_LNG", tourDetailModel.getSourceLongitude());
        bundle.putDouble("D_LAT", tourDetailModel.getDestinationLatitude());
        bundle.putDouble("D_LNG", tourDetailModel.getDestinationLongitude());
        bundle.putString("FARE_JSON", endTripFareJson);
        bundle.putBoolean("IS_RENTAL", tourDetailModel.isRental());
        bundle.putBoolean("IS_AIRPORT", tourDetailModel.isAirportBooking());

        // The end-trip JSON passed in already holds the server's whole-number amounts set by
        // EndTripApiCallResult.
        EndTripModel endTripModelForCashCollect = new Gson().fromJson(endTripFareJson, EndTripModel.class);

        TripInvoiceModel tripInvoiceModelSave = new TripInvoiceModel();

        String tourId = TourDetailModel.getCurrentTourId();
        if(appPreferenceManager.getDriverOnDutyStatus() && tourId!=null) {
            tourDetailModel =  TourDetailModel.getTourDetailModel(tourId);
        }
        tripInvoiceModelSave.setTourId(tourDetailModel.getTourId());
        tripInvoiceModelSave.setFirstName(tourDetailModel.getFirstName());
        tripInvoiceModelSave.setLastName(tourDetailModel.getLastName());
        tripInvoiceModelSave.setPhoneNo(tourDetailModel.getPhone());
        tripInvoiceModelSave.setPhotoUrl("");
        tripInvoiceModelSave.setSourceAddress(tourDetailModel.getSourceAddress());
        tripInvoiceModelSave.setDestinationAddress(tourDetailModel.getDestinationAddress());
        tripInvoiceModelSave.setTotal(endTripModelForCashCollect.getTotal());

        Gson gson = new Gson();
        UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);

        tripInvoiceModelSave.setCarTypeId(userModel.getCarModel().getCarTpeId());

        goToActivity(getActivity(), CashCollectActivity.class, bundle);
        tourDetailModel = null;
        callCurrentJobsApi(true);
        rltItemMapInfoWindow.setVisibility(View.GONE);
        sendGpsStatusTrackingBroadcast(false);

    }

    /**
     * Uploads the CSV as the multipart field "fileName"; CsvUploadApiCallResult then deletes it
     * and continues to the end-trip API. If the file is missing nothing is sent and the flow stops
     * here, so callers check for the file first.
     */
    private void uploadCsvFile(String localPath, final FareDetailModel endTripFareDetailModel, final boolean goOffline) {
        File csvFile = new File(localPath);
        if (csvFile.exists()) {
            FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask();
            fileUploadAsyncTask.setDelegate(new CsvUploadApiCallResult(endTripFareDetailModel, goOffline));

            fileUploadAsyncTask.addFilePart("fileName", localPath);
            fileUploadAsyncTask.setActivity(getActivity());
            fileUploadAsyncTask.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_UPLOAD_URL);
            fileUploadAsyncTask.execute(fileUploadAsyncTask);
        }
    }

    /**
     * Opens the standard invoice screen flagged as offline, passing a TripInvoiceModel built from
     * the tour and the given fare as JSON together with the trip ids, coordinates and passenger
     * name. Afterwards it clears the map, drops the tour, reloads the job and switches GPS
     * tracking off.
     */
    private void gotoTourInvoiceActivityInOfflineMode(FareDetailModel fareDetail) {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime", tourDetailModel.getDateTime());
        bundle.putString("tourId", tourDetailModel.getTourId());
        bundle.putString("userTourId", tourDetailModel.getUserTourId());
        bundle.putDouble("S_LAT", tourDetailModel.getSourceLatitude());
        bundle.putDouble("S_LNG", tourDetailModel.getSourceLongitude());
        bundle.putDouble("D_LAT", tourDetailModel.getDestinationLatitude());
        bundle.putDouble("D_LNG", tourDetailModel.getDestinationLongitude());
        bundle.putBoolean("IS_OFFLINE", true);
        bundle.putString("PASSENGER_FIRST_NAME", tourDetailModel.getFirstName());
        bundle.putString("PASSENGER_LAST_NAME", tourDetailModel.getLastName());

        TripInvoiceModel tripInvoiceModelSave = new TripInvoiceModel();
        tripInvoiceModelSave.setTourId(tourDetailModel.getTourId());
        tripInvoiceModelSave.setFirstName(tourDetailModel.getFirstName());
        tripInvoiceModelSave.setLastName(tourDetailModel.getLastName());
        tripInvoiceModelSave.setPhoneNo(tourDetailModel.getPhone());
        tripInvoiceModelSave.setPhotoUrl("");
        tripInvoiceModelSave.setSourceAddress(tourDetailModel.getSourceAddress());
        tripInvoiceModelSave.setDestinationAddress(tourDetailModel.getDestinationAddress());
        tripInvoiceModelSave.setTotal(fareDetail.getTotal());
        tripInvoiceModelSave.setAdditionalCharges(fareDetail.getAdditionalCharges());
        tripInvoiceModelSave.setBaseFare(fareDetail.getBaseFare());
        tripInvoiceModelSave.setPerMileFare(fareDetail.getPerKmFare());
        tripInvoiceModelSave.setPerMinuteFare(fareDetail.getPerMinuteFare());
        tripInvoiceModelSave.setDiscount(fareDetail.getDiscount());
        tripInvoiceModelSave.setDuration(fareDetail.getDuration());
        tripInvoiceModelSave.setDistance(fareDetail.getDistance());
        tripInvoiceModelSave.setAvgSpeed(fareDetail.getAvgSpeed());
        tripInvoiceModelSave.setSubTotal(fareDetail.getSubTotal());

        Gson gson = new Gson();
        UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);

        tripInvoiceModelSave.setCarTypeId(userModel.getCarModel().getCarTpeId());

        bundle.putString("TRIP_INVOICE_DATA", new Gson().toJson(tripInvoiceModelSave));

        goToActivity(getActivity(), JobHistoryInvoiceActivity.class, bundle);
        setCurrentLocationMarker(ApplicationController.VALID_LAST_LAT, ApplicationController.VALID_LAST_LNG);
        mapCurrentBooking.clear();
        tourDetailModel = null;
        callCurrentJobsApi(true);
        sendGpsStatusTrackingBroadcast(false);
    }

    /**
     * Reached when the driver confirms the tour_ended dialog; opens the rental, airport or
     * standard invoice screen by booking kind, then clears the tour, reloads and switches GPS
     * tracking off. Nothing happens if the tour is already gone.
     */
    private void gotoTourInvoiceActivity() {
        Bundle bundle = new Bundle();
        if (tourDetailModel != null) {
            bundle.putString("tripDateTime", tourDetailModel.getDateTime());
            bundle.putString("tourId", tourDetailModel.getTourId());
            bundle.putString("userTourId", tourDetailModel.getUserTourId());
            bundle.putString("PASSENGER_FIRST_NAME", tourDetailModel.getFirstName());
            bundle.putString("PASSENGER_LAST_NAME", tourDetailModel.getLastName());
            bundle.putDouble("S_LAT", tourDetailModel.getSourceLatitude());
            bundle.putDouble("S_LNG", tourDetailModel.getSourceLongitude());
            bundle.putDouble("D_LAT", tourDetailModel.getDestinationLatitude());
            bundle.putDouble("D_LNG", tourDetailModel.getDestinationLongitude());

            if (tourDetailModel.isRental()) {
                goToActivity(getActivity(), RentalJobHistoryInvoiceActivity.class, bundle);
            } else if(tourDetailModel.isAirportBooking()) {
                goToActivity(getActivity(), AirportDriverInvoiceActivity.class, bundle);
            } else {
                goToActivity(getActivity(), JobHistoryInvoiceActivity.class, bundle);
            }
            tourDetailModel = null;
            callCurrentJobsApi(true);
            sendGpsStatusTrackingBroadcast(false);
        }

    }

    /**
     * Tells the GPS tracking side whether a job is in progress: true when a trip starts or a
     * started job is loaded, false when a trip ends or is handed to invoicing.
     */
    private void sendGpsStatusTrackingBroadcast(boolean isJobStarted) {
        Logger.debug("GPS status tracking broadcast---->");
        Intent intent = new Intent();
        intent.putExtra("IS_JOB_STARTED", isJobStarted);
        intent.setAction("com.talleren.driver.GpsStatusTrackingBroadcast");
        getActivity().sendBroadcast(intent);
    }

    public void callRouteApi() {

    }

    /**
     * Removes the child map fragment during view teardown; any exception from the transaction is
     * swallowed.
     */
    public void removeMapFragment() {
        try {
            SupportMapFragment fragment = ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapView));
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment)
                        .commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Places the pickup marker and centres on it. If the map is not ready it retries through
     * PostMapDelayed after 2 s, again and again until it is. The camera listener installed here
     * with isToVisible true opens the trip panel once the camera moves, and the marker listener
     * decides what taps do.
     */
    private void setCurrentLocationMarker(Double latitude, Double longitude) {

        if (mapCurrentBooking == null) {
            new Handler().postDelayed(new PostMapDelayed(latitude, longitude), 2000);
        } else {

            LatLng latLng = new LatLng(latitude, longitude);
            if (latitude != null && longitude != null) {

                // The old pickup marker is removed so only one exists at a time.
                if (pickUpMarker != null) {
                    pickUpMarker.remove();
                }

                pickUpMarker = mapCurrentBooking
                        .addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
                // Resets marker taps to normal handling, undoing any ignore mode set by
                // InfoWindowOutSideOnTouchListener.
                mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(false));

                mapCurrentBooking.animateCamera(CameraUpdateFactory.zoomOut());

                animateCameraOnMarker(latLng);

                mapCurrentBooking.setOnCameraChangeListener(new MapCameraChangeListener(true));
                pickUpMarker.showInfoWindow();

            }
        }

    }

    /**
     * Animates to the given point at zoom 18 with north up.
     */
    private void animateCameraOnMarker(LatLng currentPosition) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(currentPosition)
                .zoom(18f).bearing(0).build();

        mapCurrentBooking.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void clearNotifications() {
        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Shows one info dialog at a time, dismissing any earlier one first. The action string comes
     * back to DialogDelegate when the driver confirms, and isCancel sets whether the dialog can be
     * dismissed without confirming.
     */
    private void showDialog(String msg, final String action, boolean isCancel) {
        dismissEarlierDialog();

        commonInfoDialog = new CommonInfoDialog(getActivity(), getActivity().getResources().getString(R.string.ok), msg, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancel);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
    }

    /**
     * Sends the on-the-way request with the tour id and entered mileage; the reply goes to
     * OnTheWayTripApiCallResult.
     */
    private void callOnTheWayTripApi() {
        if (tourDetailModel == null) {
            showNoCurrentTourFoundAlert();
        } else {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverOnTheWayTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), mileageValue, new OnTheWayTripApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Plays the activity's alert once per fragment instance, stopping any current sound first.
     */
    public void playAlert() {
        if (!isSoundPlayed) {
            ((DriverMenuActivity) getActivity()).stopMediaPlayer();
            ((DriverMenuActivity) getActivity()).playAlert(false);
        }
    }

    private void stopMediaPlayer() {
        if ((DriverMenuActivity) getActivity() != null) {
            ((DriverMenuActivity) getActivity()).stopMediaPlayer();
        }
    }

    /**
     * Re-arms itself for another 30 s, then, if a tour id is stored and the socket is
     * disconnected, reloads the job without a progress dialog so status changes still reach the
     * screen while pushes are unavailable.
     */
    private void checkSocketForCurrentJobs() {
        resetSocketCheckHandler();

        if (getActivity() != null && !TextUtils.isEmpty(appPreferenceManager.getTourId())) {
            SocketHelper socketHelper = SocketHelper.getInstance(getActivity());
            if (!socketHelper.isConnected()) {
                callCurrentJobsApi(false);
            }
        }
    }

    /**
     * Removing before posting keeps a single pending run, so repeated calls do not stack several
     * loops.
     */
    private void resetSocketCheckHandler() {
        if (mSocketCheckHandler != null) {
            mSocketCheckHandler.removeCallbacks(setSocketCheckRunnable);
            mSocketCheckHandler.postDelayed(setSocketCheckRunnable, 30000);
        }
    }

    private void removeETAHandler() {
        if (mSocketCheckHandler != null) {
            mSocketCheckHandler.removeCallbacks(setSocketCheckRunnable);
        }
    }

    /**
     * Shows the rental package terms of the current tour in a non-cancelable dialog;
     * tourDetailModel must be set, which PackageInfoClickListener checks before calling.
     */
    public void showPackageInfo() {
        RentalPackageDetailModel packageDetailModel = new RentalPackageDetailModel();
        RentalPackageDetailResponseModel model = new RentalPackageDetailResponseModel();

        packageDetailModel
                .setRentalAdditionalKilometerCharges("" + tourDetailModel.getRentalAdditionalKilometerCharges());
        packageDetailModel.setRentalAdditionalMinuteCharges("" + tourDetailModel.getRentalAdditionalMinuteCharges());
        packageDetailModel.setRentalHours("" + tourDetailModel.getRentalHours());
        packageDetailModel.setRentalKilometer("" + tourDetailModel.getRentalKilometer());
        packageDetailModel.setRentalCharges("" + tourDetailModel.getRentalCharges());
        packageDetailModel.setCarTypeId("" + tourDetailModel.getCarTypeId());
        model.setRentalFareDetails(packageDetailModel);

        PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, model);
        packageInfoDialog.show();
        packageInfoDialog.setCancelable(false);
    }

    /**
     * Labels the charges as a rental package and, when both hours and kilometres are present,
     * shows the duration over the kilometre allowance; otherwise the previous text stays.
     */
    private void setRentalPackageValue() {
        txtCharges.setText(Html.fromHtml(activity.getString(R.string.title_package) + "<font color=\"#ff0000\"> <br>(" + activity.getResources().getString(R.string.package_rental) + ")</font>"));
        String rentalHours = tourDetailModel.getRentalHours();
        String rentalKM = tourDetailModel.getRentalKilometer();

        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtRentalChargesValue.setText(DateUtils.calculateRentalDuration(rentalHours, activity) + "\n"
                    + String.format(activity.getString(R.string.format_hours_km), rentalKM));
        }
    }

    /**
     * Picks which rental timer shows, for rental tours only. Free waiting left during arrived &
     * waiting counts that down; otherwise positive package time before expiry counts the package
     * down; anything else shows overtime counting up with the extend button. Each branch first
     * clears the overtime handler and both countdowns so only one timer runs at a time.
     */
    private void manageRentalPackageTimer(TourDetailModel tour) {
        if (tour.isRental()) {
            long remainingTime = tour.getRemainingTime();
            long freeWaitingTime = tour.getFreeWaitingTime();

            if (freeWaitingTime > 0 && tour.getStatus().equalsIgnoreCase("arrived & waiting")) {
                removeExtendedRentalHandler();
                removeAllTimers();
                btnExtendTime.setVisibility(View.GONE);
                txtExpiryTitle.setText(activity.getString(R.string.msg_free_waiting_time));
                rltLayoutExtendPackage.setVisibility(View.VISIBLE);

                startFreeWaitingTimeCountDownTimer(freeWaitingTime);

            } else if (remainingTime > 0 && !isExpireTimerStarted) {
                removeExtendedRentalHandler();
                removeAllTimers();
                btnExtendTime.setVisibility(View.GONE);
                txtExpiryTitle.setText(activity.getString(R.string.msg_rental_end));
                rltLayoutExtendPackage.setVisibility(View.VISIBLE);
                startPackageCountDownTimer(remainingTime);

            } else {
                removeExtendedRentalHandler();
                removeAllTimers();
                callRentalPackageExpireHandler();
                txtExpiryTitle.setText(activity.getString(R.string.msg_rental_expire));
                // Overtime is shown from the magnitude of the remaining time, which is negative or
                // zero on the first entry and positive on later overtime ticks.
                txtRentalTime.setText(DateUtils.calculateTripDurationForInvoice(Math.abs(remainingTime)));
                rltLayoutExtendPackage.setVisibility(View.VISIBLE);
                btnExtendTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Schedules the next overtime step one second ahead.
     */
    private void callRentalPackageExpireHandler() {
        if (rentalPackageExpireHandler != null) {
            rentalPackageExpireHandler.postDelayed(setExtendedRentalTime, 1000);
        }
    }

    /**
     * Package countdown ticks once a second; the free-waiting timer is cancelled so the two do not
     * both write the time label.
     */
    private void startPackageCountDownTimer(long timeInMillis) {
        if (freeWaitingCountDownTimer != null) {
            freeWaitingCountDownTimer.cancel();
        }

        rentalPackageCountDownTimer = new RentalPackageCountDownTimer(timeInMillis, 1000);
        rentalPackageCountDownTimer.start();
    }

    /**
     * Free-waiting countdown ticks every 100 ms; the package timer is cancelled for the same
     * reason.
     */
    private void startFreeWaitingTimeCountDownTimer(long timeInMillis) {
        if (rentalPackageCountDownTimer != null) {
            rentalPackageCountDownTimer.cancel();
        }

        freeWaitingCountDownTimer = new FreeWaitingCountDownTimer(timeInMillis, 100);
        freeWaitingCountDownTimer.start();
    }

    /**
     * The extension dialog reports back through ExtendedTimeDialogDelegate and cannot be dismissed
     * without a choice.
     */
    private void showExtendTimeDialog() {
        RentalExtendedTimeDialog rentalExtendedTimeDialog = new RentalExtendedTimeDialog(activity,
                new ExtendedTimeDialogDelegate());
        rentalExtendedTimeDialog.show();
        rentalExtendedTimeDialog.setCancelable(false);
    }

    public void callExtendedPackageApi(String tourID, String timeInMinutes) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getExtendedPackageApiTask(tourID, timeInMinutes, activity,
                new ExtendedApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Stops only the overtime loop; the countdown timers are cancelled separately by
     * removeAllTimers.
     */
    private void removeExtendedRentalHandler() {
        if (rentalPackageExpireHandler != null) {
            rentalPackageExpireHandler.removeCallbacks(setExtendedRentalTime);
        }
    }

    private void hideExtendedTimerView() {
        if (rltLayoutExtendPackage != null) {
            rltLayoutExtendPackage.setVisibility(View.GONE);
        }
        removeExtendedRentalHandler();
    }

    private void removeAllTimers() {
        if (rentalPackageCountDownTimer != null) {
            rentalPackageCountDownTimer.cancel();
        }

        if (freeWaitingCountDownTimer != null) {
            freeWaitingCountDownTimer.cancel();
        }
    }

    /**
     * startTrip is forwarded to the dialog; the entered value returns through
     * MileageDialogDelegate, which acts on mileageTripStatus.
     */
    private void showMileageDialog(boolean startTrip) {
        driverInputMileageDialog = new DriverInputMileageDialog(activity, startTrip, new MileageDialogDelegate());
        driverInputMileageDialog.setCancelable(false);
        driverInputMileageDialog.show();
    }

    /**
     * Reports the driver's arrival for the shift with the entered mileage; no tour is involved.
     */
    private void callDriverArrivedApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.driverArrivedApiTask(activity,
                mileageValue, new DriverArrivedApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private void setMenuTitle() {
        if (activity instanceof DriverMenuActivity) {
            activity.setMenuTitle(0, activity.getResources().getString(R.string.current_jobs));
        }
    }

    /**
     * Sends the entered mileage with the logout request; LogOutApiCallResult completes the logout.
     */
    private void callLogoutApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getLogoutApiTask(mileageValue, "1", getActivity(),
                new LogOutApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Clears all preferences but keeps the user's email in the bundle given to the login screen.
     */
    private void logout() {
        displayToastMessage(activity.getResources().getString(R.string.logout_successful));
        Gson gson = new Gson();
        Bundle bundle = new Bundle();
        UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
        if (userModel != null) {
            if (userModel.getEmail() != null) {
                bundle.putString("email", userModel.getEmail());
            }
        }
        appPreferenceManager.clearAllData();
        switchToActivity(getActivity(), LoginActivity.class, bundle);
    }

    private void hideDestinationFields() {
        if(txtDestinationLabel!=null && txtDestinationValue!=null && imgDestinationDivider!=null) {
            txtDestinationLabel.setVisibility(View.GONE);
            txtDestinationValue.setVisibility(View.GONE);
            imgDestinationDivider.setVisibility(View.GONE);
        }
    }

    private void showChangePickup(boolean set) {
        if (set) {
            btnChangePickup.setVisibility(View.VISIBLE);
        } else {
            btnChangePickup.setVisibility(View.GONE);
        }
    }

    private void showChangeDestination(boolean set) {
        if (set) {
            btnChangeDestination.setVisibility(View.VISIBLE);
        } else {
            btnChangeDestination.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the change request from the picked point and the driver's position. Returns null when
     * no driver position is found (either coordinate null, or both exactly 0) or the tour id is
     * empty; a single zero coordinate still passes. tourDetailModel must be non-null.
     */
    private ChangePickUpDestinationRequestModel getChangePickUpDestinationRequestModel(double latitude, double longitude, String address){
        ChangePickUpDestinationRequestModel changePickUpDestinationRequestModel = null;

        getLastValidLatLong();
        if(validLatitude != null && validLongitude != null && (validLatitude != 0.0 || validLongitude!= 0.0)){
            String tourId = tourDetailModel.getTourId();
            if(!TextUtils.isEmpty(tourId)) {
                changePickUpDestinationRequestModel = new ChangePickUpDestinationRequestModel();
                changePickUpDestinationRequestModel.setDriverCurrentLatitude(validLatitude);
                changePickUpDestinationRequestModel.setDriverCurrentLongitude(validLongitude);
                changePickUpDestinationRequestModel.setTourId(tourId);
                changePickUpDestinationRequestModel.setSource(isSource);
                changePickUpDestinationRequestModel.setApiLatitude(latitude);
                changePickUpDestinationRequestModel.setApiLongitude(longitude);
                changePickUpDestinationRequestModel.setApiAddress(address);
            }
        }

        return changePickUpDestinationRequestModel;
    }

    /**
     * A null request sends nothing; the running task is kept in a field.
     */
    private void callChangePickupDestinationApi(ChangePickUpDestinationRequestModel changePickUpDestinationRequestModel){
        if (changePickUpDestinationRequestModel != null) {
            apiCallChangePickupDestinationAsyncTask =  AsyncTaskForRequest.changePickUpDestinationApi(changePickUpDestinationRequestModel,activity,
                    new ChangePickUpDestinationApiCallResult());
            apiCallChangePickupDestinationAsyncTask.execute(apiCallChangePickupDestinationAsyncTask);
        }
    }

    /**
     * Both the change id and the status must be non-empty, or no request is sent.
     */
    private void callAcceptRejectChangePickupDestinationApi(String changePickUpDestinationId, String status){
        if(!TextUtils.isEmpty(changePickUpDestinationId) && !TextUtils.isEmpty(status)){
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getAcceptRejectPickupDestinationApiTask(activity, changePickUpDestinationId,status,new AcceptRejectChangePickUpDestinationApiCallResult(status));
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Prefers the app-wide last valid fix; if either coordinate is missing or 0 it asks
     * GPSTracker, then the map's my-location dot. If all of these fail the fields keep the app
     * values, which may be null or 0.
     */
    private void getLastValidLatLong(){
        validLatitude = ApplicationController.VALID_LAST_LAT;
        validLongitude = ApplicationController.VALID_LAST_LNG;

        if(validLatitude == null || validLongitude == null|| validLatitude == 0.0  || validLongitude == 0.0 ){
            Location location = new GPSTracker(getActivity()).getLocation();

            if(location !=null){
                validLatitude = location.getLatitude();
                validLongitude = location.getLongitude();
            } else if(mapCurrentBooking!=null && mapCurrentBooking.getMyLocation() != null){
                validLatitude = mapCurrentBooking.getMyLocation().getLatitude();
                validLongitude = mapCurrentBooking.getMyLocation().getLongitude();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
            commonMessageDialog.dismiss();
        }
    }

    private void showDestinationFields() {
        if(txtDestinationLabel!=null && txtDestinationValue!=null && imgDestinationDivider!=null) {
            txtDestinationLabel.setVisibility(View.VISIBLE);
            txtDestinationValue.setVisibility(View.VISIBLE);
            imgDestinationDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the tour's status and startTrip to the reason dialog; the chosen reason and mileage
     * come back through CancelTripDelegate. Nothing opens without a tour.
     */
    private void showCancelTripDialog(boolean startTrip) {
        if(tourDetailModel!=null) {
            cancelTripDialog = new CancelTripDialog(activity, tourDetailModel.getStatus(), startTrip, new CancelTripDelegate());
            cancelTripDialog.setCancelable(false);
            cancelTripDialog.show();
        }
    }

    private void callCancelTripWithReasonApi(String reasonId) {
        if (tourDetailModel!=null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                    .getDriverCancelTripWithReasonApiAsyncTask(getActivity(), tourDetailModel.getTourId(), mileageValue, reasonId, new CancelTaskWithReasonApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Sets the picker flag before launching so the onResume after the picker returns skips its
     * reload; request code 1020 routes the result to onActivityResult. Any launch error is
     * swallowed with the flag left set.
     */
    private void goToGoogleLocationSelection(){
        try{
            isPickupDestinationLocationSelected = true;
            Intent mapIntent = new Intent(activity, SelectGoogleMapLocationActivity.class);
            mapIntent.putExtra("IS_DESTINATION",!isSource);
            startActivityForResult(mapIntent, 1020);
        } catch(Exception e){

        }
    }

    /**
     * Handles the picker's result: a non-empty address with non-zero latitude and longitude sends
     * a change request; every other outcome, including result code 2 and cancel, only clears the
     * picker flag after its delay. The flag is also cleared when the request cannot be built, and
     * otherwise by ChangePickUpDestinationApiCallResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1020){
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(resultCode == Activity.RESULT_OK){
                if(data!=null) {
                    // A coordinate of exactly 0 is treated as no selection.
                    double latitude = data.getDoubleExtra("latitude", 0.0);
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    String address = data.getStringExtra("ADDRESS");

                    if (!TextUtils.isEmpty(address) && latitude != 0.0 && longitude != 0.0) {
                        ChangePickUpDestinationRequestModel changePickUpDestinationRequestModel = getChangePickUpDestinationRequestModel(latitude, longitude, address);
                        callChangePickupDestinationApi(changePickUpDestinationRequestModel);
                        if (changePickUpDestinationRequestModel == null) {
                            resetChangePickupDestinationFlags();
                        }
                    } else {
                        resetChangePickupDestinationFlags();
                    }
                } else {
                    resetChangePickupDestinationFlags();
                }
            } else if (resultCode == 2) {
                resetChangePickupDestinationFlags();
            } else if(resultCode == Activity.RESULT_CANCELED){
                resetChangePickupDestinationFlags();
            }

        }
    }

    /**
     * Clears the picker flag 1.5 s later rather than at once; onActivityResult runs before
     * onResume, so an immediate clear would let that resume reload and reset the screen.
     */
    private void resetChangePickupDestinationFlags(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isPickupDestinationLocationSelected = false;
            }
        },1500);
    }

    /**
     * Shows the server's proposed change in a popup that must be answered; the answer goes to
     * MultipleDialogDelegate.
     */
    private void showChangePickupDestinationPopupDialog(ChangePickupDestinationResponseModel changePickup){

        changePickupDestinationConfirmDialog = new ChangePickupDestinationConfirmDialog(activity, changePickup, new MultipleDialogDelegate(changePickup));

        changePickupDestinationConfirmDialog.setCancelable(false);
        changePickupDestinationConfirmDialog.show();
    }

    /**
     * Receives the driver's answer on a change popup and forwards the change id with the chosen
     * action type as the accept or reject status; an empty action sends nothing.
     */
    private class MultipleDialogDelegate implements CommunicationInterfaceBoth {
        ChangePickupDestinationResponseModel changePickupDestinationResponseModel;

        public MultipleDialogDelegate(ChangePickupDestinationResponseModel changePickup) {
            changePickupDestinationResponseModel = changePickup;
        }

        @Override
        public void setCommunication(String msg, String actionType) {
            if (changePickupDestinationResponseModel != null && !TextUtils.isEmpty(actionType)) {
                callAcceptRejectChangePickupDestinationApi(changePickupDestinationResponseModel.getChangePickupDestinationId(), actionType);
            }
        }
    }

    /**
     * Maps the confirmed tag to the next step: start, on the way, waiting and end ask for mileage
     * first; refuse cancels directly; cancel opens the reason dialog; accept calls the accept API,
     * or reports the trip as taken when tourDetailModel is null, as after the expiry countdown
     * finishes; the change tags open the picker. Exceptions from any step are swallowed.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String msg) {
            try {
                if (msg.equalsIgnoreCase(TRIP_END)) {
                    clearNotifications();
                    showMileageDialog(false);
                } else if (msg.equalsIgnoreCase(TRIP_REFUSE)) {
                    clearNotifications();
                    callCancelTripApi();
                } else if (msg.equalsIgnoreCase(TRIP_START)) {
                    clearNotifications();
                    showMileageDialog(true);
                } else if (msg.equalsIgnoreCase(TRIP_CANCEL)) {
                    clearNotifications();
                    showCancelTripDialog(false);
                } else if (msg.equalsIgnoreCase(TRIP_WAITING)) {
                    showMileageDialog(false);
                } else if (msg.equalsIgnoreCase(TRIP_ON_THE_WAY)) {
                    showMileageDialog(true);
                } else if (msg.equalsIgnoreCase(TRIP_ACCEPT)) {
                    if (tourDetailModel == null) {
                        showDialog(getActivity().getResources().getString(R.string.trip_assigned_to_another_driver), "trip_expired", false);
                    } else {
                        clearNotifications();
                        callAcceptTripApi();
                    }
                } else if(msg.equalsIgnoreCase(CHANGE_PICKUP)){
                    if(tourDetailModel != null){
                        isSource = true;
                        goToGoogleLocationSelection();
                    }


                } else if(msg.equalsIgnoreCase(CHANGE_DESTINATION)){
                    if(tourDetailModel != null){
                        isSource = false;
                        goToGoogleLocationSelection();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Carries the coordinates for a retried setCurrentLocationMarker.
     */
    private class PostMapDelayed implements Runnable {
        private double latitue;
        private double longitude;

        public PostMapDelayed(double latitute, double longitude) {
            super();
            this.latitue = latitute;
            this.longitude = longitude;
        }

        @Override
        public void run() {
            setCurrentLocationMarker(latitue, longitude);
        }
    }

    /**
     * Like every action button here, it records its status in mileageTripStatus, silences the
     * alert and asks for confirmation; the tag given to the dialog is what
     * DialogCommunicationDelegate receives.
     */
    private class ArrivedWaitingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mileageTripStatus = "arrived & waiting";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_waiting_msg),
                    TRIP_WAITING, dialogCommunicationDelegate);

            commonMessageDialog.show();
        }

    }

    /**
     * Refusing goes through TRIP_REFUSE, so after confirmation the cancel API runs directly,
     * without mileage or reason.
     */
    private class RejectTripButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mileageTripStatus = "cancelled by driver";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_action_msg)
                    .replace("action", getActivity().getResources().getString(R.string.refuse)),
                    TRIP_REFUSE, dialogCommunicationDelegate);
            commonMessageDialog.show();
        }

    }

    /**
     * Confirmation leads to the start-trip mileage dialog and then callStartTripApi.
     */
    private class StartButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mileageTripStatus = "started";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_start_msg),
                    TRIP_START, dialogCommunicationDelegate);
            commonMessageDialog.show();
        }

    }

    /**
     * Ending needs a network connection; without one only an info dialog appears and no
     * confirmation is offered.
     */
    private class EndTripButtonOnClickListener implements View.OnClickListener {
        private boolean isGoOffline;

        public EndTripButtonOnClickListener(boolean isGoOffline) {
            this.isGoOffline = isGoOffline;
        }

        @Override
        public void onClick(View view) {
            mileageTripStatus = "ended";
            stopMediaPlayer();
            if (!isNetworkAvailable(getActivity())) {
                showDialog(getActivity().getString(R.string.internet_connection), "", true);
            } else {
                commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                        getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_action_msg)
                        .replace("action", getActivity().getResources().getString(R.string.end)),
                        TRIP_END, dialogCommunicationDelegate);
                commonMessageDialog.show();
            }
        }

    }

    /**
     * Reloads the job when the driver confirms the alert.
     */
    private class CancelTaskOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi(true);
        }

    }

    /**
     * Shared by the after-accept, waiting and on-the-way cancel buttons; confirmation opens the
     * reason dialog.
     */
    private class CancelTripButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mileageTripStatus = "cancelled by driver";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_action_msg)
                    .replace("action", getActivity().getResources().getString(R.string.cancel)),
                    TRIP_CANCEL, dialogCommunicationDelegate);
            commonMessageDialog.show();
        }

    }

    /**
     * Accepting has no mileage step; confirmation goes straight to callAcceptTripApi.
     */
    private class AcceptButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.trip_action_msg)
                    .replace("action", getActivity().getResources().getString(R.string.accept_)),
                    TRIP_ACCEPT, dialogCommunicationDelegate);
            commonMessageDialog.show();
        }

    }

    private class AcceptTourNoTourFoundErrorOnOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi(true);

        }

    }

    /**
     * Accepts on OK, or reports the trip as given to another driver when the job is already gone.
     */
    private class AcceptTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            if (tourDetailModel == null) {
                showDialog(getActivity().getResources().getString(R.string.trip_assigned_to_another_driver), "trip_expired", true);
            } else {
                clearNotifications();
                callAcceptTripApi();
            }
        }

    }

    /**
     * Touches on the info panel hide it unless the expiry countdown is running. It then tests
     * whether the touch, shifted by 50 dp on each axis, falls in a 58.3 by 66.6 dp box starting at
     * the pickup marker's screen point; if so the marker listener is replaced by one that treats
     * the next pickup tap in ignore mode. Returning false leaves the touch unconsumed.
     */
    private class InfoWindowOutSideOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isTimerRunning) {
                ibtnLeft.setClickable(true);
                activity.setMenuSlide(true);
                rltItemMapInfoWindow.setVisibility(View.GONE);

                if (pickUpMarker != null) {

                    Projection projection = mapCurrentBooking.getProjection();
                    LatLng markerLocation = pickUpMarker.getPosition();
                    Point screenPosition = projection.toScreenLocation(markerLocation);

                    int minimumX = screenPosition.x;
                    int minimumY = screenPosition.y;

                    int maximumx = screenPosition.x + (int) CommonUtils.dpTopx(58.3f, getActivity());
                    int maximumy = screenPosition.y + (int) CommonUtils.dpTopx(66.6f, getActivity());

                    int x = (int) (event.getX() + CommonUtils.dpTopx(50f, getActivity()));
                    int y = (int) (event.getY() + CommonUtils.dpTopx(50f, getActivity()));

                    if ((x >= minimumX && x <= maximumx) && (y >= minimumY && y <= maximumy)) {
                        mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(true));
                    }

                }
            }
            return false;
        }


    }

    /**
     * Consumes every touch on the content view so it goes no further.
     */
    private class ContentViewOnTouchListner implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }

    }

    /**
     * Acts on the action tag of a confirmed info dialog: tour_ended opens the invoice, four other
     * tags reload the job, and any other tag, including an empty one, does nothing.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String msg) {
            if (msg.equalsIgnoreCase("cancel_trip")) {
                callCurrentJobsApi(true);
            } else if (msg.equalsIgnoreCase("trip_expired")) {
                callCurrentJobsApi(true);
            } else if (msg.equalsIgnoreCase("fetch_fare_data")) {
                callCurrentJobsApi(true);
            } else if (msg.equalsIgnoreCase("no_active_trip")) {
                callCurrentJobsApi(true);
            } else if (msg.equalsIgnoreCase("tour_ended")) {
                gotoTourInvoiceActivity();
            }
        }

    }

    /**
     * Handles the plain cancel reply. The parser's alert listener is set only for this parse, so
     * alerts it raises reload the job on OK. Any parsed message clears the pickup marker, panel
     * and tour; only a success type also stops the rental timers, clears the stored tour id, saves
     * mileage and closes the mileage dialog before showing the cancel_trip dialog, whose OK
     * reloads.
     */
    private class CancelTaskApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            // A response containing an HTML page header is treated as a failure and only shows a
            // toast.
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                MessageModel messageModel = responseParser.getSuccessModel(response);
                responseParser.setAlertDialogListener(null);
                if (messageModel != null) {
                    pickUpMarker.remove();
                    rltItemMapInfoWindow.setVisibility(View.GONE);
                    tourDetailModel = null;
                    if (messageModel.getType().equalsIgnoreCase("success")) {
                        removeAllTimers();
                        removeExtendedRentalHandler();
                        hideExtendedTimerView();
                        appPreferenceManager.setTourId("");
                        if(!TextUtils.isEmpty(mileageValue)) {
                            DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                        }
                        if(driverInputMileageDialog!=null) {
                            driverInputMileageDialog.hideKeyboard();
                            driverInputMileageDialog.dismiss();
                        }
                        showDialog(responseParser.getMessage(messageModel), "cancel_trip",	false);
                    }
                }
            }
        }
    }

    /**
     * Same handling as the plain cancel reply, except on success it closes the reason dialog
     * instead of the mileage dialog.
     */
    private class CancelTaskWithReasonApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                MessageModel messageModel = responseParser.getSuccessModel(response);
                responseParser.setAlertDialogListener(null);
                if (messageModel != null) {
                    pickUpMarker.remove();
                    rltItemMapInfoWindow.setVisibility(View.GONE);
                    tourDetailModel = null;
                    if (messageModel.getType().equalsIgnoreCase("success")) {
                        removeAllTimers();
                        removeExtendedRentalHandler();
                        hideExtendedTimerView();
                        appPreferenceManager.setTourId("");
                        if(!TextUtils.isEmpty(mileageValue)) {
                            DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                        }
                        if(cancelTripDialog!=null) {
                            cancelTripDialog.hideKeyboard();
                            cancelTripDialog.dismiss();
                        }
                        showDialog(responseParser.getMessage(messageModel), "cancel_trip", false);
                    }
                }
            }
        }
    }

    /**
     * Reloads the job when the driver confirms a parser alert.
     */
    private class TaskAlertOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi(true);
        }
    }

    /**
     * Runs the plain cancel request on OK.
     */
    private class CancelTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callCancelTripApi();
        }
    }

    /**
     * Opens the panel once per listener: the first camera change after it is set redraws the tour
     * with the current isFocusOnPassengerMarker and then resets that flag to true; later changes
     * do nothing because isToVisible has been cleared.
     */
    private class MapCameraChangeListener implements GoogleMap.OnCameraChangeListener {
        private boolean isToVisible;

        public MapCameraChangeListener(boolean isToVisible) {
            super();
            this.isToVisible = isToVisible;
        }

        @Override
        public void onCameraChange(CameraPosition arg0) {
            if (isToVisible && tourDetailModel != null) {
                showMapInfoWindow(tourDetailModel,isFocusOnPassengerMarker);
                isFocusOnPassengerMarker = true;
            }
            isToVisible = false;
        }
    }

    /**
     * Returning true consumes the tap; false lets the map centre on the marker and open its info
     * window. Driver-marker taps jump back to the pickup, or reload when there is no tour; taps on
     * any other marker are consumed; pickup taps toggle the panel.
     */
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        private boolean isIgnorMarkerClick;

        public MarkerClickListener(boolean isIgnorMarkerClick) {
            super();
            this.isIgnorMarkerClick = isIgnorMarkerClick;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean isReturn = false;

            if (marker.equals(driverMarker)){
                if (tourDetailModel == null) {
                    callCurrentJobsApi(true);
                }else {
                    setCurrentLocationMarker(tourDetailModel.getSourceLatitude(),tourDetailModel.getSourceLongitude());
                    isReturn = true;
                }
            } else if(!marker.equals(pickUpMarker)){
                isReturn = true;
            } else {
                // Toggle the trip info window for the pickup marker
                if (!isIgnorMarkerClick && tourDetailModel != null) {
                    showReachingTime();

                    rltItemMapInfoWindow
                            .setVisibility(rltItemMapInfoWindow.isShown() ? View.GONE : View.VISIBLE);
                    if (tourDetailModel == null) {
                        rltItemMapInfoWindow.setVisibility(View.GONE);
                    }

                } else {
                    // In ignore mode the panel toggles only after confirming a locally stored tour
                    // id and a tour on screen; otherwise the job reloads.
                    String tourId = TourDetailModel.getCurrentTourId();

                    if (tourId==null || tourDetailModel == null) {
                        callCurrentJobsApi(true);
                    } else {
                        showReachingTime();
                        rltItemMapInfoWindow
                                .setVisibility(rltItemMapInfoWindow.isShown() ? View.GONE : View.VISIBLE);
                    }
                }
                // Ignore mode lasts for one pickup tap.
                isIgnorMarkerClick = false;
            }
            return isReturn;
        }

    }

    /**
     * On a parsed fare, stops the expiry timer and cancels the notification with that fixed id,
     * marks the tour on the way locally and in storage, stores the fare under the tour id and the
     * tour id in preferences, redraws, saves mileage, closes the mileage dialog and confirms with
     * a dialog.
     */
    private class OnTheWayTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {

            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {

                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                // The parsed fare replaces the shared fareDetailModel even when it is null.
                fareDetailModel = responseParser.getFareModel(response);
                responseParser.setAlertDialogListener(null);

                if (fareDetailModel != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("trip_id", tourDetailModel.getUserTourId());

                    map.put("passenger_name", tourDetailModel.getFirstName() + " "
                            + tourDetailModel.getLastName());

                    map.put("pickup", tourDetailModel.getSourceAddress());
                    map.put("destination", tourDetailModel.getDestinationAddress());

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(456789);

                    tourDetailModel.setStatus("on the way");
                    txtCountDownExpire.setVisibility(View.GONE);
                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    TourDetailModel.insertTourData(tourDetailModel);

                    fareDetailModel.setTourId(tourDetailModel.getTourId());
                    appPreferenceManager.setTourId(tourDetailModel.getTourId());
                    FareDetailModel.insertFareData(fareDetailModel);
                    tourDetailModel.setStatus("on the way");
                    showMapInfoWindow(tourDetailModel, true);

                    setCurrentLocationMarker(tourDetailModel.getSourceLatitude(),
                            tourDetailModel.getSourceLongitude());
                    if(!TextUtils.isEmpty(mileageValue)) {
                        DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                    }
                    if(driverInputMileageDialog!=null) {
                        driverInputMileageDialog.hideKeyboard();
                        driverInputMileageDialog.dismiss();
                    }
                    showDialog(getActivity().getResources().getString(R.string.on_the_way_alert), "", true);

                }
            }
        }

    }

    /**
     * Confirmation leads to the on-the-way mileage dialog and then callOnTheWayTripApi.
     */
    private class OnTheWayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mileageTripStatus = "on the way";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.pre_on_the_way_msg),
                    TRIP_ON_THE_WAY, dialogCommunicationDelegate);
            commonMessageDialog.show();

        }

    }

    /**
     * Package details open only for a tour with rental hours.
     */
    private class PackageInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (tourDetailModel != null && !TextUtils.isEmpty(tourDetailModel.getRentalHours())) {
                showPackageInfo();
            }
        }
    }

    private class ExtendTimeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showExtendTimeDialog();
        }
    }

    /**
     * Counts down the remaining package once a second. The display splits the milliseconds into
     * hours, leftover minutes and seconds: 3725000 ms is 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5
     * s, shown as "01:02:05".
     */
    private class RentalPackageCountDownTimer extends CountDownTimer {

        public RentalPackageCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // From 900000 ms, that is 15 minutes, left the extend button appears and stays visible
            // for the rest of the countdown.
            if (millisUntilFinished <= 15 * 60 * 1000) {
                btnExtendTime.setVisibility(View.VISIBLE);
            }

            txtRentalTime.setText("" + String.format(FORMAT, TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        }

        /**
         * Hands over to overtime: remaining time -1 and isExpireTimerStarted true make
         * setExtendedRentalTime count up from about one second.
         */
        @Override
        public void onFinish() {
            removeExtendedRentalHandler();
            removeAllTimers();
            if (tourDetailModel != null) {
                tourDetailModel.setRemainingTime(-1);
            }
            isExpireTimerStarted = true;
            callRentalPackageExpireHandler();
        }
    }

    /**
     * Counts down free waiting in the same format, ticking every 100 ms so the seconds change
     * promptly.
     */
    private class FreeWaitingCountDownTimer extends CountDownTimer {

        public FreeWaitingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            txtRentalTime.setText("" + String.format(FORMAT, TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        }

        @Override
        public void onFinish() {
            // Zeroing free waiting makes manageRentalPackageTimer move on to the package countdown
            // or to overtime.
            tourDetailModel.setFreeWaitingTime(0);
            manageRentalPackageTimer(tourDetailModel);
        }
    }

    /**
     * Applies an extension only when the server returns positive remaining time: clears the
     * timers, resets isExpireTimerStarted so the package countdown branch can run again, and
     * zeroes free waiting so that branch is not picked instead. Otherwise nothing changes.
     */
    private class ExtendedApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            ExtendedRentalResponseModel extendedRentalResponseModel = responseParser
                    .getExtendedRentalResponseModel(json);

            if (extendedRentalResponseModel != null && extendedRentalResponseModel.getRemainingTime() > 0) {
                Toast.makeText(activity, extendedRentalResponseModel.getMessage(), Toast.LENGTH_SHORT).show();
                removeExtendedRentalHandler();
                removeAllTimers();
                isExpireTimerStarted = false;
                tourDetailModel
                        .setArrivedAndWaitingTime(extendedRentalResponseModel.getArrivedAndWaitingTime());
                tourDetailModel.setPackageTimeInMillis(extendedRentalResponseModel.getPackageTimeInMillis());
                tourDetailModel.setRemainingTime(extendedRentalResponseModel.getRemainingTime());
                tourDetailModel.setFreeWaitingTime(0);
                manageRentalPackageTimer(tourDetailModel);
            }
        }
    }

    /**
     * Acts only on the "ok" action, sending the minutes chosen in the dialog for the current tour.
     */
    public class ExtendedTimeDialogDelegate implements CommunicationInterfaceBoth {
        @Override
        public void setCommunication(String timeInMinutes, String msg) {
            if (msg.equalsIgnoreCase("ok")) {
                if (!TextUtils.isEmpty(tourDetailModel.getTourId())) {
                    callExtendedPackageApi(tourDetailModel.getTourId(), timeInMinutes);
                }
            }
        }
    }

    /**
     * Closes the trip panel without changing the job.
     */
    private class CloseDriverInfoWindowClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(rltItemMapInfoWindow!=null){
                rltItemMapInfoWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both the link and the button open the picker for the pickup.
     */
    private class ChangePickupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            isSource = true;
            goToGoogleLocationSelection();

        }
    }

    /**
     * Both the link and the button open the picker for the destination.
     */
    private class ChangeDestinationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            isSource = false;
            goToGoogleLocationSelection();
        }
    }

    /**
     * Reloads the job when the driver confirms the missing-fare alert.
     */
    private class FetchFareDataOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi(true);
        }

    }

    /**
     * Proceeds only for the "mileage" status with a non-empty reason id and mileage; the reason id
     * is what the cancel request receives.
     */
    public class CancelTripDelegate implements CommunicationInterfaceMultiple{

        @Override
        public void setCommunication(String mileage, String status, String possibleReasonId, String reason) {
            if(status.equalsIgnoreCase("mileage") && !TextUtils.isEmpty(possibleReasonId) && !TextUtils.isEmpty(mileage)){
                mileageValue = mileage;
                callCancelTripWithReasonApi(possibleReasonId);
            }
        }
    }

    /**
     * Records whether this is an end-of-shift logout or an arrival, then asks for mileage.
     */
    private class IArrivedClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(DriverShiftUtils.isDriverEndShift(activity)) {
                mileageTripStatus = "driver_end_shift";
            } else {
                mileageTripStatus = "driver_arrived";
            }
            showMileageDialog(false);
        }
    }

    /**
     * Runs when a mileage dialog reports "mileage": stores the reading and calls the API that
     * matches mileageTripStatus. Start and end also set their flags first; an unknown or empty
     * status does nothing.
     */
    public class MileageDialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String msg1, String msg2) {
            if (msg2.equalsIgnoreCase("mileage") && !TextUtils.isEmpty(mileageTripStatus)) {
                mileageValue = msg1;

                switch(mileageTripStatus) {
                    case "driver_arrived":
                        callDriverArrivedApi();
                        break;

                    case "arrived & waiting":
                        callWaitingTripApi();
                        break;

                    case "on the way":
                        callOnTheWayTripApi();
                        break;

                    case "started":
                        isTripStarted = true;
                        callStartTripApi(false);
                        break;

                    case "ended":
                        isTripEnded = true;
                        callTripEndApi(false);
                        break;

                    case "cancelled by driver":
                        callCancelTripApi();
                        break;

                    case "driver_end_shift":
                        callLogoutApi();
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Set when the end flow starts from the mileage dialog and cleared once an end-trip reply
     * parses to a message.
     */
    private boolean isTripEnded = false;

    /**
     * On a parsed message, saves mileage, closes the mileage dialog, records the arrival for the
     * shift and hides the button so it is not offered again.
     */
    public class DriverArrivedApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(json);
                if (messageModel != null) {
                    if(!TextUtils.isEmpty(mileageValue)) {
                        DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                    }
                    if(driverInputMileageDialog!=null) {
                        driverInputMileageDialog.hideKeyboard();
                        driverInputMileageDialog.dismiss();
                    }
                    DriverShiftUtils.setDriverArrived(activity,true);
                    btnArrived.setVisibility(View.GONE);
                }

            }
        }

    }

    /**
     * Logs out only when the server's reply parses to a message, closing the mileage dialog first.
     */
    public class LogOutApiCallResult implements ApiCallAsyncTaskDelegate{
        @Override
        public void apiCallResult(String json) {
            Logger.debug("Logout Successful");
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                if (driverInputMileageDialog != null) {
                    driverInputMileageDialog.hideKeyboard();
                    driverInputMileageDialog.dismiss();
                }
                logout();
            }
        }
    }

    private class CallButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Requires a fare stored for the tour; without one a dialog offers to reload the job.
     */
    private class EndTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        private boolean isGoOffline;

        public EndTripOkButtonListener(boolean isGoOffline) {
            super();
            this.isGoOffline = isGoOffline;
        }

        @Override
        public void onAlertDialogOkButtonListener() {
            FareDetailModel fareDetailModel = FareDetailModel.getEndTripFareData(tourDetailModel.getTourId());

            if (fareDetailModel == null) {
                showDialog(getActivity().getResources().getString(R.string.fare_data_not_available), "fetch_fare_data", false);
            } else {
                clearNotifications();
                callTripEndApi(isGoOffline);
            }
        }

    }

    /**
     * Mirrors the on-the-way reply with status accepted, then also reloads the job with a progress
     * dialog so local state matches the server.
     */
    private class AcceptTaskApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                fareDetailModel = responseParser.getFareModel(response);
                responseParser.setAlertDialogListener(null);

                if (fareDetailModel != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("trip_id", tourDetailModel.getUserTourId());

                    map.put("passenger_name", tourDetailModel.getFirstName() + " "
                            + tourDetailModel.getLastName());

                    map.put("pickup", tourDetailModel.getSourceAddress());
                    map.put("destination", tourDetailModel.getDestinationAddress());

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(456789);

                    tourDetailModel.setStatus("accepted");
                    txtCountDownExpire.setVisibility(View.GONE);
                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    TourDetailModel.insertTourData(tourDetailModel);

                    fareDetailModel.setTourId(tourDetailModel.getTourId());
                    appPreferenceManager.setTourId(tourDetailModel.getTourId());
                    FareDetailModel.insertFareData(fareDetailModel);
                    tourDetailModel.setStatus("accepted");
                    showMapInfoWindow(tourDetailModel, true);

                    setCurrentLocationMarker(tourDetailModel.getSourceLatitude(),
                            tourDetailModel.getSourceLongitude());
                    showDialog(getActivity().getResources().getString(R.string.trip_accepted), "", true);
                    callCurrentJobsApi(true);
                }
            }
        }

    }

    /**
     * A reply without a message reloads the job. Otherwise, whatever its type, the right header
     * button is hidden and the local GPS table emptied so the new trip's points start clean; only
     * a SUCCESS type then marks the tour started with the current time locally, reloads quietly
     * when rental or started from the mileage dialog, saves mileage, redraws and switches GPS
     * tracking on.
     */
    private class StartTaskApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(response);
                if (messageModel == null) {
                    callCurrentJobsApi(true);
                } else {
                    ibtnRight.setVisibility(View.INVISIBLE);
                    GpsModel.clearLocationTable();
                    if (messageModel.getType() != null) {
                        if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("trip_id", tourDetailModel.getUserTourId());

                            map.put("passenger_name", tourDetailModel.getFirstName() + " "
                                    + tourDetailModel.getLastName());

                            map.put("pickup", tourDetailModel.getSourceAddress());
                            map.put("destination", tourDetailModel.getDestinationAddress());
                            TourDetailModel.updateTourStatus(tourDetailModel.getTourId(), "started");
                            TourDetailModel.updateStartTime(tourDetailModel.getTourId(), System.currentTimeMillis());
                            tourDetailModel.setStatus("started");


                            if (tourDetailModel.isRental() || isTripStarted) {
                                isTripStarted = false;
                                callCurrentJobsApi(false);
                            }

                            if(!TextUtils.isEmpty(mileageValue)) {
                                DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                            }

                            if(driverInputMileageDialog!=null) {
                                driverInputMileageDialog.hideKeyboard();
                                driverInputMileageDialog.dismiss();
                            }

                            showMapInfoWindow(tourDetailModel, true);

                            setCurrentLocationMarker(tourDetailModel.getSourceLatitude(),
                                    tourDetailModel.getSourceLongitude());
                            sendGpsStatusTrackingBroadcast(true);
                            appPreferenceManager.setTourId(tourDetailModel.getTourId());
                        }
                    }
                }
            }
        }

    }

    /**
     * After the upload, deletes the local CSV and calls the end-trip API with the fare from the
     * background task; a failed delete is only logged.
     */
    private class CsvUploadApiCallResult implements FileUploadApiDelegate {
        private FareDetailModel endTripFareDetailModel;
        private boolean isGoOffline;

        public CsvUploadApiCallResult(FareDetailModel endTripFareDetailModel, boolean isGoOffline) {
            this.endTripFareDetailModel = endTripFareDetailModel;
            this.isGoOffline = isGoOffline;
        }

        @Override
        public void preExecute() {

        }

        @Override
        public void publishProgress(Integer[] values) {

        }

        @Override
        public void postExecute(String json) {
            Logger.debug(json);
            try {
                File file = new File(ApplicationController.CSV_DIR_PATH, tourDetailModel.getTourId() + ".csv");
                if (file.delete()) {
                    Logger.debug(file.getName() + " is deleted!");
                } else {
                    Logger.debug("Delete operation is failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            callEndTripApi(endTripFareDetailModel, isGoOffline);
        }

        @Override
        public void onError(String error) {

        }
    }

    /**
     * Finishes the trip by payment status. Any parsed message hides the change buttons and closes
     * the mileage dialog; server amounts are cut to whole numbers with intValue, so 12.9 becomes
     * 12. Status 200 closes the tour locally, clears the stored id and distance, optionally goes
     * offline and shows tour_ended, whose OK opens the invoice; 400 or 201 goes to cash collection
     * with the updated request model. Other codes leave the screen as it is.
     */
    private class EndTripApiCallResult implements ApiCallAsyncTaskDelegate {
        private boolean isGoOffline;
        private EndTripModel endTripModel;

        public EndTripApiCallResult(boolean isGoOffline, EndTripModel endTripModel) {
            this.isGoOffline = isGoOffline;
            this.endTripModel = endTripModel;
        }

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(response);
                if (messageModel != null) {
                    showChangePickup(false);
                    showChangeDestination(false);
                    if(!TextUtils.isEmpty(mileageValue)) {
                        DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                    }
                    if(driverInputMileageDialog!=null) {
                        driverInputMileageDialog.hideKeyboard();
                        driverInputMileageDialog.dismiss();
                    }
                    isTripEnded = false;

                    EndTripProcessModel endTripPaymentModel = new Gson().fromJson(response, EndTripProcessModel.class);
                    Double amountTemp = new Double(endTripPaymentModel.getAmountCollected());
                    int amount = amountTemp.intValue();
                    endTripModel.setAmountCollected(amount);
                    Double amountTemp1 = new Double(endTripPaymentModel.getCharges());
                    amount = amountTemp1.intValue();
                    endTripModel.setCharges("" + amount);
                    Double amountTemp2 = new Double(endTripPaymentModel.getTotal());
                    amount = amountTemp2.intValue();
                    endTripModel.setTotal(amount);
                    Double amountTemp3 = new Double(endTripPaymentModel.getPromoCodeDiscount());
                    amount = amountTemp3.intValue();
                    endTripModel.setPromoCodeDiscount(amount);
                    Double amountTemp4 = new Double(endTripPaymentModel.getUsedCredits());
                    amount = amountTemp4.intValue();
                    endTripModel.setAirportFee(endTripPaymentModel.getAirportFees());
                    endTripModel.setUsedCredits(amount);
                    if(!TextUtils.isEmpty(mileageValue)) {
                        endTripModel.setMileage(mileageValue);
                    }
                    endTripModel.setPaymentStatusCode(endTripPaymentModel.getPaymentStatusCode());

                    // The stored tour row is deleted after its status is set, and the tour id is
                    // cleared from preferences.
                    if (endTripPaymentModel.getPaymentStatusCode() == 200) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("trip_id", tourDetailModel.getUserTourId());

                        map.put("passenger_name", tourDetailModel.getFirstName() + " "
                                + tourDetailModel.getLastName());

                        map.put("pickup", tourDetailModel.getSourceAddress());
                        map.put("destination", tourDetailModel.getDestinationAddress());
                        TourDetailModel.updateTourStatus(tourDetailModel.getTourId(), "ended");
                        TourDetailModel.deleteTourData(tourDetailModel.getTourId());
                        appPreferenceManager.setTourId("");
                        appPreferenceManager.setTripDistance("0.0");
                        ibtnRight.setVisibility(View.VISIBLE);
                        if (polyline != null) {
                            polyline.remove();
                        }
                        // Going offline happens only for an end started with isGoOffline true.
                        if (isGoOffline) {
                            new DriverOnDutyApi(getActivity(), ibtnRight).callDriverOfflineApi();
                        }
                        showDialog(endTripPaymentModel.getMessage(), "tour_ended", true);
                        appPreferenceManager.setTourId("");
                        sendGpsStatusTrackingBroadcast(false);
                        rltItemMapInfoWindow.setVisibility(View.GONE);
                        hideExtendedTimerView();
                        appPreferenceManager.setFirstTimeDestinationChanged(false);
                    } else if (endTripPaymentModel.getPaymentStatusCode() == 400
                            || endTripPaymentModel.getPaymentStatusCode() == 201) {
                        hideExtendedTimerView();
                        String endTripFareJson = new Gson().toJson(endTripModel);
                        appPreferenceManager.setFirstTimeDestinationChanged(false);
                        gotoCashCollectedActivity(endTripFareJson);
                    }
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog, computes the fare and writes every recorded GPS point as a
     * CSV line in the background, then on the main thread uploads the CSV if it exists or calls
     * the end API directly.
     */
    private class CalualateFareAndCreateCsvAsyncTask extends AsyncTask<Void, Void, Void> {
        private FareDetailModel endTripFareDetailModel;
        private boolean isGoOffline;
        private ProgressDialog progressDialog;

        public void setGoOffline(boolean isGoOffline) {
            this.isGoOffline = isGoOffline;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Ending Trip please wait...");
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // tourDetailModel must stay set until onPostExecute, which reads it again to build the
            // CSV path.
            ArrayList<GpsModel> gpsList = GpsModel.getTourGpsData(tourDetailModel.getTourId());
            try {
                endTripFareDetailModel = calculateFareEndTrip(gpsList);
            } catch (Exception e) {

            }
            endTripFareDetailModel.setEndTime(null);
            if (gpsList != null && gpsList.size() > 0) {
                for (GpsModel gpsModel : gpsList) {
                    String message = GpsModel.getCsvMessage(gpsModel);
                    FileUtils.writeCsv(message, ApplicationController.CSV_DIR_PATH, tourDetailModel.getTourId() + ".csv");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed before the next network step starts; those tasks manage their
            // own progress.
            progressDialog.cancel();
            String localPath = ApplicationController.CSV_DIR_PATH + tourDetailModel.getTourId() + ".csv";
            if (new File(localPath).exists()) {
                uploadCsvFile(localPath, endTripFareDetailModel, isGoOffline);
            } else {
                callEndTripApi(endTripFareDetailModel, isGoOffline);
            }
        }

        /**
         * Called with the task itself; up to API 12 it uses plain execute, newer versions the
         * thread pool so it does not queue behind other AsyncTasks on the serial executor.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute(AsyncTask<Void, Void, Void> as) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                as.execute(new Void[0]);
            } else {
                as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Same steps as the on-the-way reply with status arrived & waiting; rental tours also reload
     * quietly so the server's free-waiting time reaches manageRentalPackageTimer.
     */
    private class WaitingTripApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                fareDetailModel = responseParser.getFareModel(response);
                responseParser.setAlertDialogListener(null);

                if (fareDetailModel != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("trip_id", tourDetailModel.getUserTourId());

                    map.put("passenger_name", tourDetailModel.getFirstName() + " "
                            + tourDetailModel.getLastName());

                    map.put("pickup", tourDetailModel.getSourceAddress());
                    map.put("destination", tourDetailModel.getDestinationAddress());

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(456789);

                    tourDetailModel.setStatus("arrived & waiting");
                    txtCountDownExpire.setVisibility(View.GONE);
                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    TourDetailModel.insertTourData(tourDetailModel);

                    fareDetailModel.setTourId(tourDetailModel.getTourId());
                    appPreferenceManager.setTourId(tourDetailModel.getTourId());
                    FareDetailModel.insertFareData(fareDetailModel);
                    tourDetailModel.setStatus("arrived & waiting");
                    if(!TextUtils.isEmpty(mileageValue)) {
                        DriverShiftUtils.setCurrentMileage(activity, mileageValue);
                    }
                    if(driverInputMileageDialog!=null) {
                        driverInputMileageDialog.hideKeyboard();
                        driverInputMileageDialog.dismiss();
                    }

                    if (tourDetailModel.isRental()) {
                        callCurrentJobsApi(false);
                    }

                    showMapInfoWindow(tourDetailModel, true);

                    setCurrentLocationMarker(tourDetailModel.getSourceLatitude(),
                            tourDetailModel.getSourceLongitude());

                    showDialog(getActivity().getResources().getString(R.string.arrived_waiting), "", true);

                }
            }
        }

    }

    /**
     * Shows whole seconds left on the job offer, starting from millisInFuture / 1000 and dropping
     * one per tick, so 20000 ms shows 19 at the first tick. On finish the job leaves the screen
     * (tourDetailModel null), the counter reads 0, the menu button works again and the alert
     * stops.
     */
    private class JobExpireCountDownTimer extends CountDownTimer {
        private int remainingTime;

        public JobExpireCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            remainingTime = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            txtCountDownExpire.setText("" + (--remainingTime));
        }

        @Override
        public void onFinish() {
            tourDetailModel = null;
            rltItemMapInfoWindow.setVisibility(View.GONE);
            txtCountDownExpire.setText("0");
            ibtnLeft.setClickable(true);
            stopMediaPlayer();
        }
    }

    private class TripExpiredOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi(true);
        }

    }

    private class CSVDownloadCompleteResult implements FileLoadAsyncTaskListDelegate {

        public CSVDownloadCompleteResult(String localPath) {

        }

        @Override
        public void imageLoadAsyncTaskListUpdates(String localPath) {

        }

        @Override
        public void imageLoadAsyncTaskListOnComplete() {

        }
    }

    /**
     * Main refresh. Parses the current job; a null result throws inside the try, so nothing is
     * stored there and the null branch clears the panel, marker, tour, current tour id, rental
     * view and change buttons. A job hides the arrived button, records CURRENT_TOUR_ID, restarts
     * rental timers for waiting or started jobs, stores a started tour when no matching local copy
     * or fare exists, redraws the driver marker and, for a status isValidDriverTrip accepts,
     * places the pickup marker that opens the panel.
     */
    private class CurrentJobsApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (getActivity() == null) {
                return;
            } else {
                TourDetailModel tourDetailModel1 = responseParser.getCurrentJobModel(json);

                try {
                    // Charges are rounded as in onResume, and the tour id and distance go to
                    // preferences for the socket check and end-trip fallback.
                    if (tourDetailModel1.getCharges() != null) {
                        tourDetailModel1.setCharges(formatFigureToTwoPlaces(Double.parseDouble(tourDetailModel1.getCharges())));
                    }
                    tourDetailModel = tourDetailModel1;
                    appPreferenceManager.setTourId(tourDetailModel1.getTourId());
                    appPreferenceManager.setTripDistance(tourDetailModel1.getDistance());
                } catch (Exception e) {

                }

                if (tourDetailModel1 == null) {
                    rltItemMapInfoWindow.setVisibility(View.GONE);
                    if (pickUpMarker != null) {
                        pickUpMarker.remove();
                    }
                    if (ibtnRight.getVisibility() == View.INVISIBLE || ibtnRight.getVisibility() == View.GONE) {
                        ibtnRight.setVisibility(View.VISIBLE);
                    }
                    tourDetailModel = tourDetailModel1;
                    ApplicationController.CURRENT_TOUR_ID = "";

                    hideExtendedTimerView();

                    showChangePickup(false);
                    showChangeDestination(false);
                } else {
                    btnArrived.setVisibility(View.GONE);
                    ApplicationController.CURRENT_TOUR_ID = tourDetailModel1.getTourId();

                    clearNotifications();
                    ArrayList<TourEndModel> tourEndModels = TourEndModel.getTourEndModelList();
                    if(tourEndModels!=null && tourEndModels.size()>0){
                        for (TourEndModel tourEndModel:tourEndModels){
                            if(tourEndModel.getTourId().equals(tourDetailModel1.getTourId())){

                            }
                        }
                    }



                    // A fresh load resets isExpireTimerStarted so the server's remaining time
                    // decides between countdown and overtime.
                    if (tourDetailModel1.getStatus().equalsIgnoreCase("arrived & waiting")
                            || tourDetailModel1.getStatus().equalsIgnoreCase("started")) {
                        isExpireTimerStarted = false;
                        manageRentalPackageTimer(tourDetailModel1);
                    }

                    // A started job hides the right header button and makes sure its tour and fare
                    // are stored locally, since the end flow reads them.
                    if (tourDetailModel1.getStatus().equalsIgnoreCase("started")) {
                        ibtnRight.setVisibility(View.INVISIBLE);
                        String tourId = TourDetailModel.getCurrentTourId();
                        if (tourId != null) {
                            if (!tourId.equals(tourDetailModel1.getTourId())) {
                                insertTourData(json, tourDetailModel1);
                            }
                        } else {
                            insertTourData(json, tourDetailModel1);
                        }

                        // Even with a matching tour id, a missing fare row makes insertTourData
                        // run again.
                        FareDetailModel tempFareDetail = FareDetailModel.getEndTripFareData(tourDetailModel1.getTourId());
                        if (tempFareDetail == null) {
                            insertTourData(json, tourDetailModel1);
                        }

                        // GPS tracking is switched on for a started job on each load.
                        sendGpsStatusTrackingBroadcast(true);
                    }

                    drawRoute();
                    // Statuses isValidDriverTrip rejects show a cancelable no-current-job dialog
                    // instead of the pickup marker.
                    if (tourDetailModel1.isValidDriverTrip(tourDetailModel1.getStatus())) {
                        try {
                            if (tourDetailModel1.getCharges() != null) {
                                tourDetailModel1.setCharges(formatFigureToTwoPlaces(Double.parseDouble(tourDetailModel1.getCharges())));
                            }
                        } catch (Exception e) {

                        }
                        tourDetailModel = tourDetailModel1;
                        setCurrentLocationMarker(tourDetailModel1.getSourceLatitude(), tourDetailModel1.getSourceLongitude());
                        Logger.debug(json);

                    } else {
                        showDialog(getActivity().getResources().getString(R.string.no_current_job_found), "", true);
                    }
                }
            }
        }

    }

    /**
     * Converts the first leg's distance in metres to miles, dividing by 1000 as integers before
     * dividing by 1.6: 5500 m gives 5, then 3.125. The approximate fare is that figure times the
     * per-km fare; both are stored with the fare, and the tour is shown as accepted.
     */
    private class RouteApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                Gson gson = new Gson();

                ResponseModel responseModel = gson.fromJson(response, ResponseModel.class);
                Integer distance = ((Legs) ((Routes) responseModel.getRoutes().get(0)).getLegs().get(0)).getDistance().getValue();
                double distanceInMiles = distance / 1000 / 1.6;
                double ApproxFare = distanceInMiles * fareDetailModel.getPerKmFare();
                fareDetailModel.setApproximateDistance(distanceInMiles);
                fareDetailModel.setApproximateFare(ApproxFare);
                fareDetailModel.setTourId(tourDetailModel.getTourId());
                FareDetailModel.insertFareData(fareDetailModel);
                tourDetailModel.setStatus("accepted");
                showMapInfoWindow(tourDetailModel, true);

                setCurrentLocationMarker(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
            }
        }

    }

    /**
     * Online reloads the job; offline clears the whole map and hides the panel.
     */
    private class DriverOnlineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = intent.getBooleanExtra("IS_ONLINE", false);
            if (isOnline) {
                callCurrentJobsApi(true);
            } else {
                mapCurrentBooking.clear();
                rltItemMapInfoWindow.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Moves the driver marker to each valid fix (both coordinates non-zero) by removing and
     * re-adding it with the car-type icon. The zoom to the driver happens only on the first fix,
     * while driverMarker is still null, and installs fresh camera and marker listeners. drawRoute
     * runs for every broadcast, valid or not.
     */
    private class DriverValidLocationBroadcastReceiver extends BroadcastReceiver {

        private boolean isZoomToDriverLocation;

        @Override
        public void onReceive(Context context, Intent intent) {
            double latitude = intent.getDoubleExtra("latitude", 0.0);
            double longitude = intent.getDoubleExtra("longitude", 0.0);

            if (latitude != 0.0 && longitude != 0.0) {
                if (driverMarker != null) {
                    driverMarker.remove();
                }

                // After remove the reference is kept, so the marker field is null only before the
                // first fix.
                isZoomToDriverLocation = false;
                if (driverMarker == null) {
                    isZoomToDriverLocation = true;
                }

                LatLng latLng = new LatLng(latitude, longitude);

                boolean isSUVCar = false;
                boolean isHatchBackCar = false;
                UserModel userModel = null;
                try {
                    Gson gson = new Gson();
                    userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Car type "1" gets the taxi pin, "2" the classic pin, and anything else,
                // including a missing user or car model, the VIP pin.
                if(userModel!=null && userModel.getCarModel()!=null
                        && userModel.getCarModel().getCarTpeId()!=null) {
                    if(userModel.getCarModel().getCarTpeId().equalsIgnoreCase("1")){
                        isSUVCar = true;
                    } else if(userModel.getCarModel().getCarTpeId().equalsIgnoreCase("2")){
                        isHatchBackCar = true;
                    }
                }

                driverMarker = mapCurrentBooking.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(
                        isSUVCar ? R.drawable.pin_taxi : isHatchBackCar ? R.drawable.pin_classic : R.drawable.pin_vip
                )).draggable(false));

                showReachingTime();

                if (isZoomToDriverLocation) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12.75f).bearing(0)
                            .tilt(30).build();

                    mapCurrentBooking.animateCamera(CameraUpdateFactory.zoomOut());
                    mapCurrentBooking.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    mapCurrentBooking.setOnCameraChangeListener(new MapCameraChangeListener(false));
                    mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(false));
                }
            }

            drawRoute();
        }

    }

    /**
     * Clears the picker flag after its delay on any reply; a parsed reply opens the confirmation
     * popup.
     */
    private class ChangePickUpDestinationApiCallResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult(String json) {
            resetChangePickupDestinationFlags();

            if(json.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
            } else {
                ChangePickupDestinationResponseModel changePickupDestinationResponseModel = responseParser.getChangePickupDestinationResponseModel(json);

                if(changePickupDestinationResponseModel!=null){
                    showChangePickupDestinationPopupDialog(changePickupDestinationResponseModel);
                }
            }
        }
    }

    /**
     * On a parsed message, closes the popup, shows the first message and reloads quietly so the
     * changed address appears.
     */
    private class AcceptRejectChangePickUpDestinationApiCallResult implements ApiCallAsyncTaskDelegate{

        private String status;

        public AcceptRejectChangePickUpDestinationApiCallResult(String status){
            this.status = status;
        }

        @Override
        public void apiCallResult(String json) {
            if(json.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(json);
                if(messageModel!= null && !TextUtils.isEmpty(status)){
                    if(changePickupDestinationConfirmDialog!=null){
                        changePickupDestinationConfirmDialog.dismiss();
                    }

                    displayToastMessage(messageModel.getMessages()[0]);

                    callCurrentJobsApi(false);
                }


            }
        }
    }

    /**
     * Opens the external maps app with directions to the destination once started, or to the
     * pickup before that. A started trip with no destination coordinates (either is 0) aims at the
     * device's own position. Both a source and a destination are needed; without a device fix
     * before pickup a toast says the location is unavailable. tourDetailModel must be set.
     */
    private class RouteButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            stopMediaPlayer();

            LatLng source = null;
            LatLng destination = null;
            GpsModel gpsModel = new GpsModel();
            String title = "";

            Location location = new GPSTracker(getActivity()).getLocation();
            if (tourDetailModel.getStatus().equalsIgnoreCase("started")){
                source = new LatLng(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
                if(tourDetailModel.getDestinationLatitude()!=0 && tourDetailModel.getDestinationLongitude()!=0) {
                    destination = new LatLng(tourDetailModel.getDestinationLatitude(), tourDetailModel.getDestinationLongitude());
                } else if (location != null) {
                    destination = new LatLng(location.getLatitude(), location.getLongitude());
                }
                title = getActivity().getResources().getString(R.string.destination);
            } else {
                if (location != null) {
                    source = new LatLng(location.getLatitude(), location.getLongitude());
                }
                destination = new LatLng(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
                title = getActivity().getResources().getString(R.string.passenger_location);
            }

            if(source!=null && destination !=null) {
                String url = String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?daddr=%f,%f (%s)",
                        destination.latitude, destination.longitude, title);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getActivity().getResources()
                        .getString(R.string.location_unavailable_map), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Any touch on the map overlay pauses following the car and restarts a 15 s timer; returning
     * false lets the map still receive the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class MapOverlayOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            focusOnCar = false;
            if(focusOnCarCountDownTimer!=null){
                focusOnCarCountDownTimer.cancel();
            }
            focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(15000,15000);
            focusOnCarCountDownTimer.start();
            return false;
        }
    }

    /**
     * Interval equals duration, so only onFinish matters: it turns following back on and centres
     * on the driver marker, or on the pickup when there is no driver marker.
     */
    private class FocusOnCarCountDownTimer extends CountDownTimer {

        public FocusOnCarCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            focusOnCar = true;
            if (driverMarker != null) {
                animateCameraOnMarker(driverMarker.getPosition());
            } else if (pickUpMarker != null) {
                animateCameraOnMarker(pickUpMarker.getPosition());
            }
        }
    }

}
