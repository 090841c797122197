/*
 * Turns on the static ApplicationController.IS_FAKE_LOCATION switch, creates LocationTracker as a
 * Robolectric service and advances the paused main looper by simulated time to watch the reported
 * location. The test checks both the distance covered and that the tracker publishes its latitude
 * to PASSENGER_CURRENT_LAT. The @After resets the static flag so that later tests in the same
 * process don't inherit the emulation.
 */
package com.talleren.locationemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.talleren.application.ApplicationController;
import com.talleren.location.LocationTracker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' fake-location switch: the location service then moves along a made-up route, and
 * stops moving when the switch is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeLocationTest {

	@After
	public void switchOff() {
		ApplicationController.IS_FAKE_LOCATION = false;
	}

	@Test
	public void trackerMovesAtTenMetresASecondUntilSwitchedOff() {
		ApplicationController.IS_FAKE_LOCATION = true;
		// create() runs only onCreate; no start command is sent.
		LocationTracker tracker = Robolectric.buildService(LocationTracker.class).create().get();
		// Runs whatever onCreate posted, so that a first location exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Copied so the start point stays fixed even if the tracker later updates the object it
		// returned.
		Location start = new Location(tracker.getCurrentLocation());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location moved = tracker.getCurrentLocation();
		// 10 m/s for 10 s gives 100 m, allowed within 2 m.
		assertEquals(100, start.distanceTo(moved), 2);
		assertEquals(moved.getLatitude(), ApplicationController.PASSENGER_CURRENT_LAT, 0);

		ApplicationController.IS_FAKE_LOCATION = false;
		// Five more simulated seconds with the switch off must leave the longitude unchanged and
		// the location still set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(tracker.getCurrentLocation());
		assertEquals(moved.getLongitude(), tracker.getCurrentLocation().getLongitude(), 0);
	}
}
