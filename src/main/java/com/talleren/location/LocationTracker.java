/*
 * An Android service that connects a GoogleApiClient to the fused location provider and pushes
 * every fix through one path in onLocationChanged. The fix is stored and handed to the optional
 * delegate. It is then broadcast, kept as the driver's last valid location when GPS is on, and
 * checked against the upload throttle. Request speed depends on the saved role. A runtime receiver
 * starts or stops a 10-second GPS-lost watchdog that reads the valid-fix time written by
 * saveDriverLocation. getInstance returns the service only after a non-emulated onCreate. In
 * fake-location mode no client is connected.
 */
package com.talleren.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.dao.DbHelper;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.gcm.GcmIntentService;
import com.talleren.locationemulation.FakeLocation;
import com.talleren.model.TourDetailModel;
import com.talleren.models.GpsModel;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.NetworkUtils;

//SERVICE CLASS
public class LocationTracker extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, ResultCallback<Status>,
        GoogleApiClient.OnConnectionFailedListener, AppConstants {

    /**
     * Built once, on the first connectToGooglePlayService call; it stays null until then.
     */
    private LocationRequest mLocationRequest = null;
    private GoogleApiClient mLocationClient = null;
    /**
     * Set true when the client connects. While it is true, startLocationTracking only logs and
     * requests nothing.
     */
    boolean mUpdatesRequested = false;
    /**
     * Context for the Play services availability check. onCreate passes the application context.
     */
    private Context activity = null;

    /**
     * Latest fix from onLocationChanged. getCurrentLocation fills it from the last known location
     * only while it is null.
     */
    private Location currentLocation = null;
    /**
     * Lets only the first connection failure start the retry timer. Later failures are just
     * logged.
     */
    private boolean isFailedFirstTime = true;

    /**
     * Set only in the non-emulated branch of onCreate, so callers get null before creation or when
     * fake location is on.
     */
    private static LocationTracker locationTracker = null;

    private GpsStatusBroadcastReceiver gpsStatusBroadcastReceiver;
    private IntentFilter gpsStatusIntentFilter;

    private AppPreferenceManager appPreferenceManager;

    private GpsStatusCountDownTimer gpsStatusCountDownTimer;

    /**
     * Optional listener. It is called synchronously on each fix, before any broadcast or storage.
     */
    private LocationChangedDeligate locationChangedDeligate;

    /**
     * Notification id passed to startForeground. stopForeground(true) in onDestroy removes the
     * notification shown under it.
     */
    private int FOREGROUND_NOTIFICATION_ID = 247871;

    public LocationChangedDeligate getLocationChangedDeligate() {
        return locationChangedDeligate;
    }

    public void setLocationChangedDeligate(LocationChangedDeligate locationChangedDeligate) {
        this.locationChangedDeligate = locationChangedDeligate;
    }

    public interface LocationChangedDeligate {
        void onLocationChanged(Location location);
    }

    public static LocationTracker getInstance() {
        return locationTracker;
    }

    public void connectToGooglePlayService(Context activity) {
        // Build the location request for the user's role and connect to Google Play services
        this.activity = activity;
        appPreferenceManager = new AppPreferenceManager(activity);

        // Only the first call builds the request and the client. Later calls just reconnect a
        // disconnected client, and the role is not re-read for the request.
        if (mLocationClient == null) {

            this.mLocationRequest = LocationRequest.create();
            // Both branches below replace this zero interval. The zero smallest displacement
            // stays, so fixes arrive however little the device moves.
            mLocationRequest.setInterval(0);
            mLocationRequest.setSmallestDisplacement(0);
            // The role match ignores case, so "Passenger" gets 30-second balanced updates. Any
            // other role, driver included, gets 1-second high-accuracy updates. A null role would
            // throw here.
            if (appPreferenceManager.getUserRole().equalsIgnoreCase("passenger")) {
                this.mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                this.mLocationRequest.setInterval(30000);
                this.mLocationRequest.setFastestInterval(30000);
            } else {
                this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                this.mLocationRequest.setInterval(1000);
                this.mLocationRequest.setFastestInterval(1000);

            }

            // Reset so that onConnected, not a caller, marks updates as requested once the client
            // is up.
            this.mUpdatesRequested = false;
            this.mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            this.mLocationClient.connect();
        } else if (!this.mLocationClient.isConnected()) {
            this.mLocationClient.connect();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // When the app's task is removed, a one-shot alarm restarts this service 1000 ms later on
        // the elapsed-realtime clock. A non-wakeup alarm waits for the device to be awake.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

    // start location updates
    public void startLocationTracking() {

        if (!this.mUpdatesRequested) {
            if (servicesConnected()) {
                startPeriodicUpdates();
            }
        } else {
            Logger.debug("Location traking already started");
        }

    }

    // Stop Location Update Service
    public void stopLocationTracking() {

        // Each step has its own try, so a failure removing updates still lets the disconnect run.
        // In fake mode the client is null and both resulting exceptions are caught, so onDestroy
        // can call this unconditionally.
        try {
            if (this.mLocationClient.isConnected()) {
                stopPeriodicUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.mLocationClient.disconnect();
        } catch (Exception e) {

        }
    }

    // Check for google paly service
    private boolean servicesConnected() {
        boolean result = true;
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            Logger.debug("Google paly service available");
            result = true;
        } else {
            result = false;
        }
        return result;

    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Display the connection status
        Logger.debug("Connected to google play service.");
        // Marking requested here makes later startLocationTracking calls no-ops. Every successful
        // reconnect, including one from the retry timer, requests updates again.
        if (!this.mUpdatesRequested) {
            this.mUpdatesRequested = true;
        }
        if (servicesConnected()) {
            startPeriodicUpdates();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Display the connection status
        Logger.debug("Failed to connect google play service.");

        // Retry connecting every 10 seconds for one minute
        CountDownTimer timer = new CountDownTimer(60000, 10000) {
            @Override
            public void onTick(long seconds) {
                try {
                    mLocationClient.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }
        };

        // A timer is built on every failure, but only the first failure ever starts one.
        if (isFailedFirstTime) {
            isFailedFirstTime = false;
            timer.start();
        }

    }

    @Override
    public void onLocationChanged(Location currentLocation) {
        this.currentLocation = currentLocation;
        if (locationChangedDeligate != null) {
            locationChangedDeligate.onLocationChanged(currentLocation);
        }
        Logger.debug("Location tracker: Current Lat/Long"
                + this.currentLocation.getLatitude() + "--"
                + this.currentLocation.getLongitude());

        // Calls this class's own sendBroadcast(Location) overload, which builds the location
        // intent.
        sendBroadcast(currentLocation);

        saveDriverLocation(currentLocation);

        // Drivers only; sendDriverLocationUpdates applies the session and 30-second throttle
        // checks.
        sendDriverLocationUpdates(currentLocation.getLatitude(),
                currentLocation.getLongitude());

    }

    private void sendBroadcast(Location currentLocation) {
        // These globals are written for every role on every fix, even when the broadcast below is
        // suppressed.
        ApplicationController.PASSENGER_CURRENT_LAT = currentLocation.getLatitude();
        ApplicationController.PASSENGER_CURRENT_LNG = currentLocation.getLongitude();
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(getApplicationContext());
        String role = appPreferenceManager.getUserRole();
        // A driver needs the GPS provider enabled for the broadcast, while every other role always
        // gets one. For example, a driver on network location alone updates the globals but sends
        // no broadcast.
        if (getGPSStatus() || !role.equalsIgnoreCase("driver")) {
            Logger.debug("Location broadcast---->");
            Intent intent = new Intent();
            intent.setAction("com.talleren.driver.LocationBroadcast");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            // All extras are strings. location_time is the wall-clock time of broadcasting, not
            // the fix's own time.
            intent.putExtra("latitude", String.valueOf(currentLocation.getLatitude()));
            intent.putExtra("longitude", String.valueOf(currentLocation.getLongitude()));
            intent.putExtra("ACCURACY", String.valueOf(currentLocation.getAccuracy()));

            intent.putExtra("location_time", String.valueOf(System.currentTimeMillis()));
            sendBroadcast(intent);
        }
    }

    /**
     * A driver's fix while the GPS is on is the last valid location, which the GPS-lost watchdog and
     * the driver screens read; it is kept in the location table and, during a started tour, in the
     * tour's route, from which the fare and the CSV are made at the trip end.
     */
    private void saveDriverLocation(Location location) {
        if (!getGPSStatus() || !new AppPreferenceManager(getApplicationContext()).getUserRole().equalsIgnoreCase("driver")) {
            return;
        }
        GpsModel gpsModel = new GpsModel();
        gpsModel.setLocationTime(System.currentTimeMillis());
        gpsModel.setLat(location.getLatitude());
        gpsModel.setLng(location.getLongitude());
        gpsModel.setAccuracy(location.getAccuracy());
        gpsModel.setSpeed(location.getSpeed());
        gpsModel.setIsValid(1);
        GpsModel.insertGpsData(TourDetailModel.getCurrentTourId(), gpsModel);
        ApplicationController.VALID_LAST_LAT = location.getLatitude();
        ApplicationController.VALID_LAST_LNG = location.getLongitude();
        // Stored as System.currentTimeMillis, the same clock the GPS-lost watchdog compares
        // against.
        ApplicationController.VALID_LAST_LOCATION_TIME = gpsModel.getLocationTime();
        Intent intent = new Intent(DRIVER_VALID_LOCATION_BROADCAST);
        intent.setPackage(getPackageName());
        // Unlike the general location broadcast, these extras are doubles, so receivers must read
        // them with getDoubleExtra.
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        sendBroadcast(intent);
    }

    private boolean getGPSStatus() {
        // The setting is a comma-separated provider list. For example, "network,gps" contains
        // "gps" and gives true. A missing value becomes empty and gives false.
        String gpsLocationData = Settings.System.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (gpsLocationData == null)
            gpsLocationData = "";
        return gpsLocationData.contains(LocationManager.GPS_PROVIDER);

    }

    /**
     * Request periodic location updates from the fused location provider.
     */
    private void startPeriodicUpdates() {

        try {
            // Any exception is printed and swallowed, so a failed request leaves the service
            // silently without updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mLocationClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopPeriodicUpdates() {

        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    this.mLocationClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get current location
    public Location getCurrentLocation() {

        // Once a fix is held, this method never refreshes it; only onLocationChanged replaces it.
        // The result can still be null if the provider has no last location or the call throws.
        if (this.currentLocation == null) {

            try {
                this.currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return this.currentLocation;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database must be initialised before the location table is cleared. Each service
        // creation starts with no stored fixes and reset location globals.
        DbHelper.init(getApplicationContext());
        GpsModel.clearLocationTable();
        ApplicationController.resetLocationData();
        // In emulation no client, instance, receiver or preference manager is set up, which
        // onDestroy's null checks rely on.
        if (ApplicationController.IS_FAKE_LOCATION) {
            FakeLocation fakeLocation = new FakeLocation(this);
            fakeLocation.startEmulation();
        } else {
            FileUtils.writeToFile("--------GPS LOCATION STARTED----------", "/com.talleren", "/location_update_logs.txt");
            locationTracker = this;
            ApplicationController.IS_LOCATION_SERVICE_STARTED = true;
            // Must run before the foreground check below, because it creates the
            // appPreferenceManager that check reads.
            connectToGooglePlayService(getApplicationContext());
            registerBroadcastReceiver();

            // Only an on-duty driver with a non-empty session key runs in the foreground. Here the
            // role is trimmed before comparison.
            if (appPreferenceManager != null && appPreferenceManager.getUserRole().trim().equalsIgnoreCase("driver") && appPreferenceManager.getDriverOnDutyStatus()
                    && !TextUtils.isEmpty(appPreferenceManager.getSessionKey())) {
                startForeground(this);
            }
        }
    }

    private void registerBroadcastReceiver() {
        gpsStatusBroadcastReceiver = new GpsStatusBroadcastReceiver();
        gpsStatusIntentFilter = new IntentFilter();
        gpsStatusIntentFilter.addAction("com.talleren.driver.GpsStatusTrackingBroadcast");
        registerReceiver(gpsStatusBroadcastReceiver, gpsStatusIntentFilter);

    }

    private void unRegisterBroadcastReceiver() {
        unregisterReceiver(gpsStatusBroadcastReceiver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled first so the watchdog cannot tick after the service is gone.
        cancelGpsStatusCountDownTimer();
        // In fake mode onCreate registered no receiver and set no preference manager.
        if (gpsStatusBroadcastReceiver != null) {
            unRegisterBroadcastReceiver();
        }
        stopLocationTracking();
        ApplicationController.IS_LOCATION_SERVICE_STARTED = false;
        Logger.debug("Location tracker has stopped");
        // Removes the foreground notification for any driver role, whether or not startForeground
        // ran in onCreate.
        if (appPreferenceManager != null && appPreferenceManager.getUserRole().equalsIgnoreCase("driver")) {
            stopForeground(true);
        }
    }

    private class GpsStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as not started and only stops the watchdog.
            boolean IS_JOB_STARTED = intent.getBooleanExtra("IS_JOB_STARTED", false);
            if (IS_JOB_STARTED) {
                // Cancelling first means repeated "started" broadcasts never leave two watchdogs
                // ticking.
                cancelGpsStatusCountDownTimer();
                startGpsStatusCountDownTimer();
            } else {
                cancelGpsStatusCountDownTimer();
            }
        }

    }

    private void startGpsStatusCountDownTimer() {
        // The huge duration means the timer effectively never finishes. It ticks every 10000 ms
        // until it is cancelled.
        gpsStatusCountDownTimer = new GpsStatusCountDownTimer(999999999999999999l, 10000);
        gpsStatusCountDownTimer.start();
    }

    private void cancelGpsStatusCountDownTimer() {
        if (gpsStatusCountDownTimer != null) {
            gpsStatusCountDownTimer.cancel();
        }
    }

    // Warns during a started job when no valid location has arrived for over 10 seconds
    private class GpsStatusCountDownTimer extends CountDownTimer {

        public GpsStatusCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {
            long currentTime = System.currentTimeMillis();
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephony.getCallState();
            // The absolute difference also trips on a stored time in the future. For example, a
            // last valid fix 12000 ms ago exceeds 10000 and alerts, but only when the phone is
            // idle and the global job flag is set.
            if (Math.abs(ApplicationController.VALID_LAST_LOCATION_TIME - currentTime) > 10000) {
                if (callState == TelephonyManager.CALL_STATE_IDLE && ApplicationController.IS_JOB_STARTED) {
                    try {
                        // Each tick makes a new player that frees itself in its completion
                        // listener.
                        MediaPlayer player = MediaPlayer.create(LocationTracker.this, R.raw.gps_lost);
                        player.setLooping(false); // Set looping
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The toast is shown even if the sound failed to play.
                    Toast.makeText(getApplicationContext(), "GPS LOST", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResult(Status status) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private void sendDriverLocationUpdates(double lat, double lng) {
        // Fixes at exactly zero latitude or longitude, and times without a network, are skipped
        // before any preference is read.
        if (getApplicationContext() != null && lat != 0 && lng != 0
                && NetworkUtils.getInstance().isNetworkAvailable(getApplicationContext())) {
            AppPreferenceManager appPreferenceManager = new AppPreferenceManager(getApplicationContext());
            String sessionKey = appPreferenceManager.getSessionKey();
            String role = appPreferenceManager.getUserRole();
            if (sessionKey == null || TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(role) || !role.trim().equalsIgnoreCase("driver")) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            long driverLastUpdatedTime = ApplicationController.DRIVER_LAST_LOCATION_TIME;
            // For the first fix the stored time is zero, so it is set to now + 30000. The
            // difference is then exactly 30000, which passes the check below, so the first fix
            // qualifies at once.
            if (driverLastUpdatedTime == 0)
                driverLastUpdatedTime = currentTime + 30000;

            if (Math.abs(driverLastUpdatedTime - currentTime) >= 30000) {
                // Driver location upload is currently disabled
            }
        }
    }

    private class DriverLocationUpdateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // This timestamp feeds the 30-second throttle above. For example, a result at time t
            // lets the next fix qualify from t + 30000 on.
            ApplicationController.DRIVER_LAST_LOCATION_TIME = System.currentTimeMillis();
            Logger.debug("Driver Location Upate Response" + result);
        }
    }

    private void startForeground(Service service) {

        Notification notification = getMyActivityNotification();
        // Uses the same id on every start, so restarting replaces the one notification instead of
        // adding another.
        service.startForeground(FOREGROUND_NOTIFICATION_ID,
                notification);
    }

    private Notification getMyActivityNotification() {
        Intent intent = new Intent(this, DriverMenuActivity.class);
        PendingIntent pIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(GcmIntentService.getNotificationIcon())
                .setContentTitle(getApplicationContext().getString(R.string.app_name)).setContentIntent(pIntent)
                .setContentText(getApplicationContext().getString(R.string.driver_online_doze_mode));

        // If the colour cannot be set, the exception is swallowed and the notification keeps the
        // default colour.
        try {
            mBuilder.setColor(getResources().getColor(R.color.theme_red));
        } catch (Exception ex) {
        }

        return mBuilder.build();
    }

}
