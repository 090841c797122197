package com.talleren.operator;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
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

import java.util.ArrayList;

/**
 * The bookings an operator or business owner made for customers: a paged pull-to-refresh list
 * whose ended trips open their invoice and whose open bookings can be cancelled.
 */
@SuppressLint("InflateParams")
public class OperatorBookingHistoryFragment extends AbstractFragment {

	private PullToRefreshListView lvHistory;
	private TextView txtMessage;
	private ArrayList<TourDetailModel> bookings = new ArrayList<TourDetailModel>();
	private OperatorBookingHistoryListAdapter adapter;

	/** Offset of the next page, equal to the number of rows loaded before it. */
	private int start = 0;

	/** True while another page may be requested from scrolling. */
	private boolean loadMore = false;

	/** Counts list reloads, so a page asked for before the latest reload is dropped. */
	private int historyRequest = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_history, null);
		initView(view);
		callHistoryTask(true);
		return view;
	}

	private void initView(View view) {
		super.initUI(view);
		txtHeader.setText(getString(R.string.menu_operator_bookings));
		ibtnRefresh.setVisibility(View.GONE);
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		lvHistory = (PullToRefreshListView) view.findViewById(R.id.lv_history);
		adapter = new OperatorBookingHistoryListAdapter(getActivity(), bookings, new TripCancelDelegate());
		lvHistory.setAdapter(adapter);
		lvHistory.setOnItemClickListener(new BookingItemOnClickListener());
		lvHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reload(false);
			}
		});
		lvHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is asked for once the end of the loaded rows comes into view, and
				// only while the last page was full.
				if (loadMore && firstVisibleItem + 1 + visibleItemCount > bookings.size()) {
					loadMore = false;
					callHistoryTask(true);
				}
			}
		});
	}

	private void reload(boolean isProgressBarVisible) {
		start = 0;
		loadMore = false;
		historyRequest++;
		bookings.clear();
		adapter.notifyDataSetChanged();
		callHistoryTask(isProgressBarVisible);
	}

	private void callHistoryTask(boolean isProgressBarVisible) {
		ApiCallAsyncTask task = AsyncTaskForRequest.getCurrentHistoryApiTask(getActivity(),
				appPreferenceManager.getUserId(), start, new HistoryApiCallResult(historyRequest));
		task.setProgressBarVisible(isProgressBarVisible);
		task.execute(task);
	}

	private class HistoryApiCallResult implements ApiCallAsyncTaskDelegate {

		private final int request;

		HistoryApiCallResult(int request) {
			this.request = request;
		}

		@Override
		public void apiCallResult(String result) {
			if (getActivity() == null || request != historyRequest)
				return;
			lvHistory.onRefreshComplete();
			TourResponseModel tourResponseModel = responseParser.getTourResponseModel(result);
			if (tourResponseModel != null && tourResponseModel.getTourList() != null) {
				bookings.addAll(tourResponseModel.getTourList());
				start = bookings.size();
				loadMore = tourResponseModel.getTourList().size() >= 10;
				adapter.notifyDataSetChanged();
			}
			txtMessage.setText(R.string.no_data_available);
			txtMessage.setVisibility(bookings.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ended or cancelled trips with an invoice open it; an expired one or one without an invoice
	 * says so.
	 */
	private class BookingItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The pull-to-refresh header takes position 0.
			TourDetailModel booking = bookings.get(position - 1);
			String status = booking.getStatus();
			if (status.equalsIgnoreCase("expired")) {
				showDialog(getString(R.string.trip_expired));
			} else if (status.equalsIgnoreCase("ended") || status.toLowerCase().startsWith("cancelled")
					|| status.equalsIgnoreCase("passenger unavailable")) {
				if (booking.isInvoice()) {
					Bundle bundle = new Bundle();
					bundle.putString("tourId", booking.getTourId());
					bundle.putString("userTourId", booking.getUserTourId());
					bundle.putString("tripDateTime", booking.getDateTime());
					bundle.putDouble("S_LAT", booking.getSourceLatitude());
					bundle.putDouble("S_LNG", booking.getSourceLongitude());
					bundle.putDouble("D_LAT", booking.getDestinationLatitude());
					bundle.putDouble("D_LNG", booking.getDestinationLongitude());
					bundle.putString("trip_status", status);
					if (booking.isRental())
						goToActivity(getActivity(), RentalBookingHistoryInvoiceActivity.class, bundle);
					else if (booking.isAirportBooking())
						goToActivity(getActivity(), AirportPassengerInvoiceActivity.class, bundle);
					else
						goToActivity(getActivity(), BookingHistoryInvoiceActivity.class, bundle);
				} else {
					showDialog(getString(R.string.no_invoice_generated));
				}
			}
		}
	}

	/**
	 * Called by OperatorBookingHistoryListAdapter once the operator has confirmed the cancellation
	 * of the booking at the position.
	 */
	public interface CancelTripDelegate {
		void cancelTripDelegate(int position);
	}

	/**
	 * Sends the cancel request for the booking at the adapter's position.
	 */
	private class TripCancelDelegate implements CancelTripDelegate {

		@Override
		public void cancelTripDelegate(int position) {
			ApiCallAsyncTask task = AsyncTaskForRequest.getCancelTripPassengerApiTask(bookings.get(position).getTourId(),
					getActivity(), new CancelTripApiCallResult());
			task.execute(task);
		}
	}

	/**
	 * On success shows the server's message and reloads the list from the first page.
	 */
	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			if (getActivity() == null)
				return;
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if (messageModel != null && "SUCCESS".equalsIgnoreCase(messageModel.getType())) {
				showDialog(responseParser.getMessage(messageModel));
				reload(true);
			}
		}
	}

	private void showDialog(String msg) {
		CommonInfoDialog dialog = new CommonInfoDialog(getActivity(), getString(R.string.ok), msg, "",
				new CommunicationInterface() {
					@Override
					public void setCommunication(String actionTag) {
					}
				});
		dialog.show();
	}
}
