/*
 * Drives the passenger app from its launch, under Robolectric, through an AppDriver. OtherDevice
 * acts as a second phone, driver or passenger, on the same test server. BookingSteps supplies the
 * shared steps: login, pick-and-drop, the confirm screen, booking now and the driver's acceptance.
 * The server is reset before every test, so credits, promo codes and jobs set up by one test don't
 * reach the next. Most checks search the whole screen's text, and text() resolves resource strings
 * through whichever activity is current.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.talleren.AppDriver;
import com.talleren.BookingSteps;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.dialogs.NoCarNotificationDialog;
import com.talleren.fragment.passenger.BookACarFragment;
import com.talleren.fragment.passenger.MyAdvanceBookingListFragment;
import com.talleren.passenger.ConfirmAirportBookingActivity;
import com.talleren.passenger.ConfirmLaterBookingActivity;
import com.talleren.passenger.FareDialogLocationFromMapActivity;
import com.talleren.passenger.PassengerMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Passenger jobs, from the app's start: booking options and the current booking,
 * book now (a driver accepts on his own device, or nobody does), book later, promo code and
 * wallet/cash, the fare calculator, airport pickup.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own AppDriver; the
	 * server it holds is reset in freshServer.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		// Runs before each test, so seeded accounts and jobs start from the same state whatever
		// ran earlier.
		app.server.reset();
	}

	private String text(int id) {
		// Resolves the string through app.current(), so it can only be used once an activity is
		// running.
		return app.current().getString(id);
	}

	private void assertShown(String expected) {
		// The failure message carries the whole screen text, so a failing test shows what was
		// shown instead of the expected text.
		assertTrue("expected '" + expected + "' in:\n" + app.screenText(), app.screenText().contains(expected));
	}

	private PassengerMenuActivity menu() {
		// Casts the current activity, so it fails with a ClassCastException unless the passenger
		// menu is in front.
		return (PassengerMenuActivity) app.current();
	}

	@Test
	public void resumeCurrentBooking() {
		// booked from the passenger's other phone, accepted by the driver
		OtherDevice.passenger().bookTaxi(true);
		OtherDevice.driver().step("accept");
		PassengerMenuActivity menu = BookingSteps.passengerLoggedIn(app);
		// Polls for up to 10 s until the content frame holds BookACarFragment, the screen that
		// shows a current booking.
		app.waitFor("the current booking", 10000,
				() -> menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookACarFragment);
		app.settle();
		// The menu's first entry takes the current-booking title once a booking is running.
		assertEquals(text(R.string.current_booking), menu.getTitle(0));
		// the booking's driver, once the screen's own (silent) status request has answered
		app.waitForText("Moussa Traoré", 5000);
	}

	@Test
	public void bookACarNow() {
		BookingSteps.bookTaxiNow(app, "Cocody");
		BookingSteps.driverAccepts(app);
		assertShown("Moussa Traoré");
		assertShown("AB 1234 CI");
		// 2490 is the fare quoted for this Cocody trip; applyAndRemovePromoCode sees the same
		// figure on its confirm screen.
		assertShown("2490");
		// The menu title changes asynchronously after the acceptance, so it is polled for up to 15
		// s rather than asserted once.
		app.waitFor("the menu's current booking", 15000, () -> text(R.string.current_booking).equals(menu().getTitle(0)));
	}

	@Test
	public void requestExpiresWhenNoDriverAccepts() {
		BookingSteps.bookTaxiNow(app, "Cocody");
		// Moves the app's clock 125 s on with no driver accepting. The requesting text is still
		// shown right after, and the no-car dialog must follow within 10 s.
		app.pass(125000);
		assertShown(text(R.string._requesting));
		app.waitFor("the no-car message", 10000, () -> app.dialog() instanceof NoCarNotificationDialog);
		// the offer was withdrawn from the driver's device
		assertTrue(OtherDevice.driver().currentJob().toString().contains("no current job"));
	}

	@Test
	public void bookNowNeedsKnownPickupAndOtherDestination() {
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		// Keeps the pickup address so it can be restored after the field is cleared.
		String pickup = ((android.widget.TextView) app.view("txt_add_source")).getText().toString();
		app.click("ibtn_clear_text_field");
		app.click("btn_booknow");
		// With the pickup field emptied, Book now stops at the pickup_unknown message.
		assertShown(text(R.string.pickup_unknown));
		app.clickText(text(R.string.ok));
		((android.widget.TextView) app.view("txt_add_source")).setText(pickup);
		// With the pickup restored, Book now goes on to the destination map, which first fills its
		// address from the pickup.
		app.click("btn_booknow");
		app.settle();
		// the destination map opens on the pickup
		app.waitForTextIn("txt_add_destination", 5000);
		// Pressing Book now while the destination still equals the pickup gives the same-place
		// message.
		app.click("btn_booknow");
		assertShown(text(R.string.pickup_destination_same_msg));
	}

	@Test
	public void bookACarLater() {
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		// With true, the flow lands on ConfirmLaterBookingActivity, which the next line waits for.
		BookingSteps.toConfirm(app, true, "Cocody");
		app.waitForActivity(ConfirmLaterBookingActivity.class, 1000);
		// Confirming before any date and time is chosen is refused with please_select_date_time.
		app.click("btn_confirm_booking");
		assertShown(text(R.string.please_select_date_time));
		app.clickText(text(R.string.ok));
		// today 00:00 is before the server's window
		app.click("et_date_time_value");
		// Accepts the picker's current date, then spinner index 0 for hour and minute gives 00:00.
		app.click("btn_okay");
		app.select("spn_hours", 0);
		app.select("spn_min", 0);
		app.click("btn_okay");
		// Only the text before the first "mintym" in date_time_between is compared; the rest of
		// the message is not checked.
		assertShown(text(R.string.date_time_between).split("mintym")[0]);
		app.clickText(text(R.string.ok));
		app.click("ibtn_back");
		// Picks another day with the date picker's helper, then hour index 10, which the
		// confirmation accepts.
		app.pickDate("datePicker", 1);
		app.click("btn_okay");
		app.select("spn_hours", 10);
		app.click("btn_okay");
		app.settle();
		app.click("btn_confirm_booking");
		app.settle();
		assertShown("is confirmed");
		app.clickText(text(R.string.ok));
		app.settle();
		assertTrue(menu().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyAdvanceBookingListFragment);
		// Hour index 10 shows in the advance-booking list as 10:00 AM.
		assertShown("10:00 AM");
	}

	@Test
	public void applyAndRemovePromoCode() {
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		BookingSteps.toConfirm(app, false, "Cocody");
		// The undiscounted fare, before any code is applied.
		assertShown("FCFA 2490");
		app.click("btn_apply");
		// Applying with an empty code field is refused before anything else happens.
		assertShown(text(R.string.please_enter_promo_code));
		app.type("et_promo_code", "nosuchcode");
		app.click("btn_apply");
		app.settle();
		assertShown(text(R.string.invalid_promo_code));
		app.type("et_promo_code", "welcome10");
		app.click("btn_apply");
		app.settle();
		assertShown("WELCOME10");
		// WELCOME10 takes 2490 down to 2240, 250 off.
		assertShown("FCFA 2240");
		app.click("img_remove_promo_code");
		app.settle();
		assertShown("FCFA 2490");
		app.type("et_promo_code", "FLAT500");
		app.click("btn_apply");
		app.settle();
		// FLAT500 takes 500 off the same 2490, giving 1990. This checks that removing the earlier
		// code restored the full fare as the base.
		assertShown("FCFA 1990");
		app.click("rb_wallet");
		app.click("btn_confirm_booking");
		app.waitForText(text(R.string._requesting), 10000);
		// the driver is offered the discounted fare, paid from the wallet
		JsonObject job = OtherDevice.driver().currentJob();
		// The driver's offer carries the discounted 1990, not the 2490 list fare.
		assertEquals("1990", job.get("charges").getAsString());
		assertEquals(0, job.get("paymentType").getAsInt());
	}

	@Test
	public void walletNeedsCreditsForTheFare() {
		// 1000 credits is below the 2490 fare. The wallet option is refused with recharge_msg,
		// while cash goes through to the requesting screen.
		app.server.setCredits("passenger@talleren.test", 1000);
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		BookingSteps.toConfirm(app, false, "Cocody");
		app.click("rb_wallet");
		app.click("btn_confirm_booking");
		assertShown(text(R.string.recharge_msg));
		app.clickText(text(R.string.cancel));
		app.click("rb_cash");
		app.click("btn_confirm_booking");
		app.waitForText(text(R.string._requesting), 10000);
	}

	/** Picks a point in the fare calculator: the field opens the map, a place (or the map's centre) is taken. */
	private void fareCalculatorPoint(String field, String place) {
		// The field opens FareDialogLocationFromMapActivity.
		app.click(field);
		app.waitForActivity(FareDialogLocationFromMapActivity.class, 5000);
		app.settle();
		// Waits until the map has filled its address from its centre, so a null place keeps that
		// centre address.
		app.waitForTextIn("txt_add_destination", 5000);
		if (place != null) {
			app.click("txt_add_destination");
			app.pickPlace(place);
		}
		// Gives the map 2.5 s of app time after the pick before Book now returns the point.
		app.pass(2500);
		app.settle();
		app.click("btn_booknow");
		// Book now closes the map and returns to the passenger menu with the point filled in.
		app.waitFor("the fare calculator", 10000, () -> app.current() instanceof PassengerMenuActivity);
	}

	@Test
	public void estimateFareWithCalculator() {
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		// A long click on the car-type button opens the fare calculator for that type, here the
		// taxi one.
		app.longClick("ibtn_suv");
		assertShown(text(R.string.fare_calculator_for_taxi));
		app.click("ibtn_calculate_fare");
		// Calculating before any pickup is chosen is refused with select_pickup.
		assertShown(text(R.string.select_pickup));
		app.clickText(text(R.string.ok));
		fareCalculatorPoint("txt_pickup_value", null);
		fareCalculatorPoint("txt_destination_value", "Plateau");
		app.click("ibtn_calculate_fare");
		// The map-centre pickup and Plateau count as the same point, so the calculation is refused
		// until another destination is chosen.
		assertShown(text(R.string.pickup_destination_same));
		app.clickText(text(R.string.ok));
		fareCalculatorPoint("txt_destination_value", "Cocody");
		app.click("ibtn_calculate_fare");
		app.settle();
		// The calculator's estimate for Cocody is 2484 over 6.84 km, apart from the 2490 quote of
		// the booking flow.
		assertShown(text(R.string.total_fare) + " : FCFA 2484");
		assertShown("06.84 km");
	}

	/** The airport map searches the chosen type: Book now waits until a car of it is near. */
	@Test
	public void airportPickupNeedsACarOfTheChosenTypeNear() {
		BookingSteps.passengerLoggedIn(app);
		app.click("rlt_layout_airport_pick");
		// With no driver on duty the airport map reports no cars, and Book now stays disabled.
		app.waitForText(text(R.string.no_cars), 5000);
		assertFalse(app.view("btn_booknow").isEnabled());
		// Puts driver3 on duty from its own device, so a car becomes available near the airport
		// map.
		OtherDevice.login("driver3@talleren.test", "driver123").duty(true);
		app.click("ibtn_hatchback");
		app.quiet(5000);
		assertTrue(app.view("ibtn_hatchback").isSelected());
		app.click("txt_add_destination");
		app.pickPlace("Cocody");
		app.quiet(5000);
		app.click("btn_booknow");
		// The flight-number field only appears once Book now is enabled and pressed.
		assertTrue(app.view("et_flight_no").isShown());
	}

	@Test
	public void bookAirportPickup() {
		OtherDevice driver = OtherDevice.login("driver3@talleren.test", "driver123");
		driver.duty(true);
		BookingSteps.passengerLoggedIn(app);
		app.click("rlt_layout_airport_pick");
		app.settle();
		app.click("txt_add_destination");
		app.pickPlace("Cocody");
		app.pass(2500);
		app.settle();
		app.click("btn_booknow");
		// The first press opens the airport form; the second, with the flight number still empty,
		// is refused.
		app.click("btn_booknow");
		assertShown("Please enter flight number.");
		app.type("et_flight_no", "AF702");
		app.click("et_date_time_value");
		app.pickDate("datePicker", 1);
		app.click("btn_okay");
		app.select("spn_hours", 10);
		app.click("btn_okay");
		app.click("btn_booknow");
		app.waitForActivity(ConfirmAirportBookingActivity.class, 5000);
		app.settle();
		assertShown("AF702");
		// The airport fare is 7880; FLAT500 brings it to 7380.
		assertShown("Charges : FCFA 7880");
		app.type("et_promo_code", "FLAT500");
		app.click("btn_apply");
		app.settle();
		assertShown("FCFA 500 discount");
		assertShown("Charges : FCFA 7380");
		app.click("btn_confirm_booking");
		app.settle();
		assertShown("is confirmed");
		app.clickText(text(R.string.ok));
		app.settle();
		assertTrue(menu().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyAdvanceBookingListFragment);
		assertShown("10:00 AM");
		// the booking carries the code: the Classic driver's fare at the trip's end takes its discount off
		driver.acceptUpcoming();
		// Moves the server's clock two days ahead of now, so the advance booking made for hour 10
		// of the picked day is due.
		app.server.tick(System.currentTimeMillis() + 2 * 24 * 3600000L);
		for (String step : new String[] {"onTheWay", "waiting", "start"}) {
			driver.step(step);
		}
		// The end step's reply carries the 500 off from FLAT500, kept on the booking since the
		// confirm screen.
		assertEquals(500, driver.step("end").get("promoCodeDiscount").getAsInt());
	}
}
