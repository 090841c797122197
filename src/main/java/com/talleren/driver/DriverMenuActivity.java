/*
 * Runs the driver's main screen: a sliding side menu (DriverMenuListFragment) and a content frame
 * whose fragment onMenuSelected swaps, with mContent tracking what was last placed there. onCreate
 * starts device registration, the socket, the badge count service and, when the driver is on duty,
 * the location tracker, then picks the first content fragment from intent flags. Notification
 * intents arriving later through onNewIntent, and two app-wide broadcasts for queued and
 * ride-later jobs, route into the same menu path, mostly through onMenuSelected plus setMenuItem.
 * Dialog delegates close the loop: exit confirmation calls clearActivityStack, and an invalid
 * session clears preferences and opens LoginActivity.
 */
package com.talleren.driver;

import com.talleren.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.NotificationDialogCancelJobWithMileage;
import com.talleren.dialogs.TwoButtonActionDialog;
import com.talleren.fragment.NotificationFragment;
import com.talleren.fragment.SettingsFragment;
import com.talleren.fragment.driver.CurrentJobsFragment;
import com.talleren.fragment.driver.DriverMenuListFragment;
import com.talleren.fragment.driver.JobHistoryListFragment;
import com.talleren.fragment.driver.JobOptionsFragment;
import com.talleren.fragment.driver.UpcomingJobsFragment;
import com.talleren.fragment.passenger.BookACarFragment;
import com.talleren.gcm.RegisterDeviceToAppServer;
import com.talleren.lib.SlidingMenu;
import com.talleren.listeners.MenuSelectedListener;
import com.talleren.location.LocationTracker;
import com.talleren.model.TourDetailModel;
import com.talleren.networking.BadgeCountService;
import com.talleren.socket.SocketHelper;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;

public class DriverMenuActivity extends SlidingFragmentActivity implements MenuSelectedListener, AppConstants {
	
	/**
	 * Action tag handed to the exit confirmation dialogs; DialogCommunicationDelegate compares the
	 * returned message with it, ignoring case, before calling clearActivityStack.
	 */
	private String EXIT_MESSAGE = "EXIT_MESSAGE";
	private DriverMenuListFragment driverMenuListFragment;
	/**
	 * Fragment last put into R.id.content_frame; the methods here that place a content fragment
	 * assign it before committing, so the instanceof checks in onBackPressed, onMenuSelected and
	 * the loaders depend on it.
	 */
	private Fragment mContent;
	/**
	 * Menu index in use, per the switch in onMenuSelected: 0 job options or current job, 1 job
	 * history, 2 upcoming jobs, 3 notifications, 4 settings. Selecting the same index again
	 * refreshes rather than replaces.
	 */
	private int selectedItem;
	private String tourId;
	/**
	 * Set by onNewIntent on a new job notification together with tourDetailJson (the TOUR_MODEL
	 * extra); case 0 of onMenuSelected consumes both and resets the flag to false.
	 */
	private boolean isFromNewJob;
	private String tourDetailJson;
	public boolean notificationIntent;

	private BroadcastReceiver upcomingJobBroadcastReceiver;
	private IntentFilter upcomingJobBroadcastFilter;
	/**
	 * Null means not yet registered; onResume registers only while it is null and nothing resets
	 * it, so registration happens once per instance and is undone in onDestroy.
	 */
	private AdvanceJobBroadcastReceiver advanceJobBroadcastReceiver;
	private Activity activity;
	/**
	 * Null means no queued-job dialog is open; the receiver only shows one while null, and the
	 * dismiss paths set it back to null.
	 */
	private TwoButtonActionDialog twoButtonActionDialog;
	public MediaPlayer mPlayer;
	/**
	 * Same null-means-closed rule as twoButtonActionDialog, for the ride-later job request dialog.
	 */
	private TwoButtonActionDialog advanceJobRequestActionDialog;
	/**
	 * Kept so showCancelTripByPassengerDialog can dismiss an earlier cancel dialog before opening
	 * a new one.
	 */
	private NotificationDialogCancelJobWithMileage notificationDialogCancelJob;
	private DialogCommunicationDelegate dialogCommunicationDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		// Background work starts before any layout is set; the location tracker starts only when
		// the stored on-duty flag is true.
		registerDeviceToServer();
		connectSocket();
		startBadgeCountService();
		dialogCommunicationDelegate = new DialogCommunicationDelegate();
		if (appPreferenceManager.getDriverOnDutyStatus()) {
			startLocationService();
		}
		// After each back stack change the fragment in content_frame gets onResume called on it by
		// hand.
		getSupportFragmentManager().addOnBackStackChangedListener(getListener());

		setContentView(R.layout.activity_menu);

		// Without menu_frame in the layout the menu lives in the behind view and slides from the
		// margin; with it the layout already shows the menu, so the behind view is an empty View
		// and sliding is turned off.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame_driver);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		// set the Above View Fragment
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");

		// JobOptionsFragment is the default; the intent flags below can override it.
		if (mContent == null)
			mContent = new JobOptionsFragment();
		// Each handled flag is written back as false on the intent so a later read of the same
		// intent does not repeat it. The popup branch keeps the default content and only shows a
		// dialog; the cancel-notification branch also sets selectedItem to 1 so the menu built
		// below highlights job history.
		if ((getIntent() != null) && (getIntent().getBooleanExtra("IS_TO_NOTIFICATION", false))) {
			mContent = new NotificationFragment();
			getIntent().putExtra("IS_TO_NOTIFICATION", false);
		} else if ((getIntent() != null) && (getIntent().getBooleanExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP", false))) {
			showCancelTripByPassengerDialog();
			getIntent().putExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP", false);
		} else if ((getIntent() != null) && (getIntent().getBooleanExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", false))) {
			mContent = new JobHistoryListFragment();
			selectedItem = 1;
			getIntent().putExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", false);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

		// set the Behind View Fragment
		driverMenuListFragment = new DriverMenuListFragment(this, selectedItem);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, driverMenuListFragment).commit();
		setSlidingMenu();
		setStatusBar();
	}

	private void startLocationService() {
		Intent intent = new Intent(getApplicationContext(), LocationTracker.class);
		startService(intent);
	}

	private void registerDeviceToServer() {
		RegisterDeviceToAppServer registerDeviceToAppServer = new RegisterDeviceToAppServer(getApplicationContext());
		registerDeviceToAppServer.startRegisteringDevice();
	}

	private void connectSocket() {
		SocketHelper socketHelper = SocketHelper.getInstance(getApplicationContext());
		socketHelper.initSocketHelper();
	}

	private void startBadgeCountService() {
		Intent intent = new Intent(getApplicationContext(), BadgeCountService.class);
		startService(intent);
	}

	private void setSlidingMenu() {
		// customize the SlidingMenu
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindScrollScale(0.7f);
		slidingMenu.setFadeDegree(0.5f);
		slidingMenu.setFadeEnabled(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onMenuSelected(int pos) {
		// Re-selecting the current item only matters for CurrentJobsFragment: with no pending new
		// job and a stored tour id that is empty or "-1", the content falls back to job options;
		// otherwise the fragment is flagged isFirstTimeCurrentJobCall and its onResume is called
		// to reload.
		if (pos == selectedItem) {
			if (mContent instanceof CurrentJobsFragment) {
				tourId = appPreferenceManager.getTourId();
				if (isFromNewJob == false) {
					if (TextUtils.isEmpty(tourId) || tourId.equalsIgnoreCase("-1")) {
						setJobOptionsFragment();
					} else {
						((CurrentJobsFragment) mContent).isFirstTimeCurrentJobCall = true;
						((CurrentJobsFragment) mContent).onResume();
					}
				} else {
					((CurrentJobsFragment) mContent).isFirstTimeCurrentJobCall = true;
					((CurrentJobsFragment) mContent).onResume();
				}
			}
			Logger.debug("Already selected menu");
			// The menu closes 50 ms later through a Handler on the calling thread's looper.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSlidingMenu().showContent();
				}

			}, 50);
		} else {
			this.selectedItem = pos;
			Fragment fragment = null;
			// Pops the top back stack entry at once, and map-hosting fragments drop their map
			// fragment before being replaced.
			getSupportFragmentManager().popBackStackImmediate();
			if (mContent instanceof BookACarFragment) {
				((BookACarFragment) mContent).removeMapFragment();
			} else if (mContent instanceof CurrentJobsFragment) {
				((CurrentJobsFragment) mContent).removeMapFragment();
			}
			switch (pos) {
			case 0:
				// Example: a new job notification stored the tour JSON; selecting item 0 builds
				// CurrentJobsFragment with the parsed TourDetailModel and the flag, then clears
				// the flag so the next selection of 0 shows job options.
				if (isFromNewJob) {
					fragment = new CurrentJobsFragment();
					mContent = fragment;
					TourDetailModel tourDetailModel = new Gson().fromJson(tourDetailJson, TourDetailModel.class);
					((CurrentJobsFragment) mContent).tourDetailModel = tourDetailModel;
					((CurrentJobsFragment) mContent).isFromNewJob = isFromNewJob;
					isFromNewJob = false;
				} else {
					fragment = new JobOptionsFragment();
					mContent = fragment;
				}
				break;
			case 1:
				fragment = new JobHistoryListFragment();
				mContent = fragment;
				break;
			case 2:
				fragment = new UpcomingJobsFragment();
				mContent = fragment;
				break;
			case 3:
				fragment = new NotificationFragment();
				mContent = fragment;
				break;
			case 4:
				fragment = new SettingsFragment();
				mContent = fragment;
				break;

			// For any other index fragment stays null and mContent is unchanged.
			default:
				break;
			}
			// An empty session key blocks navigation and shows the session expired dialog, whose
			// DialogDelegate logs out; selectedItem has already been updated by then.
			if (appPreferenceManager.getSessionKey().equals("")) {
				showDialog(activity.getResources().getString(R.string.session_expired));
			} else {
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						getSlidingMenu().showContent();
					}

				}, 50);
			}
		}
	}

	/**
	 * The "invalid_session" tag is the message DialogDelegate checks for.
	 */
	private void showDialog(String message) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok), message, "invalid_session", new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(true);
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager manager = getSupportFragmentManager();

				if (manager != null) {
					Logger.debug("Back stack changed.....");
					Fragment currFrag = manager.findFragmentById(R.id.content_frame);
					currFrag.onResume();
				}
			}
		};

		return result;
	}

	/**
	 * Forwards the highlight to the menu fragment; does nothing before it exists.
	 */
	public void setMenuItem(int pos) {
		if (driverMenuListFragment != null) {
			driverMenuListFragment.setMenuItem(pos);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to job options from CurrentJobsFragment when no tour is active, asks to exit
		// on an active tour, on JobOptionsFragment or with no content, and otherwise returns to
		// item 0 and highlights it.
		if (mContent != null) {
			if (mContent instanceof CurrentJobsFragment) {
				tourId = appPreferenceManager.getTourId();
				if (TextUtils.isEmpty(tourId) || tourId.equalsIgnoreCase("-1")) {
					setJobOptionsFragment();
				} else {
					CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity
							.getResources().getString(R.string.no),
							activity.getResources().getString(R.string.yes), activity
									.getResources().getString(R.string.exit_msg), EXIT_MESSAGE,
							dialogCommunicationDelegate);
					commonMessageDialog.show();
				}
			} else if (mContent instanceof JobOptionsFragment) {
				CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources()
						.getString(R.string.no), activity.getResources().getString(R.string.yes), activity
						.getResources().getString(R.string.exit_msg), EXIT_MESSAGE, dialogCommunicationDelegate);
				commonMessageDialog.show();
			} else {
				onMenuSelected(0);
				setMenuItem(0);
			}
		} else {
			CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity,
					activity.getResources().getString(R.string.no),
					activity.getResources().getString(R.string.yes), activity.getResources()
							.getString(R.string.exit_msg), EXIT_MESSAGE, dialogCommunicationDelegate);
			commonMessageDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both application-wide flags are reset to false on every resume of this screen.
		ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED = false;
		ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED = false;
		// Removed before clearActivityStack runs and added back after, so the list ends with this
		// instance in it once.
		ApplicationController.activityStack.remove(this);
		clearActivityStack();
		ApplicationController.activityStack.add(this);
		// Registered on each resume and unregistered in onPause, keeping the queued-job receiver
		// paired with the visible period.
		registerBroadcastreceiversTripStatus();
		if (activity != null && advanceJobBroadcastReceiver == null) {
			registerRideLaterJobRequestBroadcast();
		}
	}

	@Override
	protected void onPause() {
		unregisterBroadcastReceiversTripStatus();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets later getIntent calls read these extras.
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Missing keys read as false. Only the first true flag in this order is acted on: a
			// bundle carrying both NEW_JOB_NOTIFICATION and CANCEL_JOB_BY_PASSENGER_NOTIFICATION
			// handles only the new job.
			boolean isNewJobNotification = bundle.getBoolean("NEW_JOB_NOTIFICATION");
			boolean isCancelJobNotification = bundle.getBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION");
			boolean isAnnouncementNotification = bundle.getBoolean("IS_TO_NOTIFICATION");
			boolean iNewRideLaterJobNotification = bundle.getBoolean("NEW_RIDE_LATER_JOB_NOTIFICATION");
			boolean isCancelJobNotificationPopupEvent = bundle
					.getBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP");

			if (isNewJobNotification) {
				isFromNewJob = true;
				tourDetailJson = bundle.getString("TOUR_MODEL");
				driverMenuListFragment.setMenuItem(0);
			} else if (isCancelJobNotificationPopupEvent) {
				showCancelTripByPassengerDialog();
			} else if (isAnnouncementNotification) {
				// Already on notifications, nothing changes.
				if (!(mContent instanceof NotificationFragment)) {
					driverMenuListFragment.setMenuItem(3);
					setMenuItem(3);
				}
			} else if (iNewRideLaterJobNotification) {
				loadAdvanceBooking();
			} else if (isCancelJobNotification) {
				goToJobHistory();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the location tracker, the ride-later receiver and the CommonUtils player; the
		// queued-job receiver was already unregistered in onPause.
		Intent intent = new Intent(DriverMenuActivity.this, LocationTracker.class);
		stopService(intent);
		unregisterRideLaterJobRequestBroadcast();
		CommonUtils.getInstance().stopMediaPlayer();
		super.onDestroy();
	}

	public void setMenuSlide(boolean toEnable) {
		getSlidingMenu().setSlidingEnabled(toEnable);
	}

	private void registerBroadcastreceiversTripStatus() {
		// A new receiver instance per resume; the field always holds the one onPause must
		// unregister.
		upcomingJobBroadcastReceiver = new UpcomingJobBroadcastReceiver();
		upcomingJobBroadcastFilter = new IntentFilter("com.talleren.driver.QUEUE_JOB_BROADCAST");
		getApplicationContext().registerReceiver(upcomingJobBroadcastReceiver, upcomingJobBroadcastFilter);
	}

	private void unregisterBroadcastReceiversTripStatus() {
		getApplicationContext().unregisterReceiver(upcomingJobBroadcastReceiver);
	}

	private class UpcomingJobBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity != null) {
				if (twoButtonActionDialog == null) {
					showDialog(false);
				}
			}

		}

	}

	/**
	 * Receivers call this only while the dialog is null, so normally a new non-dismissable dialog
	 * is shown; exceptions are printed and swallowed.
	 */
	private void showDialog(boolean cancelable) {
		try {
			if (twoButtonActionDialog == null) {
				twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(
						R.string.yes), getString(R.string.no), getString(R.string.txt_new_queued_job),
						new okListener(), new cancelDialogListener());
				twoButtonActionDialog.setCancelable(cancelable);
				twoButtonActionDialog.show();
			} else {
				dismissMessageDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class okListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closes the dialog first, then shows or refreshes upcoming jobs.
			dismissMessageDialog();
			loadUpcomingJobs();
		}

	}

	/**
	 * If upcoming jobs are already shown the list is reloaded through
	 * callBookingHistoryTask(true); otherwise the menu switches to item 2.
	 */
	private void loadUpcomingJobs() {
		if (mContent instanceof UpcomingJobsFragment) {
			((UpcomingJobsFragment) mContent).callBookingHistoryTask(true);
		} else {
			onMenuSelected(2);
			setMenuItem(2);
		}
	}

	private class cancelDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
				twoButtonActionDialog.dismiss();
				twoButtonActionDialog = null;
			}
		}
	}

	/**
	 * Resetting to null lets the next queued-job broadcast open a fresh dialog.
	 */
	private void dismissMessageDialog() {
		if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
			twoButtonActionDialog.dismiss();
			twoButtonActionDialog = null;
		}
	}

	public void callUpcomingJobList() {
		if (mContent instanceof UpcomingJobsFragment) {
			((UpcomingJobsFragment) mContent).refreshList();
		}
	}

	public void setCurrentJobsFragment() {
		Fragment fragment = new CurrentJobsFragment();
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void setJobOptionsFragment() {
		Fragment fragment = new JobOptionsFragment();
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void setMenuTitle(int position, String title) {
		driverMenuListFragment.setTitle(position, title);
	}

	// Ride Later New Job Request
	private void registerRideLaterJobRequestBroadcast() {
		// Listens on the application context, so it outlives onPause until onDestroy unregisters
		// it.
		advanceJobBroadcastReceiver = new AdvanceJobBroadcastReceiver();
		IntentFilter advanceJobBroadcastFilter = new IntentFilter("com.talleren.driver.AdvanceBookingBroadcast");
		getApplicationContext().registerReceiver(advanceJobBroadcastReceiver, advanceJobBroadcastFilter);
	}

	private void unregisterRideLaterJobRequestBroadcast() {
		if (advanceJobBroadcastReceiver != null) {
			getApplicationContext().unregisterReceiver(advanceJobBroadcastReceiver);
		}
	}

	private class AdvanceJobBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity != null) {
				if (advanceJobRequestActionDialog == null) {
					showAdvanceJobRequestActionDialog(false);
				}
			}

		}
	}

	private void showAdvanceJobRequestActionDialog(boolean cancelable) {
		try {
			if (advanceJobRequestActionDialog == null) {
				advanceJobRequestActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(
						R.string.yes), getString(R.string.no),
						getString(R.string.new_ride_later_dialog_notification_msg),
						new AcceptAdvanceJobRequestListener(), new CancelAdvanceJobRequestListener());
				advanceJobRequestActionDialog.setCancelable(cancelable);
				advanceJobRequestActionDialog.show();
				// The alert sound plays while the dialog is open; dismissAdvanceJobRequestDialog
				// stops it.
				CommonUtils.getInstance().playAlert(activity);
			} else {
				dismissAdvanceJobRequestDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CancelAdvanceJobRequestListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			dismissAdvanceJobRequestDialog();

		}
	}

	private class AcceptAdvanceJobRequestListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			CommonUtils.getInstance().stopMediaPlayer();
			dismissAdvanceJobRequestDialog();
			loadAdvanceBooking();
		}
	}

	/**
	 * Also stops the CommonUtils alert, so every path that closes this dialog silences it.
	 */
	private void dismissAdvanceJobRequestDialog() {
		if (advanceJobRequestActionDialog != null && advanceJobRequestActionDialog.isShowing()) {
			advanceJobRequestActionDialog.dismiss();
			advanceJobRequestActionDialog = null;
			CommonUtils.getInstance().stopMediaPlayer();
		}
	}

	private void loadAdvanceBooking() {
		onMenuSelected(2);
		setMenuItem(2);
	}

	public void loadCurrentJobs() {
		onMenuSelected(0);
		setMenuItem(0);
	}

	/**
	 * Raises the music stream to its maximum, then starts at most one looping player: while
	 * mPlayer is non-null a call does nothing. A passenger cancel picks the English asset when the
	 * language code is "en", the French one otherwise; other alerts use beep.wav.
	 */
	public void playAlert(boolean isCancelByPassenger) {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();

				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				AssetFileDescriptor descriptor;
				if (isCancelByPassenger) {
					if (CommonUtils.getCurrentLanguageCode() != null && (CommonUtils.getCurrentLanguageCode().trim().equalsIgnoreCase("en"))){
						descriptor = activity.getAssets().openFd("passenger_cancel_trip_en.mp3");
					}else{
						descriptor = activity.getAssets().openFd("passenger_cancel_trip_fr.mp3");
					}
				} else {
					descriptor = activity.getAssets().openFd("beep.wav");
				}
				mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				// The descriptor can be closed once setDataSource has taken the file range.
				descriptor.close();

				mPlayer.prepareAsync();
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Plays at full volume and loops until stopMediaPlayer releases it.
						mPlayer.setVolume(1.0f, 1.0f);
						mPlayer.setLooping(true);
						mPlayer.start();

					}
				});
			}
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * release runs in finally even if stop throws, and the field is nulled so playAlert can create
	 * a new player.
	 */
	public void stopMediaPlayer() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (Exception e) {
			} finally {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	/**
	 * Opens the job history once the passenger-cancelled dialog is confirmed.
	 */
	private class PassengerTripCancelledDelegate implements CommunicationInterfaceBoth {

		@Override
		public void setCommunication(String mMessage, String actionType) {
			// Only an "ok" message opens job history; any other message is ignored.
			if (mMessage.equalsIgnoreCase("ok")) {
				goToJobHistory();
			}
		}

	}

	/**
	 * For displaying passenger cancel trip dialog
	 */
	private void showCancelTripByPassengerDialog() {
		if (notificationDialogCancelJob != null) {
			notificationDialogCancelJob.dismiss();
		}
		notificationDialogCancelJob = new NotificationDialogCancelJobWithMileage(activity,
				new PassengerTripCancelledDelegate());
		// The title feature is requested before show, and the dialog can't be cancelled, so only
		// its own buttons close it.
		notificationDialogCancelJob.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notificationDialogCancelJob.setCancelable(false);
		notificationDialogCancelJob.show();
	}

	private void goToJobHistory() {
		// If history is showing it is reloaded through its async task; otherwise menu item 1 is
		// highlighted. A null mContent does nothing.
		if (mContent != null) {
			if (mContent instanceof JobHistoryListFragment) {
				((JobHistoryListFragment) mContent).callJobHistoryAsyncTask();
			} else {
				driverMenuListFragment.setMenuItem(1);
			}
		}
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String mMessage) {
			// Logs out by clearing all stored preferences and starting LoginActivity in a new
			// task.
			if (mMessage.equalsIgnoreCase("invalid_session")) {
				AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
				appPreferenceManager.clearAllData();
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	private class InvalidSessionAlertDialogOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
			appPreferenceManager.clearAllData();
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}
	}

	/**
	 * Receives the exit dialog's result; clearActivityStack runs only when the message matches
	 * EXIT_MESSAGE.
	 */
	public class DialogCommunicationDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
			if (message.equalsIgnoreCase(EXIT_MESSAGE)) {
				clearActivityStack();
			}

		}

	}

	/**
	 * Does the same as DialogCommunicationDelegate, for AlertDialogMessage callbacks.
	 */
	private class ExitConfirmOkListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			clearActivityStack();

		}
	}

}
