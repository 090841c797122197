/*
 * Shows the driver a greeting about a new job and, on OK, dismisses itself and opens
 * DriverMenuActivity with a new-job flag and the tour JSON given to the constructor. initUI builds
 * the text from the stored first and last name, then the font is applied to the whole layout
 * before the button and heading are set again.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.UiUtils;

/**
 * Initialize the notification dialog
 * 
 */
public class NotificationDialogNewJob extends Dialog {

	private TextView txtMsg, txtHeading;
	private Button btnOkey;
	private Activity activity;
	private Typeface typeFaceMyriad;
	private AppPreferenceManager appPreferenceManager;
	/**
	 * Passed through unchanged as TOUR_MODEL in the bundle; it is never parsed here.
	 */
	private String tourDataJson;
	private RelativeLayout rltLayoutRoot;

	public NotificationDialogNewJob(Activity activity, String tourDataJson) {
		super(activity);
		this.activity = activity;
		appPreferenceManager = new AppPreferenceManager(activity);
		this.tourDataJson = tourDataJson;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notification);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initUI();
	}

	// Initialize UI
	private void initUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		txtMsg = (TextView) findViewById(R.id.txt_message);
		// The greeting is "Hi", first name, last name and a line break, followed by the new job
		// message.
		String msg = "Hi " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName() + "\n";
		msg += activity.getResources().getString(R.string.new_job_dialog_notification_msg);
		txtHeading = (TextView) findViewById(R.id.txt_notification);
		txtMsg.setText(msg);
		btnOkey = (Button) findViewById(R.id.btn_okey);
		setListener();
		// setAllTypeface styles every TextView under the root; setTypeFace runs after it and sets
		// the button and heading again.
		setAllTypeface(rltLayoutRoot);
		setTypeFace();

	}

	private void setTypeFace() {
		Typeface typeface = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		btnOkey.setTypeface(typeface);
		txtHeading.setTypeface(typeface);
	}

	// This method will set the listener.
	private void setListener() {
		btnOkey.setOnClickListener(new OkayButtonOnClickListener());
	}

	// This is used to set the Typeface
	private void setAllTypeface(View view) {
		// Recreated on every recursive call; non-empty ViewGroups are walked depth-first and each
		// TextView leaf, buttons included, gets the font.
		typeFaceMyriad = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {
			for (int vViews = 0; vViews < ((ViewGroup) view).getChildCount(); vViews++) {
				setAllTypeface(((ViewGroup) view).getChildAt(vViews));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	// Handles the okay button click and opens the driver menu with the new job
	private class OkayButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before navigation, and the bundle carries the new-job flag
			// and the tour JSON to DriverMenuActivity.
			dismiss();
			Bundle bundle = new Bundle();
			bundle.putBoolean("NEW_JOB_NOTIFICATION", true);
			bundle.putString("TOUR_MODEL", tourDataJson);
			UiUtils.getInstance().goToActivity(activity, DriverMenuActivity.class, bundle);
		}

	}
}
