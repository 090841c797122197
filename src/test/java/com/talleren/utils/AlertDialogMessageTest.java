/*
 * Uses the static AlertDialogMessage.alertDialog field as the one dialog slot. The test shows two
 * messages and checks that only the second is still showing. It then clears the slot with
 * cancelPreviousAlertDialog, and finally dismisses a third dialog directly to check that the slot
 * empties once the looper has run.
 */
package com.talleren.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages and pushes share one dialog slot: a new message, or a push that cancels the previous
 * alert, closes the one on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogMessageTest {

	@Test
	public void onlyTheNewestMessageStaysOnScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new AlertDialogMessage().showAlert(activity, "No driver found", true);
		// Captured straight after each show, because the next show replaces the static field.
		AlertDialog first = AlertDialogMessage.alertDialog;
		new AlertDialogMessage().showAlert(activity, "Passenger unavailable", true);
		AlertDialog second = AlertDialogMessage.alertDialog;

		assertFalse(first.isShowing());
		assertTrue(second.isShowing());

		// Must both dismiss the showing dialog and null the slot.
		AlertDialogMessage.cancelPreviousAlertDialog();
		assertFalse(second.isShowing());
		assertNull(AlertDialogMessage.alertDialog);

		new AlertDialogMessage().showAlert(activity, "Trip cancelled", false);
		AlertDialogMessage.alertDialog.dismiss();
		// A Dialog's dismiss listener is delivered through a main-looper message, so the queue
		// runs before the slot is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AlertDialogMessage.alertDialog);
	}
}
