/*
 * Shows a dialog whose message is a string resource with the saved passenger's first and last name
 * put in place of {passenger_name}, and on okay closes itself and opens PassengerMenuActivity. The
 * constructor only keeps the activity; onCreate sets the layout before initUI, since the
 * findViewById calls in initUI need the inflated content. setAllTypeface then walks the view tree
 * from the root layout, applying the typeFaceMyriad field to each leaf TextView, buttons included.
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
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.UiUtils;

/**
 * A <code>NoCarNotificationDialog</code> extends dialog functionality and shows
 * a message with an okay button.
 *
 */

public class NoCarNotificationDialog extends Dialog {

	private Activity activity;
	private RelativeLayout rltLayoutRoot;
	private TextView txtMessage;
	private Button btnOkey;
	private Typeface typeFaceMyriad;

	/**
	 * Constructs NoCarNotificationDialog
	 * @param activity current Activity object
	 */
	public NoCarNotificationDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notification);
		// A ColorDrawable of color 0 is fully transparent, so the window draws nothing behind the
		// layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		initUI();
	}

	/**
	 * Initialize dialog views
	 */
	private void initUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);

		txtMessage = (TextView) findViewById(R.id.txt_message);
		// Each part comes from the saved preferences and they are joined with one space, e.g. Ana
		// and Lee give Ana Lee; replace then swaps every {passenger_name} occurrence in the
		// message.
		String name = new AppPreferenceManager(activity).getFirstName() + " "
				+ new AppPreferenceManager(activity).getLastName();
		String message = activity.getResources().getString(
				R.string.no_car_notification_msg);
		txtMessage.setText(message.replace("{passenger_name}", name));
		btnOkey = (Button) findViewById(R.id.btn_okey);
		btnOkey.setTypeface(UiUtils.getInstance().createTypeFace(activity,
				"VarelaRound-Regular.ttf"));
		// Action listeners
		btnOkey.setOnClickListener(new OkeyButtonOnClickListener());
		setAllTypeface(rltLayoutRoot);

	}

	/**
	 * Okay button click listener.
	 */
	private class OkeyButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The dialog is dismissed first, then goToActivity is called with null as its bundle
			// argument.
			NoCarNotificationDialog.this.dismiss();
			UiUtils.getInstance().goToActivity(activity,
					PassengerMenuActivity.class, null);
		}
	}

	/**
	 * Sets typeface to all the components of this screen.
	 *
	 * @param v view whose text views get the typeface
	 */
	private void setAllTypeface(View v) {
		// Non-empty ViewGroups are recursed into child by child; an empty ViewGroup is not a
		// TextView, so it is left unchanged.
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
