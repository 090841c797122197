/*
 * Grants some permissions through the Robolectric application shadow, then calls
 * AppPermission.requestPermissionList with the splash screen's four codes and request code 130. It
 * then inspects the request the ShadowActivity recorded. The first call must ask only for the two
 * missing permissions, in code order. Once those are granted too, a fresh activity gets no request
 * and false back.
 */
package com.talleren.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The splash screen's permission step: it asks only for what is missing, and the app starts at
 * once when nothing is.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionTest {

	/** The codes SplashActivity passes: location, camera, phone state, storage. */
	private static final int[] SPLASH_CODES = {113, 102, 106, 109};

	@Test
	public void asksOnlyForMissingPermissionsAndNothingWhenAllAreGranted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadowActivity = shadowOf(activity);
		// Location and phone state are granted, which leaves camera and storage missing.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);

		// True means a request was sent.
		assertTrue(AppPermission.getInstance().requestPermissionList(activity, SPLASH_CODES, 130));
		ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
		assertEquals(130, request.requestCode);
		// The order follows SPLASH_CODES: 102 (camera) before 109 (storage).
		assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request.requestedPermissions);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A fresh activity is used because the first one's shadow would still report the earlier
		// request.
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(AppPermission.getInstance().requestPermissionList(next, SPLASH_CODES, 130));
		assertNull(shadowOf(next).getLastRequestedPermission());
	}
}
