package com.talleren.utils;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under one tag. Messages must not carry the
 * session key.
 */
public class Logger {

	private static final String TAG = "Talleren";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void info(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	/** priority is one of android.util.Log's levels, such as Log.DEBUG. */
	public static void log(String message, int priority) {
		Log.println(priority, TAG, String.valueOf(message));
	}

	/** One line of the fare trace (point, distance, speed, time, waiting time). */
	public static void write(String line) {
		Log.v(TAG + "Fare", String.valueOf(line));
	}
}
