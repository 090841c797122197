/*
 * Drives the passenger app under Robolectric through an AppDriver, while OtherDevice instances act
 * as the passenger's and driver's phones against the same server. Each test first seeds trips,
 * favourites or payments over the API and then checks what the app shows. The helpers build on
 * each other: book posts one booking and returns its tour id, endedTrip runs such a booking
 * through the driver's steps to its end, and menu logs in when needed and opens a menu entry. The
 * server is reset before every test, so seeded data never carries from one test into the next.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.AppDriver;
import com.talleren.BookingSteps;
import com.talleren.OtherDevice;
import com.talleren.application.ApplicationController;
import com.talleren.dialogs.ChangePickupDestinationConfirmDialog;
import com.talleren.networking.AbstractApiModel;
import com.talleren.passenger.AirportPassengerInvoiceActivity;
import com.talleren.passenger.BookingHistoryInvoiceActivity;
import com.talleren.passenger.CreditPaymentActivity;
import com.talleren.passenger.EVoucherActivity;
import com.talleren.passenger.LocationListActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.RentalBookingHistoryInvoiceActivity;
import com.talleren.passenger.SelectDestinationActivity;
import com.talleren.passenger.TransactionHistoryActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Passenger jobs around the account: booking history and invoices, upcoming bookings,
 * favourite locations, credits, e-vouchers, transactions, referrals and a proposed change of the
 * current trip; run from the app's start against the server replacement. Trips come from the
 * server's own API, sent by the parties' phones (OtherDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class PassengerAccountJobsTest {
	private static final String PASSENGER = "passenger@talleren.test";
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own driver and
	 * activity state; the server behind it is reset separately in freshServer.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		// Clears whatever earlier tests booked or saved, so expected counts such as two or twelve
		// history rows start from an empty server.
		app.server.reset();
	}

	/** Starts the app, logs the passenger in (first time) and opens the menu item. */
	private void menu(int item) {
		// Logging in only when the menu activity is not in front lets a test call menu more than
		// once, as upcomingBookingsShowNoneThenTheExpiredOne does, without repeating the login.
		if (!(app.current() instanceof PassengerMenuActivity)) {
			app.launch();
			app.login(PASSENGER, "passenger123");
			app.settle();
		}
		// Entries are addressed by position in lv_menu; in the tests below, 1 opens the booking
		// history, 2 the upcoming bookings, 3 favourites, 4 credits, 5 transactions and 6
		// referrals.
		app.clickItem("lv_menu", item);
		app.settle();
	}

	/** The passenger's phone books a Taxi from Plateau to Cocody, paid from credits; extra JSON members override. */
	private static String book(OtherDevice passenger, String extra) {
		// The body is built by string concatenation, so a non-empty extra must begin with a comma,
		// and its members land after the defaults; an empty string keeps the plain booking.
		JsonObject answer = passenger.post(AbstractApiModel.BOOK_A_CAR_URL, "{\"carTypeId\":\"1\",\"sLatitude\":5.3197,\"sLongitude\":-4.0167,"
				+ "\"dLatitude\":5.36,\"dLongitude\":-3.97,\"sourceAddress\":\"Plateau\",\"destinationAddress\":\"Cocody\",\"paymentType\":0,"
				+ "\"charges\":2500" + extra + "}");
		// Uses the server's whole reply as the failure message when no tourId came back, rather
		// than failing later with a null pointer on the get below.
		assertTrue(answer.toString(), answer.has("tourId"));
		try {
			Thread.sleep(5); // bookings made one after another, as the list orders them
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of dropping it; the booking has already
			// succeeded, so its id is still returned.
			Thread.currentThread().interrupt();
		}
		return answer.get("tourId").getAsString();
	}

	/** A trip driven to its end by the driver's phone (with its GPS track, if given); the passenger's phone saw it end. */
	private static String endedTrip(String extra, String track) {
		OtherDevice passenger = OtherDevice.passenger();
		String tourId = book(passenger, extra);
		OtherDevice driver = OtherDevice.driver();
		// The steps run in the order the trip advances; end is sent only after the optional track
		// upload, so an ended trip already has its track.
		for (String step : new String[] {"accept", "onTheWay", "waiting", "start"}) {
			driver.step(step);
		}
		// With a null track no CSV is uploaded, which historyRowsPageAndOpenByTheirState relies on
		// for the rental invoice's no-route message.
		if (track != null) {
			driver.uploadCsv(tourId, track);
		}
		driver.step("end");
		// The reply of this location poll is not used.
		passenger.request("GET", AbstractApiModel.DRIVER_CURRENT_LOCATION, null);
		return tourId;
	}

	/**
	 * Three CSV rows, each a first value followed by latitude and longitude; the first row matches
	 * the coordinates of book's source and the last row those of its destination.
	 */
	private static final String TRACK = "0,5.3197,-4.0167\n300,5.34,-4.0\n600,5.36,-3.97\n";

	private int rows(String listId) {
		ListView list = ((PullToRefreshListView) app.view(listId)).getRefreshableView();
		// Counts only data rows: the adapter of the inner ListView also counts header and footer
		// views, so 12 trips with one header and one footer give an adapter count of 14, minus 2,
		// giving 12.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void viewBookingHistoryAndInvoice() {
		// One trip has ended before the history opens, so the second trip can only appear after
		// pullDown refreshes the list.
		endedTrip("", TRACK);
		menu(1);
		app.waitForText("Plateau", 5000);
		String tourId = endedTrip(",\"sourceAddress\":\"Adjame\"", TRACK);
		app.pullDown("lv_history");
		app.waitForText("Adjame", 5000);
		// Both trips are listed, with the newer one at position 0, which is the row opened next.
		assertEquals(2, rows("lv_history"));

		app.clickRow("lv_history", 0);
		app.waitForActivity(BookingHistoryInvoiceActivity.class, 5000);
		// The test waits until a track file named after the tour id exists in CSV_DIR_PATH, so the
		// route can be drawn before the screen text is read.
		app.waitFor("the trip's GPS track", 5000, () -> new File(ApplicationController.CSV_DIR_PATH, tourId + ".csv").exists());
		app.settle();
		String invoice = app.screenText();
		// The expected amount differs from the 2500 charges sent at booking, so the invoice shows
		// the server's figure and not the booked one.
		assertTrue(invoice, invoice.contains("Trip ID: 02") && invoice.contains("Adjame") && invoice.contains("Moussa Traoré")
				&& invoice.contains("FCFA 2429"));
		// TRACK was uploaded for this trip, so the invoice must not fall back to the no-route
		// message.
		assertFalse("route drawn from the track: " + invoice, invoice.contains("No GPS route found"));
	}

	@Test
	public void historyRowsPageAndOpenByTheirState() {
		OtherDevice passenger = OtherDevice.passenger();
		// Nine bookings are expired and one is cancelled, then a rental and an airport trip are
		// ended, giving twelve trips in all.
		for (int i = 0; i < 9; i++) {
			// Each booking is expired as soon as it is made, by appending its tour id and ".json"
			// to the expire URL, with no body.
			passenger.put(AbstractApiModel.EXPIRE_TRIP_PASSENGER_URL + book(passenger, "") + ".json", null);
		}
		passenger.put(AbstractApiModel.CANCEL_TRIP_PASSENGER_URL + book(passenger, "") + ".json", null);
		endedTrip(",\"rental\":true,\"rentalFareId\":\"1\"", null);
		endedTrip(",\"airportBooking\":true,\"sLatitude\":5.255633,\"sLongitude\":-3.93077,\"sourceAddress\":\"Airport\","
				+ "\"dLatitude\":5.3197,\"dLongitude\":-4.0167,\"destinationAddress\":\"Plateau\"", TRACK);
		menu(1);
		app.waitForText("Airport", 5000);
		// The first page holds ten rows; the remaining two load only after scrolling to the end,
		// so 10 + 2 = 12.
		assertEquals(10, rows("lv_history"));
		app.scrollToEnd("lv_history");
		app.settle();
		assertEquals(12, rows("lv_history"));

		// Newest first: row 0 is the airport trip, row 1 the rental, row 2 the cancelled booking,
		// and rows 3 to 11 the expired ones, so row 11 is the oldest expired booking.
		app.clickRow("lv_history", 11);
		app.waitForText("This trip request has expired.", 2000);
		app.clickText("OK");
		app.clickRow("lv_history", 2);
		app.waitForText("No invoice for this trip.", 2000);
		app.clickText("OK");

		// The package info button inside the rental's row shows its package price as a popup, and
		// closing it leaves the list in place for the row click.
		app.clickInRow("lv_history", 1, "ibtn_package_info");
		app.waitForText("12000 FCFA", 1000);
		app.click("ibtn_close");
		app.clickRow("lv_history", 1);
		app.waitForActivity(RentalBookingHistoryInvoiceActivity.class, 5000);
		// The rental ended without a track, so its invoice reports that no GPS route exists.
		app.waitForText("No GPS route found", 5000);
		app.back();
		app.clickRow("lv_history", 0);
		app.waitForActivity(AirportPassengerInvoiceActivity.class, 5000);
		app.waitForText("Airport", 5000);
	}

	@Test
	public void viewUpcomingBookings() {
		OtherDevice passenger = OtherDevice.passenger();
		// The first later booking is accepted through the driver's ride-later URL with its tour
		// id; the second is left as booked, so the list holds one row of each kind.
		String accepted = passenger.bookTaxiLater();
		OtherDevice.driver().put(AbstractApiModel.RIDE_LATER_ACCEPT_TOUR_URL + accepted + ".json?mileage=012400", null);
		passenger.bookTaxiLater();
		menu(2);
		app.waitForText("Accepted by driver", 5000);
		String list = app.screenText();
		assertTrue(list, list.contains("Moussa Traoré") && list.contains("Assigned to driver") && list.contains("Cocody, Abidjan"));
	}

	@Test
	public void upcomingBookingsShowNoneThenTheExpiredOne() {
		menu(2);
		app.waitForText("No data available.", 5000);
		OtherDevice.passenger().bookTaxiLater();
		// Runs the server's timed work as of three hours from now (3 × 3600000 ms), past the later
		// booking's time, so the booking is listed as expired when the list is reopened.
		app.server.tick(System.currentTimeMillis() + 3 * 3600000L);
		menu(2);
		app.waitForText("Cocody, Abidjan", 5000);
		app.clickRow("lv_history", 0);
		app.waitForText("This trip request has expired.", 2000);
	}

	@Test
	public void manageFavouriteLocations() {
		OtherDevice passenger = OtherDevice.passenger();
		// Two favourites are saved from the phone; in the app, row 0 is then renamed and row 1 is
		// deleted.
		passenger.saveFavourite("Home", "Rue 12, Cocody", 5.36, -3.97);
		passenger.saveFavourite("Work", "Plateau, Abidjan", 5.3197, -4.0167);
		menu(3);
		app.waitForText("Work", 5000);
		app.clickInRow("lv_locations", 0, "ibtn_edit");
		app.type("et_nickname", "Home sweet home");
		app.click("btn_update");
		app.settle();
		app.waitForText("Home sweet home", 5000);
		app.clickInRow("lv_locations", 1, "ibtn_delete");
		app.waitForText("Remove this location from your favourites?", 1000);
		app.clickText("Yes");
		app.settle();
		String shown = app.screenText();
		assertTrue(shown, shown.contains("Home sweet home") && !shown.contains("Plateau, Abidjan"));
		// The deletion must reach the server too: the phone's favourites query, first page of ten
		// with an empty search, no longer contains the removed nickname.
		assertFalse(passenger.request("GET", AbstractApiModel.GET_FAV_LOCATIONS_URL + "0/10.json?searchText=", null).toString().contains("Work"));
	}

	@Test
	public void favouriteNeedsANickname() {
		OtherDevice.passenger().saveFavourite("Home", "Rue 12, Cocody", 5.36, -3.97);
		menu(3);
		app.waitForText("Home", 5000);
		app.clickInRow("lv_locations", 0, "ibtn_edit");
		// A nickname of spaces alone is refused like an empty one, and the edit dialog stays open
		// after the message.
		app.type("et_nickname", "   ");
		app.click("btn_update");
		app.waitForText("Please enter a nickname.", 1000);
		assertTrue(app.dialog() != null);
	}

	@Test
	public void addAndRemoveAFavouriteFromAnInvoice() {
		endedTrip("", TRACK);
		menu(1);
		app.clickRow("lv_history", 0);
		app.waitForActivity(BookingHistoryInvoiceActivity.class, 5000);
		app.settle();
		// The destination button toggles: on an unsaved location it opens the add dialog, and
		// pressed again on the saved location it removes the favourite.
		app.click("ibtn_destination");
		// Adding with an empty nickname is refused with a message, and the dialog stays open for
		// the nickname typed next.
		app.click("btn_add");
		app.waitForText("Please enter a nickname.", 1000);
		app.type("et_nickname", "Office");
		app.click("btn_add");
		app.settle();
		app.waitForText("Office saved to your favourite locations", 2000);
		// The saved nickname is shown on the line above the destination address in the invoice.
		assertTrue(app.screenText().contains("Office\nCocody"));
		app.click("ibtn_destination");
		app.settle();
		app.waitForText("Location removed from your favourites", 2000);
		assertFalse(app.screenText().contains("Office\n"));
	}

	@Test
	public void useAFavouriteAsPickupAndDestination() {
		OtherDevice passenger = OtherDevice.passenger();
		passenger.saveFavourite("Home", "Rue 12, Cocody", 5.36, -3.97);
		passenger.saveFavourite("Work", "Treichville market", 5.293, -4.012);
		BookingSteps.passengerLoggedIn(app);
		BookingSteps.pickAndDropTaxi(app);
		app.pass(3000); // the nearby cars arrive
		app.click("ibtn_location");
		app.waitForActivity(LocationListActivity.class, 5000);
		app.waitForText("Treichville market", 5000);
		// Row 1, the second saved favourite, is taken as the pickup; the list closes back to the
		// menu activity with the source field filled.
		app.clickRow("lv_locations", 1);
		app.waitForActivity(PassengerMenuActivity.class, 2000);
		app.settle();
		assertEquals("Treichville market", ((TextView) app.view("txt_add_source")).getText().toString());
		app.click("btn_booknow");
		app.waitForActivity(SelectDestinationActivity.class, 5000);
		app.settle();
		app.waitForTextIn("txt_add_destination", 5000);
		app.click("ibtn_location");
		app.waitForActivity(LocationListActivity.class, 5000);
		app.waitForText("Rue 12, Cocody", 5000);
		// The same location list, opened from the destination screen, fills the destination field
		// with row 0, the first favourite.
		app.clickRow("lv_locations", 0);
		app.waitForActivity(SelectDestinationActivity.class, 2000);
		app.settle();
		assertEquals("Rue 12, Cocody", ((TextView) app.view("txt_add_destination")).getText().toString());
	}

	/** The passenger books a Taxi now in the app, Plateau to Cocody in cash, and the driver's phone accepts it. */
	private OtherDevice bookedInTheAppAndAccepted() {
		BookingSteps.bookTaxiNow(app, "Cocody");
		// Returns the driver's phone so the caller can move the trip on.
		return BookingSteps.driverAccepts(app);
	}

	@Test
	public void answerAPickupChange() {
		OtherDevice driver = bookedInTheAppAndAccepted();
		// The change is sent while the driver is on the way; its first argument, true, asks for a
		// pickup change, and the dialog title checked below confirms that.
		driver.step("onTheWay");
		driver.changePickupDestination(true, "Rue du Commerce, Plateau", 5.322, -4.018);
		// Restarting the menu activity with CHANGE_PICKUP_DESTINATION set makes it show the
		// pending request in the confirm dialog awaited below.
		app.start(new Intent(app.current(), PassengerMenuActivity.class).putExtra("CHANGE_PICKUP_DESTINATION", true));
		app.waitFor("the change request", 5000, () -> app.dialog() instanceof ChangePickupDestinationConfirmDialog);
		String shown = app.screenText();
		assertTrue(shown, shown.contains("Change the pickup?") && shown.contains("Rue du Commerce, Plateau") && shown.contains("FCFA"));
		// The toast count is read before agreeing, so the assertion can require exactly one new
		// toast.
		int toasts = ShadowToast.shownToastCount();
		app.click("btn_agree");
		assertEquals("the answer only shows a toast", toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void destinationChangeByBroadcastClosesWhenItsWindowEnds() {
		OtherDevice driver = bookedInTheAppAndAccepted();
		for (String step : new String[] {"onTheWay", "waiting", "start"}) {
			driver.step(step);
		}
		// The destination change is made after the trip has started; its reply carries expireTime,
		// which is later multiplied by 1000 to wait out the window.
		JsonObject change = driver.changePickupDestination(false, "Riviera Golf", 5.37, -3.95);
		app.pass(2000);
		// The broadcast is limited to the app's own package and carries the change as TOUR_MODEL
		// JSON; idle lets the receiver run before the screen is read.
		app.current().sendBroadcast(new Intent("com.talleren.driver.ChangePickupDestinationBroadcast")
				.setPackage(app.current().getPackageName()).putExtra("TOUR_MODEL", change.toString()));
		app.idle();
		String shown = app.screenText();
		assertTrue(shown, app.dialog() instanceof ChangePickupDestinationConfirmDialog && shown.contains("Change the destination?")
				&& shown.contains("Riviera Golf"));
		// Waits one second past the window; for example, an expireTime of 30 gives 31000 ms, after
		// which the dialog must be gone without any answer.
		app.pass(change.get("expireTime").getAsInt() * 1000L + 1000);
		assertFalse(app.screenText(), app.dialog() instanceof ChangePickupDestinationConfirmDialog);
	}

	@Test
	public void topUpByMobileMoney() {
		menu(4);
		// The balance shown confirms that the credits screen has loaded before an amount option is
		// chosen.
		app.waitForText("FCFA 20000", 5000);
		app.click("rbtn_first");
		app.click("btn_continue");
		app.waitForActivity(CreditPaymentActivity.class, 5000);
		app.type("et_moov_mobile", "0700000000");
		app.click("btn_paynow");
		app.settle();
		app.waitForText("Your Moov Money payment request of 1500 FCFA was sent to 0700000000", 2000);
		app.clickText("OK");
		app.waitForActivity(PassengerMenuActivity.class, 2000);
		app.waitForText("Confirm payment", 5000);
		// The request just sent now waits in the menu's transactions with its amount, still to be
		// confirmed.
		assertTrue(app.screenText(), app.screenText().contains("1500"));
	}

	/** Offline, the credits screen keeps the known balance instead of the failed reply's zero. */
	@Test
	public void creditsKeepTheBalanceWhenItCannotBeFetched() {
		menu(0);
		// The network is cut only after the menu has loaded once, so the balance fetched then is
		// the one expected to remain.
		app.network(false);
		app.clickItem("lv_menu", 4);
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("FCFA 20000"));
	}

	@Test
	public void mobileMoneyChecksNumbersAndPendingPayments() {
		menu(4);
		// The payment screen checks its inputs in order: an empty number, a number that is too
		// short, then an empty number for the second provider after switching with ibtn_mtn_money.
		app.click("rbtn_second");
		app.click("btn_continue");
		app.waitForActivity(CreditPaymentActivity.class, 5000);
		app.click("btn_paynow");
		app.waitForText("Please enter your mobile number.", 1000);
		app.clickText("OK");
		app.type("et_moov_mobile", "070000");
		app.click("btn_paynow");
		app.waitForText("Please enter a valid mobile number.", 1000);
		app.clickText("OK");
		app.click("ibtn_mtn_money");
		app.click("btn_paynow");
		app.waitForText("Please enter your MTN number.", 1000);
		app.clickText("OK");
		app.type("et_mtn_no", "0500000000");
		app.click("btn_paynow");
		app.settle();
		// Accepting the sent request opens the transaction history with a status check pending;
		// the two back presses return to the menu.
		app.clickText("OK");
		app.waitForActivity(TransactionHistoryActivity.class, 5000);
		app.waitForText("Check status", 5000);
		app.back();
		app.back();
		app.waitForActivity(PassengerMenuActivity.class, 2000);

		// Continuing again while a payment is pending leads to a prompt that opens the
		// transactions instead of starting a new payment.
		app.click("btn_continue");
		app.settle();
		app.waitForText("The payment is being processed. Check the transaction status?", 2000);
		app.clickText("OK");
		app.settle();
		app.waitForText("Check status", 5000);
		// Checking the status settles the pending row, so its status button disappears from the
		// list.
		app.clickInRow("lv_transaction_history", 0, "btn_mtn_status");
		app.settle();
		String list = app.screenText();
		assertTrue(list, list.contains("MTN") && !list.contains("Check status"));
	}

	@Test
	public void redeemAnEVoucher() {
		menu(4);
		app.click("btn_continue");
		app.waitForActivity(EVoucherActivity.class, 5000);
		// A valid code and PIN credit 5000, which then shows as an eVoucher row in the
		// transactions.
		app.type("et_voucher", "VOUCHER0001");
		app.type("et_pin", "1234");
		app.click("btn_recharge_now");
		app.settle();
		app.waitForText("FCFA 5000 has been credited to your account.", 2000);
		app.clickText("OK");
		app.waitForActivity(PassengerMenuActivity.class, 2000);
		app.waitForText("eVoucher", 5000);
		assertTrue(app.screenText(), app.screenText().contains("5000"));
	}

	/** A credit push reaches the closed app; its notification opens the transactions. */
	@Test
	public void creditPushOpensTheTransactions() {
		menu(4);
		// The app is closed before the voucher is redeemed from the phone, so the credit reaches
		// it only as a push; deliverPushes must report exactly one.
		app.close();
		OtherDevice.passenger().post(AbstractApiModel.EVOUCHER_URL, "{\"voucher\":\"VOUCHER0001\",\"voucherPin\":\"1234\"}");
		assertEquals(1, app.deliverPushes());
		// The notification is found by its text, and tapping it reopens the menu activity, where
		// the voucher row appears.
		app.tapNotification("your current credits");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		app.pass(1000);
		app.waitForText("eVoucher", 5000);
	}

	@Test
	public void eVoucherCodeIsChecked() {
		menu(4);
		app.click("btn_continue");
		app.waitForActivity(EVoucherActivity.class, 5000);
		app.click("btn_recharge_now");
		app.waitForText("Please enter the voucher code.", 1000);
		app.clickText("OK");
		// The checks run in order: an empty code, then length (VOUCHER1 has 8 characters, below
		// the minimum of 10), then the server refusing a wrong PIN while the screen stays open.
		app.type("et_voucher", "VOUCHER1");
		app.click("btn_recharge_now");
		app.waitForText("The voucher code must have at least 10 characters.", 1000);
		app.clickText("OK");
		app.type("et_voucher", "VOUCHER0001");
		app.type("et_pin", "9999");
		app.click("btn_recharge_now");
		app.settle();
		app.waitForText("This voucher number or PIN is not valid", 2000);
		assertTrue(app.current() instanceof EVoucherActivity);
	}

	@Test
	public void confirmAPendingPayment() {
		// The payment request is posted straight to the server, so the transactions open with one
		// unconfirmed payment of 5000.
		OtherDevice.passenger().post(AbstractApiModel.MOOV_MONEY_REQUEST_URL, "{\"amount\":\"5000\",\"destMsisdn\":\"0700000000\"}");
		menu(5);
		app.waitForText("Confirm payment", 5000);
		app.clickInRow("lv_transaction_history", 0, "btn_confirm_pay");
		app.settle();
		app.waitForText("Payment confirmed. 5000 FCFA were added to your credits.", 2000);
		app.clickText("OK");
		// Once confirmed, the row no longer offers its confirm button.
		assertFalse(app.screenText(), app.screenText().contains("Confirm payment"));
	}

	@Test
	public void referFriends() {
		menu(6);
		app.waitForText("AWA2024", 5000);
		assertTrue(app.screenText(), app.screenText().contains("you get 1000 FCFA and your friend gets 500 FCFA"));
		app.click("btn_refer_now");
		// The share intent is the last one recorded in app.external; its text must end with the
		// signup path carrying the referral code and a language parameter.
		Intent share = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
				share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/talleren/signup.do?referralCode=AWA2024&language=2"));
	}
}
