/*
 * Runs the sign-in and account journeys end to end through AppDriver, which starts the app, clicks
 * views by their id names, waits for screens and answers through a server that is reset before
 * each test. Helpers log a seeded user in, answer the driver's check-in questions and read back
 * the server's copy of an account through a second session from OtherDevice. Most tests therefore
 * check both the screen and what reached the server. Menu entries are picked by position, so these
 * tests depend on the order of the passenger and driver menus.
 */
package com.talleren.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talleren.AppDriver;
import com.talleren.ContactSupportActivity;
import com.talleren.LoginActivity;
import com.talleren.OtherDevice;
import com.talleren.PhoneVerificationActivity;
import com.talleren.R;
import com.talleren.SignUpActivity;
import com.talleren.application.ApplicationController;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.driver.DriverProfileActivity;
import com.talleren.fragment.NotificationFragment;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.PassengerProfileActivity;
import com.talleren.utils.AppPreferenceManager;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entry and account jobs, run from the app's start as its users run them, against
 * the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * These are the startup permissions the tests deny or grant together, and each gets its
	 * rationale flag set in the permission tests.
	 */
	private static final String[] STARTUP_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private final AppDriver app = new AppDriver();

	@Before
	public void freshServer() {
		app.server.reset();
	}

	/**
	 * Resolves a string resource, so the assertions follow the app's own texts instead of
	 * hard-coded copies.
	 */
	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private AppPreferenceManager prefs() {
		return new AppPreferenceManager(RuntimeEnvironment.getApplication());
	}

	/** The message of the info dialog in front. */
	private String message() {
		// When no dialog is up, this fails with the screen's text, which shows what appeared
		// instead.
		assertNotNull("no dialog shows; screen: " + app.screenText(), app.dialog());
		return ((TextView) app.view("txt_common_msg")).getText().toString();
	}

	/**
	 * Starts from the launcher intent and leaves the permission prompt unanswered, so the calling
	 * test can answer it itself.
	 */
	private void startWithoutAnswering() {
		Application a = RuntimeEnvironment.getApplication();
		app.start(a.getPackageManager().getLaunchIntentForPackage(a.getPackageName()));
		app.idle();
	}

	/**
	 * Unlike a bare app.login, this ends with settle, which the tests rely on before they check
	 * the current screen.
	 */
	private void loginAs(String email, String password) {
		app.launch();
		app.login(email, password);
		app.settle();
	}

	/** Logs the seeded driver in with the GPS on and answers the check-in questions the way that goes on. */
	private void driverToMenu() {
		app.deviceAt(5.325, -4.02);
		loginAs("driver@talleren.test", "driver123");
		answerCheckIn();
	}

	private void answerCheckIn() {
		// The questions are answered in this order: reject, then accept twice. The driver menu
		// must then appear within 5 s.
		app.waitForActivity(CheckInFirstVerificationActivity.class, 5000);
		app.click("btn_reject");
		app.settle();
		app.click("btn_accept");
		app.settle();
		app.click("btn_accept");
		app.waitForActivity(DriverMenuActivity.class, 5000);
		app.settle();
	}

	private void openMenu(int item) {
		app.clickItem("lv_menu", item);
		app.settle();
	}

	private String menuTitle(int item) {
		// Reads an entry's title from the menu adapter by position. For example, item 4 of the
		// passenger menu shows the credit balance.
		return ((com.talleren.model.MenuItem) ((ListView) app.view("lv_menu")).getAdapter().getItem(item)).getItemTitle();
	}

	/** The signed-in user as the server keeps it (a second session of the same account). */
	private JsonObject serverUser(String email, String password) {
		// Logs in separately and asks for user/details.json, so the value comes from the server
		// and not from the app's preferences.
		return OtherDevice.login(email, password).request("GET", "user/details.json", null).getAsJsonObject();
	}

	@Test
	public void startApp() {
		app.launch();
		app.waitForActivity(LoginActivity.class, 20000);
		// The database file taxipulse_db must exist once the login screen is up.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("taxipulse_db").exists());
		app.login("passenger@talleren.test", "passenger123");
		app.waitForActivity(PassengerMenuActivity.class, 5000);

		// a second start finds the stored session and goes straight to the role's screen
		app.restart();
		// Waiting for either screen means a wrong landing on login fails the assert below with a
		// clear message instead of timing out.
		app.waitFor("the passenger menu", 20000, () -> app.current() instanceof PassengerMenuActivity || app.current() instanceof LoginActivity);
		assertTrue(app.current() instanceof PassengerMenuActivity);
	}

	@Test
	public void startAppAsksAgainForDeniedPermissionsAndThenInTheSettings() {
		for (String permission : STARTUP_PERMISSIONS) {
			// With the rationale flag true, the app is expected to explain and to offer Ok to ask
			// again.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}
		startWithoutAnswering();
		app.answerPermissions(false);
		app.clickText("Ok");
		// denied once more, now for good: only the app's settings can grant them
		for (String permission : STARTUP_PERMISSIONS) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
		}
		app.answerPermissions(false);
		app.clickText("App Settings");
		// The last intent recorded in app.external must open the app-details settings for
		// package:com.talleren.
		Intent settings = app.external.get(app.external.size() - 1);
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.talleren", settings.getDataString());
		// Once the permissions are granted and the app is left and resumed, startup goes on to the
		// login screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STARTUP_PERMISSIONS);
		app.leaveAndReturn();
		app.waitForActivity(LoginActivity.class, 20000);
	}

	@Test
	public void startAppExitsWhenPermissionsAreRefused() {
		startWithoutAnswering();
		app.answerPermissions(false);
		app.clickText("Exit");
		// After Exit, either no screen remains or the current one is finishing.
		assertTrue(app.current() == null || app.current().isFinishing());
	}

	@Test
	public void startAppOffersAnOptionalUpdateAndForcesAMandatoryOne() {
		// With versions 2.0 and 1.0 the dialog offers Later. With 2.0 and 2.0 below, it offers
		// only Update now, which opens the store page and ends the app.
		app.server.setAppVersion("driver", "2.0", "1.0");
		app.launch();
		app.waitForText(text(R.string.later), 20000);
		// The dialog names the new version.
		assertTrue(message().contains("2.0"));
		app.clickText(text(R.string.later));
		app.waitForActivity(LoginActivity.class, 5000);

		app.server.setAppVersion("driver", "2.0", "2.0");
		app.restart();
		app.waitForText(text(R.string.update_now), 20000);
		assertFalse(app.screenText().contains(text(R.string.later)));
		app.clickText(text(R.string.update_now));
		assertEquals("market://details?id=com.talleren", app.external.get(app.external.size() - 1).getDataString());
		assertTrue(app.current() == null || app.current().isFinishing());
	}

	@Test
	public void logInAsEachRole() {
		loginAs("passenger@talleren.test", "passenger123");
		assertTrue(app.current() instanceof PassengerMenuActivity);
		// The seeded passenger has 20000 in credit, which is stored in the preferences and shown
		// in the title of menu item 4.
		assertEquals("20000", prefs().getCreditBalance());
		assertTrue(menuTitle(4), menuTitle(4).contains("20000"));

		for (String[] user : new String[][] {{"operator@talleren.test", "operator123"}, {"owner@talleren.test", "owner123"}}) {
			// Clearing the preferences before each restart drops the previous session, so the
			// login screen returns.
			prefs().clearAllData();
			app.restart();
			app.login(user[0], user[1]);
			app.settle();
			assertTrue(app.current() instanceof PassengerMenuActivity);
			// Operators and owners land on the passenger menu, but it has six entries with
			// operator bookings second.
			assertEquals(6, ((ListView) app.view("lv_menu")).getAdapter().getCount());
			assertEquals(text(R.string.menu_operator_bookings), menuTitle(1));
		}

		prefs().clearAllData();
		app.deviceAt(5.325, -4.02);
		app.restart();
		app.login("driver@talleren.test", "driver123");
		answerCheckIn();
		// The driver's credit balance is stored as 0.
		assertEquals("0", prefs().getCreditBalance());
		// the driver's next start skips the answered questions
		app.restart();
		app.waitForActivity(DriverMenuActivity.class, 20000);
	}

	@Test
	public void logInRejectsBadInput() {
		app.launch();
		app.waitForActivity(LoginActivity.class, 20000);
		// The first three attempts (empty email, an email without @, a four-character password)
		// are answered with the app's string resources. The wrong password is checked only after
		// settle, against the server's literal message.
		app.click("btn_login");
		assertEquals(text(R.string.msg_email), message());
		app.click("btn_okay");
		app.type("et_mail_id_login", "passenger.talleren.test");
		app.type("et_password_login", "passenger123");
		app.click("btn_login");
		assertEquals(text(R.string.invalid_email), message());
		app.click("btn_okay");
		app.type("et_mail_id_login", "passenger@talleren.test");
		app.type("et_password_login", "pass");
		app.click("btn_login");
		assertEquals(text(R.string.invalid_password_lenght), message());
		app.click("btn_okay");
		app.type("et_password_login", "wrongpassword");
		app.click("btn_login");
		app.settle();
		assertTrue(app.screenText(), app.screenText().contains("Invalid email or password"));
		assertTrue(app.current() instanceof LoginActivity);
	}

	@Test
	public void resetForgottenPassword() {
		app.launch();
		app.waitForActivity(LoginActivity.class, 20000);
		// The first okay is pressed with the email field empty, to check the required-address
		// message. The second try fills the field in.
		app.click("txt_forgot_password");
		app.click("btn_okay");
		assertEquals(text(R.string.msg_email_req), message());
		app.click("btn_okay");
		app.click("txt_forgot_password");
		app.type("et_email", "passenger@talleren.test");
		app.click("btn_okay");
		app.settle();
		assertEquals("A temporary password has been sent to passenger@talleren.test", message());
		app.click("btn_okay");
		// The temporary password the server mailed is the one that logs in.
		app.login("passenger@talleren.test", app.server.mailedPassword("passenger@talleren.test"));
		app.waitForActivity(PassengerMenuActivity.class, 5000);
	}

	@Test
	public void verifyPhoneNumber() {
		// The account newpassenger is not verified, so login stops at the phone verification
		// screen.
		loginAs("newpassenger@talleren.test", "passenger123");
		assertTrue(app.current() instanceof PhoneVerificationActivity);
		app.click("btn_submit_code");
		assertEquals(text(R.string.empty_number_verification_msg), message());
		app.click("btn_okay");
		app.click("btn_resend");
		app.settle();
		assertEquals("A new verification code has been sent to +2250705060708", message());
		app.click("btn_okay");
		// The wrong code 0000 is refused, and then the server's current code for the account is
		// typed.
		app.type("et_phone_verif_code", "0000");
		app.click("btn_submit_code");
		app.settle();
		assertTrue(app.screenText().contains("The verification code is not correct"));
		app.type("et_phone_verif_code", app.server.verificationCode("newpassenger@talleren.test"));
		app.click("btn_submit_code");
		app.settle();
		app.click("btn_okay");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		// verified now: the next start goes to the menu
		app.restart();
		app.waitForActivity(PassengerMenuActivity.class, 20000);
	}

	@Test
	public void changePhoneNumberWhileVerifying() {
		loginAs("newpassenger@talleren.test", "passenger123");
		app.click("btn_update_phone_number");
		// The five digits 01020 are refused as invalid. The second attempt picks country position
		// 1 and sends 97000000, which both the app and the server keep as +22997000000.
		app.type("et_number", "01020");
		app.click("btn_change");
		assertEquals(text(R.string.invalid_mobile), message());
		app.click("btn_okay");
		app.click("btn_update_phone_number");
		((Spinner) app.view("spn_country_id")).setSelection(1);
		app.type("et_number", "97000000");
		app.click("btn_change");
		app.settle();
		assertEquals("Your phone number has been updated. Please verify your new phone number.", message());
		app.click("btn_okay");
		assertTrue(app.screenText().contains("+22997000000"));
		assertEquals("+22997000000", prefs().getMobile());
		app.type("et_phone_verif_code", app.server.verificationCode("newpassenger@talleren.test"));
		app.click("btn_submit_code");
		app.settle();
		app.click("btn_okay");
		app.waitForActivity(PassengerMenuActivity.class, 5000);
		// After verification, the server holds the new number.
		assertEquals("+22997000000", serverUser("newpassenger@talleren.test", "passenger123").get("phoneNo").getAsString());
	}

	@Test
	public void signUp() {
		app.launch();
		app.waitForActivity(LoginActivity.class, 20000);
		// The sign-up button is hidden on this login screen, so the test opens SignUpActivity
		// directly.
		assertFalse(app.view("btn_signup").isShown());

		// another build's login screen opens it
		app.start(new Intent(app.current(), SignUpActivity.class));
		app.type("et_first_name", "Ama");
		app.type("et_last_name", "Boni");
		app.type("et_email", "ama@talleren.test");
		app.type("et_password", "secret123");
		app.type("et_confirm_password", "secret123");
		app.type("et_mobile", "0701020399");
		((android.widget.CheckBox) app.view("cb_driver")).setChecked(true);
		((android.widget.CheckBox) app.view("cb_terms")).setChecked(true);
		// The state and the city are each the first entry of the list that opens, and the city
		// text must end up non-empty.
		app.click("txt_state");
		app.settle();
		app.clickItem("lv_states", 0);
		app.click("txt_city");
		app.settle();
		app.clickItem("lv_states", 0);
		String city = ((TextView) app.view("txt_city")).getText().toString();
		assertFalse(city.isEmpty());
		app.click("btn_signup");
		app.settle();
		PhoneVerificationActivity verification = app.waitForActivity(PhoneVerificationActivity.class, 5000);
		// Ticking the driver box starts verification with IS_PASSENGER false and makes the server
		// record the role driver. The number typed as 0701020399 shows as +2250701020399.
		assertFalse(verification.getIntent().getBooleanExtra("IS_PASSENGER", true));
		assertTrue(app.screenText().contains("+2250701020399"));
		assertEquals("driver", serverUser("ama@talleren.test", "secret123").get("userRole").getAsString());
	}

	@Test
	public void signOut() {
		loginAs("passenger@talleren.test", "passenger123");
		// The first okay confirms the sign-out, and the second dismisses the result.
		openMenu(8);
		app.click("btn_signout");
		app.click("btn_okay");
		app.settle();
		assertEquals(text(R.string.logout_successful), message());
		app.click("btn_okay");
		app.waitForActivity(LoginActivity.class, 5000);
		// The email field is prefilled with the last user, while the session key is emptied.
		assertEquals("passenger@talleren.test", ((TextView) app.view("et_mail_id_login")).getText().toString());
		assertEquals("", prefs().getSessionKey());
	}

	@Test
	public void signOutAsADriverWithTheMileage() {
		driverToMenu();
		openMenu(4);
		app.click("btn_signout");
		app.click("btn_okay");
		// Pressing ok before any digit is typed gives the enter-mileage toast.
		app.click("btn_ok");
		assertEquals(text(R.string.enter_mileage), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		String[] digits = {"one", "two", "three", "four", "five", "six"};
		// One digit goes into each field from et_km_reading_one to et_km_reading_six. The digits
		// 0,1,2,3,5,0 make 012350, which the server returns as 12350 without the leading zero.
		for (int i = 0; i < 6; i++) {
			app.type("et_km_reading_" + digits[i], String.valueOf("012350".charAt(i)));
		}
		app.click("btn_ok");
		app.settle();
		assertEquals(text(R.string.logout_successful), message());
		app.click("btn_okay");
		app.waitForActivity(LoginActivity.class, 5000);
		JsonObject mileage = OtherDevice.login("driver@talleren.test", "driver123").request("GET", "driver/mileage.json", null).getAsJsonObject();
		assertEquals("12350", mileage.get("mileage").getAsString());
	}

	@Test
	public void signOutIsRefusedToADriverWithATrip() {
		driverToMenu();
		// A passenger books through another session. After 2 s and a visit to menu item 0,
		// sign-out shows the started-trip message instead of a confirmation.
		OtherDevice.passenger().bookTaxi(true);
		app.pass(2000);
		openMenu(0);
		app.settle();
		openMenu(4);
		app.click("btn_signout");
		assertEquals(text(R.string.logout_started_trip_msg), message());
	}

	@Test
	public void changePassword() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		app.click("btn_password_change");
		app.type("et_old_password", "passenger123");
		app.type("et_new_password", "newpass123");
		app.type("et_confirm_password", "newpass123");
		app.click("btn_change");
		app.settle();
		assertEquals("Your password has been changed", message());
		app.click("btn_okay");
		// Logging in elsewhere with the new password shows that the server changed it. The second
		// attempt's confirmation differs by one character and is refused without any settle.
		OtherDevice.login("passenger@talleren.test", "newpass123");

		app.click("btn_password_change");
		app.type("et_old_password", "newpass123");
		app.type("et_new_password", "other1234");
		app.type("et_confirm_password", "other12345");
		app.click("btn_change");
		assertEquals(text(R.string.password_mismatch), message());
	}

	@Test
	public void turnPushNotificationsOnAndOff() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		// Each tap flips the switch from its starting on state, and both the preferences and the
		// server must follow.
		app.click("chk_notification_switch");
		app.settle();
		assertEquals("false", prefs().getNotificationSent());
		assertEquals("false", serverUser("passenger@talleren.test", "passenger123").get("notificationStatus").getAsString());
		app.click("chk_notification_switch");
		app.settle();
		assertEquals("true", prefs().getNotificationSent());
		assertEquals("true", serverUser("passenger@talleren.test", "passenger123").get("notificationStatus").getAsString());
	}

	@Test
	public void setDefaultTip() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		((SeekBar) app.view("seekbar_tips")).setProgress(15);
		assertEquals("Tip: 15%", ((TextView) app.view("txt_tip_percent")).getText().toString());
		app.click("btn_set_tip_value");
		app.settle();
		assertEquals(text(R.string.tips_details), message());
		assertEquals("15", prefs().getTipValue());
		assertEquals("15", serverUser("passenger@talleren.test", "passenger123").get("tip").getAsString());
	}

	@Test
	public void shareTheApp() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		app.click("btn_share");
		Intent share = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text ends with the app's store id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talleren"));
	}

	@Test
	public void openAboutUs() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		app.click("btn_about_us");
		Intent browser = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.ridecompany.example/index.php?r=index/conditions", browser.getDataString());
	}

	@Test
	public void contactSupport() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		app.click("btn_contact_support");
		app.waitForActivity(ContactSupportActivity.class, 5000);
		app.click("btn_send");
		// An empty message only raises a toast. After a real send, the app returns to the
		// passenger menu.
		assertEquals(text(R.string.enter_support_message), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		app.type("et_support_message", "My receipt is missing");
		app.click("btn_send");
		Intent mail = app.external.get(app.external.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + text(R.string.support_email), mail.getDataString());
		// The subject includes the user's email, and the body is exactly the typed text.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("passenger@talleren.test"));
		assertEquals("My receipt is missing", mail.getStringExtra(Intent.EXTRA_TEXT));
		app.waitForActivity(PassengerMenuActivity.class, 5000);
	}

	@Test
	public void viewAndEditPassengerProfile() {
		loginAs("passenger@talleren.test", "passenger123");
		openMenu(8);
		app.click("btn_profile");
		app.waitForActivity(PassengerProfileActivity.class, 5000);
		assertEquals("Awa Kouassi", ((TextView) app.view("txt_passenger_name")).getText().toString());
		app.click("btn_edit_profile");
		// Saving with an empty first name is refused. Then the first and last names are changed
		// and saved.
		app.type("et_firstname", "");
		app.click("btn_edit_profile");
		assertEquals(text(R.string.msg_first_name), message());
		app.click("btn_okay");
		app.type("et_firstname", "Awa");
		app.type("et_lastname", "Konan");
		app.click("btn_edit_profile");
		app.settle();
		assertEquals("Your profile has been updated", message());
		app.click("btn_okay");
		assertEquals("Awa Konan", ((TextView) app.view("txt_passenger_name")).getText().toString());
		assertEquals("Konan", serverUser("passenger@talleren.test", "passenger123").get("lastName").getAsString());

		// a new phone number must be verified again, after a new login
		app.click("btn_edit_profile");
		// The mobile is changed in the same edit mode and saved with the same button.
		app.type("et_mobile", "0700000001");
		app.click("btn_edit_profile");
		app.settle();
		assertEquals(text(R.string.reverify_mobileno), message());
		app.click("btn_okay");
		app.login("passenger@talleren.test", "passenger123");
		app.waitForActivity(PhoneVerificationActivity.class, 5000);
	}

	@Test
	public void viewDriverProfile() {
		driverToMenu();
		openMenu(4);
		app.click("btn_profile");
		app.waitForActivity(DriverProfileActivity.class, 5000);
		app.settle();
		String shown = app.screenText();
		// The seeded driver's name, email and phone must all appear somewhere on the screen.
		assertTrue(shown, shown.contains("Moussa") && shown.contains("driver@talleren.test") && shown.contains("+2250709080706"));
	}

	@Test
	public void viewNotifications() {
		driverToMenu();
		// a passenger books a ride for later: the server tells the nearest driver by push
		OtherDevice.passenger().bookTaxiLater();
		app.pass(1000);
		// Exactly one push is delivered. Tapping it opens the notification list in content_frame
		// and sets the unread count to 0.
		assertEquals(1, app.deliverPushes());
		app.tapNotification("You have a new ride later job");
		app.settle();
		assertTrue(((DriverMenuActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment);
		app.waitForText("You have a new ride later job", 5000);
		assertEquals(0, prefs().getNotificationCount());

		// and from the menu
		openMenu(0);
		// After item 0, driver menu item 3 shows the same notification again.
		openMenu(3);
		app.waitForText("You have a new ride later job", 5000);
	}

	@Test
	public void mailTheLocationLogAndToggleFakeLocation() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("logs@talleren.test", "logs", "logs");
		smtp.start();
		try {
			// Services are run before login, since the location flags checked below are read while
			// they are active.
			app.runServices();
			loginAs("passenger@talleren.test", "passenger123");
			openMenu(8);
			app.click("tbtn_fake_location");
			app.pass(2500);
			// the tracker runs on made-up positions along the route, not on the device's GPS
			assertTrue(ApplicationController.IS_FAKE_LOCATION);
			assertFalse(ApplicationController.IS_LOCATION_SERVICE_STARTED);
			// The passenger latitude comes from the fake positions and sits within 0.01 of 5.32.
			assertEquals(5.32, ApplicationController.PASSENGER_CURRENT_LAT, 0.01);
			app.click("tbtn_fake_location");
			app.pass(500);
			assertFalse(ApplicationController.IS_FAKE_LOCATION);
			assertTrue(ApplicationController.IS_LOCATION_SERVICE_STARTED);

			app.click("btn_send_email");
			app.waitFor("the mail", 10000, () -> smtp.getReceivedMessages().length > 0);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("logs@talleren.test", mail.getAllRecipients()[0].toString());
			String attachment = GreenMailUtil.getBody(mail);
			assertTrue(attachment, attachment.contains("location_update_logs.txt") && attachment.contains("GPS LOCATION STARTED"));
		} finally {
			smtp.stop();
		}
	}
}
