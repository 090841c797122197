/*
 * Lets the user pick an extension of a rental in hours and minutes and reports the choice to the
 * caller through CommunicationInterfaceBoth. onCreate fills the hour spinner with 0 to 23 and the
 * minute spinner with 0 to 59, after the views are found. Okay sends the total in minutes with
 * type "ok" only when it reaches 30; Cancel sends type "cancel". Both paths dismiss the dialog
 * before the callback runs.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterfaceBoth;

import java.util.ArrayList;

public class RentalExtendedTimeDialog extends Dialog {

	private Activity activity;
	private Button btnCancel, btnOkay;
	private Typeface typeFaceMyriad;
	CommunicationInterfaceBoth communicationInterface;
	private Spinner spnHour, spnMinute;
	private String actionMessage, actionType;

	public RentalExtendedTimeDialog(Activity activity,
			CommunicationInterfaceBoth communicationInterface) {
		super(activity);
		this.activity = activity;
		// The font is loaded in the constructor, so it is ready before iniUI applies it to the
		// buttons.
		typeFaceMyriad = Typeface.createFromAsset(activity.getAssets(),
				"VarelaRound-Regular.ttf");
		this.communicationInterface = communicationInterface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_rental_extended_time);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		iniUI();
		// Both spinners are found in iniUI, so the adapters can only be set after it runs.
		populateHours();
		populateMinutes();

	}

	private void iniUI() {
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnOkay = (Button) findViewById(R.id.btn_okay);
		spnHour = (Spinner) findViewById(R.id.spn_hour);
		spnMinute = (Spinner) findViewById(R.id.spn_minute);
		btnOkay.setTypeface(typeFaceMyriad);
		btnCancel.setTypeface(typeFaceMyriad);
		btnOkay.setOnClickListener(new OkayButtonOnClickListener());
		btnCancel.setOnClickListener(new CancelButtonOnClickListener());
	}

	private void populateHours() {
		ArrayList<String> hours = new ArrayList<String>();
		for (int i = 0; i <= 23; i++) {
			hours.add(Integer.toString(i));
		}
		ArrayAdapter<String> hourAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, hours);
		spnHour.setAdapter(hourAdapter);
	}

	private void populateMinutes() {
		ArrayList<String> minutes = new ArrayList<String>();
		for (int i = 0; i <= 59; i++) {
			minutes.add(Integer.toString(i));
		}
		ArrayAdapter<String> minuteAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, minutes);
		spnMinute.setAdapter(minuteAdapter);
		// Index 30 holds the string "30", so the dialog opens at 0 hours 30 minutes, the smallest
		// value that Okay accepts.
		spnMinute.setSelection(30);
	}

	/**
	 * Passes the current pair of fields to the caller; both listeners set the fields before
	 * calling it.
	 */
	public void sendMessage() {
		communicationInterface.setCommunication(actionMessage, actionType);
	}

	private class OkayButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			int hours = Integer.parseInt(spnHour.getSelectedItem().toString());
			int minutes = Integer.parseInt(spnMinute.getSelectedItem()
					.toString());

			// For example, 1 hour and 15 minutes gives 75, and the largest choice, 23 hours and 59
			// minutes, gives 1439.
			long totalMins = (hours * 60) + minutes;

			// extensions shorter than 30 minutes are rejected
			if (totalMins >= 30) {
				dismiss();
				// The total in minutes travels to the caller as a decimal string, so 75 becomes
				// "75".
				actionMessage = totalMins + "";
				actionType = "ok";
				sendMessage();
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.msg_minimum_extend_time),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	private class CancelButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
			// Only the type is set on cancel, so actionMessage keeps its previous value, which is
			// null unless Okay was accepted earlier.
			actionType = "cancel";
			sendMessage();
		}
	}
}
