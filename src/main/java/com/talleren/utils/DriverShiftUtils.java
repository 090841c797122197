/*
 * Reads and writes a driver's shift progress through AppPreferenceManager: three question-attempt
 * flags, a job-option flag, arrival and end-of-shift flags, and mileage. Every helper builds a new
 * manager from the given activity, so the values live in preferences and carry across screens
 * rather than being held in this class. resetQuestionAttempted clears the question, job-option and
 * arrival flags together but leaves the end-of-shift flag untouched.
 */
package com.talleren.utils;

import android.app.Activity;
import android.text.TextUtils;

public class DriverShiftUtils {

    /**
     * A CommonUtils object of its own, separate from the one CommonUtils.getInstance returns, so a
     * sound started through one is not stopped through the other.
     */
    private static CommonUtils instance = null;

    public static CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    public static boolean isFirstQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getFirstQuestionAttemptedStatus();
    }

    public static boolean isSecondQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getSecondQuestionAttemptedStatus();
    }

    public static boolean isThirdQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getThirdQuestionAttemptedStatus();
    }

    public static void resetQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setFirstQuestionAttemptedStatus(false);
        appPreferenceManager.setSecondQuestionAttemptedStatus(false);
        appPreferenceManager.setThirdQuestionAttemptedStatus(false);
        appPreferenceManager.setDriverJobOptionsSelectionStatus(false);
        appPreferenceManager.setDriverArrivedStatus(false);
    }

    /**
     * The question and job-option setters can only mark a flag true; clearing those flags happens
     * through resetQuestionAttempted.
     */
    public static void setFirstQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setFirstQuestionAttemptedStatus(true);
    }

    public static void setSecondQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setSecondQuestionAttemptedStatus(true);
    }

    public static void setThirdQuestionAttempted(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setThirdQuestionAttemptedStatus(true);
    }

    public static boolean isDriverArrived(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getDriverArrivedStatus();
    }

    public static void setDriverArrived(Activity activity, boolean status) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setDriverArrivedStatus(status);
    }

    public static boolean isDriverEndShift(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getDriverEndShift();
    }

    public static void setDriverEndShift(Activity activity, boolean status) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setDriverEndShift(status);
    }

    public static boolean isDriverJobOptionSelected(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        return appPreferenceManager.getDriverJobOptionsSelectionStatus();
    }

    public static void setDriverJobOptionSelected(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setDriverJobOptionsSelectionStatus(true);
    }

    public static void setCurrentMileage(Activity activity, String mileage) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.setCurrentMileage(mileage);
    }

    /**
     * Returns "0" when nothing, or an empty string, is stored. When the stored text contains a
     * point, its last two characters are cut, so "12345.0" becomes "12345".
     */
    public static String getLastRecordedMileage(Activity activity) {
        String mileage = "0";
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        if (!TextUtils.isEmpty(appPreferenceManager.getLastRecordedMileage())) {
            mileage = appPreferenceManager.getLastRecordedMileage();
            if (mileage.contains(".")) {
                mileage = mileage.substring(0, mileage.length() - 2);
            }
        }
        return mileage;
    }

    public static String getFormattedMileage(Activity activity) {
        String lastRecordedMileage = "0";

        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        if (!TextUtils.isEmpty(appPreferenceManager.getLastRecordedMileage())) {
            lastRecordedMileage = appPreferenceManager.getLastRecordedMileage();
            if (lastRecordedMileage.contains(".")) {
                lastRecordedMileage = lastRecordedMileage.substring(0, lastRecordedMileage.length() - 2);
            }
        }

        // Zero-pads to six digits and appends the platform line separator through %n: a stored
        // "1234.0" gives "001234" followed by a line break. Text that is not a whole number after
        // that trim makes Long.parseLong throw.
        String formattedMileage = String.format("%06d%n", Long.parseLong(lastRecordedMileage));
        return formattedMileage;

    }
}
