/*
 * Base activity for the app's screens, handling shared setup, the header, fonts and live trip
 * events. onCreate adds the activity to ApplicationController.activityStack, builds the preference
 * and response helpers, and loads the stored user from JSON. onStart registers receivers for new
 * jobs, job cancellations, passenger booking status, driver cancellation, pickup or destination
 * changes, and the system location-provider broadcast; onStop unregisters them, so they only act
 * while the screen is visible. The receivers open screens or show dialogs, using static flags in
 * ApplicationController so some dialogs are not repeated. Subclasses call initUI after setting
 * their layout to wire the header and apply fonts.
 */
package com.talleren.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.PhoneVerificationActivity;
import com.talleren.R;
import com.talleren.SignUpActivity;
import com.talleren.SplashActivity;
import com.talleren.TermsOfServiceActivity;
import com.talleren.application.ApplicationController;
import com.talleren.dao.DbHelper;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.ChangePickupDestinationConfirmDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.NotificationDialogCancelJobWithMileage;
import com.talleren.dialogs.NotificationDialogNewJob;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.model.AddLocationModel;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.DriverOnDutyApi;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements ActivityHelper by forwarding each helper call to ah.
 */
public class AbstractFragmentActivity extends FragmentActivity implements
		ActivityHelper, AppConstants {

	/**
	 * Created in onCreate, so it is null before super.onCreate has run in a subclass.
	 */
	protected AppPreferenceManager appPreferenceManager;
	/**
	 * Header views are looked up in initUI and stay null when a layout lacks them, so code using
	 * them checks for null first.
	 */
	protected ImageButton ibtnLeft, ibtnRight, ibtnLocation, ibtnMapListView,
			ibtnShare;
	protected TextView txtNotificationCount, txtHeader,txtMapList;
	protected Typeface typefaceRegularRound,typefaceRegular;
	protected ResponseParser responseParser;
	protected RelativeLayout rltLayoutBonPlanListMap;
	/*New Job intent filter*/
	private NewJobBroadCastReceiver newJobBroadCastReceiver;
	private IntentFilter newJobBroadCastIntentFilter;
	private CancelJobBroadCastReceiver cancelJobBroadCastReceiver;
	private IntentFilter cancelJobBroadCastIntentFilter;
	private GpsProviderChangedBroadcastReceiver gpsProviderChangedBroadcastReceiver;
	private IntentFilter gpsProviderChangedIntentFilter;
	private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
	private TripCancelByDriverBroadcastReceiver tripCancelByDriverBroadcastReceiver;
	private ChangePickupDestinationBroadcastReceiver changePickupDestinationBroadcastReceiver;
	private ViewGroup root;
	private Activity activity;
	/**
	 * One delegate shared by every CommonMessageDialog this class opens; it chooses the screen to
	 * open from the action-type tag the dialog passes back.
	 */
	private DialogCommunicationDelegate dialogCommunicationDelegate;
	private IntentFilter passengerCurrentBookingStatusIntentFilter;
	private IntentFilter tripCancelByDriverIntentFilter;
	private IntentFilter changePickupDestinationIntentFilter;
	/**
	 * The only GPS dialog reference, kept so a new dialog replaces the old one and so the dialog
	 * can be closed once GPS is back on.
	 */
	private AlertDialog alertGps;
	// Notification dialogs
	private NotificationDialogNewJob notificationDialogNewJob;
	private NotificationDialogCancelJobWithMileage notificationDialogCancelJob;
	/**
	 * Null when no user JSON is stored, because Gson returns null for null input; the
	 * driver-cancel message then uses an empty first name.
	 */
	private UserModel userModel;
	private RelativeLayout rltLayoutRoot;

	/**
	 * Action-type tags given to CommonMessageDialog and matched case-insensitively in
	 * DialogCommunicationDelegate.
	 */
	private String PASSENGER_ENDED ="PASSENGER_ENDED";
	private String PASSENGER_STARTED ="PASSENGER_STARTED";
	private String PASSENGER_CANCELLED ="PASSENGER_CANCELLED";
	/*permissions*/
	private static final int PERMISSION_REQUEST_CAMERA = 101;
	private ArrayList<String> permissions;
	/**
	 * Built when the field is initialised with this activity; the helper methods below forward to
	 * it.
	 */
	private ActivityHelper ah = new ActivityHelperImpl(this);

	public AppPreferenceManager getAppPreferenceManager() {
		return this.appPreferenceManager;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the activity joins the shared list before anything can fail, so
		// clearActivityStack and onDestroy stay paired with it.
		super.onCreate(savedInstanceState);
		activity = this;
		appPreferenceManager = new AppPreferenceManager(this);
		ApplicationController.activityStack.add(this);
		responseParser = new ResponseParser(this);
		dialogCommunicationDelegate=new DialogCommunicationDelegate();
		// DbHelper receives the application context, not the activity, so it does not hold on to
		// this screen.
		DbHelper.init(getApplicationContext());
		// Stored user JSON is parsed once per creation; later changes to the stored user are not
		// seen by this instance.
		String userModelString = appPreferenceManager.getUserData();
		userModel = new Gson().fromJson(userModelString, UserModel.class);

	}

	/**
	 * Receives the favourite named in OperatorLocationDialog (AddUpdateLocationDialog); each screen
	 * that opens that dialog overrides it to save the location.
	 */
	public void addLocation(AddLocationModel addLocationModel) {
	}

	public void setStatusBar() {
		// Status-bar colouring needs API 21 or higher; on older devices the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// clear FLAG_TRANSLUCENT_STATUS flag
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// finally change the color
			window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
		}

	}

	@Override
	protected void onStart() {
		// Each register call here has a matching unregister in onStop, so a receiver is live only
		// between start and stop.
		super.onStart();
		registerBroadcastReceivers();
		registerBroadcastreceiversTripStatus();
		registerTripCancelByDriver();
		registerChangePickupDestinationBroadCast();

	}

	/**
	 * The new-job and cancel-job receivers use registerAppReceiver. The provider receiver listens
	 * for a system broadcast, so it is registered directly without the not-exported flag.
	 */
	private void registerBroadcastReceivers() {
		newJobBroadCastReceiver = new NewJobBroadCastReceiver();
		newJobBroadCastIntentFilter = new IntentFilter("com.talleren.driver.NewJobBroadCast");
		registerAppReceiver(newJobBroadCastReceiver, newJobBroadCastIntentFilter);
		
		cancelJobBroadCastReceiver= new CancelJobBroadCastReceiver();
		cancelJobBroadCastIntentFilter = new IntentFilter("com.talleren.driver.CancelJobBroadcast");
		registerAppReceiver(cancelJobBroadCastReceiver, cancelJobBroadCastIntentFilter);
		gpsProviderChangedBroadcastReceiver= new GpsProviderChangedBroadcastReceiver();
		gpsProviderChangedIntentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
		getApplicationContext().registerReceiver(gpsProviderChangedBroadcastReceiver, gpsProviderChangedIntentFilter);
	
	}

	/**
	 * On API 33 and above the receiver is registered as not exported, so only broadcasts sent from
	 * inside this app reach it; older versions use the default registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Unregisters the three receivers that registerBroadcastReceivers registered in onStart.
	 */
	private void unregisterBroadcastReceivers(){
		getApplicationContext().unregisterReceiver(newJobBroadCastReceiver);
		getApplicationContext().unregisterReceiver(cancelJobBroadCastReceiver);
		getApplicationContext().unregisterReceiver(gpsProviderChangedBroadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterBroadcastReceivers();
		unregisterBroadcastReceiversTripStatus();
		unregisterTripCancelByDriverBroadcast();
		unregisterChangePickupDestinationBroadcast();
	}

	@Override
	protected void onDestroy() {
		// Leaving the shared list here means clearActivityStack will not try to finish an activity
		// that is already destroyed.
		ApplicationController.activityStack.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Passing 0 for both animations turns off the transition animation when returning to this
		// screen.
		overridePendingTransition(0, 0);
		// The GPS check is skipped on splash, login, sign-up, phone verification and terms
		// screens, and runs only for users whose stored role is driver (ignoring case).
		// getUserRole must return a non-null value here.
		if (!(this instanceof SplashActivity) && !(this instanceof LoginActivity) && !(this instanceof SignUpActivity)
				&& !(this instanceof PhoneVerificationActivity)&& !(this instanceof TermsOfServiceActivity)) {
			if(appPreferenceManager.getUserRole().equalsIgnoreCase("driver"))
				checkGpsEnabled();			
		}
		super.onResume();
		// Set after super.onResume, so the shared flag reads not paused only once the screen is in
		// the resumed state.
		ApplicationController.IS_PAUSED=false;
		
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
		// Other code can read this static flag to tell whether a screen of the app is in the
		// foreground.
		ApplicationController.IS_PAUSED=true;
	}

	@SuppressLint("CutPasteId")
	@Override
	public void hideKeyboard(View currentView) {
		ah.hideKeyboard(currentView);
	}

	@Override
	public Typeface createTypeFace(String typefacePathAndName) {
		return ah.createTypeFace(typefacePathAndName);
	}

	@Override
	public Drawable createRepeatableDrawable(int imageResourceId) {
		return ah.createRepeatableDrawable(imageResourceId);
	}

	@Override
	public boolean isNetworkAvailable(Activity activity) {
		return ah.isNetworkAvailable(activity);
	}

	@Override
	public void switchToActivity(Activity currentActivityContext,
			Class<? extends Activity> activity, Bundle bundle) {
		ah.switchToActivity(currentActivityContext, activity, bundle);
	}

	@Override
	public void goToActivity(Activity currentActivityContext,
			Class<? extends Activity> activity, Bundle bundle) {
		ah.goToActivity(currentActivityContext, activity, bundle);
	}

	/**
	 * Must be called after setContentView with a layout that contains rlt_layout_root, because the
	 * root click listener is set without a null check.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public void initUI() {
		typefaceRegularRound = ah.createTypeFace("VarelaRound-Regular.ttf");
		typefaceRegular = ah.createTypeFace("Varela-Regular.ttf");

		// root and rltLayoutRoot point to the same view; root is used to walk the tree for fonts
		// and to hide the keyboard.
		root = (ViewGroup) findViewById(R.id.rlt_layout_root);

		// Root layout
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		rltLayoutRoot.setOnClickListener(new ParentLayoutOnClickListener());

		setAllTypeface(root);

		// Header buttons
		ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
		ibtnRight = (ImageButton) findViewById(R.id.ibtn_right);
		ibtnShare = (ImageButton) findViewById(R.id.ibtn_share);
		ibtnLocation = (ImageButton) findViewById(R.id.ibtn_location);
		txtNotificationCount = (TextView) findViewById(R.id.txt_notification_count);
		txtHeader = (TextView) findViewById(R.id.txt_heading);

		// map and list view button
		ibtnMapListView = (ImageButton) findViewById(R.id.ibtn_map_list_view);
		rltLayoutBonPlanListMap = (RelativeLayout)findViewById(R.id.rlt_layout_bon_plan_list_map);
		txtMapList = (TextView) findViewById(R.id.txt_map_list);
	

		// The badge shows the shared count as text. For example, BADGE_COUNT 3 shows "3", while 0
		// or a negative count hides the badge.
		if (txtNotificationCount != null) {
			txtNotificationCount.setText("" + ApplicationController.BADGE_COUNT);

			if (ApplicationController.BADGE_COUNT <= 0) {
				txtNotificationCount.setVisibility(View.GONE);
			} else {
				txtNotificationCount.setVisibility(View.VISIBLE);
			}
		}
		setHeaderTypeface();

		if (ibtnLeft != null) {
			ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
		}
		// The icon shows the stored on-duty state. For drivers, the button is hidden when a
		// current tour id exists and the driver is on duty, and shown otherwise. For any other
		// role it is always hidden.
		if (ibtnRight != null) {
			ibtnRight
					.setImageResource(appPreferenceManager
							.getDriverOnDutyStatus() ? R.drawable.icon_log_out
							: R.drawable.icon_log_out_disable);
			ibtnRight
					.setOnClickListener(new DriverOnlineOfflineButtonOnClickListener());
		
			String tourId= TourDetailModel.getCurrentTourId();
			if(appPreferenceManager.getUserRole().equalsIgnoreCase("driver")){
				if(tourId!=null && appPreferenceManager.getDriverOnDutyStatus())
					ibtnRight.setVisibility(View.INVISIBLE);
				else
					ibtnRight.setVisibility(View.VISIBLE);
			}else{
				ibtnRight.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Finishes every activity in the shared list, this one included. finish only schedules
	 * destruction, so onDestroy's removal does not change the list during the loop.
	 */
	public void clearActivityStack() {
		for (Activity activity : ApplicationController.activityStack) {
			activity.finish();
		}
	}

	@Override
	public void setHeaderTypeface() {
		if (txtHeader != null)
			txtHeader.setTypeface(createTypeFace("VarelaRound-Regular.ttf"));
	}

	/**
	 * Walks the view tree depth first and gives every TextView leaf, including subclasses such as
	 * Button and EditText, the round regular typeface. Containers are only searched, not styled.
	 */
	private void setAllTypeface(View rootContainer) {
		if (rootContainer instanceof ViewGroup) {
			if (((ViewGroup) rootContainer).getChildCount() == 0) {
				if (rootContainer instanceof TextView)
					((TextView) rootContainer)
							.setTypeface(typefaceRegularRound);
				return;
			}
			for (int i = 0; i < ((ViewGroup) rootContainer).getChildCount(); i++) {
				setAllTypeface(((ViewGroup) rootContainer).getChildAt(i));
			}
		} else {
			if (rootContainer instanceof TextView)
				((TextView) rootContainer).setTypeface(typefaceRegularRound);
		}
	}

	public class BackButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View currentView) {
			hideKeyboard(root);
			finish();
		}
	}

	private class DriverOnlineOfflineButtonOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View currentView) {

			// Each tap builds a new DriverOnDutyApi with the header button and starts the on-duty
			// call.
			DriverOnDutyApi driverOnDutyApi = new DriverOnDutyApi(
					AbstractFragmentActivity.this, ibtnRight);
			driverOnDutyApi.callDriverOnDutyApi();

		}
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super, and drops any exception from hiding the
		// keyboard or finishing.
		try {
			hideKeyboard(root);
			finish();

		} catch (Exception e) {
		}
	}

	/**
	 * Shows a new blocking GPS dialog while GPS is off and closes any open one once GPS is on; it
	 * runs on resume and on provider changes.
	 */
	private void checkGpsEnabled() {

		if (!getGPSStatus()) {
			buildAlertMessageNoGps();
		} else {
			if (alertGps != null)
				alertGps.cancel();
		}

	}

	/**
	 * Reads the comma-separated list of allowed location providers. For example, "network,gps"
	 * returns true and "network" returns false. A null setting is treated as empty, which returns
	 * false.
	 */
	private boolean getGPSStatus() {
		String provider = android.provider.Settings.System.getString(
				getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (provider == null)
			provider = "";
		if (provider.contains("gps")) {
			return true;
		}
		return false;
	}

	private void buildAlertMessageNoGps() {

		// The dialog cannot be dismissed with back or an outside touch, so the user must either
		// open the location settings or exit.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(R.string.gps_offline_msg))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.turnon_gps), new TurnOnGpsClickListener())
				.setNegativeButton(
						getResources().getString(R.string.exit),new ExitButtonGpsClickListener());
		// Any earlier GPS dialog is cancelled first, so repeated checks leave exactly one on
		// screen.
		if (alertGps != null)
			alertGps.cancel();
		alertGps = builder.create();
		alertGps.show();
	}

	private class TurnOnGpsClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the system location settings; the dialog stays open, and the next onResume or
			// provider broadcast decides whether to close it.
			startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));

		}
		
	}
	
	private class ExitButtonGpsClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Exit closes the dialog and finishes every tracked activity, which closes the app's
			// screens.
			dialog.cancel();
			clearActivityStack();

		}
		
	}

	private class GpsProviderChangedBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the same screen and role guard as onResume, so turning GPS on or off while the
			// screen is visible shows or hides the dialog straight away.
			if (!(AbstractFragmentActivity.this instanceof SplashActivity) && !(AbstractFragmentActivity.this instanceof LoginActivity) && !(AbstractFragmentActivity.this instanceof SignUpActivity)
					&& !(AbstractFragmentActivity.this instanceof PhoneVerificationActivity)&& !(AbstractFragmentActivity.this instanceof TermsOfServiceActivity)) {
				if(appPreferenceManager.getUserRole().equalsIgnoreCase("driver"))
					checkGpsEnabled();			
			}
			
		}
		
	}

	
	/*broadcast*/
	private class NewJobBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Start Notification intent for new job
			AlertDialogMessage.cancelPreviousAlertDialog();
			// Any open alert and any earlier new-job dialog are closed before the driver menu is
			// opened for the new job.
			if (notificationDialogNewJob != null) {
				notificationDialogNewJob.dismiss();
			}
			Intent intentNewJob = new Intent();
			intentNewJob.putExtra("NEW_JOB_NOTIFICATION", true);
			// The tour JSON is passed through unparsed; DriverMenuActivity receives it together
			// with the NEW_JOB_NOTIFICATION flag.
			intentNewJob.putExtra("TOUR_MODEL", intent.getStringExtra("TOUR_MODEL"));
			intentNewJob.setClass(getApplicationContext(),DriverMenuActivity.class);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an activity.
			intentNewJob.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intentNewJob);
			
		}
		
		
	}
	private class CancelJobBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Start notification intent of cancel job
			AlertDialogMessage.cancelPreviousAlertDialog();
			// Any earlier cancel dialog is dismissed and replaced, so only the latest cancellation
			// is shown; it cannot be dismissed with back.
			if (notificationDialogCancelJob != null) {
				notificationDialogCancelJob.dismiss();
			}
			notificationDialogCancelJob = new NotificationDialogCancelJobWithMileage(
					AbstractFragmentActivity.this,null);
			notificationDialogCancelJob.requestWindowFeature(Window.FEATURE_NO_TITLE);
			notificationDialogCancelJob.setCancelable(false);
			notificationDialogCancelJob.show();
			
		}
		
	}


	/**
	 * Registers for passenger booking-status updates; the matching unregister runs in onStop.
	 */
	private void registerBroadcastreceiversTripStatus() {
		passengerCurrentBookingStatusBroadcastReceiver= new PassengerCurrentBookingStatusBroadcastReceiver();
		passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
		registerAppReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
		
	}
	
	private void unregisterBroadcastReceiversTripStatus() {
		
		getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
	}

	private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Parses the booking JSON into a DriverLocationModel and ignores the broadcast when
			// the model or its status is null. The status string, compared ignoring case, chooses
			// the dialog.
			String currentBookingJson=intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
			DriverLocationModel driverLocationModel=responseParser.getDriverLocationModel(currentBookingJson);
			if(driverLocationModel!=null){
				if(driverLocationModel.getStatus()!=null){
					String status=driverLocationModel.getStatus();
					// Accepted sets IS_JOB_ACCEPTED and clears IS_JOB_STARTED, which lets a later
					// started status show its dialog again.
					if(status.equalsIgnoreCase("accepted")){
						ApplicationController.IS_JOB_STARTED=false;
						if(!ApplicationController.IS_JOB_ACCEPTED){
							ApplicationController.IS_JOB_ACCEPTED=true;		
						}
					}else if(status.equalsIgnoreCase("started")){
						ApplicationController.IS_JOB_ACCEPTED=false;
						// IS_JOB_STARTED makes the started dialog show once. For example, two
						// started broadcasts in a row open only one dialog.
						if(!ApplicationController.IS_JOB_STARTED){
						CommonMessageDialog commonMessageDialog =new CommonMessageDialog(AbstractFragmentActivity.this, 
								getResources().getString(R.string.no), 
								getResources().getString(R.string.yes), 
								getResources().getString(R.string.passenger_trip_started_msg), 
								PASSENGER_STARTED, 
								dialogCommunicationDelegate);
						commonMessageDialog.show();
						ApplicationController.IS_JOB_STARTED=true;	
						}
					}else if(status.equalsIgnoreCase("ended") && ApplicationController.IS_JOB_ACCEPTED){
							ApplicationController.IS_JOB_ACCEPTED=false;
							ApplicationController.IS_JOB_STARTED=false;		
							CommonMessageDialog commonMessageDialog =new CommonMessageDialog(AbstractFragmentActivity.this, 
									getResources().getString(R.string.no), 
									getResources().getString(R.string.yes), 
									getResources().getString(R.string.passenger_trip_ended_msg), 
									PASSENGER_ENDED, 
									dialogCommunicationDelegate);
							commonMessageDialog.show();
					}else if(status.equalsIgnoreCase("cancelled by driver")){
						ApplicationController.IS_JOB_ACCEPTED=false;
						ApplicationController.IS_JOB_STARTED=false;
						String cutomerFirstName="";
						if(userModel!=null){
							cutomerFirstName=userModel.getFirstName();
						}
						CommonMessageDialog commonMessageDialog=null;
						// A non-empty reasonId is parsed as an integer. Reason 3 shows a plain
						// alert. Any other reason, or an empty reasonId, shows the cancel dialog
						// with the user's first name in place of "Customerfirstname".
						String reasonId = driverLocationModel.getReasonId();

						if(!TextUtils.isEmpty(reasonId)){

							if(Integer.parseInt(reasonId)!=3) {
								commonMessageDialog = new CommonMessageDialog(activity,
										activity.getResources().getString(R.string.no),
										activity.getResources().getString(R.string.yes),
										activity.getResources().getString(R.string.passenger_trip_cancelled_by_driver_msg)
												.replace("Customerfirstname", cutomerFirstName),
										PASSENGER_CANCELLED,
										dialogCommunicationDelegate);
							}else {
								AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
								alertDialogMessage.showAlert(AbstractFragmentActivity.this
										, getResources().getString(R.string.msg_cancel_trip_customer_asked_to), true);
							}
						}else {
							commonMessageDialog = new CommonMessageDialog(activity,
									activity.getResources().getString(R.string.no),
									activity.getResources().getString(R.string.yes),
									activity.getResources().getString(R.string.passenger_trip_cancelled_by_driver_msg)
											.replace("Customerfirstname", cutomerFirstName),
									PASSENGER_CANCELLED,
									dialogCommunicationDelegate);
						}

						// The dialog stays null when the plain alert was shown instead, so nothing
						// else opens.
						if(commonMessageDialog != null){
							commonMessageDialog.show();
						}

					}else if(status.equalsIgnoreCase("passenger unavailable")){
						// Shows a plain alert; the booking flags stay as they are for this status.
						AlertDialogMessage alertDialogMessage=new AlertDialogMessage();
						alertDialogMessage.showAlert(AbstractFragmentActivity.this,
								getResources().getString(R.string.passenger_unavailable_socket_alert),true);
					}
				}
			}
		
			
		}
		
	}
	
	/**
	 * Formats with US symbols so the result does not depend on the device locale. The pattern "00"
	 * pads to at least two digits and drops the fraction, using DecimalFormat's default half-even
	 * rounding. For example, 5.0 gives "05", 7.6 gives "08", and 123.4 gives "123".
	 */
	public String formatFigureToTwoPlaces(double figure){
		String str="";
		Locale.getDefault();
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(
				Locale.US);
		decimalFormatSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00",decimalFormatSymbols);
		str = myFormatter.format(figure);
		return str;
		
	}
	/**
	 * Same as above but keeps exactly two decimals. For example, 5.0 gives "05.00", 0.5 gives
	 * "00.50", and 3.14159 gives "03.14".
	 */
	public String formatFigureToTwoPlacesDis(double figure){
		String str="";
		Locale.getDefault();
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(
				Locale.US);
		decimalFormatSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00",decimalFormatSymbols);
		str = myFormatter.format(figure);
		return str;
		
	}
	
	public void displayToastMessage(String message) {
		// Shows nothing when called before onCreate has set activity.
		if(activity!=null){
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		// When the toast has a default view, it is a LinearLayout whose first child is the
		// message TextView.
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		// When the toast has no view, the custom font step is skipped and the toast is still
		// shown.
		if (toastLayout != null) {
			TextView toastTV = (TextView) toastLayout.getChildAt(0);
			toastTV.setTypeface(typefaceRegularRound);
		}
		toast.show();
		}
	}

	/**
	 * Registers for driver-cancel broadcasts; the matching unregister runs in onStop.
	 */
	private void registerTripCancelByDriver() {
		tripCancelByDriverBroadcastReceiver = new TripCancelByDriverBroadcastReceiver();
		tripCancelByDriverIntentFilter = new IntentFilter("com.talleren.driver.CancelByDriverBroadcast");
		registerAppReceiver(tripCancelByDriverBroadcastReceiver, tripCancelByDriverIntentFilter);
	}

	private void unregisterTripCancelByDriverBroadcast() {
		// The null check skips unregistering when registerTripCancelByDriver has not run.
		if (tripCancelByDriverBroadcastReceiver != null)
			getApplicationContext().unregisterReceiver(tripCancelByDriverBroadcastReceiver);
	}

	private class TripCancelByDriverBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The shared flag lets the "no driver found" alert show once. After
			// IS_TRIP_CANCEL_BY_DRIVER is true, later broadcasts show nothing.
			if(!ApplicationController.IS_TRIP_CANCEL_BY_DRIVER){
			    ApplicationController.IS_TRIP_CANCEL_BY_DRIVER=true;
				AlertDialogMessage alertDialogMessage=new AlertDialogMessage();
				alertDialogMessage.showAlert(AbstractFragmentActivity.this,
						getResources().getString(R.string.msg_no_driver_found),
						true);
			}
		}
	}
	
	/**
	 * When the alert's OK is pressed, opens the passenger menu with MY_BOOKING_HISTORY set to
	 * true.
	 */
	private class CancelByDriverTripAlertOkClickListener implements
	AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			Bundle bundle = new Bundle();
			bundle.putBoolean("MY_BOOKING_HISTORY", true);
			switchToActivity(AbstractFragmentActivity.this,
					PassengerMenuActivity.class, bundle);
		}
	}
	private class EndTripAlertOkClickListener implements
	AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			Bundle bundle = new Bundle();
			bundle.putBoolean("MY_BOOKING_HISTORY", true);
			switchToActivity(AbstractFragmentActivity.this,
					PassengerMenuActivity.class, bundle);
		}
	}
	/**
	 * Unlike the other OK listeners, opens the passenger menu with CURRENT_BOOKING set to true.
	 */
	private class StartTripAlertOkClickListener implements
	AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			Bundle bundle = new Bundle();
			bundle.putBoolean("CURRENT_BOOKING", true);
			switchToActivity(AbstractFragmentActivity.this,
					PassengerMenuActivity.class, bundle);
		}
	}
	private class AcceptripAlertOkClickListener implements
	AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			Bundle bundle = new Bundle();
			bundle.putBoolean("MY_BOOKING_HISTORY", true);
			switchToActivity(AbstractFragmentActivity.this,
					PassengerMenuActivity.class, bundle);
		}
	}
	
	
	/**
	 * Maps the tag a CommonMessageDialog passes back to a screen. Cancelled and ended open booking
	 * history, started opens the current booking, and any other tag does nothing.
	 */
	public class DialogCommunicationDelegate implements CommunicationInterface{

		@Override
		public void setCommunication(String actionType) {
			if(actionType.equalsIgnoreCase(PASSENGER_CANCELLED)){
				Bundle bundle = new Bundle();
				bundle.putBoolean("MY_BOOKING_HISTORY", true);
				switchToActivity(AbstractFragmentActivity.this,
						PassengerMenuActivity.class, bundle);
				
			}else if(actionType.equalsIgnoreCase(PASSENGER_ENDED)){
				Bundle bundle = new Bundle();
				bundle.putBoolean("MY_BOOKING_HISTORY", true);
				switchToActivity(AbstractFragmentActivity.this,
						PassengerMenuActivity.class, bundle);
				
			}else if(actionType.equalsIgnoreCase(PASSENGER_STARTED)){
				Bundle bundle = new Bundle();
				bundle.putBoolean("CURRENT_BOOKING", true);
				switchToActivity(AbstractFragmentActivity.this,
						PassengerMenuActivity.class, bundle);
			}
			
		}
		
		
		
	}

	private class ParentLayoutOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View curentView) {
			hideKeyboard(rltLayoutRoot);
		}
	}

	/**
	 * Registers for pickup or destination change broadcasts; the matching unregister runs in
	 * onStop.
	 */
	private void registerChangePickupDestinationBroadCast() {
		changePickupDestinationBroadcastReceiver = new ChangePickupDestinationBroadcastReceiver();
		changePickupDestinationIntentFilter = new IntentFilter("com.talleren.driver.ChangePickupDestinationBroadcast");
		registerAppReceiver(changePickupDestinationBroadcastReceiver, changePickupDestinationIntentFilter);

	}

	private void unregisterChangePickupDestinationBroadcast(){
		if(changePickupDestinationBroadcastReceiver!=null)
			getApplicationContext().unregisterReceiver(changePickupDestinationBroadcastReceiver);
	}

	private class ChangePickupDestinationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent, a missing or empty TOUR_MODEL extra, or a model the parser returns as
			// null shows no dialog.
			if(intent!=null) {
				String changePickupDestinationModel = intent.getStringExtra("TOUR_MODEL");
				if(!TextUtils.isEmpty(changePickupDestinationModel)){
					ChangePickupDestinationResponseModel model =
							responseParser.getChangePickupDestinationResponseModel(changePickupDestinationModel);
					if(model!=null)
						showChangePickupDestinationPopupDialog(model);
				}
			}
		}
	}

	private void showChangePickupDestinationPopupDialog(ChangePickupDestinationResponseModel model){
		ChangePickupDestinationConfirmDialog changePickupDestinationConfirmDialog =
				new ChangePickupDestinationConfirmDialog(activity, model, new MultipleDialogDelegate());
		// The confirmation dialog cannot be dismissed with back, so the user has to answer it; its
		// result goes to a new MultipleDialogDelegate.
		changePickupDestinationConfirmDialog.setCancelable(false);
		changePickupDestinationConfirmDialog.show();
	}

	private class MultipleDialogDelegate implements
			CommunicationInterfaceBoth{

		@Override
		public void setCommunication(String messageType, String actionType) {
			// Shows only the message type as a short toast; actionType is not used.
			Toast.makeText(activity, messageType, Toast.LENGTH_SHORT).show();
		}
	}

}
