/*
 * Lets the user rename a saved favourite location. The constructor stores the location model, its
 * list position and a typeface taken from the calling PassengerMenuActivity. onCreate inflates the
 * add-location layout, swaps the Add button for Update and Cancel, and shows the current address.
 * Update writes the trimmed-checked nickname into the model and hands model and position to the
 * activity's updateDeleteLocation before closing. Cancel only hides the keyboard and closes.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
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
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppConstants;
import com.talleren.utils.InputUtils;

/**
 * shows dialog to update the nickname of a favourite location.
 * 
 */
public class UpdateLocationDialog extends Dialog implements AppConstants {

	/**
	 * Holds the constructor's Activity cast to PassengerMenuActivity, so any other Activity makes
	 * the constructor throw ClassCastException.
	 */
	private PassengerMenuActivity mActivity;

	private RelativeLayout rltLayoutRoot;

	private Button btnAdd, btnCancel, btnUpdate;

	private EditText etNickName;

	private TextView txtAddress;

	private String action;

	/**
	 * Passed back unchanged to updateDeleteLocation with the edited model.
	 */
	private int position;

	private Typeface typeFaceMyriad;

	private AddLocationModel addLocationModel;

	public UpdateLocationDialog(Activity context, String action,
			AddLocationModel addLocationModel, int position) {
		super(context);
		this.mActivity = (PassengerMenuActivity) context;
		this.action = action;
		this.position = position;
		this.addLocationModel = addLocationModel;
		// Built once here and applied to every text view of the layout by setAllTypeface in iniUI.
		typeFaceMyriad = ((PassengerMenuActivity) context)
				.createTypeFace("VarelaRound-Regular.ttf");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_add_location);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		iniUI();
		super.onCreate(savedInstanceState);
	}

	private void iniUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnUpdate = (Button) findViewById(R.id.btn_update);
		etNickName = (EditText) findViewById(R.id.et_nickname);
		txtAddress = (TextView) findViewById(R.id.txt_address);
		setAllTypeface(rltLayoutRoot);
		// The layout also has an Add button; this dialog shows only Update and Cancel.
		btnUpdate.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		btnAdd.setVisibility(View.GONE);
		etNickName.setHint(R.string.update_nick_name);
		txtAddress.setText(addLocationModel.getFavouriteAddress());
		setListeners();
	}

	private void setListeners() {
		btnUpdate.setOnClickListener(new updateClickListener());
		btnCancel.setOnClickListener(new cancelClickListener());
	}

	/**
	 * Walks the view tree depth first. A group with children recurses into each child, and any
	 * other TextView, including Button and EditText, gets the typeface. For example, root →
	 * RelativeLayout → [TextView, Button] styles both leaves, while an empty ViewGroup is left
	 * unchanged.
	 */
	private void setAllTypeface(View view) {
		if (view instanceof ViewGroup
				&& ((ViewGroup) view).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				setAllTypeface(child);
			}

		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	/**
	 * Asks InputUtils to hide the keyboard for each of the four views, including the hidden Add
	 * button.
	 */
	private void hideKeyboard() {
		InputUtils.getInstance().hideKeyboard(mActivity, etNickName);
		InputUtils.getInstance().hideKeyboard(mActivity, btnAdd);
		InputUtils.getInstance().hideKeyboard(mActivity, btnCancel);
		InputUtils.getInstance().hideKeyboard(mActivity, btnUpdate);
	}

	// =========btn click listener==========//
	private class updateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Whitespace-only input is rejected with a toast, but the stored nickname is the
			// untrimmed text, so " Home " is saved with its spaces.
			if (etNickName.getText().toString() != null
					&& etNickName.getText().toString().trim().length() != 0) {
				addLocationModel.setFavouriteNickname(etNickName.getText()
						.toString());
				// The model was changed in place above, so the activity receives the same object
				// that was passed to the constructor.
				mActivity.updateDeleteLocation(addLocationModel, position);
				hideKeyboard();
				dismiss();
			} else
				Toast.makeText(mActivity, R.string.enter_nickname_msg,
						Toast.LENGTH_LONG).show();
		}
	}

	private class cancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			dismiss();

		}
	}

}
