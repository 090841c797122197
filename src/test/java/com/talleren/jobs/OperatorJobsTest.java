/*
 * Runs the app under Robolectric as an operator or a business owner, logged in from launch at
 * Plateau, and books rides for a customer through each booking screen: now, later, airport, rental
 * and Les Bons Plans. Each test steps through the confirm screen's validation messages in turn,
 * then checks the booking as a driver or the booker sees it on the server. The server is reset
 * before every test, and some tests first put another driver on duty through OtherDevice so a car
 * of the needed type is free. A test's calls go in order: start, the screen's booking steps,
 * customer details, then confirm.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talleren.AppDriver;
import com.talleren.BookingSteps;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.networking.AbstractApiModel;
import com.talleren.operator.OperatorBonPlansConfirmBookingActivity;
import com.talleren.operator.OperatorBonPlansConfirmBookingLaterActivity;
import com.talleren.operator.OperatorConfirmAirportBookingActivity;
import com.talleren.operator.OperatorConfirmBookingActivity;
import com.talleren.operator.OperatorConfirmRentalBookingActivity;
import com.talleren.operator.OperatorLaterConfirmBookingActivity;
import com.talleren.passenger.PassengerMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 40-45: an operator or a business owner books for a customer (now, later, airport, rental,
 * Les Bons Plans) and views and cancels the bookings made, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorJobsTest {
	/**
	 * Emails of the two seeded roles whose bookings are tested.
	 */
	private static final String OPERATOR = "operator@talleren.test", OWNER = "owner@talleren.test";
	/**
	 * The confirm screen's message when the first name is blank; it is the first check on every
	 * confirm screen.
	 */
	private static final String NAME_MISSING = "Please enter the passenger's first name.";

	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		app.server.reset();
	}

	/** Starts the app at Plateau and logs in with the role's password (operator123 / owner123). */
	private void start(String email) {
		app.deviceAt(5.3197, -4.0167);
		app.launch();
		// Chooses the password by the email's prefix: an email starting with owner gets owner123,
		// any other gets operator123.
		app.login(email, email.startsWith("owner") ? "owner123" : "operator123");
		app.settle();
	}

	/** Pick & Drop with the Taxi tab (the seeded on-duty driver's type), then Book now or later, to Cocody. */
	private void pickAndDropToCocody(String bookButton) {
		BookingSteps.pickAndDropTaxi(app);
		app.click(bookButton);
		app.settle();
		// Waits up to 5000 ms for the destination field to show text before it is tapped.
		app.waitForTextIn("txt_add_destination", 5000);
		app.click("txt_add_destination");
		app.pickPlace("Cocody");
		app.settle();
		app.click("btn_booknow");
		app.settle();
	}

	/** Waits until the nearby cars have come (the nearest one's time away shows) and Book now can be tapped. */
	private void nearbyCars() {
		// Book now has to be enabled and the screen has to show a time in min, which appears once
		// the nearby cars have loaded.
		app.waitFor("a car nearby", 5000, () -> app.view("btn_booknow").isEnabled() && app.screenText().contains(" min"));
	}

	private void customer(String name, String number, String email) {
		// Every call types all three fields; the tests pass the full set and change only the field
		// under test.
		app.type("et_passenger_name", name);
		app.type("et_passenger_number", number);
		app.type("et_passenger_email", email);
	}

	private void confirmShows(String message) {
		// Taps confirm, waits up to 2000 ms for the given message and dismisses its dialog with
		// OK.
		app.click("btn_confirm_booking");
		app.settle();
		app.waitForText(message, 2000);
		app.clickText("OK");
	}

	/** Taps the date field until its dialog opens (a ride-later screen opens it once the allowed window has come). */
	private void openDateTime() {
		// While a progress dialog is up the field is not tapped; the wait ends once a dialog
		// holding datePicker is open, or fails after 5000 ms.
		app.waitFor("the date and time dialog", 5000, () -> {
			if (!(app.dialog() instanceof ProgressDialog)) {
				app.view("et_date_time_value").performClick();
			}
			return app.dialog() != null && app.dialog().findViewById(R.id.datePicker) != null;
		});
	}

	/** In the date/time dialog: a day from today at this hour. */
	private void pickDateTime(int days, int hour) {
		// Picks the day, then the hour spinner, each followed by btn_okay; hour 10 gives the 10:00
		// AM shown after booking.
		app.pickDate("datePicker", days);
		app.click("btn_okay");
		app.select("spn_hours", hour);
		app.click("btn_okay");
		app.settle();
	}

	/** The newest booking that this operator or business owner made, as the server lists it. */
	private static JsonObject lastBooking(String email, String password, String userId) {
		// Logs in as the booker and reads its own booking history, built as OPERATOR_HISTORY_URL +
		// userId + "/0/10.json".
		JsonElement list = OtherDevice.login(email, password).request("GET", AbstractApiModel.OPERATOR_HISTORY_URL + userId + "/0/10.json", null);
		return list.getAsJsonObject().getAsJsonArray("tourList").get(0).getAsJsonObject();
	}

	@Test
	public void bookNowForACustomer() {
		start(OPERATOR);
		pickAndDropToCocody("btn_booknow");
		app.waitForActivity(OperatorConfirmBookingActivity.class, 5000);
		app.waitForText("Charges : FCFA", 5000);
		// The checks come one at a time: a blank name, a short number "010203", then the email
		// "a@b", each refused with its own message.
		confirmShows(NAME_MISSING);
		customer("Jean Kouassi", "010203", "a@b.ci");
		confirmShows("Please enter a valid passenger mobile number.");
		customer("Jean Kouassi", "0102030405", "a@b");
		confirmShows("Please enter a valid email address.");
		// Saves the pickup under a nickname, which then shows on the screen.
		app.click("ibtn_pickup");
		app.type("et_nickname", "Office");
		app.click("btn_add");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Office"));
		customer("Jean Kouassi", "0102030405", "a@b.ci");
		app.click("btn_confirm_booking");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		JsonObject job = OtherDevice.driver().currentJob();
		assertEquals("Jean Kouassi", job.get("pFirstName").getAsString());
		// The server stores the number with a +225 prefix: "0102030405" becomes "+2250102030405".
		assertEquals("+2250102030405", job.get("pPhone").getAsString());
		assertEquals("a@b.ci", job.get("pEmail").getAsString());
	}

	/** The owner books for themself ("Book for myself"); the pickup time must be picked and in the window. */
	@Test
	public void bookLaterForACustomer() {
		start(OWNER);
		pickAndDropToCocody("btn_booklater");
		app.waitForActivity(OperatorLaterConfirmBookingActivity.class, 5000);
		// Book for myself fills the passenger from the owner's account, so no customer fields are
		// typed.
		app.click("chk_self");
		// Confirming before a date is picked asks for one.
		confirmShows("Please select a date and time.");
		openDateTime();
		// Today at hour 0 falls outside the allowed window and is refused.
		pickDateTime(0, 0);
		app.waitForText("Please choose a time between", 1000);
		app.clickText("OK");
		// After the refusal the back button leads to the date step, so pickDateTime can pick
		// tomorrow at 10.
		app.click("ibtn_back");
		pickDateTime(1, 10);
		app.waitForText("Charges : FCFA", 5000);
		app.click("btn_confirm_booking");
		app.settle();
		app.waitForText("is confirmed", 2000);
		app.clickText("OK");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("10:00 AM"));
		JsonObject job = OtherDevice.driver().request("GET", AbstractApiModel.UPCOMING_JOBS_URL + "0/10.json", null)
				.getAsJsonObject().getAsJsonArray("tourList").get(0).getAsJsonObject();
		assertEquals("Kofi Mensah", job.get("pFirstName").getAsString());
		assertEquals("+2250703040506", job.get("pPhone").getAsString());
	}

	/** Cash, as shown checked, is what the booking carries. */
	@Test
	public void airportBookingForACustomer() {
		// A second driver is put on duty so the airport booking finds a car.
		OtherDevice.login("driver3@talleren.test", "driver123").duty(true);
		start(OPERATOR);
		app.click("rlt_layout_airport_pick");
		app.settle();
		app.click("txt_add_destination");
		app.pickPlace("Cocody");
		app.settle();
		app.click("btn_booknow");
		// The flight number and the pickup time have to be set before Book now opens the confirm
		// screen.
		app.type("et_flight_no", "AF702");
		openDateTime();
		pickDateTime(1, 10);
		app.click("btn_booknow");
		app.waitForActivity(OperatorConfirmAirportBookingActivity.class, 5000);
		app.waitForText("Charges : FCFA", 5000);
		confirmShows(NAME_MISSING);
		customer("Jean Kouassi", "0102030405", "a@b.ci");
		app.click("btn_confirm_booking");
		app.settle();
		app.waitForText("is confirmed", 2000);
		app.clickText("OK");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Cocody"));
		JsonObject booking = lastBooking(OPERATOR, "operator123", "5");
		assertTrue(booking.get("airportBooking").getAsBoolean());
		assertEquals("AF702", booking.get("airportBookingFlightNumber").getAsString());
		assertEquals("Jean Kouassi", booking.get("pFirstName").getAsString());
		assertEquals(1, booking.get("paymentType").getAsInt());
	}

	@Test
	public void rentalBookingForACustomer() {
		start(OWNER);
		app.click("rlt_layout_rental");
		app.waitForText("Plateau, Abidjan", 5000);
		app.settle();
		app.click("btn_booknow");
		app.waitForText("4 hours", 5000);
		// Picks the first package's radio button in the package list.
		app.clickInRow("lv_package", 0, "rb_package");
		app.click("btn_booknow");
		app.settle();
		// Picks Taxi as the car type before the pickup time.
		app.click("rb_taxi");
		openDateTime();
		pickDateTime(1, 10);
		app.click("btn_booknow");
		app.waitForActivity(OperatorConfirmRentalBookingActivity.class, 5000);
		app.settle();
		confirmShows(NAME_MISSING);
		customer("Jean Kouassi", "0102030405", "a@b.ci");
		app.click("btn_confirm_booking");
		app.settle();
		app.clickText("OK");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("(Package rental)") && app.screenText().contains("Jean Kouassi"));
		JsonObject booking = lastBooking(OWNER, "owner123", "6");
		assertTrue(booking.get("rental").getAsBoolean());
		assertEquals(1, booking.get("paymentType").getAsInt());
	}

	/** Now, with the Classic driver on duty (the only type this screen books), then later. */
	@Test
	public void bonPlansBookingForACustomer() {
		// The Classic driver is put on duty before the app starts, so the book-now path finds a
		// nearby car.
		OtherDevice classic = OtherDevice.login("driver3@talleren.test", "driver123");
		classic.duty(true);
		start(OPERATOR);
		// The loop reopens Les Bons Plans from the home screen for each button: book now first,
		// then book later.
		for (String book : new String[] {"btn_booknow", "btn_booklater"}) {
			app.click("rlt_layout_les_bons_plans");
			// Waits until the device's place shows as Plateau before the category is picked.
			app.waitFor("the device's place", 5000, () -> ((TextView) app.view("txt_location")).getText().toString().startsWith("Plateau"));
			app.click("ibtn_les_bons_plans_3");
			app.waitForText("Maquis du Plateau", 5000);
			app.clickText("Book");
			app.settle();
			if (book.equals("btn_booknow")) {
				// Only book now needs a nearby car; book later only needs a time.
				nearbyCars();
			}
			app.click(book);
			// Each button opens its own confirm screen, so the class to wait for is chosen from
			// the button.
			Class<? extends Activity> confirm = book.equals("btn_booknow") ? OperatorBonPlansConfirmBookingActivity.class
					: OperatorBonPlansConfirmBookingLaterActivity.class;
			app.waitForActivity(confirm, 5000);
			customer("Jean Kouassi", "0102030405", "a@b.ci");
			if (book.equals("btn_booklater")) {
				openDateTime();
				pickDateTime(1, 10);
				app.waitForText("Charges : FCFA", 5000);
				// For the later booking, the confirmed message is the one confirmShows waits for.
				confirmShows("is confirmed");
			} else {
				app.waitForText("Charges : FCFA", 5000);
				app.click("btn_confirm_booking");
				app.waitForActivity(PassengerMenuActivity.class, 5000);
				JsonObject job = classic.currentJob();
				assertEquals("Jean Kouassi", job.get("pFirstName").getAsString());
				assertEquals("Avenue Chardy, Plateau", job.get("destinationAddress").getAsString());
			}
			app.settle();
		}
		// After both bookings the screen shows the place's address as the destination.
		assertTrue(app.screenText(), app.screenText().contains("Avenue Chardy, Plateau"));
	}

	/** A ride-now Classic booking that no driver took (pending) is cancelled; its charges are asked without its id. */
	@Test
	public void companyBookingsListedAndCancelled() {
		// The booking is posted before the app starts, with carTypeId 2, so it is already in the
		// company's list when the menu opens.
		OtherDevice.login(OPERATOR, "operator123").post(AbstractApiModel.BOOK_A_CAR_URL, "{\"carTypeId\":\"2\",\"sLatitude\":5.3197,"
				+ "\"sLongitude\":-4.0167,\"dLatitude\":5.36,\"dLongitude\":-3.97,\"sourceAddress\":\"Plateau\",\"destinationAddress\":\"Cocody\","
				+ "\"paymentType\":1,\"charges\":2500,\"pFirstName\":\"Jean Kouassi\",\"pEmail\":\"a@b.ci\",\"pPhone\":\"+2250102030405\"}");
		start(OPERATOR);
		app.clickItem("lv_menu", 1);
		app.waitForText("Jean Kouassi", 5000);
		// The row shows pending because no driver took the booking.
		assertTrue(app.screenText(), app.screenText().contains("pending"));
		// Cancelling the row and confirming with Yes turns its label to Cancelled by you.
		app.clickInRow("lv_history", 0, "btn_cancle_trip");
		app.settle();
		app.clickText("Yes");
		app.settle();
		app.waitForText("Cancelled by you", 5000);
	}
}
