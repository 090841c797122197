package com.talleren.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: starts the image library and holds the state the screens, services and
 * receivers share while the app runs.
 */
public class ApplicationController extends Application {

	/** The open screens, oldest first; each adds itself on create and removes itself on destroy. */
	public static List<Activity> activityStack = new ArrayList<Activity>();

	public static Context context;

	/** Folder of the trip route files "<tourId>.csv"; it ends with a separator. */
	public static String CSV_DIR_PATH;

	/** The tour the passenger has booked, or "" / null when none. */
	public static String CURRENT_TOUR_ID;

	/** Last position from the location service (written for every role). */
	public static Double PASSENGER_CURRENT_LAT;
	public static Double PASSENGER_CURRENT_LNG;

	/** Last position that passed the driver's location filter, and when it arrived. */
	public static Double VALID_LAST_LAT;
	public static Double VALID_LAST_LNG;
	public static long VALID_LAST_LOCATION_TIME;

	/** When the driver's position was last sent to the server; 0 means never. */
	public static long DRIVER_LAST_LOCATION_TIME;

	/** Unread notifications shown on the header badge. */
	public static int BADGE_COUNT;

	/** True while none of the app's screens is in front; the screens clear it on resume. */
	public static boolean IS_PAUSED = true;
	public static boolean IS_JOB_STARTED;
	public static boolean IS_JOB_ACCEPTED;
	public static boolean IS_JOB_WAITING;
	public static boolean IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED;
	public static boolean IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED;
	public static boolean IS_TRIP_CANCEL_BY_DRIVER;
	/** Set in Settings: the location service then follows a made-up route instead of the device. */
	public static boolean IS_FAKE_LOCATION;
	public static boolean IS_RENTAL_BOOKING_ACCEPTED;
	public static boolean IS_LOCATION_SERVICE_STARTED;
	public static boolean IS_WAITING_ALERT_SHOWED;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		CSV_DIR_PATH = Environment.getExternalStorageDirectory() + "/com.talleren/csv/";
		Fresco.initialize(this);
	}

	public static Context getContext() {
		return context;
	}

	/** Formats counts and amounts for the current language; fetch it again after a change. */
	public static NumberFormat getNumberFormatter() {
		return NumberFormat.getNumberInstance(Locale.getDefault());
	}

	/** Forgets every known position, as when the location service starts again. */
	public static void resetLocationData() {
		PASSENGER_CURRENT_LAT = null;
		PASSENGER_CURRENT_LNG = null;
		VALID_LAST_LAT = null;
		VALID_LAST_LNG = null;
		VALID_LAST_LOCATION_TIME = 0;
		DRIVER_LAST_LOCATION_TIME = 0;
	}
}
