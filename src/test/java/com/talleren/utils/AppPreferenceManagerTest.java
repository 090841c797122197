/*
 * Stores a session key, a role, an email, a push registration id and an app version, then calls
 * clearAllData. It reads back through a new AppPreferenceManager to check that the session key and
 * role come back empty while the email, registration_id and appVersion survive.
 */
package com.talleren.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing out (or a 401) wipes the stored session but keeps what the next sign-in needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferenceManagerTest {

	@Test
	public void clearAllDataKeepsOnlyEmailAndPushRegistration() {
		Context context = RuntimeEnvironment.getApplication();
		AppPreferenceManager preferences = new AppPreferenceManager(context);
		preferences.setSessionKey("session-1");
		preferences.setUserRole("driver");
		preferences.setEmail("driver@example.ci");
		// Written through AppPreference under the raw keys the test checks again after the clear.
		AppPreference.getAppPreferences(context).putString("registration_id", "token-9");
		AppPreference.getAppPreferences(context).putInt("appVersion", 3);

		preferences.clearAllData();

		// A new manager, so the values come from storage and not from anything the first instance
		// holds.
		AppPreferenceManager reread = new AppPreferenceManager(context);
		// A cleared string reads back as "".
		assertEquals("", reread.getSessionKey());
		assertEquals("", reread.getUserRole());
		assertEquals("driver@example.ci", reread.getEmail());
		assertEquals("token-9", AppPreference.getAppPreferences(context).getString("registration_id", ""));
		assertEquals(3, AppPreference.getAppPreferences(context).getInt("appVersion", 0));
	}
}
