/*
 * Checks the user's phone number with a code sent by SMS, after login has found the user
 * unverified. The user can submit the code, ask for it again, or change the number in a dialog; a
 * successful change updates the stored mobile and the user JSON. A successful check sets the
 * stored user's verified flag and shows a dialog that cannot be cancelled, with action
 * "verification_success". DialogDelegate sends passengers to their menu and everyone else to
 * driver check-in. The back button and the back key both offer to log out, and the "log_out"
 * action clears all preferences and returns to LoginActivity.
 */
package com.talleren;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.ChangePhoneNumberDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.model.MessageModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;

public class PhoneVerificationActivity extends AbstractFragmentActivity {

	private Activity activity;
	private TextView txtPhoneVerificaitonMsg;
	private EditText etVerificationCode;
	private Button btnSubmit, btnResend, btnUpdatePhoneNumber;

	private boolean isPassenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verification);
		initUI();
		// Read after initUI; when the extra is missing the user is treated as a passenger.
		isPassenger = getIntent().getBooleanExtra("IS_PASSENGER", true);
	}

	@Override
	public void initUI() {
		super.initUI();
		activity = this;
		txtPhoneVerificaitonMsg = (TextView) findViewById(R.id.txt_phone_verif_text);

		etVerificationCode = (EditText) findViewById(R.id.et_phone_verif_code);
		btnSubmit = (Button) findViewById(R.id.btn_submit_code);
		btnResend = (Button) findViewById(R.id.btn_resend);
		btnUpdatePhoneNumber = (Button) findViewById(R.id.btn_update_phone_number);
		// The header views and side buttons are inherited fields, used here after super.initUI.
		txtHeader.setText(activity.getResources().getString(R.string.phone_verification));
		ibtnLeft.setVisibility(View.VISIBLE);
		ibtnRight.setVisibility(View.INVISIBLE);
		txtNotificationCount.setVisibility(View.INVISIBLE);
		setStatusBar();
		setListeners();
		setMessage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setMessage() {
		// The prompt ends with the stored mobile number; setMessage is called again after a number
		// change to show the new one.
		txtPhoneVerificaitonMsg.setText(getResources().getString(R.string.enter_the_verification_code_received_via_sms_)
				+ appPreferenceManager.getMobile());

	}

	private void setListeners() {
		btnSubmit.setOnClickListener(new SubmitButtonOnClickListener());
		btnResend.setOnClickListener(new ResendButtonOnClickListener());
		ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
		btnUpdatePhoneNumber.setOnClickListener(new ChangePhoneNumberButtonClickListener());
	}

	private void showAlertToLogout() {

		// The dialog passes the "log_out" action to DialogDelegate, which logs out.
		CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, getResources().getString(
				R.string.verify_now), getResources().getString(R.string.logout), getResources().getString(
				R.string.verify_phone_number), "log_out", new DialogDelegate());

		commonMessageDialog.show();

	}

	private class LogoutButtonOnClickListener implements AlertDialogMessage.AlertDialogCancelListener {

		@Override
		public void onAlertDialogCancelButtonListener() {
			// Clears every stored preference before going back to login, so the session key and
			// user data are gone.
			appPreferenceManager.clearAllData();
			switchToActivity(activity, LoginActivity.class, null);
		}
	}

	private class ChangePhoneNumberButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ChangePhoneNumberDialog changePhoneNumberDialog = new ChangePhoneNumberDialog(activity, new ChangePhoneNumberApiCallResult());
			changePhoneNumberDialog.show();
		}
	}

	private class SubmitButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The code is trimmed, so a code of only spaces counts as empty.
			if (etVerificationCode.getText().toString().trim().equals("")) {
				showDialog(activity.getResources().getString(R.string.empty_number_verification_msg), "", true);
			} else {
				callNumberVerificationApi();
			}
		}
	}

	private class ResendButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			callResendVerificationCodeApi();
		}
	}

	private class BackButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showAlertToLogout();
		}
	}

	public class ChangePhoneNumberApiCallResult implements ApiCallAsyncTaskDelegate {
		/**
		 * Holds the number last passed to setPhoneNumber and stays null if none was passed.
		 */
		private String phoneNumber;

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void apiCallResult(String result) {
			MessageModel successModel = responseParser.getSuccessModel(result);

			if (successModel != null) {
				// The type match ignores case. Any other type returns without changing stored
				// data.
				if (successModel.getType() != null && successModel.getType().equalsIgnoreCase("SUCCESS")) {
					showDialog(responseParser.getMessage(successModel), "", true);
				} else {
					return;
				}
				// This runs only when the server answered with success. phoneNumber is
				// the value last passed to setPhoneNumber, or null if none was passed.
				appPreferenceManager.setMobile(phoneNumber);

				Gson gson = new Gson();
				// The number is also written into the stored user JSON so that it matches the
				// separate mobile preference.
				UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
				userModel.setPhoneNo(phoneNumber);

				appPreferenceManager.setUserData(gson.toJson(userModel));
				setMessage();
			}
		}
	}

	// On back press

	@Override
	public void onBackPressed() {
		// The back key does not leave the screen; it only offers to log out.
		showAlertToLogout();
	}

	// ==============================================================================
	// API HIT
	// ==============================================================================

	/**
	 * Call api to resend number verification code
	 */

	public void callResendVerificationCodeApi() {
		ResendVerificaitonCodeApiResult apiResult = new ResendVerificaitonCodeApiResult();
		ApiCallAsyncTask apiCallAsyncTaskask = AsyncTaskForRequest.getResendApiCallAsyncTask(activity, apiResult);
		apiCallAsyncTaskask.execute(apiCallAsyncTaskask);
	}

	/**
	 * Calling api to verify the user number
	 */
	public void callNumberVerificationApi() {
		NumberVerificationResult apiResult = new NumberVerificationResult();
		// The code is sent trimmed, matching the empty check in the submit listener.
		ApiCallAsyncTask apiCallAsyncTaskask = AsyncTaskForRequest.getNumberVerificationAsyncTask(activity, etVerificationCode
				.getText().toString().trim(), apiResult);
		apiCallAsyncTaskask.execute(apiCallAsyncTaskask);

	}

	// =======================================================================
	// ASYNCTASK CALLBACK
	// =======================================================================

	private class NumberVerificationResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			MessageModel successModel = responseParser.getSuccessModel(result);
			if (successModel != null && successModel.getType() != null && successModel.getType().equalsIgnoreCase("success")) {
				String responseMsg = responseParser.getMessage(successModel);
				/**
				 * On success update the user model and show success message
				 */
				AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
				String strModel = appPreferenceManager.getUserData();
				UserModel model = new Gson().fromJson(strModel, UserModel.class);
				model.setVerified(true);
				appPreferenceManager.setUserData(new Gson().toJson(model));
				// Not cancellable, so the user has to press OK, which sends the action to
				// DialogDelegate for routing.
				showDialog(responseMsg, "verification_success", false);
			}
		}
	}

	private class NumberVerificationSuccessOkClickListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			// Non-passengers go to DriverMenuActivity here, while DialogDelegate sends them to
			// CheckInFirstVerificationActivity.
			if (isPassenger) {
				switchToActivity(activity, PassengerMenuActivity.class, null);
			} else {
				switchToActivity(activity, DriverMenuActivity.class, null);
			}
		}
	}

	/**
	 * Represents callback result of Resend verification code api.
	 */
	private class ResendVerificaitonCodeApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("success")) {
				showDialog(responseParser.getMessage(messageModel), "", true);
			}
		}
	}

	private void showDialog(String message, final String action, boolean isCancelable) {
		CommonInfoDialog dialogb = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message,
				action, new DialogDelegate());
		dialogb.show();
		dialogb.setCancelable(isCancelable);
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String action) {
			// Actions are matched ignoring case; an empty action, as from most dialogs, does
			// nothing.
			if (action.equalsIgnoreCase("verification_success")) {
				if (isPassenger) {
					switchToActivity(activity, PassengerMenuActivity.class, null);
				} else {
					// Every non-passenger, that is a driver, goes on to check-in after verifying.
					switchToActivity(activity, CheckInFirstVerificationActivity.class, null);
				}
			} else if (action.equalsIgnoreCase("log_out")) {
				appPreferenceManager.clearAllData();
				switchToActivity(activity, LoginActivity.class, null);
			}
		}
	}
}
