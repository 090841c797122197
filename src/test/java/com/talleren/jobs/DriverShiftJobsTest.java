/*
 * Drives the driver app with its services running, so the location service and new-job pushes
 * actually run. The helpers build on one another: checkIn answers the check-in questions,
 * readyForJobs adds job option one with a mileage, offer has the passenger book from OtherDevice
 * and waits for the offer, and step and startTrip move the trip through its states. Mileage is
 * typed one digit per box. Results are read from toasts through ShadowToast, from outgoing intents
 * in app.external, and from the server through a fresh OtherDevice login as the same driver. The
 * server is reset before each test.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.talleren.AppDriver;
import com.talleren.LoginActivity;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.driver.CashCollectActivity;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.driver.CheckInThirdVerificationActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.driver.JobHistoryInvoiceActivity;
import com.talleren.networking.AbstractApiModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Driver jobs: check-in, duty, job options, a job from its offer to the cash. */
@RunWith(RobolectricTestRunner.class)
public class DriverShiftJobsTest {
	private static final String DRIVER = "driver@talleren.test";
	/**
	 * runServices is needed because the duty test reads
	 * ApplicationController.IS_LOCATION_SERVICE_STARTED and the push test waits for delivered
	 * pushes.
	 */
	private final AppDriver app = new AppDriver().runServices();

	@Before
	public void freshServer() {
		app.server.reset();
	}

	@Test
	public void checkInQuestions() {
		app.deviceAt(5.325, -4.02);
		app.launch();
		app.login(DRIVER, "driver123");
		assertTrue(app.current() instanceof CheckInFirstVerificationActivity);
		// Rejecting the first question leads to the mileage question, which shows the seeded
		// 012345 km.
		app.click("btn_reject");
		app.waitForText("Is the mileage 012345 km?", 5000);
		app.click("btn_accept");
		assertTrue(app.current() instanceof CheckInThirdVerificationActivity);
		app.click("btn_accept");
		app.waitForActivity(DriverMenuActivity.class, 5000);
		app.waitForText("Heading to base", 5000);
	}

	@Test
	public void reportIssueLogsOut() {
		app.launch();
		app.login(DRIVER, "driver123");
		// Accepting the first question leads to a screen where logging out requires a description
		// of the issue.
		app.click("btn_accept");
		app.click("btn_logout");
		// An empty report is refused with a toast; once text is typed, logging out returns to
		// LoginActivity.
		assertEquals("Please describe the issue.", toast());
		app.type("et_report_issue", "Flat tyre");
		app.click("btn_logout");
		app.waitForActivity(LoginActivity.class, 10000);
	}

	@Test
	public void goOffAndOnDuty() {
		checkIn();
		assertTrue(ApplicationController.IS_LOCATION_SERVICE_STARTED);
		app.click("ibtn_right");
		app.waitForText("You are now offline", 5000);
		// Going offline stops the location service, and going online starts it again.
		assertFalse(ApplicationController.IS_LOCATION_SERVICE_STARTED);
		app.clickText("OK");
		// Two confirmations are dismissed after going offline before the duty button is pressed
		// again.
		app.clickText("OK");
		app.click("ibtn_right");
		app.waitForText("You are now online and can receive jobs", 5000);
		assertTrue(ApplicationController.IS_LOCATION_SERVICE_STARTED);
	}

	@Test
	public void driverScreensNeedTheGps() {
		checkIn();
		// Turning the GPS provider off puts a blocking message on the driver screen.
		gps(false);
		assertTrue(app.screenText(), app.screenText().contains("GPS is off. Turn it on to continue."));
		app.clickText("Turn on GPS");
		// The Turn on GPS button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.external.get(app.external.size() - 1).getAction());
		gps(true);
		assertFalse(app.screenText().contains("GPS is off"));
		gps(false);
		app.clickText("Exit");
		// Exit closes the driver screen, so either no activity is current or it is finishing.
		assertTrue(app.current() == null || app.current().isFinishing());
	}

	@Test
	public void declareJobOption() {
		checkIn();
		app.click("rlt_layout_job_option_two");
		mileage("012355");
		app.waitForText("Current jobs", 5000);
		// The server stores the mileage as a number, so the leading zero of 012355 is gone.
		assertEquals("12355", OtherDevice.login(DRIVER, "driver123").request("GET", "driver/mileage.json", null)
				.getAsJsonObject().get("mileage").getAsString());
	}

	@Test
	public void jobOptionMileageAndReasonRules() {
		checkIn();
		app.click("rlt_layout_job_option_one");
		// Five digits leave the sixth box empty, and that counts as no mileage at all.
		mileage("01234");
		assertEquals("Please enter the mileage.", toast());
		// Both 012746 and 012344 are refused; 012344 is below the 012345 shown at check-in.
		mileage("012746");
		assertEquals("Invalid mileage.", toast());
		mileage("012344");
		assertEquals("Invalid mileage.", toast());
		app.click("img_close");
		app.click("rlt_layout_job_option_three");
		app.click("rb_other_reason_2");
		mileage("012350");
		// The other-reason choice needs its text before OK is accepted.
		assertEquals("Please enter the reason.", toast());
		app.type("et_reason", "Fuel");
		app.click("btn_ok");
		app.waitForText("Current jobs", 5000);
	}

	@Test
	public void receiveAndAcceptNewJob() {
		readyForJobs();
		offer(false);
		assertTrue(app.screenText().contains("a new job is assigned to you."));
		assertTrue(app.screenText().contains("Awa Kouassi"));
		app.click("btn_accept");
		app.clickText("Yes");
		app.waitForText("Trip accepted.", 5000);
		// The acceptance reaches the server: the job's status there reads "accepted".
		assertEquals("accepted", OtherDevice.login(DRIVER, "driver123").currentJob().get("status").getAsString());
	}

	@Test
	public void newJobPushOpensTheOffer() {
		checkIn();
		OtherDevice.passenger().bookTaxi(false);
		// deliverPushes returns how many pushes it delivered, so this waits until at least one
		// new-job push has arrived.
		app.waitFor("the new-job push", 5000, () -> app.deliverPushes() > 0);
		// Tapping the notification opens the offer with its accept button.
		app.tapNotification("You have a new job request");
		app.waitForText(app.current().getString(R.string.job_assigned), 10000);
		assertTrue(app.view("btn_accept").isShown());
	}

	@Test
	public void refusedOrLapsedOfferIsNotTaken() {
		readyForJobs();
		String refused = offer(false);
		app.click("btn_reject");
		app.clickText("Yes");
		app.waitForText("You refused the job", 5000);
		app.clickText("OK");
		// After a refusal the driver has no current job on the server.
		assertFalse(OtherDevice.login(DRIVER, "driver123").currentJob().has("tourId"));
		String lapsed = offer(false);
		// The second booking has its own tourId, so the refusal did not hand back the same job.
		assertFalse(refused.equals(lapsed));
		app.click("btn_accept");
		// 61 s of app time pass between Accept and Yes, so the answer arrives after the offer has
		// lapsed.
		app.pass(61000);
		app.clickText("Yes");
		app.waitForText("This trip was assigned to another driver.", 5000);
		// Moves the server's clock 61 s on too, so the server expires the offer and it is never
		// taken.
		app.server.tick(Instant.now().toEpochMilli() + 61000);
		assertFalse(OtherDevice.login(DRIVER, "driver123").currentJob().has("tourId"));
	}

	@Test
	public void advanceTrip() {
		readyForJobs();
		offer(false);
		step("btn_accept", null);
		app.waitForText("Trip accepted.", 5000);
		app.clickText("OK");
		app.click("btn_on_the_way");
		app.clickText("Yes");
		mileage("012349");
		// 012349 is below the 012350 declared at job option one, so it is refused.
		assertEquals("Invalid mileage.", toast());
		mileage("012351");
		app.waitForText("The passenger was told that you are on the way.", 5000);
		assertEquals("on the way", driverJobStatus());
		app.clickText("OK");
		step("btn_waiting", "012352");
		app.waitForText("The passenger was told that you are waiting.", 5000);
		assertEquals("arrived & waiting", driverJobStatus());
		app.clickText("OK");
		step("btn_start", "012353");
		app.waitFor("the started trip", 5000, () -> app.view("btn_end_trip").isShown());
		assertEquals("started", driverJobStatus());
		// The duty button is hidden while a trip is running.
		assertTrue(app.view("ibtn_right").getVisibility() != View.VISIBLE);
	}

	@Test
	public void navigateToPickupAndDestination() {
		// No device location is set before launch here, so the first route request has no
		// position.
		app.launch();
		app.login(DRIVER, "driver123");
		app.click("btn_reject");
		app.click("btn_accept");
		app.click("btn_accept");
		app.settle();
		app.click("rlt_layout_job_option_one");
		mileage("012350");
		app.waitForText("Current jobs", 5000);
		offer(false);
		step("btn_accept", null);
		app.waitForText("Trip accepted.", 5000);
		app.clickText("OK");
		app.click("ibtn_route");
		assertEquals("Location not available on the map.", toast());
		// No maps intent leaves the app until a location exists.
		assertTrue(app.external.isEmpty());
		app.deviceAt(5.325, -4.02);
		app.click("ibtn_route");
		// The route before the trip starts goes to the pickup, with coordinates written to six
		// decimals.
		assertTrue(lastMapsUrl(), lastMapsUrl().startsWith("http://maps.google.com/maps?daddr=5.319700,-4.016700"));
		startTrip();
		app.click("ibtn_route");
		// After the trip starts, the route goes to the destination instead.
		assertTrue(lastMapsUrl(), lastMapsUrl().startsWith("http://maps.google.com/maps?daddr=5.360000,-3.970000"));
	}

	@Test
	public void endTripWithTheFareOfTheGpsTrack() throws Exception {
		readyForJobs();
		String tourId = offer(false);
		step("btn_accept", null);
		app.waitForText("Trip accepted.", 5000);
		app.clickText("OK");
		startTrip();
		for (int i = 0; i < 10; i++) {
			// Ten fixes a second apart. The last, i = 9, is 5.3197 + 0.036 = 5.3557 and −4.0167 +
			// 0.045 = −3.9717, the values the CSV's last row must hold.
			app.deviceAt(5.3197 + i * 0.004, -4.0167 + i * 0.005);
			app.pass(1000);
		}
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, ending the trip is refused with a message; the saved network is
		// put back afterwards.
		shadowOf(network).setActiveNetworkInfo(null);
		app.click("btn_end_trip");
		assertTrue(app.screenText().contains("No internet connection. Please check your network."));
		app.clickText("OK");
		shadowOf(network).setActiveNetworkInfo(online);
		step("btn_end_trip", "012360");
		// The booking was made with cash false, so the fare is taken from the passenger's credits.
		app.waitForText("were paid from the passenger's credits", 10000);
		// The GPS track recorded for the tour is downloaded as CSV, one fix per line, with
		// latitude and longitude in columns 1 and 2.
		String[] track = download(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + tourId + ".csv").trim().split("\n");
		assertTrue(track.length >= 10);
		String[] last = track[track.length - 1].split(",");
		assertEquals(5.3557, Double.parseDouble(last[1]), 1e-9);
		assertEquals(-3.9717, Double.parseDouble(last[2]), 1e-9);
		app.clickText("OK");
		app.waitForActivity(JobHistoryInvoiceActivity.class, 5000);
	}

	@Test
	public void collectCash() {
		readyForJobs();
		// A cash booking, so ending the trip leads to CashCollectActivity.
		offer(true);
		step("btn_accept", null);
		app.waitForText("Trip accepted.", 5000);
		app.clickText("OK");
		startTrip();
		step("btn_end_trip", "012360");
		app.waitForActivity(CashCollectActivity.class, 10000);
		String due = ((EditText) app.view("et_currency_amount")).getText().toString();
		// Back is blocked until the cash is collected.
		app.back();
		assertEquals("Please collect the cash first.", toast());
		app.type("et_currency_amount", "");
		app.click("btn_cash_collected");
		assertEquals("Please enter an amount.", toast());
		// One below the due amount is refused, and the message names the due amount as the
		// minimum.
		app.type("et_currency_amount", String.valueOf(Integer.parseInt(due) - 1));
		app.click("btn_cash_collected");
		assertEquals("The amount must be at least " + Integer.parseInt(due) + ".", toast());
		app.type("et_currency_amount", due);
		app.click("btn_cash_collected");
		app.clickText("Yes");
		app.waitForActivity(JobHistoryInvoiceActivity.class, 10000);
		assertEquals("Cash collected, the trip is closed", toast());
	}

	/** Logs the driver in (device at the seeded driver's place) and answers the check-in questions. */
	private void checkIn() {
		app.deviceAt(5.325, -4.02);
		app.launch();
		app.login(DRIVER, "driver123");
		app.click("btn_reject");
		app.click("btn_accept");
		app.click("btn_accept");
		app.waitForActivity(DriverMenuActivity.class, 5000);
		app.settle();
	}

	/** Checks in and declares Operations, which leads to the current jobs screen. */
	private void readyForJobs() {
		checkIn();
		app.click("rlt_layout_job_option_one");
		mileage("012350");
		app.waitForText("Current jobs", 5000);
	}

	/** The passenger books from its own device; waits until the driver's screen shows the offer. */
	private String offer(boolean cash) {
		String tourId = OtherDevice.passenger().bookTaxi(cash);
		// Waits up to 10 s for the accept button; the returned tourId lets callers compare offers
		// or fetch the track.
		app.waitFor("the new job", 10000, () -> app.view("btn_accept").isShown());
		return tourId;
	}

	/** From the accepted job: on the way, arrived and waiting, start, each with its mileage. */
	private void startTrip() {
		step("btn_on_the_way", "012351");
		app.waitForText("The passenger was told that you are on the way.", 5000);
		app.clickText("OK");
		step("btn_waiting", "012352");
		app.waitForText("The passenger was told that you are waiting.", 5000);
		app.clickText("OK");
		step("btn_start", "012353");
		app.waitFor("the started trip", 5000, () -> app.view("btn_end_trip").isShown());
	}

	/** Taps the trip button, answers Yes and, when asked, enters the mileage. */
	private void step(String button, String mileage) {
		app.click(button);
		app.clickText("Yes");
		// A null mileage skips the mileage dialog, as for acceptance, which asks for none.
		if (mileage != null) {
			mileage(mileage);
		}
	}

	/** Types the digits into the mileage dialog's boxes (one each) and taps OK. */
	private void mileage(String digits) {
		String[] boxes = {"one", "two", "three", "four", "five", "six"};
		for (int i = 0; i < boxes.length; i++) {
			// Strings shorter than six digits leave the remaining boxes empty; extra digits beyond
			// six are ignored.
			app.type("et_km_reading_" + boxes[i], i < digits.length() ? digits.substring(i, i + 1) : "");
		}
		app.click("btn_ok");
		app.settle();
	}

	private void gps(boolean on) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Sets the GPS provider's state through the shadow, then idles so the app reacts before
		// the next check.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		app.idle();
	}

	/** The latest toast's text, which is then forgotten. */
	private static String toast() {
		// String.valueOf makes a missing toast read as "null"; the reset keeps a later check from
		// seeing an old toast.
		String shown = String.valueOf(ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		return shown;
	}

	private String driverJobStatus() {
		// Logs in a fresh OtherDevice as the same driver on each call, to read the job status the
		// server holds.
		return OtherDevice.login(DRIVER, "driver123").currentJob().get("status").getAsString();
	}

	private String lastMapsUrl() {
		Intent sent = app.external.get(app.external.size() - 1);
		return sent.getDataString();
	}

	private static String download(String url) throws Exception {
		// The stream is closed by try-with-resources, and the body is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
