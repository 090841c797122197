/*
 * Shows the driver's past jobs in a pull-to-refresh list, loads them page by page from a history
 * API, and opens an invoice screen when an ended or cancelled job is tapped.
 * callJobHistoryAsyncTask requests a page starting at the offset in start, and
 * JobHistoryApiCallResult appends the returned tours to tourDetailModels and rebuilds the adapter,
 * which makes driverJobHistoryList that same list object. Pulling down resets start to 0, and
 * scrolling near the end moves start to the current list size. The adapter reaches back through
 * TripCancelDelegate to open a cancel dialog; its mileage and reason drive a cancel API call,
 * after which the list is reloaded from TourDetailModel's stored list and from the first page.
 */
package com.talleren.fragment.driver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.JobHistoryListAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceMultiple;
import com.talleren.dialogs.CancelTripDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.DriverInputMileageDialog;
import com.talleren.driver.AirportDriverInvoiceActivity;
import com.talleren.driver.JobHistoryInvoiceActivity;
import com.talleren.driver.RentalJobHistoryInvoiceActivity;
import com.talleren.model.MessageModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class JobHistoryListFragment extends AbstractFragment {
	private TextView txtMessage;
	private PullToRefreshListView lvMyHistory;
	/**
	 * After setAdapter runs with a non-null tourDetailModels, this points at that same list, so
	 * clearing or filling one changes the other.
	 */
	private List<TourDetailModel> driverJobHistoryList;
	private JobHistoryListAdapter driverJobHistoryAdapter;
	private ApiCallAsyncTask jobHistoryApiCallAsyncTask;
	private ArrayList<TourDetailModel> tourDetailModels;
	/**
	 * start is the offset sent with the next history request (0 for the first page). listPosition
	 * is the row scrolled back to after a later page arrives.
	 */
	private int start = 0, listPosition = 0;
	/**
	 * Stops the scroll listener from requesting another page while one is in flight, or after an
	 * empty answer.
	 */
	private boolean loadMore = false;
	private CancelTripDialog cancelTripDialog;
	private DriverInputMileageDialog driverInputMileageDialog;
	private Activity activity;
	private String mileageTripStatus;
	private ApiCallAsyncTask cancelTripApiCallAsyncTask;
	/**
	 * mileageValue and reasonId are stored by CancelTripDelegate just before
	 * callCancelTripWithReasonApi reads them.
	 */
	private String mileageValue;
	private String reasonId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached before initView, which reads it for the header text.
		activity = getActivity();
		View view = inflater.inflate(R.layout.fragment_my_history, null);
		initView(view);
		// Created after initView, so on first display the setAdapter call inside initView sees
		// null and falls back to an empty list.
		tourDetailModels = new ArrayList<TourDetailModel>();
		callJobHistoryAsyncTask();
		return view;
	}

	public void initView(View view) {
		super.initUI(view);
		txtHeader.setText(activity.getResources().getString(
				R.string.menu_job_history));
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		lvMyHistory = (PullToRefreshListView) view
				.findViewById(R.id.lv_history);
		lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());

				lvMyHistory
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

							@Override
							public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// A pull reloads from page one into a fresh list.
								// driverJobHistoryList keeps the old rows on screen until
								// setAdapter in the answer swaps them.
								start = 0;
								tourDetailModels = new ArrayList<TourDetailModel>();
								loadMore = true;
								callJobHistoryAsyncTask();
							}
						});

				lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// True when the last visible row is within one of the end. For example,
						// first 5 with 6 visible and 11 in total gives 12 > 11.
						if (((firstVisibleItem + 1) + visibleItemCount) > totalItemCount) {
							// load the next page once more than nine new items arrived
							if (tourDetailModels != null && loadMore
									&& ((tourDetailModels.size() - start) > 9)) {
								listPosition = (firstVisibleItem + 1);
								// With 10 rows loaded from start 0, 10 − 0 > 9 holds, so the next
								// request starts at 10. loadMore stays false until that answer
								// arrives.
								start = tourDetailModels.size();
								callJobHistoryAsyncTask();
								loadMore = false;
								
							}
						}
					}
				});

		driverJobHistoryList = new ArrayList<TourDetailModel>();
		setAdapter();
	}

	private void setAdapter() {
		// Shares tourDetailModels rather than copying it, and builds a fresh adapter each time,
		// which puts the list back at its top.
		driverJobHistoryList = tourDetailModels;
		if (driverJobHistoryList == null) {
			driverJobHistoryList = new ArrayList<TourDetailModel>();
		}
		driverJobHistoryAdapter = new JobHistoryListAdapter(getActivity(),
				driverJobHistoryList, new JobHistoryListFragment.TripCancelDelegate(),
				new PassUnavailableDelegate());
		lvMyHistory.setAdapter(driverJobHistoryAdapter);
	}

	public void callJobHistoryAsyncTask() {
		// An after-time of "0" clears TourDetailModel's history table before the fetch.
		String afterTime = appPreferenceManager.getAfterTime();
		if (afterTime.equalsIgnoreCase("0")) {
			TourDetailModel.clearHistoryTable();
		}
	// The progress bar is shown only when getTourDetailList returns null.
	boolean isProgressBarVisible = TourDetailModel.getTourDetailList() == null ? true : false;
		jobHistoryApiCallAsyncTask = AsyncTaskForRequest.getUserHistoryApiTask(
				getActivity(), start,
				new JobHistoryApiCallResult(), afterTime);
		jobHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
		jobHistoryApiCallAsyncTask.execute(jobHistoryApiCallAsyncTask);
	}

	private class JobHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// Stops the pull-to-refresh spinner whatever the answer holds.
			lvMyHistory.onRefreshComplete();
			responseParser.setToShowErrorDailog(false);
			// txtMessage is handed to the parser as the error target only while no rows are shown;
			// once the list has rows, null is passed instead.
			responseParser
					.setTxtErrorMsg(driverJobHistoryList.size() > 0 ? null
							: txtMessage);
			TourResponseModel tourResponseModel = responseParser
					.getTourResponseModel(result);
			if (tourResponseModel != null
					&& tourResponseModel.getTourList() != null
					&& tourResponseModel.getTourList().size() != 0) {
				if (tourDetailModels != null) {
					// The first page starts the list anew, as after a cancel or a new-job reload.
					if (start == 0) {
						tourDetailModels.clear();
					}
					tourDetailModels.addAll(tourResponseModel.getTourList());
				}
				// Rebuilding here points driverJobHistoryList at tourDetailModels again, which
				// picks up the fresh list made by a pull refresh.
				setAdapter();
				if (start > 0) {
					// Returns to the row where the next page was requested, since the new adapter
					// starts at the top.
					lvMyHistory.getRefreshableView().setSelection(listPosition);
				}
				txtMessage.setVisibility(View.GONE);

				loadMore = true;
			} else {
				// An empty or failed page ends paging until a pull refresh sets loadMore again.
				loadMore = false;
				if (driverJobHistoryList.isEmpty()) {
					txtMessage.setText(R.string.no_data_available);
					txtMessage.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Hands a whole response to a background task, which stores its tours, reloads the list and
	 * saves the answer's after-time.
	 */
	private void saveJobHistoryDataIntoDB(TourResponseModel tourResponseModel) {
		SaveJobHistoryIntoDbAsyncTask saveNotificationIntoDbAsyncTask = new SaveJobHistoryIntoDbAsyncTask(
				tourResponseModel);
		saveNotificationIntoDbAsyncTask.execute(saveNotificationIntoDbAsyncTask);
	}

	/**
	 * Shows a non-cancelable progress dialog, inserts each tour off the UI thread, then copies
	 * TourDetailModel's stored list into driverJobHistoryList and saves the response's after-time
	 * for the next request. Each of the three steps is skipped when getActivity returns null.
	 */
	private class SaveJobHistoryIntoDbAsyncTask extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private TourResponseModel tourResponseModel;

		public SaveJobHistoryIntoDbAsyncTask(
				TourResponseModel tourResponseModel) {
			this.tourResponseModel = tourResponseModel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (getActivity() != null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getActivity().getResources()
						.getString(R.string.saving_history_into_db));
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (getActivity() != null) {
				for (TourDetailModel tourDetailModel : tourResponseModel
						.getTourList()) {
					TourDetailModel.insertTourHistoryData(tourDetailModel);
				}
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() != null) {
				progressDialog.dismiss();
				// Replaces the contents in place with clear and addAll, so the existing adapter
				// only needs notifyDataSetChanged.
				ArrayList<TourDetailModel> tourDetailModels = TourDetailModel
						.getTourDetailList();
				if (tourDetailModels != null) {
					driverJobHistoryList.clear();
					driverJobHistoryList.addAll(tourDetailModels);
					driverJobHistoryAdapter.notifyDataSetChanged();
				}
				appPreferenceManager.setAfterTime(tourResponseModel
						.getAfterTime());
				super.onPostExecute(result);
			}
		}

		/**
		 * Execute Async on the thread pool executor where available.
		 * 
		 * @param asyncTask
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void execute(AsyncTask<Void, Void, Void> asyncTask) {
			// Up to API 12 plain execute is used. On later versions execute runs tasks one at a
			// time, so the thread pool lets this task run alongside others.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
				asyncTask.execute();
			else
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	public class BookingHistoryItemOnClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Click positions here run one ahead of driverJobHistoryList indices, so a tap
			// reported at position 1 opens item 0.
			position = position - 1;
			String tripStatus = driverJobHistoryList.get(position).getStatus();
			boolean isInvoice = driverJobHistoryList.get(position).isInvoice();
			// Charges must parse as a number: a null string throws NullPointerException and a
			// non-numeric one throws NumberFormatException.
			double charges = Double.parseDouble(driverJobHistoryList.get(
					position).getCharges());
			// A driver-cancelled trip with no invoice, or with charges of 0 or less, gets only the
			// no-invoice message. For example, invoice true with charges "0" still ends here.
			if ((!isInvoice || charges <= 0)
					&& tripStatus
							.equalsIgnoreCase("cancelled by driver")) {
				showDialog(
						activity.getResources().getString(
								R.string.no_invoice_generated), "", false);
			} else {
				// Only these four statuses, matched ignoring case, lead anywhere; a tap on a job
				// with any other status does nothing.
				if (tripStatus.equalsIgnoreCase("ended")
						|| tripStatus
								.equalsIgnoreCase("cancelled by driver")
						|| tripStatus
								.equalsIgnoreCase("cancelled by passenger")
						|| tripStatus
								.equalsIgnoreCase("passenger unavailable")) {
					if (driverJobHistoryList.get(position).isInvoice()) {
						// Collects the tour ids, trip time, both coordinate pairs, passenger name
						// and status for the invoice screen.
						Bundle data = new Bundle();
						data.putString("tourId",
								driverJobHistoryList.get(position).getTourId());
						data.putString("userTourId",
								driverJobHistoryList.get(position)
										.getUserTourId());
						data.putString("tripDateTime",
								driverJobHistoryList.get(position)
										.getDateTime());
						data.putDouble("S_LAT",
								driverJobHistoryList.get(position)
										.getSourceLatitude());
						data.putDouble("S_LNG",
								driverJobHistoryList.get(position)
										.getSourceLongitude());
						data.putDouble(
								"D_LAT",
								driverJobHistoryList.get(position)
										.getDestinationLatitude());
						data.putDouble(
								"D_LNG",
								driverJobHistoryList.get(position)
										.getDestinationLongitude());
						data.putString("PASSENGER_FIRST_NAME",
								driverJobHistoryList.get(position)
										.getFirstName());
						data.putString("PASSENGER_LAST_NAME",
								driverJobHistoryList.get(position)
										.getLastName());
						data.putString("trip_status", tripStatus);
						Logger.debug("User trip id"
								+ driverJobHistoryList.get(position)
										.getUserTourId());
						// Rental is checked before airport, so a job flagged as both opens the
						// rental invoice. The cast requires the host activity to be a
						// SlidingFragmentActivity.
						if (driverJobHistoryList.get(position).isRental()) {
							((SlidingFragmentActivity) getActivity())
									.goToActivity(getActivity(),
											RentalJobHistoryInvoiceActivity.class,
											data);
						} else if (driverJobHistoryList.get(position)
								.isAirportBooking()) {
							((SlidingFragmentActivity) getActivity())
									.goToActivity(getActivity(),
											AirportDriverInvoiceActivity.class,
											data);
						} else {
							((SlidingFragmentActivity) getActivity())
									.goToActivity(getActivity(),
											JobHistoryInvoiceActivity.class,
											data);
						}

					} else {
						showDialog(
								activity.getResources().getString(
										R.string.no_invoice_generated), "",
								false);
					}
				}
			}

		}
	}

	private void showDialog(String message, String okButtonTitle,
			boolean isClosePreviousScreen) {

		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(
				getActivity(), getActivity().getResources().getString(
						R.string.ok), message, okButtonTitle,
				new DialogDelegate());
		commonInfoDialog.show();
		// Cancelable is set after show. Every caller here passes false, which makes the dialog
		// non-cancelable.
		commonInfoDialog.setCancelable(isClosePreviousScreen);
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String result) {

		}

	}

	private void showCancelTripDialog(int position) {
		// Opens only for jobs with a non-empty status, which is handed to the dialog.
		String status = driverJobHistoryList.get(position).getStatus();
		if (!TextUtils.isEmpty(status)) {
			cancelTripDialog = new CancelTripDialog(activity, status, false,
					new CancelTripDelegate(position));
			cancelTripDialog.setCancelable(false);
			cancelTripDialog.show();
		}
	}

	/**
	 * Carries the tapped row's position into the dialog callback. Only a "mileage" action with
	 * both a reason and a mileage value starts the cancel call; any other answer is ignored.
	 */
	public class CancelTripDelegate implements CommunicationInterfaceMultiple {

		int position;

		public CancelTripDelegate(int position) {
			this.position = position;
		}

		@Override
		public void setCommunication(String mileage, String actionType,
				String reason, String optionTwo) {
			if (actionType.equalsIgnoreCase("mileage")) {
				if (!TextUtils.isEmpty(reason)) {
					if (!TextUtils.isEmpty(mileage)) {
						mileageValue = mileage;
						reasonId = reason;
						callCancelTripWithReasonApi(position);
					}
				}
			}
		}
	}

	private void callCancelTripWithReasonApi(int position) {
		// Proceeds only when the row has a tour id, and sends the stored mileageValue and reasonId
		// with it.
		if (driverJobHistoryList != null
				&& !TextUtils.isEmpty(driverJobHistoryList.get(position)
						.getTourId())) {
			ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
					.getDriverCancelTripWithReasonApiAsyncTask(getActivity(),
							driverJobHistoryList.get(position).getTourId(),
							mileageValue, reasonId, new CancelTripApiCallResult(
									position));
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}

	}

	/**
	 * Handles the cancel answer with the error dialog turned on. A SUCCESS type closes the cancel
	 * dialog and deletes the job by tour id. Any answer with a non-null type then copies the
	 * stored list into view, resets start to 0 and requests page one again.
	 */
	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
		int position;

		public CancelTripApiCallResult(int position) {
			this.position = position;
		}

		@Override
		public void apiCallResult(String result) {
			responseParser.setToShowErrorDailog(true);
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if (messageModel != null && messageModel.getType() != null) {
			
				if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {

					if (cancelTripDialog != null) {
						cancelTripDialog.hideKeyboard();
						cancelTripDialog.dismiss();
					}

					HashMap<String, String> eventValues = new HashMap<String, String>();
					// The event fields are read before the list is refilled, while position still
					// points at the cancelled job.
					eventValues.put("trip_id",
							driverJobHistoryList.get(position).getUserTourId());
					eventValues.put(
							"passenger_name",
							driverJobHistoryList.get(position).getFirstName()
									+ " "
									+ driverJobHistoryList.get(position)
											.getLastName());
					eventValues.put(
							"pickup",
							driverJobHistoryList.get(position)
									.getSourceAddress());
					eventValues.put(
							"destination",
							driverJobHistoryList.get(position)
									.getDestinationAddress());


					// Deleting and then reloading the stored list removes the cancelled row from
					// view before the fresh request returns.
					TourDetailModel.deleteJobDetail(driverJobHistoryList.get(
							position).getTourId());
					ArrayList<TourDetailModel> tourDetailModels = TourDetailModel
							.getTourDetailList();
					if (tourDetailModels != null) {
						driverJobHistoryList.clear();
						driverJobHistoryList.addAll(tourDetailModels);
						driverJobHistoryAdapter.notifyDataSetChanged();
					}
					
				}
				ArrayList<TourDetailModel> tourDetailModels = TourDetailModel
						.getTourDetailList();
				if (tourDetailModels != null) {
					driverJobHistoryList.clear();
					driverJobHistoryList.addAll(tourDetailModels);
					driverJobHistoryAdapter.notifyDataSetChanged();
				}
				// Resetting start makes the next history answer clear tourDetailModels instead of
				// appending to it.
				start = 0;
				callJobHistoryAsyncTask();
				responseParser.showSuccessMsg(result);
			}
		}
	}

	/**
	 * Passed to JobHistoryListAdapter so a row can open the cancel dialog. The position it
	 * receives must index driverJobHistoryList.
	 */
	private class TripCancelDelegate implements
			DriverCancelTripDelegate {
		@Override
		public void cancelTripDelegate(int position) {
			showCancelTripDialog(position);
		}
	}

	/**
	 * Only records the passenger-unavailable status in mileageTripStatus; it opens no dialog and
	 * sends no request.
	 */
	private class PassUnavailableDelegate implements
			PassengerUnavailableDelegate {
		@Override
		public void passengerUnavailableDelegate(int position) {
			mileageTripStatus = "passenger unavailable";

		}
	}

	// Delegate to cancel trip
	public interface DriverCancelTripDelegate {
		/**
		 * Implemented by TripCancelDelegate. The position is an index into driverJobHistoryList.
		 */
		public void cancelTripDelegate(int position);
	}

	// Delegate to pass passenger unavailable status
	public interface PassengerUnavailableDelegate {
		/**
		 * Implemented by PassUnavailableDelegate, which ignores the position.
		 */
		public void passengerUnavailableDelegate(int position);
	}
}
