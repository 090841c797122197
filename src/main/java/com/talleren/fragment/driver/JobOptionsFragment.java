/*
 * Shows the driver three job-option tiles and turns a choice into a reported job event. Each tile
 * stores an event code in jobOptionEvent and opens a mileage dialog. That dialog's delegate builds
 * carMileageModel from the entered mileage, the code and any reason, then posts it through the
 * job-options event task. On a successful reply the mileage is saved, the open dialog is closed
 * and the screen switches to current jobs; after the first option it first calls the on-duty API
 * when the stored duty flag is false. Each resume also queries the current job, and a real tour id
 * in the reply switches to current jobs as well.
 */
package com.talleren.fragment.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.delegate.CommunicationInterfaceMultiple;
import com.talleren.dialogs.DriverHeadingBaseDialog;
import com.talleren.dialogs.DriverOperationsDialog;
import com.talleren.dialogs.DriverOtherReasonsDialog;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.location.LocationTracker;
import com.talleren.model.CarMileageModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TourDetailModel;
import com.talleren.models.GpsModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.HandleSingleClickUtility;

public class JobOptionsFragment extends AbstractFragment {
	private Activity activity;
	private RelativeLayout rltLayoutJobOptionOne, rltLayoutJobOptionTwo, rltLayoutJobOptionThree;
	private TextView txtOption1, txtOption2, txtOption3;
	/**
	 * Event code of the last tapped tile ("101", "102" or "103"). Both dialog delegates copy it
	 * into the model, so a tile must set it before its dialog can report.
	 */
	private String jobOptionEvent;
	private DriverOperationsDialog driverOperationsDialog;
	private DriverHeadingBaseDialog driverHeadingBaseDialog;
	private DriverOtherReasonsDialog driverOtherReasonsDialog;
	/**
	 * Rebuilt on every "mileage" submission from a dialog; the success handler reads it back to
	 * save the reported mileage.
	 */
	private CarMileageModel carMileageModel;
	
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, which is why InflateParams is suppressed above.
		View view = inflater.inflate(R.layout.activity_job_options, null);
		// The host must be a DriverMenuActivity, or this cast throws ClassCastException.
		activity = (DriverMenuActivity) getActivity();
		String driverCurrentTourId = TourDetailModel.getCurrentTourId();

		// A stored current tour id means a job is already running, so the driver is marked on
		// duty; a later option-one success then skips the duty call.
		if (driverCurrentTourId != null) {
			appPreferenceManager.setDriverOnDutyStatus(true);
		}

		// broadcast the last valid location, if one is known
		if (ApplicationController.VALID_LAST_LAT != null
				&& ApplicationController.VALID_LAST_LNG != null) {
			Intent intent = new Intent();
			// Receivers registered for this action get the coordinates as the "latitude" and
			// "longitude" extras.
			intent.setAction("com.talleren.driver.DriverValidLocationBroadcast");
			intent.putExtra("latitude", ApplicationController.VALID_LAST_LAT);
			intent.putExtra("longitude", ApplicationController.VALID_LAST_LNG);

			((Activity) activity).getApplicationContext().sendBroadcast(intent);

		}
		// Cancels every notification this app has posted.
		clearNotifications();
		initUI(view);
		setListeners();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuTitle();
		// Runs on every resume with a progress dialog, so returning to this screen while a job is
		// active moves straight to current jobs.
		callCurrentJobsApi(true);
	}

	@Override
	public void initUI(View view) {
		super.initUI(view);
		txtHeader.setText(activity.getString(R.string.job_options));
		txtHeader.setVisibility(View.GONE);
		ibtnAppLogo.setVisibility(View.VISIBLE);
		rltLayoutJobOptionOne = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_job_option_one);
		rltLayoutJobOptionTwo = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_job_option_two);
		rltLayoutJobOptionThree = (RelativeLayout) view
				.findViewById(R.id.rlt_layout_job_option_three);
		txtOption1 = (TextView) view.findViewById(R.id.txt_option_1);
		txtOption2 = (TextView) view.findViewById(R.id.txt_option_2);
		txtOption3 = (TextView) view.findViewById(R.id.txt_option_3);
		txtOption1.setTypeface(null, Typeface.BOLD);
		txtOption2.setTypeface(null, Typeface.BOLD);
		txtOption3.setTypeface(null, Typeface.BOLD);

		// Marks the shift as not ended and the driver as arrived; a successful event report later
		// sets arrived back to false.
		DriverShiftUtils.setDriverEndShift(activity, false);
		DriverShiftUtils.setDriverArrived(activity, true);

	}

	private void setListeners() {
		rltLayoutJobOptionOne
				.setOnClickListener(new OptionOneButtonOnClickListener());
		rltLayoutJobOptionTwo
				.setOnClickListener(new OptionTwoButtonOnClickListener());
		rltLayoutJobOptionThree
				.setOnClickListener(new OptionThreeButtonOnClickListener());
	}

	private void clearNotifications() {
		NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void callCurrentJobsApi(boolean isToShowProgressDialog) {

		if (getActivity() != null) {

			// Closes any alert left open through AlertDialogMessage before the new request starts.
			if (AlertDialogMessage.alertDialog != null) {
				AlertDialogMessage.alertDialog.dismiss();
			}

			ApiCallAsyncTask asyncTask = AsyncTaskForRequest.getCurrentJobAsyncTask(isToShowProgressDialog, getActivity(), new CurrentJobsApiResult());
			asyncTask.execute(asyncTask);
		}
	}

	private class CurrentJobsApiResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String responseString) {

			if (activity != null) {
				// An HTML page in the reply is taken as a server error page: only a toast is shown
				// and the screen stays.
				if (responseString.contains("<!DOCTYPE html><html><head>")) {
					Toast
							.makeText(
									activity,
									activity
											.getResources()
											.getString(
													R.string.something_went_wrong),
									Toast.LENGTH_LONG)
							.show();
				} else {
					TourDetailModel tourDetailModel = responseParser
							.getCurrentJobModel(responseString);

					// An empty tour id or "-1" means there is no current job, so the driver stays
					// on the options screen.
					if (tourDetailModel != null
							&& !TextUtils.isEmpty(tourDetailModel.getTourId())
							&& !tourDetailModel.getTourId().trim().equalsIgnoreCase("-1")) {
						goToCurrentJobs();
					}
				}
			}
		}
	}

	private void goToCurrentJobs() {
		// The instanceof test also covers a host that is not the driver menu, in which case
		// nothing happens.
		if (activity != null && activity instanceof DriverMenuActivity) {
			((DriverMenuActivity) activity).setCurrentJobsFragment();
		}
	}

	private void setMenuTitle() {
		if (activity instanceof DriverMenuActivity) {
			((DriverMenuActivity) activity).setMenuTitle(0, activity
					.getResources().getString(R.string.job_options));
		}
	}

	private void callDriverJobOptionsEvent() {
		ApiCallAsyncTask tasks = AsyncTaskForRequest
				.driverJobOptionsEventApiTask(activity, carMileageModel,
						new DriverJobOptionsEventApiCallResult());
		tasks.execute(tasks);
	}

	public class DriverJobOptionsEventApiCallResult implements
			ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String responseString) {

			// Same HTML-page check as the current-job reply; the dialog stays open so the driver
			// can retry.
			if (responseString.contains("<!DOCTYPE html><html><head>")) {
				displayToastMessage(activity.getResources().getString(
						R.string.something_went_wrong));
			} else {

				MessageModel model = responseParser
						.getSuccessModel(responseString);

				// A null success model means the event was not accepted; mileage, arrived flag and
				// dialogs are left as they were.
				if (model != null) {

					// save the reported mileage as the current mileage
					if (carMileageModel != null
							&& !TextUtils.isEmpty(carMileageModel.getMileage())) {
						DriverShiftUtils.setCurrentMileage(activity,
								carMileageModel.getMileage());
					}

					// The driver is no longer at the stop once an event has been reported.
					DriverShiftUtils.setDriverArrived(activity, false);

					// Only the first showing dialog in this order is closed; each tile opens just
					// one of the three.
					if (driverOperationsDialog != null
							&& driverOperationsDialog.isShowing()) {

						driverOperationsDialog.hideKeyboard();
						driverOperationsDialog.dismiss();

					} else if (driverHeadingBaseDialog != null
							&& driverHeadingBaseDialog.isShowing()) {

						driverHeadingBaseDialog.hideKeyboard();
						driverHeadingBaseDialog.dismiss();

					} else if (driverOtherReasonsDialog != null
							&& driverOtherReasonsDialog.isShowing()) {

						driverOtherReasonsDialog.hideKeyboard();
						driverOtherReasonsDialog.dismiss();
					}

					// now in case of job option 1, 101, check drivers on duty
					// status if it is false, call on duty api and redirect to
					// the current job from there
					// otherwise call goToCurrentJobs directly

					if (jobOptionEvent == "101"
							&& !appPreferenceManager.getDriverOnDutyStatus()) {
						callDriverOnDutyApi();

					} else {
						goToCurrentJobs();
					}
				}
			}
		}
	}

	private void showOperationsDialog(String operationCurrentMileage) {
		// Opened with an empty starting mileage; setCancelable(false) stops the dialog from being
		// cancelled, so it closes when the event succeeds.
		driverOperationsDialog = new DriverOperationsDialog(activity,
				operationCurrentMileage, new DialogDelegate());
		driverOperationsDialog.setCancelable(false);
		driverOperationsDialog.show();
	}

	private void showHeadingBaseDialog(String operationCurrentMileage) {
		// The heading-base and other-reasons dialogs share DialogReasonsDelegate, which also
		// passes a reason id and reason text.
		driverHeadingBaseDialog = new DriverHeadingBaseDialog(activity,
				operationCurrentMileage, new DialogReasonsDelegate());
		driverHeadingBaseDialog.setCancelable(false);
		driverHeadingBaseDialog.show();
	}

	private void showOtherReasonsDialog(String operationCurrentMileage) {
		driverOtherReasonsDialog = new DriverOtherReasonsDialog(activity,
				operationCurrentMileage, new DialogReasonsDelegate());
		driverOtherReasonsDialog.setCancelable(false);
		driverOtherReasonsDialog.show();
	}

	public class DialogDelegate implements CommunicationInterfaceBoth {
		@Override
		public void setCommunication(String currentMileage, String actionType) {

			// Only the "mileage" action builds a model and sends the event; other action types are
			// ignored.
			if (actionType.equalsIgnoreCase("mileage")) {
				carMileageModel = new CarMileageModel();
				carMileageModel.setMileage(currentMileage);

				// and event id by job event option
				carMileageModel.setEventId(jobOptionEvent);
				callDriverJobOptionsEvent();
			}
		}
	}
	
	

	
	/**
	 * Requests the inverse of the stored duty flag. Reached from the event reply only when that
	 * flag is false, so this asks to go on duty.
	 */
	public void callDriverOnDutyApi() {
		boolean selectedDutyStatus = appPreferenceManager.getDriverOnDutyStatus();
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(activity, !selectedDutyStatus,
				new DriverOnDutyResult(selectedDutyStatus, true));
		apiCallAsyncTask.execute(apiCallAsyncTask);

	}

	private class DriverOnDutyResult implements ApiCallAsyncTaskDelegate {

		/**
		 * Duty flag as it was before the request; on success the stored flag becomes its inverse.
		 */
		private boolean status;

		public DriverOnDutyResult(boolean status, boolean isToShowSuccessAlert) {
			this.status = status;
		}

		@Override
		public void apiCallResult(String responseStr) {
			

			// A null success model leaves the stored duty flag, the location service and the
			// screen unchanged.
			MessageModel messageModel = responseParser.getSuccessModel(responseStr);
			if (messageModel != null) {

				// Clear location table
				GpsModel.clearLocationTable();
				// Example: status false, so the stored flag becomes true (on duty).
				appPreferenceManager.setDriverOnDutyStatus(!status);

				// here driver on duty true..so we have to start service
				Intent intent = new Intent(activity, LocationTracker.class);
				// Only when going on duty: location tracking starts, the right button shows the
				// log-out icon and current jobs opens. Going off duty just updates the flag.
				if (!status) {
					activity.startService(intent);
					ibtnRight.setImageResource(R.drawable.icon_log_out);
					goToCurrentJobs();
				}

			}

		}

	}
	
	
	
	
	
	public class DialogReasonsDelegate implements CommunicationInterfaceMultiple {
		@Override
		public void setCommunication(String currentMileage, String actionType,String reasonId,String reason) {

			if (actionType.equalsIgnoreCase("mileage")) {
				carMileageModel = new CarMileageModel();
				carMileageModel.setMileage(currentMileage);

				// and event id by job event option
				carMileageModel.setEventId(jobOptionEvent);
				// Reason id and reason are set only when non-empty, so an empty field leaves that
				// model value unset.
				if (!TextUtils.isEmpty(reasonId)) {
					carMileageModel.setEventReasonId(reasonId);
				}
				if(!TextUtils.isEmpty(reason))
				{
					carMileageModel.setReason(reason);
				}
				
				callDriverJobOptionsEvent();
			}
		}
	}

	private class OptionOneButtonOnClickListener extends HandleSingleClickUtility {

		@Override
		public void onSingleClick(View view) {
			// Option one reports "101" through the operations dialog, which takes mileage only.
			jobOptionEvent = "101";
			showOperationsDialog("");
		}
	}

	private class OptionTwoButtonOnClickListener extends HandleSingleClickUtility {

		@Override
		public void onSingleClick(View view) {
			// Option two reports "102" through the heading-base dialog, which also collects a
			// reason.
			jobOptionEvent = "102";
			showHeadingBaseDialog("");
		}
	}

	private class OptionThreeButtonOnClickListener extends HandleSingleClickUtility {

		@Override
		public void onSingleClick(View view) {
			// Option three reports "103" through the other-reasons dialog.
			jobOptionEvent = "103";
			showOtherReasonsDialog("");
		}

	}
}
