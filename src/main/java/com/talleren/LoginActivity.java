/*
 * Runs the shared login screen. It checks the typed email and password locally, calls the login
 * API, saves the returned user in preferences and then sends the user to a screen chosen by role.
 * Control goes from LoginOnClickListener through isValidFields and the login task to
 * LoginApiCallResult. Operators and business owners go straight to the passenger menu; every other
 * role first goes through getCreditApi, and GetCreditApiResult then routes unverified users to
 * phone verification, passengers to their menu and drivers to check-in. The credit callback reads
 * the fields the login callback filled (userModel, userRole, badgeCount), so it depends on running
 * after the login result. Each onResume tears down what is left of any earlier session.
 */
package com.talleren;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.application.ApplicationController;
import com.talleren.dao.DbHelper;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.ForgotPasswordDialog;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.location.LocationTracker;
import com.talleren.model.CardDetailsModel;
import com.talleren.model.CreditModel;
import com.talleren.model.MessageModel;
import com.talleren.model.NotificationModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.BadgeCountService;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;

/**
 * Represents login screen of application, which is common for all user. User
 * can Login/Sign up from this screen.
 */

public class LoginActivity extends AbstractFragmentActivity {

	/**
	 * Set to this activity in initUI and used as the Context for dialogs, tasks and screen
	 * switches.
	 */
	private Activity activity;

	private ImageView imgAppIcon;

	private EditText etEmail, etPassword;
	private Button btnSignUp, btnLogin;
	private TextView txtForgotPassword, txtDriverLogin;
	/**
	 * These fields are written by LoginApiCallResult and read later by GetCreditApiResult, which
	 * is how the login result reaches the credit step.
	 */
	private UserModel userModel;
	private String sessionKey, userRole, userId, firstName, lastName, email, mobile, creditCardNo;
	private int badgeCount;
	private String notificationSent;
	private String tipValue;

	/**
	 * Read from the password field on each login click and checked by isValidFields.
	 */
	private String password;
	private ApiCallAsyncTask apiCallAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initUI();
		setStatusBar();
		showRolewiseView();
	}

	@Override
	protected void onResume() {
		// Removing this activity before clearActivityStack keeps it out of that call, and adding
		// it back afterwards leaves it on the shared stack once.
		ApplicationController.activityStack.remove(this);
		clearActivityStack();
		ApplicationController.activityStack.add(this);
		// Returning to login resets the global job flags and the badge count so no earlier session
		// state carries over.
		ApplicationController.IS_JOB_ACCEPTED = false;
		ApplicationController.IS_JOB_STARTED = false;
		ApplicationController.BADGE_COUNT = 0;

		// Stops the location and badge-count services, drops the socket and cancels every posted
		// notification, so nothing from the last session keeps running.
		Intent intent = new Intent(getApplicationContext(), LocationTracker.class);
		stopService(intent);

		Intent badgeCountIntent = new Intent(getApplicationContext(), BadgeCountService.class);
		stopService(badgeCountIntent);
		SocketHelper.getInstance(getApplicationContext()).dissconnectSocket();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		
		// The helper is initialised before the table-clearing calls that follow.
		DbHelper.init(getApplicationContext());
		TourDetailModel.clearHistoryTable();
		String tourId = TourDetailModel.getCurrentTourId();
		// Only the current tour's data is deleted, and only when a current tour id exists.
		if(tourId != null){
			TourDetailModel.deleteTourData(tourId);
		}
		NotificationModel.clearNotificationTable();
		
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void initUI() {
		super.initUI();

		activity = this;
		btnSignUp = (Button) findViewById(R.id.btn_signup);
		btnLogin = (Button) findViewById(R.id.btn_login);

		etEmail = (EditText) findViewById(R.id.et_mail_id_login);
		etPassword = (EditText) findViewById(R.id.et_password_login);
		// Created before setUserEmail, which reads the saved email from it.
		appPreferenceManager = new AppPreferenceManager(activity);
		txtForgotPassword = (TextView) findViewById(R.id.txt_forgot_password);
		txtDriverLogin = (TextView) findViewById(R.id.txt_driver_login);
		imgAppIcon = (ImageView) findViewById(R.id.img_appicon);
		// The two literals are equal, so this check always holds and the driver logo is always
		// set.
		if ("6".trim().equalsIgnoreCase("6")) {
			imgAppIcon.setImageResource(R.drawable.img_logo_driver);
		}
		setTypface();
		setListeners();
		setUserEmail();
	}

	private void setUserEmail() {
		try {
			// Prefills the email field only when a non-empty email is stored; any exception is
			// ignored and leaves the field empty.
			if (appPreferenceManager != null && appPreferenceManager.getEmail() != null
					&& appPreferenceManager.getEmail().length() > 0) {
				etEmail.setText(appPreferenceManager.getEmail());
			}

		} catch (Exception exce) {

		}

	}

	private void setTypface() {
		etEmail.setTypeface(typefaceRegular);
		btnLogin.setTypeface(typefaceRegular, Typeface.BOLD);
		btnSignUp.setTypeface(typefaceRegular, Typeface.BOLD);
		txtDriverLogin.setTypeface(typefaceRegular, Typeface.BOLD);
	}

	private void setListeners() {
		btnSignUp.setOnClickListener(new SignUpOnClickListener());
		btnLogin.setOnClickListener(new LoginOnClickListener());
		txtForgotPassword.setOnClickListener(new ForgotPasswordOnClickListener());
	}

	/**
	 * This method perform client side validation of Email and Password fields.
	 * 
	 * @return True if both Email and Password fields are valid.
	 * 
	 */
	private boolean isValidFields() {

		// Only the first failed check shows a dialog, in this order: empty email, empty password,
		// bad email format, password length. For example, "a@b" with an empty password shows the
		// password message, not the format message.
		boolean isValid = false;
		ValidationRule validationRule = new ValidationRule();
		@SuppressWarnings("unused")
		AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
		if (email != null && !email.equalsIgnoreCase("")) {

			if (password == null || password.equalsIgnoreCase("")) {
				showDialog(activity.getResources().getString(R.string.msg_password), "", true);
			} else {
				if (!validationRule.isValidEmail(email)) {
					showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
				} else if (!validationRule.isPasswordLengthValid(password)) {
					showDialog(activity.getResources().getString(R.string.invalid_password_lenght), "", true);
				} else {
					isValid = true;
				}
			}
		} else {
			showDialog(activity.getResources().getString(R.string.msg_email), "", true);
		}
		return isValid;
	}

	// =======================================================================
	// ASYNCTASK CALLBACK
	// =======================================================================

	private class LoginApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {

			Logger.debug("Login Response received");
			// If parsing gives null, this callback does nothing more.
			userModel = responseParser.getUserModel(result);
			if (userModel != null) {
				Logger.debug("Login Response parsed");
				sessionKey = userModel.getApiSessionKey();
				userRole = userModel.getUserRole();
				userId = userModel.getUserId();
				firstName = userModel.getFirstName();
				lastName = userModel.getLastName();
				email = userModel.getEmail();
				mobile = userModel.getPhoneNo();
				badgeCount = userModel.getBadgeCount();
				notificationSent = userModel.getNotificationStatus();
				tipValue = userModel.getTip();

				CardDetailsModel cardDetailsModel = userModel.getCreditCardDetails();
				// Reset on every response so a card number from an earlier login is not saved
				// again.
				creditCardNo = null;
				if (cardDetailsModel != null) {
					creditCardNo = cardDetailsModel.getCardNumber();
				}

				userModel.setPhoneNo(mobile);

				// The whole user model is saved as JSON; PhoneVerificationActivity later reads it
				// back to change the phone number and the verified flag.
				appPreferenceManager.setUserData(new Gson().toJson(userModel));
				appPreferenceManager.setSessionKey(sessionKey);
				appPreferenceManager.setUserRole(userRole);
				appPreferenceManager.setUserId(userId);
				appPreferenceManager.setFirstName(firstName);
				appPreferenceManager.setLastName(lastName);
				appPreferenceManager.setEmail(email);
				appPreferenceManager.setMobile(mobile);
				// When the response has no card details, creditCardNo is null.
				appPreferenceManager.setCreditCardNo(creditCardNo);
				appPreferenceManager.setNotificationSent(notificationSent);
				appPreferenceManager.setTipValue(tipValue);
				/**
				 * Set on duty status of driver from user login API.
				 */
				appPreferenceManager.setDriverOnDutyStatus(userModel.getOnDuty());
				// The role match ignores case. These two roles skip the credit call and the
				// verification check.
				if (userRole.equalsIgnoreCase("operator")
						|| userRole.equalsIgnoreCase("business owner")) {
					ApplicationController.activityStack.remove(activity);
					clearActivityStack();
					ApplicationController.activityStack.add(activity);
					switchToActivity(activity, PassengerMenuActivity.class, null);
				} else {
					getCreditApi();
				}
			}
		}
	}

	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {

		}
	}

	/**
	 * ClickListener of SignUpButton
	 */
	public class SignUpOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Logger.debug("Click event SignUP");
			goToActivity(activity, SignUpActivity.class, null);
		}
	}

	public class LoginOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Logger.debug("Click event LogIN");
			// The email is trimmed but the password is not, so spaces in a password are kept.
			email = etEmail.getText().toString().trim();
			password = etPassword.getText().toString();

			if (isValidFields()) {
				apiCallAsyncTask = AsyncTaskForRequest.getLoginApiTask(email, password, activity,
						new LoginApiCallResult());

				apiCallAsyncTask.execute(apiCallAsyncTask);

			}

		}
	}

	// =======================================================================
	// HELPER METHODS
	// =======================================================================

	// Credit Api, call in when login call completes

	private void getCreditApi() {
		GetCreditApiResult creditApiResult = new GetCreditApiResult();
		ApiCallAsyncTask creditApiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity,
				creditApiResult);
		creditApiCallAsyncTask.execute(creditApiCallAsyncTask);
	}

	private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());

			// The credit response is parsed straight into CreditModel with Gson, not through
			// responseParser.
			CreditModel creditModel = new Gson().fromJson(result, CreditModel.class);
			if (creditModel != null) {
				appPreferenceManager.setCreditDetailsData(result);
				double doubleCredit = creditModel.getCredit();
				// The credit is rounded up before it is stored as text, so 12.1 becomes "13" and
				// -0.5 becomes "0".
				int intCredit = (int) Math.ceil(doubleCredit);
				appPreferenceManager.setCreditBalance("" + intCredit);
				// Only an explicit false means unverified; a null flag is treated as verified.
				if (userModel != null && userModel.isVerified() != null && !userModel.isVerified()) {
					Bundle b = new Bundle();
					// True only for the passenger role, so drivers reach PhoneVerificationActivity
					// with IS_PASSENGER false.
					b.putBoolean("IS_PASSENGER", userRole.equalsIgnoreCase("passenger"));
					switchToActivity(activity, PhoneVerificationActivity.class, b);
				} else {
					// A role that is neither passenger nor driver has its credit stored but is not
					// sent to another screen.
					if (userRole.equalsIgnoreCase("passenger")) {
						switchToActivity(activity, PassengerMenuActivity.class, null);
						// The badge count from the login response is applied only on the passenger
						// path.
						ApplicationController.BADGE_COUNT = badgeCount;
						appPreferenceManager.setNotificationCount(badgeCount);

					}
					if (userRole.equalsIgnoreCase("driver")) {
						DriverShiftUtils.resetQuestionAttempted(activity);
						switchToActivity(activity, CheckInFirstVerificationActivity.class, null);
					}
				}

			}
		}
	}

	private class ForgotPasswordOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ForgotPasswordDialog passwordDialog = new ForgotPasswordDialog(activity, new ForgetPasswordResult());
			passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			passwordDialog.show();

		}
	}

	private void showRolewiseView() {
		// The literals are equal, so the driver-login text is always shown and sign-up is always
		// hidden.
		if ("6".equals("6")) {
			txtDriverLogin.setVisibility(View.VISIBLE);
			btnSignUp.setVisibility(View.GONE);
		}
	}

	private class ForgetPasswordResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			Logger.debug(result);
			MessageModel model = responseParser.getSuccessModel(result);
			if (model != null && model.getType().equalsIgnoreCase("Success")) {
				String requiredMessage = "";
				// Joins the messages with commas and then removes the last one, so ["A","B"] gives
				// "A,B,", then "A,B". An empty list shows an empty message.
				for (String message : model.getMessages()) {
					requiredMessage += message + ",";
				}
				// Strip the trailing separator
				if (requiredMessage.lastIndexOf(',') != -1) {
					requiredMessage = requiredMessage.substring(0, requiredMessage.lastIndexOf(','));
				}
				showDialog(requiredMessage, "", true);
			}
		}

	}

	/**
	 * The action goes to DialogDelegate, which on this screen ignores it, so every dialog here
	 * only informs the user.
	 */
	private void showDialog(String message, String action, boolean isCancelable) {
		CommonInfoDialog dialogb = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
		dialogb.show();
		// Cancelability is set after show, on the dialog already displayed.
		dialogb.setCancelable(isCancelable);
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String action) {

		}

	}

}
