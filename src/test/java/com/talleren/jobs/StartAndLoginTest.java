package com.talleren.jobs;

import static org.junit.Assert.assertTrue;

import com.talleren.AppDriver;
import com.talleren.LoginActivity;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.passenger.PassengerMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		app.server.reset();
	}

	@Test
	public void passengerLogsInToTheMenu() {
		app.launch();
		app.login("passenger@talleren.test", "passenger123");
		assertTrue(app.current() instanceof PassengerMenuActivity);
	}

	@Test
	public void driverLogsInToTheCheckInQuestions() {
		app.launch();
		app.login("driver@talleren.test", "driver123");
		assertTrue(app.screenText(), app.current() instanceof CheckInFirstVerificationActivity);
	}
}
