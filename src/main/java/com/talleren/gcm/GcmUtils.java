/*
 * Holds one shared helper that checks whether Google Play Services is available. It also saves the
 * GCM registration ID and the app version code it was obtained under, using AppPreference. Callers
 * compare getAppVersionFromPref with getAppVersion to decide whether a stored ID is still usable.
 */
package com.talleren.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talleren.utils.AppPreference;
import com.talleren.utils.Logger;

public class GcmUtils {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    private Context context;

    private static GcmUtils gcmUtils;

    protected GcmUtils(Context context) {
        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the life of the process. Contexts passed on
     * later calls are ignored.
     */
    public static GcmUtils getInstance(Context context) {
        if (gcmUtils != null)
            return gcmUtils;
        else {
            gcmUtils = new GcmUtils(context);
            return gcmUtils;
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Logs the reason if it is not available.
     */
    public boolean checkPlayServices() {

        boolean checkPlayServices = false;

        // Only SUCCESS returns true. Both the recoverable and the unsupported cases just log and
        // return false; no dialog is shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.debug("Play service not available");
            } else {
                Logger.debug("This device is not supported.");
            }
        } else {
            checkPlayServices = true;
        }
        return checkPlayServices;
    }

    public void setAppVersionPref(int version) {
        AppPreference.getAppPreferences(context).putInt(PROPERTY_APP_VERSION, version);
    }

    public int getAppVersionFromPref() {
        // Integer.MIN_VALUE as the default means that with no entry saved, the value differs from
        // any normal version code, so a stored ID counts as stale.
        return AppPreference.getAppPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setRegIdToPref(String regId) {
        AppPreference.getAppPreferences(context).putString(PROPERTY_REG_ID, regId);

    }

    public String getRegIdFromPref() {
        // An empty string means no registration is stored, and GcmRegister checks for that with
        // isEmpty.
        return AppPreference.getAppPreferences(context).getString(PROPERTY_REG_ID, "");
    }

}
