/*
 * Walks the passenger app through whole bookings, pairing the AppDriver with OtherDevice phones. A
 * test sets things up from a phone, drives the screens and, in several tests, reads the result
 * back from the server over the API. BookingSteps handles the common booking screens and returns
 * the driver's phone once the driver accepts, so each test moves the trip on itself. Time is
 * shifted on two sides: server.tick and server.backdate act on the server, while ShadowSystemClock
 * moves the app's clock.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.talleren.AppDriver;
import com.talleren.BookingSteps;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.dialogs.RentalExtendedTimeDialog;
import com.talleren.networking.AbstractApiModel;
import com.talleren.passenger.BonPlansCategoryActivity;
import com.talleren.passenger.BonPlansConfirmBookingActivity;
import com.talleren.passenger.BonPlansConfirmLaterBookingActivity;
import com.talleren.passenger.BonPlansConfirmPickupActivity;
import com.talleren.passenger.BonPlansDetailActivity;
import com.talleren.passenger.BonPlansMapListActivity;
import com.talleren.passenger.BookingHistoryInvoiceActivity;
import com.talleren.passenger.ConfirmRentalBookingActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.RateTripActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Passenger jobs: rental and Les Bons Plans bookings, the trip as the driver
 * advances it, cancelling, extending a rental and rating, from the app's start as the passenger;
 * the driver acts on its own device (OtherDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
	/**
	 * JUnit creates a new instance for each test; the server behind this driver is reset in
	 * freshServer.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		app.server.reset();
	}

	/**
	 * Resolves a string resource through the current activity, so assertions use the same text the
	 * screens show.
	 */
	private String text(int id) {
		return app.current().getString(id);
	}

	@Test
	public void bookRentalPackage() {
		BookingSteps.passengerLoggedIn(app);
		app.click("rlt_layout_rental");
		app.waitForText("Plateau, Abidjan", 5000);
		app.settle();
		app.click("btn_booknow");
		// Packages show their duration and distance on separate lines; package 0 is the one later
		// confirmed at 12000 FCFA.
		assertTrue(app.screenText(), app.screenText().contains("4 hours\n40 km"));
		app.clickItem("lv_package", 0);
		app.click("btn_booknow");
		app.settle();
		app.click("rb_taxi");
		app.settle();
		app.click("btn_booknow");
		// Booking without a date is refused with a toast, which screenText reports behind a
		// "toast: " prefix.
		assertTrue(app.screenText(), app.screenText().contains("toast: " + text(R.string.empty_date_time)));

		app.click("et_date_time_value");
		// Picks a date one step ahead and entry 10 of the hours spinner, so the rental lies in the
		// future, as the driver-side check requires.
		app.pickDate("datePicker", 1);
		app.click("btn_okay");
		app.select("spn_hours", 10);
		app.click("btn_okay");
		app.click("btn_booknow");
		app.waitForActivity(ConfirmRentalBookingActivity.class, 5000);
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Taxi") && app.screenText().contains("4 hours\n40 km\n12000 FCFA"));
		// A promo code is applied and then removed, so the final charge must equal the package
		// price unchanged.
		app.type("et_promo_code", "FLAT500");
		app.click("btn_apply");
		app.settle();
		app.click("img_remove_promo_code");
		app.settle();
		app.click("btn_confirm_booking");
		app.settle();
		app.waitForText("is confirmed", 5000);
		app.clickText("OK");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		// the seeded Taxi driver is offered the rental for later
		JsonObject job = OtherDevice.driver().request("GET", AbstractApiModel.UPCOMING_JOBS_URL + "0/10.json", null).getAsJsonObject();
		// The first upcoming job offered to the driver must be a rental dated after now.
		JsonObject row = job.getAsJsonArray("tourList").get(0).getAsJsonObject();
		assertTrue(row.toString(), row.get("rental").getAsBoolean() && row.get("dateTime").getAsLong() > System.currentTimeMillis());
		assertEquals("package price after the removed promo code", 12000, row.get("charges").getAsDouble(), 0);
	}

	/** Les Bons Plans from the booking options: Around me, the list, the first place's details. */
	private void toFirstBonPlan() {
		BookingSteps.passengerLoggedIn(app);
		app.click("rlt_layout_les_bons_plans");
		app.waitForActivity(BonPlansCategoryActivity.class, 5000);
		app.waitForText("Plateau, Abidjan", 5000);
		app.click("ibtn_les_bons_plans_0");
		app.waitForActivity(BonPlansMapListActivity.class, 5000);
		// Switches from the map to the list view so that the places appear as rows to click.
		app.click("ibtn_map_list_view");
		assertTrue(app.screenText(), app.screenText().contains("Cap Sud") && app.screenText().contains("Jazz Night"));
		app.clickRow("lv_les_bon_plans_list", 0);
		app.waitForActivity(BonPlansDetailActivity.class, 5000);
	}

	@Test
	public void lesBonsPlansRideNow() {
		// A driver is put on duty from its own phone so that a ride now is offered;
		// lesBonsPlansRideLater runs without this step and gets only a later ride.
		OtherDevice.login("driver3@talleren.test", "driver123").duty(true);
		toFirstBonPlan();
		app.click("txt_phone_number");
		// Tapping the phone number records an ACTION_DIAL intent instead of placing a call.
		Intent dial = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+2250102020202", dial.getData().toString());
		app.click("rlt_layout_taxi");
		app.waitForActivity(BonPlansConfirmPickupActivity.class, 5000);
		// The pickup screen waits for a nearby car's arrival time before booking now.
		app.waitForText("2 mins", 10000);
		app.click("btn_booknow");
		app.waitForActivity(BonPlansConfirmBookingActivity.class, 5000);
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Boulevard VGE, Marcory"));
		app.click("btn_confirm_booking");
		app.waitForActivity(PassengerMenuActivity.class, 10000);
		app.waitForText(text(R.string._requesting), 10000);
		// Logs the same driver in again to read the offered job, which must carry the place's
		// address as its destination and be flagged as a bon-plan tour.
		OtherDevice driver3 = OtherDevice.login("driver3@talleren.test", "driver123");
		JsonObject offer = driver3.currentJob();
		assertEquals(offer.toString(), "Boulevard VGE, Marcory", offer.get("destinationAddress").getAsString());
		assertTrue(offer.toString(), offer.get("bonPlanTour").getAsBoolean());
		driver3.step("accept");
		app.waitFor("the driver on the way", 15000, () -> app.dialog() instanceof DriverOnRouteNotificationDialog);
	}

	/** With no Classic car on duty only a later ride can be booked; it needs a date and lands in the upcoming bookings. */
	@Test
	public void lesBonsPlansRideLater() {
		toFirstBonPlan();
		app.click("rlt_layout_taxi");
		app.waitForActivity(BonPlansConfirmPickupActivity.class, 5000);
		app.waitForText(text(R.string.ride_later_only), 10000);
		// The book-now button is disabled, so booking later is the only way forward.
		assertFalse(app.view("btn_booknow").isEnabled());
		app.click("btn_booklater");
		app.waitForActivity(BonPlansConfirmLaterBookingActivity.class, 5000);
		app.settle();
		app.click("btn_confirm_booking");
		// Confirming without a date shows a message instead of booking.
		assertTrue(app.screenText(), app.screenText().contains(text(R.string.please_select_date_time)));
		app.clickText("OK");
		app.click("et_date_time_value");
		app.pickDate("datePicker", 1);
		app.click("btn_okay");
		app.select("spn_hours", 10);
		app.click("btn_okay");
		// The charge appears only once a date and time are chosen.
		app.waitForText("Charges : FCFA", 5000);
		app.settle();
		app.click("btn_confirm_booking");
		app.waitForText("is confirmed", 5000);
		app.clickText("OK");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("My upcoming bookings") && app.screenText().contains("Boulevard VGE, Marcory"));
	}

	@Test
	public void trackTripAsTheDriverAdvances() {
		BookingSteps.bookTaxiNow(app, "Cocody");
		OtherDevice driver = BookingSteps.driverAccepts(app);
		// Dismisses the acceptance dialog so the tracking screen can show the ETA.
		app.click("btn_okey");
		app.waitForText("ETA:", 15000);
		assertTrue(app.screenText(), app.screenText().contains("Moussa Traoré"));
		// The first tap asks for the call permission; only after it is granted does the second tap
		// record the call intent checked below.
		app.click("btn_call_driver");
		app.answerPermissions(true);
		app.click("btn_call_driver");
		Intent call = app.external.get(app.external.size() - 1);
		assertEquals("tel:+2250709080706", call.getData().toString());

		// Each driver step appears in the app as a message that is dismissed before the next step
		// is sent.
		driver.step("onTheWay");
		app.waitForText("your driver is on the way", 10000);
		app.clickText("OK");
		driver.step("waiting");
		app.waitForText("your driver has arrived", 10000);
		app.clickText("OK");
		driver.step("start");
		app.waitForText(text(R.string.passenger_trip_started_msg), 10000);
		app.clickText(text(R.string.no));
		// The driver collects payment, which ends the trip, and the app moves on to the rating
		// screen.
		driver.step("collect");
		app.waitForText(text(R.string.passenger_trip_ended_msg), 10000);
		app.clickText("OK");
		app.waitForActivity(RateTripActivity.class, 5000);
	}

	@Test
	public void cancelCurrentTripWithItsCharge() {
		BookingSteps.bookTaxiNow(app, "Cocody");
		OtherDevice driver = BookingSteps.driverAccepts(app);
		app.click("btn_okey");
		app.waitFor("the trip's buttons", 15000, () -> app.view("btn_cancel_trip").isShown());
		// past the free cancellation time
		app.server.backdate(driver.currentTourId(), 3 * 60000);
		// Backdated by 3 × 60000 ms, the tour is three minutes old, so the prompt announces the
		// fee, and only Yes cancels the trip, which then heads the history as cancelled by
		// passenger.
		app.click("btn_cancel_trip");
		app.settle();
		app.waitForText("A cancellation fee of 500 FCFA will be charged", 5000);
		app.clickText(text(R.string.yes));
		app.settle();
		app.waitForText(text(R.string.trip_cancelled), 5000);
		assertEquals("cancelled by passenger", OtherDevice.passenger().request("GET", AbstractApiModel.USER_HISTORY_URL + "0/10.json", null)
				.getAsJsonObject().getAsJsonArray("tourList").get(0).getAsJsonObject().get("status").getAsString());
	}

	/** Airport pickups and rentals are cancelled from the lists, each with its own charges request. */
	@Test
	public void cancelAdvanceBookingsWithTheirCharges() {
		OtherDevice passenger = OtherDevice.passenger();
		// The two calls differ in their flag, false and true, which selects the two kinds of
		// advance booking, each with its own offset.
		passenger.bookAhead(false, 180);
		passenger.bookAhead(true, 240);
		BookingSteps.passengerLoggedIn(app);

		// Item 2 lists the upcoming bookings, where row 1 carries a cancel button; item 1 lists
		// the history, where row 0's cancel button has a different id.
		app.clickItem("lv_menu", 2);
		app.settle();
		app.clickInRow("lv_history", 1, "btn_cancel");
		app.settle();
		app.waitForText("Do you want to cancel this trip?", 5000);
		app.clickText(text(R.string.yes));
		app.settle();
		app.waitForText("Your trip has been cancelled", 5000);
		app.clickText("OK");

		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickInRow("lv_history", 0, "btn_cancle_trip");
		app.settle();
		app.waitForText("Do you want to cancel this trip?", 5000);
		app.clickText(text(R.string.yes));
		app.settle();
		app.waitForText("Your trip has been cancelled", 5000);
		JsonObject history = passenger.request("GET", AbstractApiModel.USER_HISTORY_URL + "0/10.json", null).getAsJsonObject();
		// The first two history entries, one for each booking, must both be cancelled by the
		// passenger.
		for (int i = 0; i < 2; i++) {
			assertEquals(history.toString(), "cancelled by passenger", history.getAsJsonArray("tourList").get(i).getAsJsonObject().get("status").getAsString());
		}
	}

	@Test
	public void extendRunningRental() {
		// A rental booked to start shortly is accepted from the upcoming jobs, and the server's
		// timed work is run as of now so the driver can start it.
		OtherDevice.passenger().bookAhead(true, 10);
		OtherDevice driver = OtherDevice.driver();
		driver.acceptUpcoming();
		app.server.tick(System.currentTimeMillis());
		driver.step("onTheWay");
		driver.step("waiting");
		driver.step("start");
		BookingSteps.passengerLoggedIn(app);
		app.waitForText(text(R.string.passenger_trip_started_msg), 10000);
		app.clickText(text(R.string.no));
		// The countdown starts just under four hours, shown as 03:5x.
		assertTrue(app.screenText(), app.screenText().contains("Rental ends in\n03:5"));

		// the package nears its end: 14 minutes left
		ShadowSystemClock.advanceBy(Duration.ofMinutes(226));
		// This is the app's clock only; 226 minutes into a four-hour package leaves 240 − 226 = 14
		// minutes.
		app.pass(1000);
		app.click("btn_extend_time");
		// Ten minutes is below the minimum extension, so a toast appears and the extend dialog
		// stays open; one hour and zero minutes then succeeds.
		app.select("spn_minute", 10);
		app.click("btn_okay");
		assertTrue(app.dialog() instanceof RentalExtendedTimeDialog);
		assertTrue(app.screenText(), app.screenText().contains("toast: " + text(R.string.msg_minimum_extend_time)));
		app.select("spn_hour", 1);
		app.select("spn_minute", 0);
		app.click("btn_okay");
		app.settle();
		// The shown value moves forward by the added hour, from 03:5x to 04:5x.
		assertTrue(app.screenText(), app.screenText().contains("Rental ends in\n04:5"));
	}

	@Test
	public void rateTripAndDriver() {
		// The trip is booked and driven to its end entirely from the phones before the app is
		// opened.
		OtherDevice.passenger().bookTaxi(false);
		OtherDevice driver = OtherDevice.driver();
		for (String step : new String[] {"accept", "onTheWay", "waiting", "start", "end"}) {
			driver.step(step);
		}
		BookingSteps.passengerLoggedIn(app);
		app.clickItem("lv_menu", 1);
		app.settle();
		app.clickRow("lv_history", 0);
		app.waitForActivity(BookingHistoryInvoiceActivity.class, 5000);
		app.settle();
		app.click("ibtn_right");
		app.waitForActivity(RateTripActivity.class, 5000);
		app.click("btn_submit");
		// Submitting with no stars is refused with a message.
		assertTrue(app.screenText(), app.screenText().contains(text(R.string.rate_before_submit)));
		app.clickText("OK");

		((RatingBar) app.view("rb_driver")).setRating(4);
		app.type("et_write_comment", "good");
		app.click("btn_submit");
		app.settle();
		app.waitForText("Thank you for your rating", 5000);
		app.clickText("OK");
		app.waitForActivity(BookingHistoryInvoiceActivity.class, 5000);
		JsonObject status = OtherDevice.passenger().request("GET", AbstractApiModel.USER_HISTORY_URL + "0/10.json", null).getAsJsonObject();
		assertEquals(4.0, status.getAsJsonArray("tourList").get(0).getAsJsonObject().get("rating").getAsDouble(), 0.01);
	}
}
