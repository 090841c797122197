package com.talleren.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talleren.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegister {

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    private Context context;

    String regid;
    static final String TAG = "GCMDemo";

    private RegisterDeviceAsyncTask.RegisterDeviceDelegate delegate;

    public GcmRegister() {
    }

    public GcmRegister(Context context, RegisterDeviceAsyncTask.RegisterDeviceDelegate delegate) {
        this.context = context;
        this.delegate = delegate;

    }

    public void startRegister() {
        // The application context is kept because GcmUtils keeps the first context it is given,
        // and the async task outlives any activity.
        context = context.getApplicationContext();
        if (GcmUtils.getInstance(context).checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // The ID is empty when none is stored or the app version changed, and either case
            // forces a fresh GCM registration.
            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                // A cached ID is reported synchronously with "SUCCESS" and without any network
                // call.
                delegate.registerDeviceResult(regid, "SUCCESS");
            }
        } else {
            // The delegate is not called in this branch, so the caller gets no result.
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void registerInBackground() {
        RegisterDeviceAsyncTask registerTask = new RegisterDeviceAsyncTask(context);
        registerTask.setDelegate(new RegisterDeviceResult());
        // The task is handed to its own execute helper, which picks serial or pool execution by
        // API level.
        registerTask.execute(registerTask);

    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {

        String registrationId = GcmUtils.getInstance(context).getRegIdFromPref();

        if (registrationId.isEmpty()) {
            Logger.debug("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = GcmUtils.getInstance(context).getAppVersionFromPref();
        int currentVersion = GcmUtils.getInstance(context).getAppVersion(context);
        // When no version was ever stored, getAppVersionFromPref returns Integer.MIN_VALUE, which
        // differs from any real version code.
        if (registeredVersion != currentVersion) {
            Logger.debug("App version changed.");
            return "";
        }
        return registrationId;
    }

    private class RegisterDeviceResult implements RegisterDeviceAsyncTask.RegisterDeviceDelegate {

        @Override
        public void registerDeviceResult(String regId, String message) {
            Logger.debug("Register device result " + regId);
            Logger.debug("Message " + message);
            delegate.registerDeviceResult(regId, message);
        }
    }

}
