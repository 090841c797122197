/*
 * Switches the driver between on duty and off duty on the server, then updates the device to
 * match. The stored duty flag decides the direction. A successful response flips the flag, starts
 * or stops the location tracker service, swaps the title button icon, keeps the screen on only
 * while on duty and shows an info dialog. Closing that dialog broadcasts the new online state.
 */
package com.talleren.networking;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.location.LocationTracker;
import com.talleren.model.MessageModel;
import com.talleren.models.GpsModel;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;

public class DriverOnDutyApi {



	private ImageButton ibtnRight;
	private Activity activity;
	private ResponseParser responseParser;
	private AppPreferenceManager appPreferenceManager;
	private boolean isOnline;

	public DriverOnDutyApi(Activity activity, ImageButton ibtnRight) {
		this.activity = activity;
		this.ibtnRight = ibtnRight;
		appPreferenceManager = new AppPreferenceManager(activity);
		responseParser = new ResponseParser(activity);
	}

	public void callDriverOnDutyApi() {
		// The request asks for the opposite of the stored state and the result object gets the old
		// state, e.g. stored false sends true and, on success, takes the going-online branch.
		boolean isOnDuty = appPreferenceManager.getDriverOnDutyStatus();
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(activity, !isOnDuty, new DriverOnDutyResult(isOnDuty, true));
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	public void callDriverOfflineApi() {

		// Always asks for off duty; passing true as the old state makes a success take the
		// going-offline branch, and no server message alert follows.
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(activity, false, new DriverOnDutyResult(true, false));
		// the progress dialog is shown in onPreExecute, so hide it before executing
		apiCallAsyncTask.setProgressBarVisible(false);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class DriverOnDutyResult implements ApiCallAsyncTaskDelegate {
		/**
		 * Duty state before the request; on success the stored flag becomes its opposite.
		 */
		private boolean status;
		private boolean isToShowSuccessAlert;

		public DriverOnDutyResult(boolean status, boolean isToShowSuccessAlert) {
			this.status = status;
			this.isToShowSuccessAlert = isToShowSuccessAlert;
		}

		@Override
		public void apiCallResult(String result) {
			new AlertDialogMessage();

			MessageModel messageModel = responseParser.getSuccessModel(result);

			// Only a success model changes anything; errors leave the stored flag, service and
			// icon as they were.
			if (messageModel != null) {

				// Stored GPS points are cleared on every successful switch in either direction.
				GpsModel.clearLocationTable();

				appPreferenceManager.setDriverOnDutyStatus(!status);
				Intent locationTrackerIntent = new Intent(activity, LocationTracker.class);

				if (!status) {
					activity.startService(locationTrackerIntent);
					ibtnRight.setImageResource(R.drawable.icon_log_out);
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// isOnline is read later by DialogDelegate when the info dialog closes.
					isOnline = true;

					showDialog(activity.getResources().getString(R.string.driver_online), "driver_online", false);
				} else {
					activity.stopService(locationTrackerIntent);
					ibtnRight.setImageResource(R.drawable.icon_log_out_disable);
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					isOnline = false;

					showDialog(activity.getResources().getString(R.string.driver_offline), "driver_online", false);
				}

				appPreferenceManager.setDriverOnDutyStatus(!status);

				// Only the toggle path also shows the server's own message; that dialog has an
				// empty action, so closing it sends no broadcast.
				if (isToShowSuccessAlert) {
					showDialog(responseParser.getMessage(messageModel), "", false);
				}

			}
		}
	}

	private void showDialog(String message, String action, boolean isCancellable) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());

		commonInfoDialog.show();
		// Callers in this class always pass false, so the back key cannot close these dialogs.
		commonInfoDialog.setCancelable(isCancellable);
	}

	/**
	 * When a dialog closes with "driver_online", it broadcasts the current online state so the
	 * current-jobs screen can follow it.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String communication) {
			// Reads the outer isOnline field at close time, so the broadcast carries the latest
			// successful switch.
			if (communication.equalsIgnoreCase("driver_online")) {
				Intent intent = new Intent();
				intent.setAction("com.talleren.driver.DriverOnlineBroadcast");
				intent.putExtra("IS_ONLINE",isOnline);
				activity.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Unlike DialogDelegate, broadcasts the online state fixed at construction.
	 */
	private class DriverOnlineAlertOkButtonListener implements AlertDialogMessage.AlertDialogListener {
		private boolean isOnline;

		public DriverOnlineAlertOkButtonListener(boolean isOnline) {
			this.isOnline = isOnline;
		}

		@Override
		public void onAlertDialogOkButtonListener() {

			Intent intent = new Intent();
			intent.setAction("com.talleren.driver.DriverOnlineBroadcast");
			intent.putExtra("IS_ONLINE",isOnline);
			activity.sendBroadcast(intent);
		}
	}
}
