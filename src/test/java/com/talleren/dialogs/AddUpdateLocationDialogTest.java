/*
 * Drives AddUpdateLocationDialog on a bare activity that only records what addLocation receives. A
 * blank nickname must keep the dialog open. A real nickname is written into the same
 * AddLocationModel, which is passed to the host, and then the dialog closes.
 */
package com.talleren.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.talleren.R;
import com.talleren.model.AddLocationModel;
import com.talleren.ui.AbstractFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Naming a favourite from a booking or invoice screen: the dialog hands the named location to
 * whichever screen opened it (before, any host other than OperatorConfirmBookingActivity failed).
 */
@RunWith(RobolectricTestRunner.class)
public class AddUpdateLocationDialogTest {

	/**
	 * The dialog's result reaches the host through addLocation, which stores it here for the
	 * assertions.
	 */
	public static class BookingScreen extends AbstractFragmentActivity {
		AddLocationModel added;

		@Override
		public void addLocation(AddLocationModel addLocationModel) {
			added = addLocationModel;
		}
	}

	@Test
	public void theNamedLocationGoesToTheOpeningScreenAndABlankNameIsRefused() {
		BookingScreen screen = Robolectric.buildActivity(BookingScreen.class).setup().get();
		AddLocationModel location = new AddLocationModel();
		location.setFavouriteAddress("Rue 12, Cocody");
		AddUpdateLocationDialog dialog = new AddUpdateLocationDialog(screen, "ADD", location);
		dialog.show();
		EditText nickname = (EditText) dialog.findViewById(R.id.et_nickname);

		// A name made only of spaces counts as blank, so nothing reaches the host and the dialog
		// stays up.
		nickname.setText("   ");
		dialog.findViewById(R.id.btn_add).performClick();
		assertNull(screen.added);
		assertTrue(dialog.isShowing());

		nickname.setText("Home");
		dialog.findViewById(R.id.btn_add).performClick();
		// The host gets the very object that was passed to the dialog, now carrying the nickname.
		assertSame(location, screen.added);
		assertEquals("Home", location.getFavouriteNickname());
		assertFalse(dialog.isShowing());
	}
}
