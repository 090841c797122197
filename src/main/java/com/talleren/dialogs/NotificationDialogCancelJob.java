/*
 * Shows a dialog greeting the saved user by first and last name, followed by a cancelled-job
 * string resource, and on okay closes itself and opens DriverMenuActivity with a boolean flag in
 * the bundle. The constructor builds one preference manager that initUI reuses, and onCreate sets
 * the layout before initUI so its view lookups succeed. Typefaces are applied twice: first a walk
 * over the whole view tree, then a direct call for the button and heading.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.UiUtils;

/**
 * A <code>NotificationDialogCancelJob</code> extends the dialog functionality
 * and  display message whenever passenger cancel job.
 *
 */
public class NotificationDialogCancelJob extends Dialog{

	private Activity activity;
	private RelativeLayout rltLayoutRoot;
	private TextView txtMsg, txtHeading;
	private Button btnOkey;
	private AppPreferenceManager appPreferenceManager;
	private Typeface typeFaceMyriad;

	/**
	 * Constructs NotificationDialogCancelJob
	 * @param activity
	 *            current Activity object
	 */
	public NotificationDialogCancelJob(Activity activity) {
		super(activity);
		this.activity = activity;
		// Created once here and read by initUI for both name parts.
		appPreferenceManager = new AppPreferenceManager(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notification);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		initUI();
	}

	/**
	 * Initialize dialog views
	 */
	private void initUI(){
		rltLayoutRoot = (RelativeLayout)
				findViewById(R.id.rlt_layout_root);
		txtMsg = (TextView) findViewById(R.id.txt_message);
		// With first name Sam and last name Ode the text starts Hi Sam Ode, then a line break, and
		// the resource message follows on the next line.
		String message = "Hi "
						+ appPreferenceManager.getFirstName() + " "
						+ appPreferenceManager.getLastName() + "\n";
			message = message
					+ activity
							.getResources()
							.getString(
									R.string.cancel_job_dialog_notification_msg);
			txtHeading = (TextView) findViewById(R.id.txt_notification);
			txtMsg.setText(message);
			btnOkey = (Button) findViewById(R.id.btn_okey);
			setListener();
			setAllTypeface(rltLayoutRoot);
			// Runs after setAllTypeface so the button and heading end with the VarelaRound face,
			// whatever the tree walk gave them.
			setTypeFace();
	}

	/**
	 * It will set the typeface of the views.
	 */
	private void setTypeFace(){
		Typeface typefaceNormal = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		btnOkey.setTypeface(typefaceNormal);
		txtHeading.setTypeface(typefaceNormal);
		
	}
	/**
	 * Sets the okay button click listener.
	 */
	private void setListener() {
		btnOkey.setOnClickListener(new OkayButtonOnClickListener());
		
	}
	
	/**
	 * Okay button click listener.
	 */
	private class OkayButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Dismissed before navigating; the bundle carries a single boolean, true under
			// CANCEL_JOB_BY_PASSENGER_NOTIFICATION, for DriverMenuActivity.
			NotificationDialogCancelJob.this.dismiss();
			Bundle bundle = new Bundle();
			bundle.putBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", true);
			UiUtils.getInstance().goToActivity(activity,
					DriverMenuActivity.class, bundle);
		}
	}

	/**
	 * Sets Typeface to all the components of this screen.
	 * @param v View
	 */
	private void setAllTypeface(View v) {
		
		// The field is recreated on every call, recursive ones included, so it is set before any
		// TextView below this view receives it.
		typeFaceMyriad =UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");

		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final View child = ((ViewGroup) v).getChildAt(i);
				setAllTypeface(child);
			}
		} else if (v instanceof TextView) {
			((TextView) v).setTypeface(typeFaceMyriad);
		}
	}
	
	
}
