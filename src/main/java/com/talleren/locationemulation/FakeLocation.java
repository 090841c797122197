package com.talleren.locationemulation;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talleren.application.ApplicationController;
import com.talleren.location.LocationTracker;
import com.talleren.utils.AppConstants;

/**
 * Drives the location service without a GPS fix, for trying the app out: once a second it hands
 * the tracker a made-up position moving at a steady speed along a fixed route across Abidjan to
 * the airport, then keeps reporting the route's end. It stops when the fake-location setting is
 * turned off.
 */
public class FakeLocation {

	private static final long INTERVAL_MILLIS = 1000;
	/** Metres per second (36 km/h). */
	private static final float SPEED = 10f;
	private static final float ACCURACY = 5f;

	/** Latitude and longitude of each turn of the route. */
	private static final double[][] ROUTE = {
			{5.3237, -4.0197},
			{5.3050, -4.0050},
			{5.2990, -3.9800},
			{5.2640, -3.9550},
			{AppConstants.AIRPORT_LATITUDE, AppConstants.AIRPORT_LONGITUDE}};

	private final LocationTracker tracker;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Metres covered from the start of the route. */
	private double travelled;

	public FakeLocation(LocationTracker tracker) {
		this.tracker = tracker;
	}

	public void startEmulation() {
		handler.post(new EmulationStep());
	}

	private class EmulationStep implements Runnable {

		@Override
		public void run() {
			if (!ApplicationController.IS_FAKE_LOCATION) {
				return;
			}
			tracker.onLocationChanged(locationAt(travelled));
			travelled += SPEED * INTERVAL_MILLIS / 1000.0;
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	}

	/** The point the given distance along the route; past its end, the end standing still. */
	private static Location locationAt(double distance) {
		Location location = new Location("fake");
		location.setAccuracy(ACCURACY);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		for (int i = 0; i + 1 < ROUTE.length; i++) {
			double[] from = ROUTE[i];
			double[] to = ROUTE[i + 1];
			double northMetres = (to[0] - from[0]) * 110574;
			double eastMetres = (to[1] - from[1]) * 111320 * Math.cos(Math.toRadians(from[0]));
			double length = Math.hypot(northMetres, eastMetres);
			if (distance < length) {
				double fraction = distance / length;
				location.setLatitude(from[0] + (to[0] - from[0]) * fraction);
				location.setLongitude(from[1] + (to[1] - from[1]) * fraction);
				location.setSpeed(SPEED);
				location.setBearing((float) ((Math.toDegrees(Math.atan2(eastMetres, northMetres)) + 360) % 360));
				return location;
			}
			distance -= length;
		}
		double[] end = ROUTE[ROUTE.length - 1];
		location.setLatitude(end[0]);
		location.setLongitude(end[1]);
		location.setSpeed(0f);
		return location;
	}
}
