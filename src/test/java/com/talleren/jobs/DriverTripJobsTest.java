/*
 * Runs the driver app under Robolectric from its launch through login and the check-in to the
 * driver menu, while requests from other devices (a passenger, an operator, or the driver's own
 * account through OtherDevice) place bookings and move the trip along on the server. Each test
 * then taps through one trip job and checks both the screen and the server's JSON records: the
 * driver's history, mileage, upcoming jobs, invoice and wallet. The server is reset before every
 * test. The helpers need a fixed order: toLastCheckInQuestion first, then the booking and the
 * driver's steps while the app waits on the last check-in question, then openMenu.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.AppDriver;
import com.talleren.LoginActivity;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.SelectGoogleMapLocationActivity;
import com.talleren.application.ApplicationController;
import com.talleren.driver.CashCollectActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.driver.JobHistoryInvoiceActivity;
import com.talleren.driver.RatePassengerActivity;
import com.talleren.driver.RentalJobHistoryInvoiceActivity;
import com.talleren.model.TourEndModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.socket.SocketHelper;
import com.talleren.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The driver's trip jobs (54-62) from the app's start, against the server replacement: the
 * passenger (or operator) acts through its own device's requests, and the driver's earlier trip
 * steps go through the driver's own requests (OtherDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTripJobsTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own AppDriver and
	 * no screen state carries over between tests.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		// Clearing the server keeps trips and mileage left by an earlier test from shifting row 0
		// of the history lists that the assertions read.
		app.server.reset();
	}

	/**
	 * The on-duty Taxi driver's app from its start through the check-in to the menu; on the way the
	 * passenger books a Taxi (cash) and the driver takes the given trip steps. Returns the tour id.
	 */
	private String driverWithTrip(String... steps) {
		return driverWithTrip(passenger -> passenger.bookTaxi(true), steps);
	}

	/** As above, with the booking made by the function given (it returns the tour id, or null). */
	private String driverWithTrip(Function<OtherDevice, String> booking, String... steps) {
		// The booking and the steps are sent while the app still waits on the last check-in
		// question, so the trip already exists on the server, in the state the steps leave it,
		// when the menu opens.
		toLastCheckInQuestion();
		// The booking function may return null (for example passenger -> null), which opens the
		// menu with no trip and returns null as the tour id.
		String tourId = booking.apply(OtherDevice.passenger());
		OtherDevice driver = OtherDevice.driver();
		// The steps run in the order given, and each test passes the prefix of accept, onTheWay,
		// waiting, start that its job needs.
		for (String step : steps) {
			driver.step(step);
		}
		openMenu();
		return tourId;
	}

	/** The on-duty Taxi driver's app from its start, logged in, up to the check-in's last question. */
	private void toLastCheckInQuestion() {
		// The device's location is set before launch, so the app reads these coordinates when it
		// starts.
		app.deviceAt(5.325, -4.02);
		app.launch();
		app.login("driver@talleren.test", "driver123");
		// The first check-in question is answered with reject and the next with accept; the last
		// one is left to openMenu so a booking can be placed in between.
		app.click("btn_reject");
		app.settle();
		app.click("btn_accept");
		app.settle();
	}

	/** Answers the check-in's last question: the driver menu opens. */
	private void openMenu() {
		app.click("btn_accept");
		app.waitForActivity(DriverMenuActivity.class, 5000);
		app.settle();
	}

	/** Types a six-digit odometer reading into a mileage dialog's digit fields. */
	private void typeMileage(String digits) {
		// Digit field id suffixes, in order. The reading must be at least six characters long or
		// substring throws; for "012350" field one gets "0", two "1", three "2", four "3", five
		// "5" and six "0".
		String[] ids = {"one", "two", "three", "four", "five", "six"};
		for (int i = 0; i < 6; i++) {
			app.type("et_km_reading_" + ids[i], digits.substring(i, i + 1));
		}
	}

	private String text(int id) {
		// Resolves a string resource through the current activity, so the assertions match the
		// app's own text.
		return app.current().getString(id);
	}

	private String shown(String idName) {
		// Finds the view by its id name; the view must be a TextView or the cast fails.
		return ((TextView) app.view(idName)).getText().toString();
	}

	/** The driver's trips as the server lists them for the driver (newest first). */
	private static JsonObject driverTrip(int row) {
		// Reads the history page as the driver and returns the given row of tourList; row 1 is the
		// trip before the newest.
		return OtherDevice.driver().request("GET", "tours/history/0/10.json", null).getAsJsonObject()
				.getAsJsonArray("tourList").get(row).getAsJsonObject();
	}

	private static String status(int row) {
		// Reads the status the server recorded, separately from what the screen shows.
		return driverTrip(row).get("status").getAsString();
	}

	/** In the location search: picks the first suggestion for the text, checks the address and taps Done. */
	private void pickSuggestion(String text, String address) {
		// Waits up to 3000 ms for the location picker. The address check makes sure the suggestion
		// picked is the place that the later server assertions expect.
		app.waitForActivity(SelectGoogleMapLocationActivity.class, 3000);
		app.settle();
		app.pickSuggestion("txt_add_destination", text);
		assertEquals(address, shown("txt_add_destination"));
		app.click("btn_done");
		app.settle();
	}

	@Test
	public void cancelAcceptedTripWithReason() {
		// Tapping OK before a reason is picked only shows a warning toast and leaves the dialog
		// open; after spinner position 1 is chosen, the server records reasonId "1".
		driverWithTrip("accept");
		app.click("btn_cancel_on_the_way");
		app.clickText("Yes");
		app.click("btn_ok");
		assertTrue(app.screenText().contains("toast: " + text(R.string.msg_warn_select_reason)));
		((Spinner) app.view("spn_reason")).setSelection(1);
		typeMileage("012350");
		app.click("btn_ok");
		app.settle();
		app.waitForText("The trip has been cancelled", 3000);
		// The server's status and reason id are read back from the newest history row.
		assertEquals("cancelled by driver", status(0));
		assertEquals("1", driverTrip(0).get("reasonId").getAsString());
	}

	@Test
	public void cancelFromJobHistoryRow() {
		driverWithTrip("accept");
		// Menu row 1 opens the job history list, where each trip row carries its own buttons.
		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickInRow("lv_history", 0, "btn_cancle_trip");
		app.clickText("Yes");
		((Spinner) app.view("spn_reason")).setSelection(2);
		typeMileage("012350");
		app.click("btn_ok");
		app.settle();
		// Dismissing the confirmation lets the history list reload before its rows are counted.
		app.clickText("OK");
		app.settle();
		// the reloaded list holds the trip once, now cancelled, and it has no invoice
		ListView rows = ((PullToRefreshListView) app.view("lv_history")).getRefreshableView();
		// The pull-to-refresh list's adapter count includes header and footer views, so they are
		// subtracted to count data rows only; a count of 1 shows that the cancelled trip is not
		// listed twice.
		assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		assertTrue(app.screenText(), app.screenText().contains(text(R.string.you_cancel)));
		// Opening a cancelled trip's row shows the no-invoice message instead of an invoice.
		app.clickRow("lv_history", 0);
		assertTrue(app.screenText().contains(text(R.string.no_invoice_generated)));
		assertEquals("cancelled by driver", status(0));
	}

	@Test
	public void changePickupForPassenger() {
		String tourId = driverWithTrip("accept", "onTheWay");
		app.click("btn_change_pickup");
		// The new pickup must match the expected address, because the server assertion below
		// checks the same text.
		pickSuggestion("Adj", "Adjamé, Abidjan, Côte d'Ivoire");
		// the revised fare for the passenger to agree to
		assertTrue(app.screenText(), app.screenText().contains("Change the pickup?"));
		// After the change is agreed the job reloads. The pickup field then shows a fixed resource
		// text in red rather than the new address, so the new address is checked on the server.
		app.click("btn_agree");
		app.waitFor("the reloaded job", 5000, () -> shown("txt_pickup_value").equals(text(R.string.drive_new_pickup_location)));
		assertEquals(Color.RED, ((TextView) app.view("txt_pickup_value")).getCurrentTextColor());
		// The server keeps the same tour id and stores the new source address on it.
		assertEquals("Adjamé, Abidjan, Côte d'Ivoire", driverTrip(0).get("sourceAddress").getAsString());
		assertEquals(tourId, driverTrip(0).get("tourId").getAsString());
	}

	@Test
	public void refusedDestinationChangeKeepsTheDestination() {
		driverWithTrip("accept", "onTheWay", "waiting", "start");
		app.click("btn_change_destination");
		pickSuggestion("Yop", "Yopougon, Abidjan, Côte d'Ivoire");
		assertTrue(app.screenText(), app.screenText().contains("Change the destination?"));
		// Tapping this button on the fare prompt refuses the change, so neither the screen nor the
		// server takes the picked place.
		app.click("btn_cancel_trip");
		app.settle();
		assertTrue(app.screenText().contains("toast: The change was cancelled"));
		assertEquals("Cocody, Abidjan, Côte d'Ivoire", shown("txt_destination_value"));
		assertEquals("Cocody, Abidjan, Côte d'Ivoire", driverTrip(0).get("destinationAddress").getAsString());
	}

	/** Books a 4 h Taxi rental from Plateau as the passenger app's rental screen sends it; returns the tour id. */
	private static String bookRental(OtherDevice passenger) {
		// Posts straight to tours/book.json with rental true and rentalFareId 1 and no
		// destination; charges and total are both 12000, the sum the cash screen later shows.
		return passenger.post("tours/book.json", "{\"carTypeId\":\"1\",\"rental\":true,\"rentalFareId\":\"1\","
				+ "\"sourceAddress\":\"Plateau, Abidjan, Côte d'Ivoire\",\"sLatitude\":5.3197,\"sLongitude\":-4.0167,"
				+ "\"paymentType\":1,\"charges\":12000,\"total\":12000}").get("tourId").getAsString();
	}

	@Test
	public void extendRunningRental() {
		driverWithTrip(DriverTripJobsTest::bookRental, "accept", "onTheWay", "waiting", "start");
		// Extend is hidden when the rental has just started.
		assertFalse(app.view("btn_extend_time").isShown());
		// the Extend button shows in the package's last quarter hour
		app.jump(226 * 60000L);
		// Jumping 226 minutes (226 * 60000 ms) lands 14 minutes before a 4 h (240 min) package
		// ends, inside its last quarter hour, so Extend can be tapped.
		app.click("btn_extend_time");
		((Spinner) app.view("spn_minute")).setSelection(20);
		// The first selection is refused with the minimum extend time toast and the dialog stays
		// open; the second selection is accepted.
		app.click("btn_okay");
		assertTrue(app.screenText().contains("toast: " + text(R.string.msg_minimum_extend_time)));
		((Spinner) app.view("spn_minute")).setSelection(45);
		app.click("btn_okay");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("toast: The rental was extended by 45 minutes"));
		// 4 h plus 45 min reads 04:45, and only the prefix 04:4 is checked.
		assertTrue(shown("txt_rental_time").startsWith("04:4"));
		// Once the time is extended, Extend hides again.
		assertFalse(app.view("btn_extend_time").isShown());
	}

	@Test
	public void rentalEndsWithItsFareAndInvoice() {
		driverWithTrip(DriverTripJobsTest::bookRental, "accept", "onTheWay", "waiting", "start");
		app.click("btn_end_trip");
		app.clickText("Yes");
		// Ending the trip asks for the odometer reading, here 012400, before the fare screen
		// opens.
		typeMileage("012400");
		app.click("btn_ok");
		app.waitForActivity(CashCollectActivity.class, 5000);
		// The cash screen shows the booked 12000 rather than a fare worked out from distance.
		assertTrue(app.screenText(), app.screenText().contains("FCFA 12000"));
		app.click("btn_cash_collected");
		app.clickText("Yes");
		// A rental ends on the rental invoice screen, which shows Package rental and the same
		// total.
		app.waitForActivity(RentalJobHistoryInvoiceActivity.class, 5000);
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Package rental") && app.screenText().contains("Total\nFCFA 12000"));
	}

	/** From the job options: Heading to base with the reason given (1 end of shift, 2 break, 3 other). */
	private void headToBase(int reason, String mileage) {
		// The reason button's id is built from the number passed, so only numbers that have a
		// button work.
		app.click("rlt_layout_job_option_two");
		app.click("rb_heading_base_reason_" + reason);
		typeMileage(mileage);
		app.click("btn_ok");
		app.settle();
	}

	/** The driver's last mileage as the server keeps it. */
	private static String serverMileage() {
		// The server's copy of the driver's last reading, used to check the reading the app sent.
		return OtherDevice.driver().request("GET", "driver/mileage.json", null).getAsJsonObject().get("mileage").getAsString();
	}

	@Test
	public void arrivedAtBase() {
		driverWithTrip(passenger -> null);
		headToBase(2, "012350");
		assertEquals(text(R.string.i_arrived), shown("btn_arrived"));
		app.click("btn_arrived");
		typeMileage("012360");
		app.click("btn_ok");
		app.settle();
		assertFalse(app.view("btn_arrived").isShown());
		// The server stores the reading without leading zeros: "012360" is kept as "12360".
		assertEquals("12360", serverMileage());
	}

	@Test
	public void endShiftLogsOut() {
		driverWithTrip(passenger -> null);
		// With reason 1 the same button reads end shift; after the reading, the app returns to
		// login and the server sets onDuty to false.
		headToBase(1, "012350");
		assertEquals(text(R.string.driver_end_shift), shown("btn_arrived"));
		app.click("btn_arrived");
		typeMileage("012360");
		app.click("btn_ok");
		app.settle();
		assertTrue(app.current() instanceof LoginActivity);
		assertFalse(OtherDevice.driver().request("GET", "user/details.json", null).getAsJsonObject().get("onDuty").getAsBoolean());
		assertEquals("12360", serverMileage());
	}

	@Test
	public void acknowledgePassengerCancellation() {
		String tourId = driverWithTrip("accept");
		// The passenger cancels through its own request, and the app only learns of it from the
		// server.
		OtherDevice.passenger().put("tours/cancelByPassenger/" + tourId + ".json", null);
		app.waitFor("the cancel dialog", 5000, () -> app.screenText().contains(text(R.string.cancel_job_dialog_notification_msg)));
		// OK with no reading shows the enter-mileage toast; the reading is then typed and sent,
		// and the app lands on the job history with the trip marked as cancelled by the passenger.
		app.click("btn_ok");
		assertTrue(app.screenText().contains("toast: " + text(R.string.enter_mileage)));
		typeMileage("012350");
		app.click("btn_ok");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains(text(R.string.menu_job_history)));
		assertTrue(app.screenText().contains(text(R.string.passenger_cancel)));
		assertEquals("12350", serverMileage());
	}

	/** The passenger's first Taxi (paid from the credits) driven to its end, then a second one booked. */
	private static String endedTripThenBooking(OtherDevice passenger) {
		// The first booking's id is dropped and only the second one's is returned, so history row
		// 0 is the new trip and row 1 the ended one.
		passenger.bookTaxi(false);
		OtherDevice driver = OtherDevice.driver();
		for (String step : new String[] {"accept", "onTheWay", "waiting", "start", "end"}) {
			driver.step(step);
		}
		return passenger.bookTaxi(false);
	}

	@Test
	public void jobHistoryInvoiceAndCall() {
		// Row 0 is the accepted second trip with a call button; row 1 is the ended trip with an
		// invoice.
		driverWithTrip(DriverTripJobsTest::endedTripThenBooking, "accept");
		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickInRow("lv_history", 0, "btn_call_driver");
		// app.external records the intents the app sends outside itself; before the permission is
		// granted, the first tap sends none.
		assertTrue("no call before the phone permission is granted", app.external.isEmpty());
		app.answerPermissions(true);
		app.clickInRow("lv_history", 0, "btn_call_driver");
		// After the permission is granted the last intent recorded is a direct call, built from
		// the passenger's stored number.
		Intent call = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+2250701020304", call.getDataString());
		// Opening the ended trip's row shows its invoice, with the fare taken from the server's
		// charges for row 1 and prefixed with FCFA.
		app.clickRow("lv_history", 1);
		app.waitForActivity(JobHistoryInvoiceActivity.class, 3000);
		app.settle();
		assertEquals("Awa Kouassi", shown("txt_driver_name"));
		assertEquals("FCFA " + driverTrip(1).get("charges").getAsString(), shown("txt_total_fare_value"));
	}

	@Test
	public void callWithoutNumber() {
		// The operator books for a guest with a name and an email but no pPhone, so the trip has
		// no number to call.
		driverWithTrip(passenger -> OtherDevice.login("operator@talleren.test", "operator123").post("tours/book.json",
				"{\"carTypeId\":\"1\",\"pFirstName\":\"Guest\",\"pEmail\":\"guest@example.test\",\"sourceAddress\":\"Plateau, Abidjan, Côte d'Ivoire\","
						+ "\"sLatitude\":5.3197,\"sLongitude\":-4.0167,\"paymentType\":1,\"charges\":2500,\"total\":2500}").get("tourId").getAsString(), "accept");
		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickInRow("lv_history", 0, "btn_call_driver");
		// With no number the app shows the unavailable message and sends no intent.
		assertTrue(app.screenText().contains(text(R.string.passenger_number_unavailable)));
		assertTrue(app.external.isEmpty());
	}

	@Test
	public void ratePassenger() {
		driverWithTrip(DriverTripJobsTest::endedTripThenBooking, "accept");
		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickRow("lv_history", 1);
		app.waitForActivity(JobHistoryInvoiceActivity.class, 3000);
		app.settle();
		// The invoice's right button opens the rating screen.
		app.click("ibtn_right");
		app.waitForActivity(RatePassengerActivity.class, 3000);
		app.click("btn_submit");
		// Submitting without a rating shows a message, and after its OK the rating screen has to
		// be opened again from the invoice.
		assertTrue(app.screenText().contains(text(R.string.rate_before_submit)));
		app.clickText("OK");
		app.click("ibtn_right");
		app.waitForActivity(RatePassengerActivity.class, 3000);
		((RatingBar) app.view("rb_driver")).setRating(4);
		app.type("et_write_comment", "On time");
		app.click("btn_submit");
		app.settle();
		app.clickText("OK");
		assertTrue(app.current() instanceof JobHistoryInvoiceActivity);
		// A rating of 4 is stored on the ended trip, row 1 of the history.
		assertEquals(4, driverTrip(1).get("rating").getAsDouble(), 0);
	}

	/** Books a Taxi for two hours from now as the passenger app's ride-later screen sends it; returns the tour id. */
	private static String bookRideLater(OtherDevice passenger) {
		// Formats now plus 7200000 ms (two hours) in the device's time zone; Locale.US keeps the
		// digits and format fixed whatever the device's locale.
		String at = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 7200000));
		return passenger.post("tours/book.json", "{\"carTypeId\":\"1\",\"rideLater\":true,\"rideLaterPickupTimeLogs\":\"" + at + "\","
				+ "\"sourceAddress\":\"Plateau, Abidjan, Côte d'Ivoire\",\"sLatitude\":5.3197,\"sLongitude\":-4.0167,"
				+ "\"destinationAddress\":\"Cocody, Abidjan, Côte d'Ivoire\",\"dLatitude\":5.36,\"dLongitude\":-3.97,"
				+ "\"paymentType\":1,\"charges\":2500,\"total\":2500}").get("tourId").getAsString();
	}

	@Test
	public void upcomingRideLaterJob() {
		driverWithTrip(passenger -> null);
		// The ride-later booking is sent after the menu is open, so the app has to receive the
		// offer while it runs.
		bookRideLater(OtherDevice.passenger());
		app.waitFor("the ride-later prompt", 5000, () -> app.screenText().contains(text(R.string.new_ride_later_dialog_notification_msg)));
		app.clickText("Yes");
		app.settle();
		assertTrue(app.screenText().contains(text(R.string.assigned_to_you)));
		// Accepting from the upcoming row turns its label from assigned to you to accepted by you,
		// and the server lists it as rl-accepted.
		app.clickInRow("lv_history", 0, "btn_accept");
		app.clickText("Yes");
		app.settle();
		assertTrue(app.screenText().contains(text(R.string.accepted_by_you)));
		assertEquals("rl-accepted", OtherDevice.driver().request("GET", "driver/upcomingJobs/0/10.json", null).getAsJsonObject()
				.getAsJsonArray("tourList").get(0).getAsJsonObject().get("status").getAsString());
		// Giving the job back asks for the reading like the other cancellations; OK without it
		// shows the enter-mileage toast.
		app.clickInRow("lv_history", 0, "btn_cancel");
		app.clickText("Yes");
		app.click("btn_ok");
		assertTrue(app.screenText().contains("toast: " + text(R.string.enter_mileage)));
		typeMileage("012350");
		app.click("btn_ok");
		app.settle();
		assertTrue(app.screenText().contains("The job was given back"));
		// Once the job is given back, the driver's upcoming list on the server is empty.
		assertEquals(0, OtherDevice.driver().request("GET", "driver/upcomingJobs/0/10.json", null).getAsJsonObject()
				.getAsJsonArray("tourList").size());
	}

	@Test
	public void queuedJobPrompt() {
		driverWithTrip("accept", "onTheWay", "waiting", "start");
		// A second passenger books while the driver's trip is running; its tour id is kept to find
		// it in the upcoming list.
		String queued = OtherDevice.login("newpassenger@talleren.test", "passenger123").bookTaxi(true);
		app.waitFor("the queued-job prompt", 5000, () -> app.screenText().contains(text(R.string.txt_new_queued_job)));
		app.clickText("Yes");
		app.settle();
		assertTrue(app.screenText().contains("Yao Koffi"));
		app.clickInRow("lv_history", 0, "btn_accept");
		app.clickText("Yes");
		app.settle();
		assertTrue(app.screenText().contains(text(R.string.accepted_by_you)));
		JsonObject job = OtherDevice.driver().request("GET", "driver/upcomingJobs/0/10.json", null).getAsJsonObject()
				.getAsJsonArray("tourList").get(0).getAsJsonObject();
		// The queued trip becomes the driver's first upcoming job, with status accepted rather
		// than rl-accepted.
		assertEquals(queued, job.get("tourId").getAsString());
		assertEquals("accepted", job.get("status").getAsString());
	}

	@Test
	public void passengerUnavailable() {
		String tourId = driverWithTrip("accept", "onTheWay", "waiting");
		app.clickItem("lv_menu", 1);
		app.settle();
		// the row's Unavailable button, which no status shows: its answer only notes the status
		ListView rows = ((PullToRefreshListView) app.view("lv_history")).getRefreshableView();
		// Skips the header views to reach the first data row's view, which has to be laid out
		// already.
		View unavailable = rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.btn_passenger_unavailable);
		assertFalse(unavailable.isShown());
		// performClick runs the click listener even though the button is hidden, and idle then
		// runs the looper so the dialog opens.
		unavailable.performClick();
		app.idle();
		app.clickText("Yes");
		app.settle();
		// The dialog's Yes leaves the status as it was.
		assertEquals("arrived & waiting", status(0));
		// the request that the code builds for it is served
		String[] answer = new String[1];
		// A one-element array holds the callback's result, because a lambda can only capture
		// effectively final locals.
		ApiCallAsyncTask task = AsyncTaskForRequest.getpassengerUnavailableApiTask("012350", tourId, app.current(), result -> answer[0] = result);
		task.execute(task);
		// The callback runs when the request ends; the wait gives up after 5000 ms.
		app.waitFor("the answer", 5000, () -> answer[0] != null);
		assertTrue(answer[0], answer[0].contains("SUCCESS"));
		assertEquals("passenger unavailable", status(0));
		// The status changes and the passenger's credits are expected at 20000 - 500 = 19500.
		assertEquals(20000 - 500, OtherDevice.passenger().request("GET", "wallet/credit.json", null).getAsJsonObject()
				.get("tallerenCredits").getAsDouble(), 0);
	}

	/** Waits in real time, without running the app's main looper, until the condition holds. */
	private static void awaitReal(String what, java.util.function.BooleanSupplier condition) {
		// Polls every 20 ms for at most 5000 ms. Since it does not run the main looper, the
		// condition can only turn true from other threads.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked so the callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void socketReconnectsWhenTheNetworkReturns() {
		driverWithTrip("accept");
		// SocketHelper is reached through getInstance, so the test watches the socket the app
		// itself uses.
		SocketHelper socket = SocketHelper.getInstance(app.current());
		app.waitFor("the registered socket", 5000, socket::isRegistedred);
		// The device's network is turned off and the server drops its sockets, so the connection
		// is lost and cannot come back at once.
		app.network(false);
		app.server.dropSockets();
		app.waitFor("the lost connection", 5000, () -> !socket.isConnected());
		// the 10 s timer retries while the device has no network
		app.pass(25000);
		// 25000 ms with no network covers about two retries of the 10 s timer, and none of them
		// reconnects.
		assertFalse(socket.isConnected());
		app.network(true);
		// 11000 ms is just over one retry period, so the socket has to come back on the next tick
		// after the network returns.
		app.waitFor("the socket back within the retry period", 11000, socket::isRegistedred);
		String tourId = driverTrip(0).get("tourId").getAsString();
		// A passenger cancellation over the new socket shows that events are delivered again.
		OtherDevice.passenger().put("tours/cancelByPassenger/" + tourId + ".json", null);
		app.waitFor("the cancel dialog", 5000, () -> app.screenText().contains(text(R.string.cancel_job_dialog_notification_msg)));
	}

	@Test
	public void passengerCancellationPushedToTheAppInTheBackground() {
		String tourId = driverWithTrip("accept");
		SocketHelper socket = SocketHelper.getInstance(app.current());
		app.waitFor("the registered socket", 5000, socket::isRegistedred);
		// The app goes to the background before its socket is dropped, so the cancellation cannot
		// arrive over the socket.
		app.home();
		app.server.dropSockets();
		// awaitReal is used here because it leaves the main looper alone while the app is in the
		// background.
		awaitReal("the lost connection", () -> !socket.isConnected());
		OtherDevice.passenger().put("tours/cancelByPassenger/" + tourId + ".json", null);
		// deliverPushes returns how many pushes were delivered; at least one has to carry the
		// cancellation.
		assertTrue(app.deliverPushes() > 0);
		// Tapping the notification brings the app back to the screen, which then shows the cancel
		// dialog.
		app.tapNotification("The passenger cancelled the trip");
		// in sight once the current job check that the screen makes on its return is over
		app.waitForText(text(R.string.cancel_job_dialog_notification_msg), 5000);
		typeMileage("012350");
		app.click("btn_ok");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains(text(R.string.passenger_cancel)));
	}

	@Test
	public void pendingTripEndSentWhenBackOnline() {
		// This passenger pays from credits, and the trip is started before the network is turned
		// off.
		String tourId = driverWithTrip(passenger -> passenger.bookTaxi(false), "accept", "onTheWay", "waiting", "start");
		app.network(false);
		// what an ended trip leaves while offline: its GPS track and its fare, kept for later
		long t0 = System.currentTimeMillis();
		// Two track rows for the same tour file, at t0 and at t0 + 600000 ms, span ten minutes.
		FileUtils.writeCsv(t0 + ",5.3197,-4.0167", ApplicationController.CSV_DIR_PATH, tourId + ".csv");
		FileUtils.writeCsv((t0 + 600000) + ",5.36,-3.97", ApplicationController.CSV_DIR_PATH, tourId + ".csv");
		// The pending end stored in TourEndModel holds the request body that was not sent, with
		// distance 6.84 and charges 2500.
		TourEndModel pending = new TourEndModel();
		pending.setTourId(tourId);
		pending.setEndTourData("{\"tourId\":\"" + tourId + "\",\"distance\":\"6.84\",\"charges\":\"2500\",\"total\":2500}");
		TourEndModel.insertTourEndData(pending);
		app.network(true);
		// When the network returns the app sends the pending end, and getTourEndModel returns null
		// once nothing is left.
		app.waitFor("the pending trip end sent", 10000, () -> TourEndModel.getTourEndModel() == null);
		assertEquals("ended", status(0));
		// the fare went by the uploaded track's ten minutes
		assertEquals(600000, OtherDevice.driver().request("GET", "tours/invoice/" + tourId + ".json", null).getAsJsonObject()
				.get("duration").getAsLong());
		// The tour's track file is deleted after upload.
		assertFalse(new java.io.File(ApplicationController.CSV_DIR_PATH, tourId + ".csv").exists());
	}

	@Test
	public void deviceRegistersForPushesOnceOnline() {
		// Stops before the last check-in answer so the network can be turned off before the menu
		// opens.
		toLastCheckInQuestion();
		// the menu opens without a network: Google's registration fails and waits for one
		app.network(false);
		openMenu();
		// The server lists no registered device for the driver while offline.
		assertTrue(app.server.registeredDevices("driver@talleren.test").isEmpty());
		app.network(true);
		// The registration is retried once the network is back, within 5000 ms.
		app.waitFor("the device's registration", 5000, () -> !app.server.registeredDevices("driver@talleren.test").isEmpty());
		// The passenger books only after the registration, so the server has a device to push to.
		OtherDevice.passenger().bookTaxi(true);
		// the app's socket never opened, so the offer reaches it by push alone
		assertEquals(1, app.deliverPushes());
		app.tapNotification("You have a new job request");
	}
}
