/*
 * Shows the passenger's past bookings in a pull-to-refresh list, fetching them page by page from
 * the server and opening an invoice screen or a notice when a row is tapped. onCreateView builds
 * the list and requests the first page; each result is appended to tourDetailModels, which then
 * becomes the adapter's backing list, and scrolling near the end requests the next page using
 * start as the offset. Pulling down resets the offset and the accumulated list and fetches again.
 * Cancelling a trip from a row calls the cancel API, broadcasts the cancellation, then clears the
 * list and reloads from offset zero.
 */
package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.BookingHistoryListAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.AirportPassengerInvoiceActivity;
import com.talleren.passenger.BookingHistoryInvoiceActivity;
import com.talleren.passenger.RentalBookingHistoryInvoiceActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for showing the passenger's booking history
 */
@SuppressLint("InflateParams")
public class BookingHistoryListFragment extends AbstractFragment {

	/** The pull-to-refresh booking history list. */
	private PullToRefreshListView lvMyHistory;

	/** The booking history list adapter. */
	private BookingHistoryListAdapter passengerBookingHistoryAdapter;

	/** The no data fetched message. */
	private TextView txtMessage;

	/**
	 * List the adapter reads from; after setAdapter or a fetched page it is the same object as
	 * tourDetailModels, so clearing one clears the other.
	 */
	private List<TourDetailModel> passengerBookingHistoryList;

	/**
	 * Pages accumulated since the last refresh; its size minus start is the size of the last page
	 * received.
	 */
	private ArrayList<TourDetailModel> tourDetailModels;

	private ApiCallAsyncTask bookingHistoryApiCallAsyncTask;

	private ApiCallAsyncTask cancelTripApiCallAsyncTask;

	/**
	 * Offset sent with the history request: 0 for the first page, otherwise the count of rows
	 * already loaded.
	 */
	private int start = 0;

	/**
	 * Row to scroll back to after a later page rebuilds the adapter, so the list does not jump to
	 * the top.
	 */
	private int listPosition = 0;

	/**
	 * Gate that allows one next-page request at a time; cleared when a request starts or a page
	 * comes back empty, set again when a page arrives.
	 */
	private boolean loadMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_history, null);
		initView(view);
		setHeaderTypeface();
		// The progress bar is shown only when nothing is loaded yet; initView has already created
		// the list through setAdapter, so it is never null here.
		callBookingHistoryTask(passengerBookingHistoryList.size() <= 0);
		return view;
	}

	/**
	 * To init the view
	 * 
	 * @param view
	 *            The view object
	 */
	public void initView(View view) {
		super.initUI(view);
		txtHeader.setText(getResources().getString(R.string.header_my_booking_history));
		txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
		lvMyHistory = (PullToRefreshListView) view.findViewById(R.id.lv_history);
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());

		lvMyHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull resets paging and starts a fresh accumulation list; no progress bar is
				// shown because the pull-to-refresh header already indicates loading.
				start = 0;
				tourDetailModels = new ArrayList<TourDetailModel>();
				loadMore = true;
				callBookingHistoryTask(false);

			}
		});
		ibtnRefresh.setVisibility(View.GONE);
		// Must exist before the scroll listener or setAdapter read its size.
		tourDetailModels = new ArrayList<TourDetailModel>();

		lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Load the next page once the end of the loaded list comes into view
				if (firstVisibleItem + 1 + visibleItemCount > tourDetailModels.size()) {
					// Asks for more only if the last page was full (more than 9 new rows).
					// Example: start 0 and 10 rows loaded gives 10 > 9, so start becomes 10 and
					// the next page is requested; if that page brings 7 rows, 17 - 10 = 7 and no
					// further request is made.
					if (null != tourDetailModels && loadMore && (tourDetailModels.size() - start) > 9) {
						listPosition = firstVisibleItem + 1;
						start = tourDetailModels.size();
						callBookingHistoryTask(true);
						loadMore = false;
					}
				}
			}
		});

		setAdapter();
	}

	private void setAdapter() {

		// A new adapter is built on every call, so each new page replaces the adapter rather than
		// only notifying it.
		passengerBookingHistoryList = tourDetailModels;
		if (null == passengerBookingHistoryList) {
			passengerBookingHistoryList = new ArrayList<TourDetailModel>();
		}
		passengerBookingHistoryAdapter = new BookingHistoryListAdapter(getActivity(), passengerBookingHistoryList,
				new TripCancelDelegate());
		lvMyHistory.setAdapter(passengerBookingHistoryAdapter);
		passengerBookingHistoryAdapter.notifyDataSetChanged();

	}

	/**
	 * To call the async Task of Booking history list to fetch the list of the booking
	 * and show them using List View
	 * 
	 * @param isProgressBarVisible
	 *            true if progress bar would be shown
	 */
	public void callBookingHistoryTask(boolean isProgressBarVisible) {

		// An after-time of "0" means a full reload, so the local history table is emptied first.
		String afterTime = appPreferenceManager.getAfterTime();
		if (afterTime.equalsIgnoreCase("0")) {
			TourDetailModel.clearHistoryTable();
		}

		bookingHistoryApiCallAsyncTask = AsyncTaskForRequest.getUserHistoryApiTask(getActivity(), start,
				new BookingHistoryApiCallResult(), afterTime);

		// Shows the progress bar only when the caller asked for one.
		bookingHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
		bookingHistoryApiCallAsyncTask.execute(bookingHistoryApiCallAsyncTask);
	}

	private void saveBookingHistoryDataIntoDB(TourResponseModel tourResponseModel) {
		SaveBookingHistoryIntoDbAsyncTask saveNotificationIntoDbAsyncTask = new SaveBookingHistoryIntoDbAsyncTask(
				tourResponseModel);
		saveNotificationIntoDbAsyncTask.execute(saveNotificationIntoDbAsyncTask);
	}

	/**
	 * Class that receives the result from the Booking History Api Call
	 */
	private class BookingHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {

			lvMyHistory.onRefreshComplete();

			// Errors are never shown as a dialog; they go to txtMessage only while no rows are
			// displayed, otherwise they are dropped so existing rows stay visible.
			responseParser.setToShowErrorDailog(false);
			responseParser
					.setTxtErrorMsg((passengerBookingHistoryList != null && passengerBookingHistoryList.size() > 0) ? null
							: txtMessage);

			TourResponseModel tourResponseModel = responseParser.getTourResponseModel(result);

			if (tourResponseModel != null && tourResponseModel.getTourList() != null
					&& tourResponseModel.getTourList().size() != 0) {

				txtMessage.setVisibility(View.GONE);
				// Appending keeps earlier pages; after a refresh this list is new, so only the
				// fresh results remain.
				if (tourDetailModels != null) {
					tourDetailModels.addAll(tourResponseModel.getTourList());
					passengerBookingHistoryList = tourDetailModels;
				}

				setAdapter();
				// Only a later page restores the scroll position; the first page starts at the
				// top.
				if (start > 0) {
					lvMyHistory.getRefreshableView().setSelection(listPosition);
				}

				loadMore = true;

			} else {
				// An empty or failed response stops further paging until a refresh or cancel sets
				// loadMore again.
				loadMore = false;
				if (passengerBookingHistoryList == null || passengerBookingHistoryList.isEmpty()) {
					txtMessage.setText(com.talleren.R.string.no_data_available);
					txtMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * This On click listener is used for the booking history list click
	 */
	public class BookingHistoryItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is one higher than the list index, so row 1 maps to element 0.
			position = position - 1;
			String tripStatus = passengerBookingHistoryList.get(position).getStatus();

			boolean isInvoice = passengerBookingHistoryList.get(position).isInvoice();
			double charges = Double.parseDouble(passengerBookingHistoryList.get(position).getCharges());

			// An expired trip always shows the expired notice. A trip cancelled by the driver
			// reaches the invoice branch only when it has an invoice with charges above zero; for
			// example invoice true with charges 0 falls through to the driver-cancelled notice.
			// Any other status enters the branch below.
			if (tripStatus.equalsIgnoreCase("expired"))
				showDialog(getActivity().getResources().getString(R.string.trip_expired), "", false);
			else if ((isInvoice && !(charges <= 0)) || !tripStatus.equalsIgnoreCase("cancelled by driver")) {
				// Only finished or cancelled trips can open an invoice; with no invoice a notice
				// says none was generated.
				if (tripStatus.equalsIgnoreCase("ended") || tripStatus.equalsIgnoreCase("cancelled by driver")
						|| tripStatus.equalsIgnoreCase("cancelled by passenger")
						|| tripStatus.equalsIgnoreCase("passenger unavailable")) {

					if (passengerBookingHistoryList.get(position).isInvoice()) {
						Bundle bundle = new Bundle();
						bundle.putString("tourId", passengerBookingHistoryList.get(position).getTourId());
						bundle.putString("userTourId", passengerBookingHistoryList.get(position).getUserTourId());
						bundle.putString("tripDateTime", passengerBookingHistoryList.get(position).getDateTime());
						bundle.putDouble("S_LAT", passengerBookingHistoryList.get(position).getSourceLatitude());
						bundle.putDouble("S_LNG", passengerBookingHistoryList.get(position).getSourceLongitude());
						bundle.putDouble("D_LAT", passengerBookingHistoryList.get(position).getDestinationLatitude());
						bundle.putDouble("D_LNG", passengerBookingHistoryList.get(position).getDestinationLongitude());
						bundle.putString("trip_status", tripStatus);
						Logger.debug("User trip id" + passengerBookingHistoryList.get(position).getUserTourId());

						// Rental bookings are checked before airport bookings, so a booking
						// flagged as both opens the rental invoice.
						if ((passengerBookingHistoryList.get(position)).isRental()) {
							((SlidingFragmentActivity) getActivity()).goToActivity(getActivity(),
									RentalBookingHistoryInvoiceActivity.class, bundle);
						} else if ((passengerBookingHistoryList.get(position)).isAirportBooking()) {
							((SlidingFragmentActivity) getActivity()).goToActivity(getActivity(),
									AirportPassengerInvoiceActivity.class, bundle);
						} else {
							((SlidingFragmentActivity) getActivity()).goToActivity(getActivity(),
									BookingHistoryInvoiceActivity.class, bundle);
						}

					} else {
						showDialog(getActivity().getResources().getString(R.string.no_invoice_generated), "", false);
					}

				}
			} else
				showDialog(getActivity().getResources().getString(R.string.driver_canceled), "", false);
		}

	}

	public interface CancelTripDelegate {

		/**
		 * Cancel trip delegate.
		 * 
		 * @param position
		 *            the position
		 */
		void cancelTripDelegate(int position);
	}

	/**
	 * Handed to the adapter so a row can request cancellation by its index in
	 * passengerBookingHistoryList.
	 */
	private class TripCancelDelegate implements CancelTripDelegate {

		@Override
		public void cancelTripDelegate(int position) {

			cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(passengerBookingHistoryList
					.get(position).getTourId(), getActivity(), new CancelTripApiCallResult(position));
			cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
		}

	}

	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

		/**
		 * Row index captured when cancellation was requested; it is read before the list is
		 * cleared below.
		 */
		int position;

		public CancelTripApiCallResult(int position) {
			this.position = position;
		}

		@Override
		public void apiCallResult(String result) {

			MessageModel messageModel = responseParser.getSuccessModel(result);
			// Anything other than a SUCCESS type, including a null model, leaves the list
			// unchanged and shows nothing.
			if (messageModel != null && messageModel.getType() != null
					&& messageModel.getType().equalsIgnoreCase("SUCCESS")) {

				HashMap<String, String> trackingData = new HashMap<String, String>();
				trackingData.put("trip_id", passengerBookingHistoryList.get(position).getUserTourId());
				trackingData.put("passenger_name", appPreferenceManager.getFirstName() + " "
						+ appPreferenceManager.getLastName());

				// The driver is notified only when the server message does not contain "sorry" or
				// "Sorry", although the list is still reloaded below.
				if (!responseParser.getMessage(messageModel).contains("sorry")
						&& !responseParser.getMessage(messageModel).contains("Sorry")) {

					// Sending Broadcast to Driver
					Intent intent = new Intent();
					intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
					DriverLocationModel driverLocationModel = new DriverLocationModel();
					// The broadcast carries -1 for every coordinate and the status "cancelled by
					// passenger", serialised to JSON with Gson.
					driverLocationModel.setLatitude(-1);
					driverLocationModel.setLongitude(-1);
					driverLocationModel.setSlatitude(-1);
					driverLocationModel.setSlongitude(-1);
					driverLocationModel.setStatus("cancelled by passenger");
					intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
					getActivity().sendBroadcast(intent);
				}

				showDialog(responseParser.getMessage(messageModel), "", true);

				// Clearing the shared list and resetting paging makes the reload below start again
				// from offset zero.
				if (!passengerBookingHistoryList.isEmpty()) {
					passengerBookingHistoryList.clear();
					passengerBookingHistoryAdapter.notifyDataSetChanged();
					start = 0;
					loadMore = true;
				}

				// Reloads with a progress bar even when the list was already empty.
				callBookingHistoryTask(true);
			}
		}

	}

	/**
	 * Writes one response's tours into the local history table off the main thread, then replaces
	 * the shown rows with the whole table and stores the response's after-time for the next
	 * request.
	 */
	private class SaveBookingHistoryIntoDbAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The progress dialog
		 */
		private ProgressDialog progressDialog;

		private TourResponseModel tourResponseModel;

		public SaveBookingHistoryIntoDbAsyncTask(TourResponseModel tourResponseModel) {
			this.tourResponseModel = tourResponseModel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The modal dialog is created only while attached to an activity and cannot be
			// dismissed by the user.
			if (getActivity() != null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getActivity().getResources().getString(R.string.saving_history_into_db));
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (getActivity() != null) {

				// The inserts run at background thread priority, one row per tour; nothing is
				// written if the fragment is already detached.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				for (TourDetailModel details : tourResponseModel.getTourList()) {
					TourDetailModel.insertTourHistoryData(details);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (getActivity() != null) {
				progressDialog.dismiss();

				// Rows are reloaded from the table, so the display holds every stored booking, not
				// only this response.
				ArrayList<TourDetailModel> tourDetailModels = TourDetailModel.getTourDetailList();

				if (tourDetailModels != null) {
					passengerBookingHistoryList.clear();
					passengerBookingHistoryList.addAll(tourDetailModels);
					passengerBookingHistoryAdapter.notifyDataSetChanged();
				}

				// The stored after-time is passed to the next history request by
				// callBookingHistoryTask.
				appPreferenceManager.setAfterTime(tourResponseModel.getAfterTime());

				super.onPostExecute(result);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void execute(AsyncTask<Void, Void, Void> saveBookingHistoryIntoDbAsyncTask) {
			// On API level 12 and below the task uses plain execute(); above that it runs on the
			// shared thread pool so it is not queued behind other tasks on the default serial
			// executor.
			if (Build.VERSION.SDK_INT <= 12)
				saveBookingHistoryIntoDbAsyncTask.execute();
			else
				saveBookingHistoryIntoDbAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Callback for the info dialog; it ignores the message it receives.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String msg) {
		}
	}

	private void showDialog(String msg, String title, boolean isCancelable) {

		CommonInfoDialog dialog = new CommonInfoDialog(getActivity(), getActivity().getResources().getString(R.string.ok), msg, title,
				new DialogDelegate());
		dialog.show();
		// Cancelability is applied after the dialog is shown.
		dialog.setCancelable(isCancelable);
	}
}
