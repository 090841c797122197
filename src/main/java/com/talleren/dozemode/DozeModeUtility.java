/*
 * Checks whether the app is exempt from battery optimization and, if it is not, opens the system
 * screen that asks the user to exempt it.
 */
package com.talleren.dozemode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class DozeModeUtility {

    /**
     * Returns true only on API 23 or higher when the package is not exempt, and in that case it
     * has already started the settings screen. Below API 23, or when the app is exempt, it returns
     * false and opens nothing.
     */
    public static boolean isDozeModeEnabled(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName(activity);
            PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showBatteryOptimizationScreen(activity);
                return true;
            }
        }
        return false;
    }

    public static void showBatteryOptimizationScreen(Activity activity) {
        String packageName = getPackageName(activity);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request screen needs a "package:" URI naming this app.
        intent.setData(Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }

    private static String getPackageName(Activity activity) {
        String packageName = activity.getPackageName();
        return packageName;
    }
}
