package com.talleren.dialogs;

import android.app.Activity;

import com.talleren.model.AddLocationModel;

/**
 * Dialog for adding a favourite location from a booking or invoice screen: OperatorLocationDialog
 * under the name those screens use. The screen receives the named location in its
 * addLocation(AddLocationModel).
 */
public class AddUpdateLocationDialog extends OperatorLocationDialog {

	public AddUpdateLocationDialog(Activity activity, String action, AddLocationModel addLocationModel) {
		super(activity, action, addLocationModel);
	}
}
