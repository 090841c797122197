package com.talleren;

import android.widget.TextView;

import com.talleren.dialogs.DriverOnRouteNotificationDialog;
import com.talleren.passenger.ConfirmBookingActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.SelectDestinationActivity;

/**
 * The passenger's booking steps as its user takes them in the app, shared by the job tests: the
 * device at Plateau (a seeded place, near the on-duty Taxi driver), log in, Pick and drop, the
 * Taxi tab, Book now or later, the destination from the place search, confirm; and the seeded
 * driver accepting on its own device (OtherDevice).
 */
public final class BookingSteps {

	public static final double PLATEAU_LAT = 5.3197, PLATEAU_LNG = -4.0167;

	private BookingSteps() {
	}

	/** Device at Plateau, app started, passenger logged in: the booking options show. */
	public static PassengerMenuActivity passengerLoggedIn(AppDriver app) {
		app.deviceAt(PLATEAU_LAT, PLATEAU_LNG);
		app.launch();
		app.login("passenger@talleren.test", "passenger123");
		app.settle();
		return (PassengerMenuActivity) app.current();
	}

	/**
	 * From the booking options: Pick and drop (once the screen's silent check for a current booking,
	 * whose answer redraws the map, is over), then the Taxi tab; waits until the pickup's address
	 * (looked up for the device's place) and the nearest Taxi's time away show.
	 */
	public static void pickAndDropTaxi(AppDriver app) {
		app.click("rlt_layout_pick_n_drop");
		app.settle();
		app.quiet(10000);
		app.click("ibtn_suv");
		app.waitForText("Plateau, Abidjan", 10000);
		String away = app.current().getString(R.string.away);
		app.waitFor("a Taxi nearby", 10000, () -> app.view("btn_booknow").isEnabled()
				&& ((TextView) app.view("txt_info_window")).getText().toString().contains(away));
	}

	/**
	 * From the Taxi tab: Book now (or Book later), the destination picked in the place search, Done;
	 * leaves the confirm screen (ConfirmBookingActivity or ConfirmLaterBookingActivity) open.
	 */
	public static void toConfirm(AppDriver app, boolean later, String destination) {
		app.click(later ? "btn_booklater" : "btn_booknow");
		app.waitForActivity(SelectDestinationActivity.class, 5000);
		app.settle();
		// the map centre's address, looked up as the screen opens, shows before the place is picked
		app.waitForTextIn("txt_add_destination", 5000);
		app.click("txt_add_destination");
		app.pickPlace(destination);
		app.pass(2500);
		app.settle();
		app.click("btn_booknow");
		app.waitFor("the confirm screen", 10000, () -> !(app.current() instanceof SelectDestinationActivity));
		app.settle();
	}

	/** Logs in, books a Taxi now from Plateau to the place, cash; waits while the car is requested. */
	public static void bookTaxiNow(AppDriver app, String destination) {
		passengerLoggedIn(app);
		pickAndDropTaxi(app);
		toConfirm(app, false, destination);
		app.waitForActivity(ConfirmBookingActivity.class, 1000);
		app.click("rb_cash");
		app.click("btn_confirm_booking");
		app.waitForText(app.current().getString(R.string._requesting), 10000);
	}

	/** The seeded driver accepts the offer on its own device; waits until the passenger sees it. */
	public static OtherDevice driverAccepts(AppDriver app) {
		OtherDevice driver = OtherDevice.driver();
		driver.step("accept");
		app.waitFor("the driver on the way", 15000, () -> app.dialog() instanceof DriverOnRouteNotificationDialog);
		return driver;
	}
}
