package com.talleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talleren.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/**
 * Job "sign up": a new passenger fills the form, picks the state and city from the server's lists,
 * accepts the terms and is signed in, on the way to the phone verification.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

	@Test
	public void aNewPassengerSignsUpAndGoesOnToThePhoneVerification() throws Exception {
		StubServer.ensureStarted();
		SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		String email = "ama" + System.nanoTime() + "@talleren.test";
		type(screen, R.id.et_first_name, "Ama");
		type(screen, R.id.et_last_name, "Boni");
		type(screen, R.id.et_email, email);
		type(screen, R.id.et_password, "secret123");
		type(screen, R.id.et_confirm_password, "secret123");
		type(screen, R.id.et_mobile, "0701020304");

		// Nothing is sent before a state and a city are picked.
		screen.findViewById(R.id.btn_signup).performClick();
		assertEquals(screen.getString(R.string._select_state), message(ShadowDialog.getLatestDialog()));

		screen.findViewById(R.id.txt_state).performClick();
		settle();
		pickFirst(ShadowDialog.getLatestDialog());
		screen.findViewById(R.id.txt_city).performClick();
		settle();
		pickFirst(ShadowDialog.getLatestDialog());
		((CheckBox) screen.findViewById(R.id.cb_terms)).setChecked(true);
		screen.findViewById(R.id.btn_signup).performClick();
		settle();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhoneVerificationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("IS_PASSENGER", false));
		AppPreferenceManager prefs = new AppPreferenceManager(screen);
		assertEquals(email, prefs.getEmail());
		assertTrue(prefs.getSessionKey().length() > 0);
	}

	private static void type(SignUpActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.txt_common_msg)).getText().toString();
	}

	private static void pickFirst(Dialog selector) {
		ListView list = (ListView) selector.findViewById(R.id.lv_states);
		list.performItemClick(null, 0, 0);
	}

	/** Lets the API tasks run on their threads and their results arrive on the main looper. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
