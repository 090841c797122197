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

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;

/**
 * A <code>ForgotPasswordDialog</code> extends the dialog functionality and  provides a way to forgot password.
 */
public class ForgotPasswordDialog extends Dialog {
	private Activity activity;
	private RelativeLayout rltLayoutRoot;
	public Button btnForgotPassOk, btnForgotPassCancel;
	private Typeface typeFaceMyriad;
	private EditText etEnterEmail;
	private String emailId;
	private ApiCallAsyncTaskDelegate delegate;

	/**
	 * Constructs ForgotPasswordDialog
	 *
	 * @param activity
	 *            current activity
	 * @param delegate
	 *            current ApiCallAsyncTaskDelegate
	 */
	public ForgotPasswordDialog(Activity activity,
			ApiCallAsyncTaskDelegate delegate) {
		super(activity);
		this.activity = activity;
		this.delegate = delegate;
		AbstractFragmentActivity af;
		// The cast requires the given activity to be an AbstractFragmentActivity; any other
		// Activity throws ClassCastException here, before the dialog is ever shown.
		af = (AbstractFragmentActivity) activity;
		typeFaceMyriad = af.createTypeFace("VarelaRound-Regular.ttf");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_forget_password);
		// A fully transparent window background lets the layout's own background show instead of
		// the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		iniUI();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Initializes UI for this dialog.
	 */
	private void iniUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		btnForgotPassOk = (Button) findViewById(R.id.btn_okay);
		btnForgotPassCancel = (Button) findViewById(R.id.btn_resend);
		etEnterEmail = (EditText) findViewById(R.id.et_email);
		setAllTypeface(rltLayoutRoot);
		setListeners();
	}

	/**
	 * Initializes Listeners for this dialog.
	 */
	private void setListeners() {
		btnForgotPassCancel
				.setOnClickListener(new ForgotPassCancelOnClickListener());
		btnForgotPassOk.setOnClickListener(new ForgotPassOkOnClickListener());
	}

	/**
	 * Cancel button click listener.
	 */
	public class ForgotPassCancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ForgotPasswordDialog.this.dismiss();
		}

	}

	/**
	 * Ok button click listener.
	 */
	public class ForgotPassOkOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Input is trimmed first, so text made only of spaces counts as empty and shows the
			// email-required message instead of sending a request.
			emailId = etEnterEmail.getText().toString().trim();
			if (!emailId.equalsIgnoreCase("")) {
				ApiCallAsyncTask request = AsyncTaskForRequest
						.getForgotPasswordApiTask(emailId, activity, delegate);
				// The request runs asynchronously and reports to the delegate passed in, not to
				// this dialog, which closes straight away without waiting for the result.
				request.execute(request);
				ForgotPasswordDialog.this.dismiss();
			} else {
				showDialog(activity.getResources().getString(R.string.msg_email_req));
			}
		}

	}

	/**
	 * Shows a general form of dialog.
	 * @param msg  show the message in general dialog.
	 */
	private void showDialog(String msg) {
		CommonInfoDialog generalDialog = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok), msg, "",
				new DialogDelegate());
		generalDialog.show();
		generalDialog.setCancelable(true);

	}

	/**
	 * Delegate for the info dialog; ignores the result.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
		}

	}

	/**
	 * Sets typeface to all the components of this screen.
	 *
	 * @param v view whose text views get the typeface
	 */
	private void setAllTypeface(View v) {
		// Only a ViewGroup with at least one child is descended into. Any other TextView gets the
		// typeface, including Button and EditText, which extend TextView. An empty ViewGroup is
		// left as it is.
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
