/*
 * Builds the settings screen and handles its actions: account sign-out, password change, sharing,
 * support, profile, push-notification opt-in, the tip percentage, a fake-location switch and
 * emailing a location log. At creation it reads the stored preferences to set the initial state of
 * the controls. For drivers it hides the share and tip controls and routes the profile button to
 * the driver screen. Sign-out runs as a chain of dialogs and callbacks: the confirmation dialog
 * sends "SIGN_OUT" to DialogDelegate. Drivers then enter mileage in a dialog and passengers go
 * straight to the logout call. LogOutApiCallResult shows a dialog tagged "SIGN_OUT_RESULT", and
 * DialogDelegate answers that tag by clearing stored data and opening login. The seek bar listener
 * writes tipValue, which the set-tip button sends and TipSetApiCallResult saves.
 */
package com.talleren.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.talleren.ContactSupportActivity;
import com.talleren.HelpActivity;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.ChangePasswordDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DriverInputMileageDialog;
import com.talleren.driver.DriverProfileActivity;
import com.talleren.location.LocationTracker;
import com.talleren.model.MessageModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerProfileActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.MailUtils;

import java.io.File;

/**
 * 
 * SettingsFragment displays UI for settings screen
 * 
 */
public class SettingsFragment extends AbstractFragment {

	/**
	 * Cached in onCreateView and used by the dialogs and result callbacks, which may run after the
	 * view is built.
	 */
	private Activity activity;
	private AppPreferenceManager appPreferenceManager;
	private SlidingFragmentActivity slidingFragmentActivity;
	private Button btnSignOut, btnShare, btnAboutUs, btnChangePassword, btnContactSupport, btnProfile, btnSetTip,
			btnEmailLogFile;
	private TextView txtTipHeading, txtTipPercent;
	private RelativeLayout rltLayoutTips;
	private ToggleButton tbtnFakeLocation;

	private AlertDialogMessage alertDialogMessage;
	private String sessionKey;
	/**
	 * Shared by the logout and tip requests; each request replaces the reference with its new
	 * task.
	 */
	private ApiCallAsyncTask apiCallAsyncTask;
	/**
	 * Null until the notification check box first changes. PushNotifApiCallResult stores it
	 * through String.valueOf as "true" or "false", the same strings initUI compares against.
	 */
	private Boolean notifStatus;
	private ApiCallAsyncTask pushNotifApiCallAsyncTask;
	private CheckBox chkNotifications;
	private SeekBar seekBarTips;

	/**
	 * Null until a driver starts signing out; LogOutApiCallResult checks for null before closing
	 * it.
	 */
	private DriverInputMileageDialog driverInputMileageDialog;

	/**
	 * Replaced on each change-password click, so the result callback dismisses the most recently
	 * opened dialog.
	 */
	private ChangePasswordDialog changePasswordDialog;
	/**
	 * Set only in initUI for the driver role and passed to the help screen as "is_driver".
	 */
	private boolean isDriver = false;

	private OnAlertOKListener logoutAlertDialogOkListener;
	/**
	 * Created after initUI, but the sign-out listener reads this field only when clicked, so it is
	 * already set by then.
	 */
	private DialogDelegate dialogDelegate;

	/**
	 * Pending tip percentage as a string. Moving the bar changes only this value, and the
	 * preference is updated only after the server accepts it.
	 */
	String tipValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so it is not attached to the container here.
		View view = inflater.inflate(R.layout.fragment_setting, null);

		// The preference manager must exist before initUI, which reads role, tip, notification and
		// session values from it.
		appPreferenceManager = new AppPreferenceManager(getActivity());
		activity = getActivity();
		initUI(view);
		setHeaderTypeface();
		dialogDelegate = new DialogDelegate();
		return view;
	}

	@Override
	public void initUI(View view) {
		// Runs before any use of the inherited txtHeader and ibtnLeft in this method and in
		// setListeners.
		super.initUI(view);
		txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
		rltLayoutTips = (RelativeLayout) view.findViewById(R.id.rlt_layout_tips);
		tbtnFakeLocation = (ToggleButton) view.findViewById(R.id.tbtn_fake_location);
		// Set before setListeners attaches the toggle listener, so showing the current flag does
		// not restart the location service.
		tbtnFakeLocation.setChecked(ApplicationController.IS_FAKE_LOCATION);
		btnEmailLogFile = (Button) view.findViewById(R.id.btn_send_email);
		btnChangePassword = (Button) view.findViewById(R.id.btn_password_change);
		chkNotifications = (CheckBox) view.findViewById(R.id.chk_notification_switch);
		// The stored value is a string, and any value other than "true" (case-insensitive) leaves
		// the box unchecked. The box is set before its listener exists, so opening the screen
		// sends no notification request.
		if (appPreferenceManager.getNotificationSent().equalsIgnoreCase("true")) {
			// set user's notification to display
			chkNotifications.setChecked(true);
		} else {
			chkNotifications.setChecked(false);
		}

		slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
		btnSignOut = (Button) view.findViewById(R.id.btn_signout);
		btnAboutUs = (Button) view.findViewById(R.id.btn_about_us);
		btnShare = (Button) view.findViewById(R.id.btn_share);
		btnSetTip = (Button) view.findViewById(R.id.btn_set_tip_value);
		txtTipHeading = (TextView) view.findViewById(R.id.txt_tip_heading);
		btnContactSupport = (Button) view.findViewById(R.id.btn_contact_support);
		btnProfile = (Button) view.findViewById(R.id.btn_profile);
		txtHeader.setText(getResources().getString(R.string.settings));
		txtTipPercent = (TextView) view.findViewById(R.id.txt_tip_percent);
		// For example, a stored value of "15" shows "Tip: 15%" and puts the bar at 15. A value
		// that is not an integer makes parseInt throw NumberFormatException.
		txtTipPercent.setText("Tip: " + appPreferenceManager.getTipValue() + "%");
		seekBarTips = (SeekBar) view.findViewById(R.id.seekbar_tips);
		seekBarTips.setProgress(Integer.parseInt(appPreferenceManager.getTipValue()));
		// start from the saved tip so setting it without moving the bar keeps the current value
		tipValue = appPreferenceManager.getTipValue();

		alertDialogMessage = new AlertDialogMessage();
		sessionKey = appPreferenceManager.getSessionKey();

		// The role match ignores case, so "Driver" also matches. The same test is repeated in
		// setListeners and at sign-out.
		if (appPreferenceManager.getUserRole().equalsIgnoreCase("driver")) {
			
			btnShare.setVisibility(View.GONE);
			rltLayoutTips.setVisibility(View.GONE);
			txtTipHeading.setVisibility(View.GONE);
			isDriver = true;
		}

		// Listeners are attached only after every view is found and the initial states are set, so
		// none fire for the setup values.
		setListeners();
		ViewGroup root = (ViewGroup) view.findViewById(R.id.rlt_layout_root);
		if (root != null) {
			Logger.debug("ROOT found");
		} else {
			Logger.debug("ROOT found");

		}
		// Applies the regular font to every text view under the root layout, buttons included.
		setAllTypeface(root);
	}

	/*
	 * setAllTypeFace(View v) - applies the regular font to all text views
	 * under the given view
	 */
	private void setAllTypeface(View view) {
		// A group with children is walked recursively. A group with no children is skipped,
		// because a ViewGroup is never a TextView. Each TextView leaf gets its own Typeface from
		// createTypeFace.
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setAllTypeface(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(createTypeFace("VarelaRound-Regular.ttf"));

		}
	}

	/**
	 * setListeners - method to set listeners for all button
	 */
	private void setListeners() {
		// The left header button opens or closes the sliding menu of the host activity.
		ibtnLeft.setOnClickListener(new MenuButtonOnClickListener());
		btnSignOut.setOnClickListener(new SignOutButtonOnClickListener());
		btnAboutUs.setOnClickListener(new AboutUsButtonOnClickListener());
		btnShare.setOnClickListener(new ShareButtonOnClickListener());
		btnSetTip.setOnClickListener(new SetTipOnClickListener());
		
		// The change-password button gets the same font again directly, besides the tree walk in
		// setAllTypeface.
		Typeface typeFaceGeosansLight = createTypeFace("VarelaRound-Regular.ttf");
		btnChangePassword.setTypeface(typeFaceGeosansLight);

		btnChangePassword.setOnClickListener(new ChangePasswordOnClickListener());
		btnContactSupport.setOnClickListener(new ContactSupportButtonOnClickListener());

		// The profile button opens the driver or passenger profile screen depending on the stored
		// role.
		if (appPreferenceManager.getUserRole().equalsIgnoreCase("driver")) {
			btnProfile.setOnClickListener(new DriverProfileOnClickListener());
		} else {
			btnProfile.setOnClickListener(new ProfileOnClickListener());
		}

		chkNotifications.setOnCheckedChangeListener(new NotificationsChkListener());
		tbtnFakeLocation.setOnCheckedChangeListener(new FakeLocationOnToggleListener());
		btnEmailLogFile.setOnClickListener(new ButtonEmailLogFileOnClickListener());
		seekBarTips.setOnSeekBarChangeListener(new TipsSeekBarOnChangedListener());
	}

	/**
	 * goToUrl (String url) opens specified url in browser
	 * 
	 * @param url
	 *            : url to be open in browser
	 */
	private void goToUrl(String url) {
		// The string becomes an ACTION_VIEW intent, which the system hands to whatever app handles
		// that URI, usually a browser.
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	private class MenuButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			slidingFragmentActivity.toggle();
		}
	}

	/**
	 * @class ChangePasswordApiCallResult is Inner class to handle displays
	 *        message after change password successfully.
	 */
	private class ChangePasswordApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			// Nothing happens when the parser returns null or the type is not "SUCCESS", and the
			// password dialog then stays open. On success only the first message is shown, and the
			// empty type makes the OK press do nothing more.
			MessageModel messageModel = responseParser.getSuccessModel(json);
			if (messageModel != null) {
				if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
					changePasswordDialog.dismiss();
					// UI allerat for display
					showDialog(messageModel.getMessages()[0], "");

				}
			}

		}
	}

	/**
	 * ChangePasswordOnClickListener implements
	 * 
	 * @listener when user clicks on change password button
	 */
	private class ChangePasswordOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each click builds a new dialog with its own result callback and stores it in the
			// field.
			changePasswordDialog = new ChangePasswordDialog(activity, new ChangePasswordApiCallResult());
			changePasswordDialog.show();

		}
	}

	/**
	 * 
	 * @class OnAlertOKListener implements
	 * @listener clears stored data and goes to login with the saved email
	 */

	private class OnAlertOKListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			// The email is read before clearAllData, because clearing removes the stored user
			// JSON. The login screen gets the email under "email", and the bundle stays empty if
			// the user data or email is missing.
			Gson gson = new Gson();
			Bundle bundle = new Bundle();
			UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
			if (userModel != null) {
				if (userModel.getEmail() != null) {
					bundle.putString("email", userModel.getEmail());
				}
			}
			appPreferenceManager.clearAllData();

			switchToActivity(getActivity(), LoginActivity.class, bundle);

		}
	}

	/**
	 * 
	 * @class LogOutApiCallResult implements
	 * @listener when api call complete, signout response handling
	 */
	public class LogOutApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			Logger.debug("Logout Successful");
			// Any parsed model counts as success here, whatever its type. The mileage dialog, if
			// shown, hides its keyboard before it is dismissed.
			MessageModel messageModel = responseParser.getSuccessModel(json);
			if (messageModel != null) {
				if (driverInputMileageDialog != null) {
					driverInputMileageDialog.hideKeyboard();
					driverInputMileageDialog.dismiss();
				}
				// The "SIGN_OUT_RESULT" tag makes the OK press on this dialog run the
				// DialogDelegate branch that clears data and opens login.
				showDialog(
						activity.getResources().getString(R.string.logout_successful),
						"SIGN_OUT_RESULT");
			}
		}
	}

	/**
	 * 
	 * @class LogoutAlertOkOnClickListener implementation
	 * @listener calls the logout api without mileage
	 */
	private class LogoutAlertOkOnClickListener implements AlertDialogMessage.AlertDialogListener {
		@Override
		public void onAlertDialogOkButtonListener() {
			// Sends the logout request with empty mileage and an empty second argument.
			apiCallAsyncTask = AsyncTaskForRequest.getLogoutApiTask("", "", getActivity(),
					new LogOutApiCallResult());
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}
	}

	/**
	 * 
	 * @class DialogDelegate implements
	 * @param setCommunication
	 *            : interface method
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
			// Tags are matched ignoring case. "SIGN_OUT" comes from the confirmation dialog and
			// "SIGN_OUT_RESULT" from the logout-success dialog. Any other tag, such as the empty
			// one used for plain info dialogs, does nothing.
			if (message.equalsIgnoreCase("SIGN_OUT")) {

				// Drivers must enter mileage before logout, while passengers log out at once with
				// empty mileage.
				if (appPreferenceManager.getUserRole().equalsIgnoreCase("driver")) {
					showMileageDialog("");
				} else {
					callLogoutApi("");
				}
			}

			else if (message.equalsIgnoreCase("SIGN_OUT_RESULT")) {
				Gson gson = new Gson();
				Bundle bundle = new Bundle();
				// The email is read before clearAllData erases the stored user data, so the login
				// screen can prefill it.
				UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);

				if (userModel != null) {
					if (userModel.getEmail() != null) {
						bundle.putString("email", userModel.getEmail());
					}
				}
				appPreferenceManager.clearAllData();
				switchToActivity(getActivity(), LoginActivity.class, bundle);
			}
		}
	}

	/**
	 * 
	 * @class showDialog configuration
	 */
	private void showDialog(String title, String type) {
		// Each dialog gets a new DialogDelegate. The delegate holds no state of its own, so this
		// behaves the same as using the shared field.
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
				title, type, new DialogDelegate());
		commonInfoDialog.show();
		// The dialog can be closed with back, which skips the OK callback. A sign-out result
		// dialog closed that way does not clear data.
		commonInfoDialog.setCancelable(true);
	}

	/**
	 * 
	 * @method callLogoutApi configuration
	 */
	private void callLogoutApi(String mileage) {
		// Both the driver mileage path and the passenger path end here, with mileage as the first
		// argument.
		apiCallAsyncTask = AsyncTaskForRequest.getLogoutApiTask(mileage, "", getActivity(),
				new LogOutApiCallResult());
		apiCallAsyncTask.execute(apiCallAsyncTask);

	}

	/**
	 * 
	 * @class SignOutButtonOnClickListener event configuration
	 */
	public class SignOutButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String role = appPreferenceManager.getUserRole();

			String tourId = TourDetailModel.getCurrentTourId();
			if (tourId == null) {
				tourId = appPreferenceManager.getTourId();
			}

			// A driver whose current tour id is non-empty gets only an info dialog with an empty
			// tag, so sign-out goes no further. Every other user gets the yes/no confirmation.
			if (role.equalsIgnoreCase("driver")
					&& ApplicationController.CURRENT_TOUR_ID != null
					&& !ApplicationController.CURRENT_TOUR_ID.equals("")) {
				showDialog(activity.getResources().getString(R.string.logout_started_trip_msg), "");
			} else {
				// The confirmation passes "SIGN_OUT" to dialogDelegate, which starts the logout
				// chain.
				CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity
						.getResources().getString(R.string.no), activity.getResources()
						.getString(R.string.yes), activity.getResources()
						.getString(R.string.signout_msg), "SIGN_OUT", dialogDelegate);
				commonMessageDialog.show();
			}

		}

	}

	/**
	 * 
	 * @class ShareButtonOnClickListener event configuration
	 */
	public class ShareButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The share text is the string resource followed directly by the app package name.
			String urlToShare = slidingFragmentActivity.getString(R.string.share_text)
					+ activity.getPackageName();

			// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
			activity.startActivity(intent);

		}
	}

	/**
	 * 
	 * @class ContactSupportButtonOnClickListener
	 * @event configuration
	 */
	public class ContactSupportButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens the support screen with no extras.
			goToActivity(getActivity(), ContactSupportActivity.class, null);
		}

	}

	/**
	 * 
	 * @class ProfileOnClickListener event for passenger configuration
	 */
	public class ProfileOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goToActivity(getActivity(), PassengerProfileActivity.class, null);
		}

	}

	/**
	 * 
	 * @class AboutUsButtonOnClickListener opens the conditions page in the
	 *        browser.
	 */
	public class AboutUsButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goToUrl("http://www.ridecompany.example/index.php?r=index/conditions");
		}
	}

	/**
	 * 
	 * @class DriverProfileOnClickListener event for driver profile screen
	 */
	private class DriverProfileOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goToActivity(getActivity(), DriverProfileActivity.class, null);

		}
	}

	/**
	 * 
	 * @class PushNotifApiCallResult saves the notification setting after the
	 *        pushNotification api call
	 */
	private class PushNotifApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String json) {
			// The choice is saved as soon as a response arrives, without parsing it.
			appPreferenceManager.setNotificationSent(String.valueOf(notifStatus));
		}
	}

	/**
	 * 
	 * @class NotificationsChkListener configuration
	 */
	private class NotificationsChkListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choice is kept in the field so the result callback can save the value that was
			// sent.
			if (isChecked) {
				notifStatus = true;
			} else {
				notifStatus = false;
			}

			// Every change starts a new request, and the field keeps only the latest task.
			pushNotifApiCallAsyncTask = AsyncTaskForRequest.pushNotificationApiTask(notifStatus, getActivity(),
					new PushNotifApiCallResult());
			pushNotifApiCallAsyncTask.execute(pushNotifApiCallAsyncTask);
		}
	}

	/**
	 * 
	 * @class HelpButtonOnClickListener configuration
	 */
	private class HelpButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Bundle bundle = new Bundle();
			bundle.putBoolean("is_driver", isDriver);
			goToActivity(getActivity(), HelpActivity.class, bundle);

		}
	}

	private class FakeLocationOnToggleListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The flag is changed between stopping and starting LocationTracker, so the service
			// starts again after the static value is updated.
			Intent intent = new Intent(getActivity().getApplicationContext(), LocationTracker.class);
			getActivity().stopService(intent);
			ApplicationController.IS_FAKE_LOCATION = isChecked;
			getActivity().startService(intent);

		}
	}

	private class ButtonEmailLogFileOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Hands the log path, subject and body to MailUtils to build the email.
			MailUtils mailUtils = new MailUtils(getActivity());
			// The file is expected under external storage in a com.talleren folder. Nothing here
			// checks that it exists.
			String fileName = Environment.getExternalStorageDirectory() + File.separator
					+ "/com.talleren/location_update_logs.txt";
			mailUtils.sendMail(fileName, "Talleren locaiton log file", "Hello" + "\n" + "Please check attach log file");
		}
	}

	private class TipsSeekBarOnChangedListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// This also fires for changes made in code, since fromUser is ignored. For example,
			// dragging to 20 shows "Tip: 20%" and sets tipValue to "20".
			txtTipPercent.setText("Tip: " + progress + "%");
			tipValue = "" + progress;
		}

		/**
		 * Required by the interface and left empty.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		/**
		 * Left empty; the tip is sent only when the set-tip button is pressed.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	/**
	 * showMileageDialog
	 * 
	 */
	private void showMileageDialog(String value) {
		// The dialog cannot be cancelled, so the driver must finish it for logout to go on. It
		// reports back through MileageDialogDelegate.
		driverInputMileageDialog = new DriverInputMileageDialog(activity, false, new MileageDialogDelegate());

		driverInputMileageDialog.setCancelable(false);
		driverInputMileageDialog.show();
	}

	private class MileageDialogDelegate implements CommunicationInterfaceBoth {

		@Override
		public void setCommunication(String first, String second) {
			// Only the "mileage" tag (case-insensitive) triggers logout, with the entered text
			// passed on as the mileage.
			if (second.equalsIgnoreCase("mileage")) {
				callLogoutApi(first);
			}
		}
	}

	/**
	 * 
	 * @class TipSetApiCallResult saves the tip value after the tip api call
	 */
	public class TipSetApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			MessageModel messageModel = responseParser.getSuccessModel(json);
			if (messageModel != null) {
				if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
					// tipValue is read when the response arrives, not when the request was sent.
					// The saved preference is what the seek bar starts from next time.
					appPreferenceManager.setTipValue(tipValue);
					showDialog(activity.getResources().getString(R.string.tips_details), "");
				}
			}
		}
	}

	/**
	 * @class SetTipOnClickListener
	 */
	private class SetTipOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Sends the current tipValue, which is the saved value if the bar was not moved since
			// the screen opened.
			apiCallAsyncTask = AsyncTaskForRequest
					.getTipSetApiTask(tipValue, getActivity(), new TipSetApiCallResult());
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}
	}
}
