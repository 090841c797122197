/*
 * Lets the user name a favourite location whose address comes from the given model, in either add
 * or update mode. The action string chooses which of the two submit buttons is visible, and both
 * share one click handler that writes the nickname into the model, passes it to the host's
 * addLocation and closes the dialog. The host must be an AbstractFragmentActivity, which also
 * supplies the font applied to every text view in the layout.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.model.AddLocationModel;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AppConstants;

/**
 * Dialog for adding or updating a favourite location
 * 
 */
public class OperatorLocationDialog extends Dialog implements AppConstants {

	private Button btnAdd, btnCancel, btnUpdate;
	private AbstractFragmentActivity activity;
	private Typeface typeFaceMyriad;
	private RelativeLayout rltLayoutRoot;
	private EditText etNickName;
	private TextView txtAddress;
	private String action;
	private AddLocationModel addLocationModel;

	public OperatorLocationDialog(Activity activity, String action, AddLocationModel addLocationModel) {
		super(activity);
		// The cast throws ClassCastException for any Activity that is not an
		// AbstractFragmentActivity.
		this.activity = (AbstractFragmentActivity) activity;
		this.action = action;
		this.addLocationModel = addLocationModel;
		// The font is built once here, so setAllTypeface only reuses it.
		typeFaceMyriad = ((AbstractFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and views are set up before the Dialog onCreate call at the end.
		setContentView(R.layout.dialog_add_location);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		iniUI();
		super.onCreate(savedInstanceState);
	}

	// Initialize UI
	private void iniUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnUpdate = (Button) findViewById(R.id.btn_update);
		etNickName = (EditText) findViewById(R.id.et_nickname);
		txtAddress = (TextView) findViewById(R.id.txt_address);
		setAllTypeface(rltLayoutRoot);
		// "ADD" in any letter case hides Update; any other value hides Add and shows the update
		// hint.
		if (action.equalsIgnoreCase("ADD")) {
			btnUpdate.setVisibility(View.GONE);
		} else {
			btnAdd.setVisibility(View.GONE);
			etNickName.setHint(R.string.update_nick_name);
		}
		// The address is shown from the model as read-only text.
		txtAddress.setText(addLocationModel.getFavouriteAddress());
		setListeners();
	}

	// This method will set the listener.
	private void setListeners() {
		btnAdd.setOnClickListener(new addClickListener());
		// Update uses the same handler as Add, so both set the nickname and call addLocation.
		btnUpdate.setOnClickListener(new addClickListener());
		btnCancel.setOnClickListener(new cancelClickListener());

	}

	// This is used to set the Typeface
	private void setAllTypeface(View view) {
		if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {
			for (int vViews = 0; vViews < ((ViewGroup) view).getChildCount(); vViews++) {
				setAllTypeface(((ViewGroup) view).getChildAt(vViews));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	/**
	 * Handles the click event of the add button
	 */
	private class addClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The nickname needs at least one non-space character but is stored as typed, so "
			// Home " keeps its spaces. Blank input shows a long toast and leaves the dialog open.
			if ((etNickName.getText().toString() != null) && (etNickName.getText().toString().trim().length() != 0)) {
				addLocationModel.setFavouriteNickname(etNickName.getText().toString());
				activity.addLocation(addLocationModel);
				dismiss();
			} else {
				Toast.makeText(activity, R.string.enter_nickname_msg, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Handles the click event of the cancel button
	 */
	private class cancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closes without writing anything to the model.
			dismiss();
		}

	}
}
