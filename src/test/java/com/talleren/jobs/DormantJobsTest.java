/*
 * Reaches each job by logging in through the passenger or driver menu, then starts it the way the
 * app's code would: runListener runs a listener class by name, app.start opens an activity intent,
 * app.call invokes a method by name, and dialogs are built with their arguments. Intents that
 * leave the app collect in app.external; lastExternal reads the newest one, and app.answer feeds a
 * result back as if that activity returned. field() reads private fields of the current activity
 * by reflection when a call needs the screen's own state. The server is reset before each test,
 * and results are checked against both the screen and the server's records fetched through
 * OtherDevice.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.AppDriver;
import com.talleren.HelpActivity;
import com.talleren.OtherDevice;
import com.talleren.R;
import com.talleren.dialogs.BookingConfirmDialog;
import com.talleren.dialogs.NotificationDialogCancelJob;
import com.talleren.dialogs.NotificationDialogNewJob;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.driver.DriverProfileActivity;
import com.talleren.facebook.FacebookShareDelegate;
import com.talleren.fragment.driver.JobHistoryListFragment;
import com.talleren.networking.AbstractApiModel;
import com.talleren.passenger.BookingHistoryInvoiceActivity;
import com.talleren.passenger.ConfirmRentalBookingActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.PassengerProfileActivity;
import com.talleren.passenger.RentalBookingActivity;
import com.talleren.passenger.SelectDestinationActivity;
import com.talleren.passenger.ShareOnSocialNetworkActivity;
import com.talleren.utils.AppPreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs that the code holds but this build's menus don't lead to. Each runs
 * from the app's start as its user up to the screen where the code would start it, then is started
 * as the code starts it: the handler that no shown view holds, the intent to the declared
 * activity, the dialog built with its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class DormantJobsTest {
	/**
	 * One AppDriver per test instance, since JUnit builds a new instance for each test.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		// Runs before every test, so bookings, cards and profile edits never leak from one test to
		// another.
		app.server.reset();
	}

	/** Logs the passenger in (at Plateau) and opens the menu entry at this position. */
	private void passengerMenu(int item) {
		// Places the device before launch, so the app starts with a location fix at those
		// coordinates.
		app.deviceAt(5.3197, -4.0167);
		app.launch();
		app.login("passenger@talleren.test", "passenger123");
		app.settle();
		// The position depends on the menu's order; the tests use 0 for booking, 1 for history and
		// 8 for the entry reaching the profile and share screens.
		app.clickItem("lv_menu", item);
		app.settle();
	}

	/** Logs the driver in, answers the check-in questions as all right and opens the menu entry at this position. */
	private void driverMenu(int item) {
		app.deviceAt(5.3197, -4.0167);
		app.launch();
		app.login("driver@talleren.test", "driver123");
		app.settle();
		// The first check-in question gets btn_reject and the next two btn_accept, with 1.5 s of
		// app time between them so each screen is up before its tap.
		app.click("btn_reject");
		app.pass(1500);
		app.click("btn_accept");
		app.pass(1500);
		app.click("btn_accept");
		app.waitForActivity(DriverMenuActivity.class, 5000);
		app.settle();
		app.clickItem("lv_menu", item);
		app.settle();
	}

	private Intent lastExternal() {
		// Returns the newest captured intent; it fails with an index error if nothing has been
		// sent yet.
		return app.external.get(app.external.size() - 1);
	}

	private Object field(String name) throws ReflectiveOperationException {
		// Walks from the runtime class up through its superclasses, so fields declared on a base
		// activity are found too. The first match from the most derived class wins.
		for (Class<?> c = app.current().getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					// setAccessible lets a private field be read; the value is taken from whatever
					// activity is current at call time.
					f.setAccessible(true);
					return f.get(app.current());
				}
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	@Test
	public void shareTripFromInvoice() {
		// A wallet-paid booking from the passenger's other device, which the driver takes through
		// every step up to "end", so a finished trip exists in history.
		OtherDevice.passenger().bookTaxi(false);
		OtherDevice driver = OtherDevice.driver();
		for (String step : new String[] {"accept", "onTheWay", "waiting", "start", "end"}) {
			driver.step(step);
		}
		passengerMenu(1);
		ListView trips = ((PullToRefreshListView) app.view("lv_history")).getRefreshableView();
		// Clicks adapter position 1, building the row's view from the adapter so it works even if
		// the row was never laid out.
		trips.performItemClick(trips.getAdapter().getView(1, null, trips), 1, 1);
		app.waitForActivity(BookingHistoryInvoiceActivity.class, 5000);
		app.settle();
		// the share button stays hidden (GONE) in this build: its handler starts the share
		app.runListener("ShareTripOnClickListener");
		app.waitForText("Facebook", 3000);
		app.click("btn_share_facebook");
		// The share is sent wrapped in a chooser; the actual share intent travels as its
		// EXTRA_INTENT.
		Intent chooser = lastExternal();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertEquals("My trip", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		// Answering the chooser with RESULT_OK stands for the share coming back, which closes the
		// share dialog.
		app.answer(chooser, Activity.RESULT_OK, null);
		assertNull("the share dialog closes when the share comes back", app.dialog());
	}

	@Test
	public void shareOnFacebookOrTwitter() {
		passengerMenu(8);
		app.start(new Intent(app.current(), ShareOnSocialNetworkActivity.class));
		app.click("btn_share_on_twitter");
		// The Twitter button also sends a chooser around ACTION_SEND, whose text ends with the
		// app's store page id.
		Intent tweet = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talleren"));
		app.click("btn_share_on_fb");
		// Without the Facebook app installed, the button opens its store page instead of sharing.
		assertEquals("market://details?id=com.facebook.katana", lastExternal().getDataString());

		// with the Facebook app installed, the button shares in it
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = FacebookShareDelegate.FACEBOOK_PACKAGE;
		// Installs the package and registers it as a handler for text/plain ACTION_SEND, so the
		// package manager reports both.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
		ResolveInfo sharer = new ResolveInfo();
		sharer.activityInfo = new ActivityInfo();
		sharer.activityInfo.packageName = FacebookShareDelegate.FACEBOOK_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
		// A fresh activity is started after the install before the button is pressed again.
		app.start(new Intent(app.current(), ShareOnSocialNetworkActivity.class));
		app.click("btn_share_on_fb");
		// This time the intent is addressed straight to the Facebook package, carrying the same
		// store-page text.
		assertEquals(FacebookShareDelegate.FACEBOOK_PACKAGE, lastExternal().getPackage());
		assertTrue(lastExternal().getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talleren"));
	}

	@Test
	public void scanAndSaveCard() {
		passengerMenu(8);
		app.click("btn_profile");
		app.waitForActivity(PassengerProfileActivity.class, 5000);
		// no view holds the scan handler in this build: it starts the scan
		app.runListener("ScanCardOnClickListener");
		Intent scan = lastExternal();
		assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
		// The preferences are read directly, to compare the stored card before and after each
		// scan.
		AppPreferenceManager prefs = new AppPreferenceManager(RuntimeEnvironment.getApplication());
		String before = prefs.getCreditCardNo();
		app.answer(scan, Activity.RESULT_CANCELED, null);
		app.settle();
		// A cancelled scan must leave the stored card as it was.
		assertEquals("a cancelled scan saves nothing", before, prefs.getCreditCardNo());

		app.runListener("ScanCardOnClickListener");
		scan = lastExternal();
		// A card.io result carrying number, expiry month 3, year 2031 and a CVV, returned as
		// RESULT_CARD_INFO.
		app.answer(scan, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new CreditCard("4111111111111111", 3, 2031, "123", null, null)));
		app.settle();
		// Only the last four digits are kept locally, as XXXX1111. The server keeps the spaced
		// mask and the expiry month and year as strings.
		assertEquals("XXXX1111", prefs.getCreditCardNo());
		JsonObject card = OtherDevice.passenger().request("GET", AbstractApiModel.USER_DETAILS_URL, null).getAsJsonObject()
				.getAsJsonObject("creditCardDetails");
		assertEquals("XXXX XXXX XXXX 1111", card.get("cardNumber").getAsString());
		assertEquals("3", card.get("validTillMonth").getAsString());
		assertEquals("2031", card.get("validTillYear").getAsString());
	}

	@Test
	public void editDriverProfileAndPhoto() throws Exception {
		// External storage is marked mounted before the profile opens, for the photo step that
		// writes files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		driverMenu(4);
		app.click("btn_profile");
		app.waitForActivity(DriverProfileActivity.class, 5000);
		app.settle();
		// the edit button stays hidden (INVISIBLE) in this build: its handler starts the edit
		assertFalse(app.view("et_firstname_driver").isEnabled());
		app.runListener("SaveProfileButtonOnClickListener");
		app.runListener("DriverImgOnClickListener");
		ListView sources = ((AlertDialog) app.dialog()).getListView();
		// Picks the second entry of the image-source dialog, which sends an intent out for a
		// picture.
		sources.performItemClick(sources.getChildAt(1), 1, 1);
		app.idle();
		// Answering with a content URI makes the app send a crop intent next.
		app.answer(lastExternal(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = lastExternal();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap picture = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Writes a 128×128 blue JPEG to the crop's EXTRA_OUTPUT path, so the app finds a cropped
		// image there. The same bytes are compared later with the photo the server stores.
		Files.write(Paths.get(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg.toByteArray());
		app.answer(crop, Activity.RESULT_OK, null);

		// An empty first name makes the save handler refuse with a message instead of saving.
		app.type("et_firstname_driver", "");
		app.runListener("SaveProfileButtonOnClickListener");
		app.waitForText("Please enter your first name.", 2000);
		app.clickText("OK");
		app.type("et_firstname_driver", "Moussa");
		app.type("et_lastname_driver", "Diallo");
		app.runListener("SaveProfileButtonOnClickListener");
		app.settle();
		app.waitForText("Your profile has been updated", 5000);
		app.clickText("OK");
		// back in the view state, with the saved names
		app.settle();
		// After a successful save the screen returns to its view state, with the fields disabled
		// again.
		assertFalse(app.view("et_firstname_driver").isEnabled());
		assertEquals("Diallo", ((TextView) app.view("et_lastname_driver")).getText().toString());
		JsonObject me = OtherDevice.driver().request("GET", AbstractApiModel.USER_DETAILS_URL, null).getAsJsonObject();
		assertEquals("Diallo", me.get("lastName").getAsString());
		assertEquals("", me.getAsJsonObject("driverBankDetails").get("bankName").getAsString());
		// photoUrl is relative, so the base address and project name are put in front before the
		// download.
		URL photo = new URL(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + me.get("photoUrl").getAsString());
		try (InputStream in = photo.openStream()) {
			// The downloaded photo must match the uploaded JPEG byte for byte.
			assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
		}
	}

	@Test
	public void help() {
		passengerMenu(8);
		// no view holds the help handler in this build: it opens the help screen
		app.runListener("HelpButtonOnClickListener");
		app.waitForActivity(HelpActivity.class, 5000);
		assertTrue(app.screenText(), app.screenText().contains("Book a car: choose the pickup"));
	}

	@Test
	public void secondRentalFlow() {
		// driver3 goes on duty first, so a car is near when the rental screen searches.
		OtherDevice.login("driver3@talleren.test", "driver123").duty(true);
		passengerMenu(0);
		app.start(new Intent(app.current(), RentalBookingActivity.class));
		app.pass(3000);
		app.settle();
		// The first Book now opens the package list.
		app.click("btn_booknow");
		// a package other than the default one, chosen by its row's radio
		app.clickInRow("lv_package", 1, "rb_package");
		app.click("btn_booknow");
		app.settle();
		// Row 1 is the 8-hour, 80 km package, and the booking record below keeps 80 as
		// rentalKilometer.
		assertEquals("8 hours\n80 km", ((TextView) app.view("txt_vehicle_package_name")).getText().toString());
		app.click("et_date_time_value");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		((DatePicker) app.view("datePicker")).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		app.click("btn_okay");
		((Spinner) app.view("spn_hours")).setSelection(10);
		app.click("btn_okay");
		app.click("btn_booknow");
		app.waitForActivity(ConfirmRentalBookingActivity.class, 5000);
		app.click("btn_confirm_booking");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("is confirmed"));
		// The server was just reset, so the test takes the first entry of the advance-booking list
		// as this rental.
		JsonObject booked = OtherDevice.passenger().request("GET", AbstractApiModel.ADVANCE_BOOKING_HISTORY_URL + "0/10.json", null)
				.getAsJsonObject().getAsJsonArray("tourList").get(0).getAsJsonObject();
		assertEquals("80", booked.get("rentalKilometer").getAsString());
	}

	@Test
	public void bookingConfirmDialog() throws Exception {
		passengerMenu(0);
		app.click("rlt_layout_pick_n_drop");
		app.pass(3000);
		app.settle();
		app.click("ibtn_suv");
		app.pass(3000);
		app.settle();
		app.click("btn_booknow");
		app.waitForActivity(SelectDestinationActivity.class, 5000);
		app.settle();
		app.waitForTextIn("txt_add_destination", 5000);
		app.click("txt_add_destination");
		app.pickPlace("Cocody");
		app.pass(3000);
		app.settle();
		// nothing starts the route calculation in this build: its first leg (driver to pickup)
		// leads to bookCar and the dialog
		app.call("calculateRoute", field("driverLat"), field("driverLng"),
				Double.valueOf((String) field("pickUpLatitude")), Double.valueOf((String) field("pickUpLongitude")));
		app.settle();
		assertTrue(app.dialog() instanceof BookingConfirmDialog);
		String shown = app.screenText();
		// The dialog shows the destination and the fare with a grouping comma, FCFA 1,890.
		assertTrue(shown, shown.contains("Cocody, Abidjan") && shown.contains("FCFA 1,890"));
		app.click("btn_confirm_booking");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		// Confirming sends the booking to the driver, whose current job then has a tourId.
		assertTrue(OtherDevice.driver().currentJob().has("tourId"));
	}

	@Test
	public void jobNotificationDialogs() {
		driverMenu(0);
		// The dialog is built with a small JSON carrying only a tourId, as a push would hand it
		// over.
		new NotificationDialogNewJob(app.current(), "{\"tourId\":\"1001\"}").show();
		app.idle();
		assertTrue(app.screenText(), app.screenText().contains("Hi Moussa Traoré\nYou have a new job request."));
		app.click("btn_okey");
		app.settle();
		assertTrue(app.current() instanceof DriverMenuActivity);
		// OK passes that same JSON to DriverMenuActivity as TOUR_MODEL, with NEW_JOB_NOTIFICATION
		// set.
		assertEquals("{\"tourId\":\"1001\"}", app.current().getIntent().getStringExtra("TOUR_MODEL"));
		assertTrue(app.current().getIntent().getBooleanExtra("NEW_JOB_NOTIFICATION", false));

		new NotificationDialogCancelJob(app.current()).show();
		app.idle();
		assertTrue(app.screenText(), app.screenText().contains("The passenger has cancelled the job."));
		app.click("btn_okey");
		app.settle();
		// OK on the cancel dialog lands on the job history list.
		assertTrue(((DriverMenuActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof JobHistoryListFragment);
	}
}
