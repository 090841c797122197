/*
 * Wraps an AppPreference store with typed getters and setters, each pair bound to one string key
 * constant so callers never handle raw key names. A setter writes its value straight through to
 * the store. A getter reads it back, with a per-key fallback when nothing was stored: mostly the
 * empty string, false or 0, though a few keys use null or a fixed string instead. The manager
 * keeps no values of its own, so every read and write goes to the store returned by
 * AppPreference.getAppPreferences. clearAllData is the only method that touches more than one key:
 * it wipes the store and carries three entries across.
 */
package com.talleren.utils;

import android.app.Activity;
import android.content.Context;

public class AppPreferenceManager {

    /**
     * The string values are the names the entries are saved under, so changing a value here leaves
     * data saved under the old name unreachable through this class.
     */
    private final static String USER_ROLE = "USER_ROLE";
    private final static String USER_ID = "USER_ID";
    private final static String SESSION_KEY = "SESSION_KEY";
    private final static String FIRST_NAME = "FIRST_NAME";
    private final static String EMAIL = "EMAIL";
    private final static String LAST_NAME = "LAST_NAME";
    private final static String MOBILE = "MOBILE";
    private final static String CREDIT_CARD_NO = "CREDIT_CARD_NO";
    private final static String CREDIT_BALANCE = "CREDIT_BALANCE";
    private final static String TRIP_DISTANCE = "TRIP_DISTANCE";
    private final static String TOUR_ID = "TOUR_ID";
    private final static String TIP_VALUE = "TIP_VALUE";
    private final static String CAR_DETAILS_DATA = "CAR_DETAILS_DATA";
    private final static String CAR_TYPE_DATA = "CAR_TYPE_DATA";
    private final static String NOTIFICATION_SENT = "NOTIFICATION_SENT";
    // driver on duty or off duty status
    private final static String DRIVER_ON_DUTY_STATUS = "DRIVER_ON_DUTY_STATUS";
    /**
     * Read and written only by getIsLowCreditUpdate and setIsLowCreditUpdate.
     */
    private final static String IS_LOW_CREDIT_PROCESS = "IS_LOW_CREDIT_PROCESS";
    /**
     * Read and written only by getLowCreditStatus and setLowCreditStatus.
     */
    private final static String IS_CREDIT_LOW = "IS_CREDIT_LOW";
    private final static String CREDIT_DETAILS_DATA = "CREDIT_DETAILS_DATA";
    // logged in user data
    private final static String USER_DATA = "USER_DATA";
    private final static String USER_IMAGE_URL = "USER_IMAGE_URL";
    private final static String NOTIFICATION_LIST_API_CALL_TIME = "NOTIFICATION_LIST_API_CALL_TIME"; // last notification list api call time
    private final static String JOB_HISTORY_LIST_API_CALL_TIME = "JOB_HISTORY_LIST_API_CALL_TIME"; // last job history list api call time
    /**
     * Backs getAfterTime and setAfterTime, which keep this time as a String rather than the long
     * used for the other time keys.
     */
    private final static String TOUR_HISTORY_AFTER_TIME = "TOUR_HISTORY_AFTER_TIME";
    private final static String NEW_JOB_TIME = "NEW_JOB_TIME";
    private final static String NOTIFICATION_COUNT = "NOTIFICATION_COUNT"; // count of the notifications
    private final static String IS_FIRST_QUESTION_ATTEMPTED = "IS_FIRST_QUESTION_ATTEMPTED"; // for storing first question attempted status for job options
    private final static String IS_SECOND_QUESTION_ATTEMPTED = "IS_SECOND_QUESTION_ATTEMPTED"; // for storing second question attempted status for job options
    private final static String IS_THIRD_QUESTION_ATTEMPTED = "IS_THIRD_QUESTION_ATTEMPTED"; // for storing third question attempted status for job options
    private final static String IS_DRIVER_ARRIVED = "IS_DRIVER_ARRIVED"; // for storing driver arrived status for job options
    private final static String JOB_OPTIONS_SELECTED = "JOB_OPTIONS_SELECTED"; // for storing status of job options selected
    private final static String IS_DRIVER_END_SHIFT = "IS_DRIVER_END_SHIFT"; // for storing status of driver end shift
    /**
     * Shared by setCurrentMileage and getLastRecordedMileage, so the getter returns whatever the
     * setter last stored.
     */
    private final static String CURRENT_MILEAGE = "CURRENT_MILEAGE";
    private final static String FIRST_TIME_DESTINATION_CHANGED = "FIRST_TIME_DESTINATION_CHANGED";

    /**
     * Assigned once in either constructor and final, so every accessor of a manager goes through
     * the same store object.
     */
    private final AppPreference appPreference;

    /**
     * Returns "" rather than null when nothing was stored, so callers test for emptiness, not
     * null.
     */
    public String getCreditDetailsData() {

        return appPreference.getString(CREDIT_DETAILS_DATA, "");
    }

    public void setCreditDetailsData(String creditDetailsData) {

        this.appPreference.putString(CREDIT_DETAILS_DATA, creditDetailsData);
    }

    /**
     * Activity is a Context, and both overloads obtain the store in the same way through
     * AppPreference.getAppPreferences.
     */
    public AppPreferenceManager(Activity act) {
        this.appPreference = AppPreference.getAppPreferences(act);
    }

    public AppPreferenceManager(Context con) {
        this.appPreference = AppPreference.getAppPreferences(con);
    }

    /**
     * An empty result means no session key is stored, for example after clearAllData has run.
     */
    public String getSessionKey() {

        return appPreference.getString(SESSION_KEY, "");
    }

    public void setSessionKey(String sessionKey) {

        this.appPreference.putString(SESSION_KEY, sessionKey);
    }

    /**
     * The balance is kept as text; callers do any numeric conversion, and get "" when it is unset.
     */
    public String getCreditBalance() {
        return appPreference.getString(CREDIT_BALANCE, "");
    }

    public void setCreditBalance(String creditBalance) {

        this.appPreference.putString(CREDIT_BALANCE, creditBalance);
    }

    public String getTripDistance() {
        return appPreference.getString(TRIP_DISTANCE, "");
    }

    public void setTripDistance(String tripDistance) {
        this.appPreference.putString(TRIP_DISTANCE, tripDistance);
    }


    public String getTourId() {
        return appPreference.getString(TOUR_ID, "");
    }

    public void setTourId(String tourId) {
        this.appPreference.putString(TOUR_ID, tourId);
    }

    public String getUserRole() {
        return appPreference.getString(USER_ROLE, "");
    }

    public void setUserRole(String userRole) {
        this.appPreference.putString(USER_ROLE, userRole);
    }

    public String getUserId() {
        return appPreference.getString(USER_ID, "");
    }

    public void setUserId(String userId) {
        this.appPreference.putString(USER_ID, userId);
    }

    public String getFirstName() {
        return appPreference.getString(FIRST_NAME, "");
    }

    public void setFirstName(String firstName) {
        this.appPreference.putString(FIRST_NAME, firstName);
    }

    public String getEmail() {
        return appPreference.getString(EMAIL, "");
    }

    public void setEmail(String email) {
        this.appPreference.putString(EMAIL, email);
    }

    public String getLastName() {
        return appPreference.getString(LAST_NAME, "");
    }

    public void setLastName(String lastName) {
        this.appPreference.putString(LAST_NAME, lastName);
    }

    public String getMobile() {
        return appPreference.getString(MOBILE, "");
    }

    public void setMobile(String mobile) {
        this.appPreference.putString(MOBILE, mobile);
    }

    /**
     * Stored and returned exactly as the given string, with "" when unset; clearAllData does not
     * keep it.
     */
    public String getCreditCardNo() {
        return appPreference.getString(CREDIT_CARD_NO, "");
    }

    public void setCreditCardNo(String creditCardNo) {
        this.appPreference.putString(CREDIT_CARD_NO, creditCardNo);
    }


    // clears everything except the email, app version and registration id
    public void clearAllData() {
        // The three survivors must be read before the store is cleared, because afterwards these
        // reads would only return their fallbacks. appVersion and registration_id are literals,
        // not constants of this class, so no other accessor here reads them.
        int version = this.appPreference.getInt("appVersion",0);
        String token = this.appPreference.getString("registration_id","");
        String email = this.getEmail();
        appPreference.clearAllPreferences();
        // Restoring writes even fallback values: if appVersion was never set it is now stored as
        // 0, and registration_id and the email as "", so these entries exist after the call
        // whether or not they did before.
        setEmail(email);
        this.appPreference.putInt("appVersion",version);
        this.appPreference.putString("registration_id",token);
    }

    public String getCarDetailsData() {
        return appPreference.getString(CAR_DETAILS_DATA, "");
    }

    public void setCarDetailsData(String CarDetailsData) {
        this.appPreference.putString(CAR_DETAILS_DATA, CarDetailsData);
    }

    public String getCarTypeData() {
        return appPreference.getString(CAR_TYPE_DATA, "");
    }

    public void setCarTypeData(String carTypeData) {
        this.appPreference.putString(CAR_TYPE_DATA, carTypeData);
    }

    /**
     * The fallback is the string "true", so an unset entry reads as sent. The flag is text, so
     * callers compare strings rather than booleans.
     */
    public String getNotificationSent() {
        return appPreference.getString(NOTIFICATION_SENT, "true");
    }

    public void setNotificationSent(String notificationSent) {
        appPreference.putString(NOTIFICATION_SENT, notificationSent);
    }

    /**
     * Reads false when unset, so a cleared store reports the driver as off duty.
     */
    public boolean getDriverOnDutyStatus() {
        return appPreference.getBoolean(DRIVER_ON_DUTY_STATUS, false);
    }

    public void setDriverOnDutyStatus(boolean driverOnDutyStatus) {
        appPreference.putBoolean(DRIVER_ON_DUTY_STATUS, driverOnDutyStatus);
    }

    public boolean getIsLowCreditUpdate() {
        return appPreference.getBoolean(IS_LOW_CREDIT_PROCESS, false);
    }

    public void setIsLowCreditUpdate(boolean isLowCreditUpdate) {
        appPreference.putBoolean(IS_LOW_CREDIT_PROCESS, isLowCreditUpdate);
    }

    public boolean getLowCreditStatus() {
        return appPreference.getBoolean(IS_CREDIT_LOW, false);
    }

    public void setLowCreditStatus(boolean isCreditLow) {
        appPreference.putBoolean(IS_CREDIT_LOW, isCreditLow);
    }

    public void setUserData(String userData) {
        this.appPreference.putString(USER_DATA, userData);
    }

    /**
     * Unlike most getters here, the fallback is null, so callers must handle null before using the
     * result.
     */
    public String getUserData() {
        return appPreference.getString(USER_DATA, null);
    }

    public void setUserImageUrl(String userImageUrl) {
        this.appPreference.putString(USER_IMAGE_URL, userImageUrl);
    }

    /**
     * Also falls back to null rather than "".
     */
    public String getUserImageUrl() {
        return appPreference.getString(USER_IMAGE_URL, null);
    }

    /**
     * Falls back to the numeric string "20" when no tip has been stored.
     */
    public String getTipValue() {
        return appPreference.getString(TIP_VALUE, "20");
    }

    public void setTipValue(String tipValue) {
        this.appPreference.putString(TIP_VALUE, tipValue);
    }

    // last notification list api call time
    public Long getNotificationListApiCallTime() {
        // A result of 0 means no time has been stored yet.
        return appPreference.getLong(NOTIFICATION_LIST_API_CALL_TIME, 0);
    }

    public void setNotificationListApiCallTime(long notificationListApiCallTime) {
        appPreference.putLong(NOTIFICATION_LIST_API_CALL_TIME, notificationListApiCallTime);
    }

    // last job history list api call time
    public Long getHistoryListApiCallTime() {
        // Shares the 0-means-unset rule with the notification list time, but uses its own key.
        return appPreference.getLong(JOB_HISTORY_LIST_API_CALL_TIME, 0);
    }

    public void setHistoryListApiCallTime(long jobHistoryListApiCallTime) {
        appPreference.putLong(JOB_HISTORY_LIST_API_CALL_TIME, jobHistoryListApiCallTime);
    }

    public String getAfterTime() {
        // Falls back to the string "0", not to "" like most string getters here.
        return appPreference.getString(TOUR_HISTORY_AFTER_TIME, "0");
    }

    public void setAfterTime(String afterTime) {
        this.appPreference.putString(TOUR_HISTORY_AFTER_TIME, afterTime);
    }

    public long getNewJobTime() {
        // Kept as a primitive long, with 0 when nothing was stored.
        return appPreference.getLong(NEW_JOB_TIME, 0);
    }

    public void setNewJobTime(long newJobTime) {
        appPreference.putLong(NEW_JOB_TIME, newJobTime);
    }

    public int getNotificationCount() {
        // 0 when unset; the stored count changes only through the setter, never by incrementing
        // here.
        return appPreference.getInt(NOTIFICATION_COUNT, 0);
    }

    public void setNotificationCount(int notificationCount) {
        appPreference.putInt(NOTIFICATION_COUNT, notificationCount);
    }

    /**
     * Each of the three question flags has its own key and reads false until set. Resetting them
     * therefore takes three setter calls or clearAllData.
     */
    public boolean getFirstQuestionAttemptedStatus() {
        return appPreference.getBoolean(IS_FIRST_QUESTION_ATTEMPTED, false);
    }

    public void setFirstQuestionAttemptedStatus(boolean firstQuestionAttemptedStatus) {
        appPreference.putBoolean(IS_FIRST_QUESTION_ATTEMPTED, firstQuestionAttemptedStatus);
    }

    public boolean getSecondQuestionAttemptedStatus() {
        return appPreference.getBoolean(IS_SECOND_QUESTION_ATTEMPTED, false);
    }

    public void setSecondQuestionAttemptedStatus(boolean secondQuestionAttemptedStatus) {
        appPreference.putBoolean(IS_SECOND_QUESTION_ATTEMPTED, secondQuestionAttemptedStatus);
    }

    public boolean getThirdQuestionAttemptedStatus() {
        return appPreference.getBoolean(IS_THIRD_QUESTION_ATTEMPTED, false);
    }

    public void setThirdQuestionAttemptedStatus(boolean thirdQuestionAttemptedStatus) {
        appPreference.putBoolean(IS_THIRD_QUESTION_ATTEMPTED, thirdQuestionAttemptedStatus);
    }

    /**
     * False until set; clearAllData also returns it to false.
     */
    public boolean getDriverArrivedStatus() {
        return appPreference.getBoolean(IS_DRIVER_ARRIVED, false);
    }

    public void setDriverArrivedStatus(boolean driverStatus) {
        appPreference.putBoolean(IS_DRIVER_ARRIVED, driverStatus);
    }

    /**
     * Reads false until a selection has been recorded.
     */
    public boolean getDriverJobOptionsSelectionStatus() {
        return appPreference.getBoolean(JOB_OPTIONS_SELECTED, false);
    }

    public void setDriverJobOptionsSelectionStatus(boolean jobOptionsSelected) {
        appPreference.putBoolean(JOB_OPTIONS_SELECTED, jobOptionsSelected);
    }

    /**
     * False when unset, so a cleared store reads as no shift ended.
     */
    public boolean getDriverEndShift() {
        return appPreference.getBoolean(IS_DRIVER_END_SHIFT, false);
    }

    public void setDriverEndShift(boolean isDriverEndShift) {
        appPreference.putBoolean(IS_DRIVER_END_SHIFT, isDriverEndShift);
    }


    /**
     * Overwrites the single stored mileage; "" is returned by getLastRecordedMileage until this is
     * first called.
     */
    public void setCurrentMileage(String currentMileage) {
        appPreference.putString(CURRENT_MILEAGE, currentMileage);
    }

    public String getLastRecordedMileage() {
        return appPreference.getString(CURRENT_MILEAGE, "");
    }

    /**
     * Reads false until set.
     */
    public boolean getFirstTimeDestinationChanged() {
        return appPreference.getBoolean(FIRST_TIME_DESTINATION_CHANGED, false);
    }

    public void setFirstTimeDestinationChanged(boolean firstTimeDestinationChanged) {
        appPreference.putBoolean(FIRST_TIME_DESTINATION_CHANGED, firstTimeDestinationChanged);
    }

}
