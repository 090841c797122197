/*
 * Loads the driver's upcoming jobs into a pull-to-refresh list, one page at a time. Fetched tours
 * build up in tourDetailModels; start holds the offset of the latest request, and loadMore blocks
 * another page request until a reply arrives. Pull-to-refresh and refreshList reset both and fetch
 * again from offset 0. Scrolling to the end asks for the next page when the last page added ten or
 * more rows. Each reply appends its tours and rebuilds the adapter, and an empty first page shows
 * a no-data message.
 */
package com.talleren.fragment.driver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.BookingHistoryListAdapter;
import com.talleren.adapter.UpcomingJobsListAdapter;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragment;

import java.util.ArrayList;
import java.util.List;

public class UpcomingJobsFragment extends AbstractFragment {

	/**
	 * start is the offset sent with the next request; listPosition records the row shown when a
	 * page was requested.
	 */
	private int start = 0, listPosition;
	private boolean loadMore = true;
	private BookingHistoryListAdapter passengerBookingHistoryAdapter;
	private ApiCallAsyncTask bookingHistoryApiCallAsyncTask;
	private PullToRefreshListView lvMyHistory;
	private ArrayList<TourDetailModel> tourDetailModels;
	private List<TourDetailModel> bookingHistoryList;
	private ApiCallAsyncTask cancelTripApiCallAsyncTask;
	private TextView txtMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_history, null);

		initView(view);
		tourDetailModels = new ArrayList<>();
		start = 0;
		loadMore = true;
		setHeaderTypeface();
		// initView ran setAdapter while tourDetailModels was still null, so the adapter got a
		// fresh empty list; on first creation its size is 0 and the progress bar is shown.
		callBookingHistoryTask(bookingHistoryList.size() <= 0);

		return view;
	}

	public void initView(View view) {
		super.initUI(view);
		txtHeader.setText(getResources().getString(R.string.upcoming_jobs));
		lvMyHistory = (PullToRefreshListView) view
				.findViewById(R.id.lv_history);

		txtMessage = (TextView) view.findViewById(R.id.txt_msg);

		lvMyHistory
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Pull-to-refresh resets paging and fetches again without the progress
						// bar; the puller's own indicator shows instead.
						tourDetailModels = new ArrayList<>();

						loadMore = true;
						start = 0;
						callBookingHistoryTask(false);
					}

				});

		ibtnRefresh.setVisibility(View.GONE);

		lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Adding 1 to the first index and comparing with more than the total is the same
				// as first + visible >= total. Example: first 5, visible 5, total 10 gives 6 + 5 =
				// 11 > 10, so the last row is on screen.
				int lastInScreen = firstVisibleItem
						+ 1/* as index start from 0 */;
				if (lastInScreen + visibleItemCount > (totalItemCount)) {

					if (tourDetailModels != null && loadMore) {
						// size minus start counts the rows the last page returned. Example: after
						// the first page start is 0 and size is 10, so 10 > 9 and the next request
						// uses start 10; a page of 9 or fewer stops paging.
						if ((tourDetailModels.size() - start) > 9) {

							listPosition = lastInScreen;
							start = tourDetailModels.size();

							callBookingHistoryTask(false);
							// Cleared so further scroll events cannot send the same page again;
							// the reply sets it back to true only when it brings rows.
							loadMore = false;
						}
					}
				}
			}
		});

		bookingHistoryList = new ArrayList<TourDetailModel>();
		setAdapter();
	}

	private void setAdapter() {

		// The adapter is built directly over tourDetailModels, so rows appended by a reply appear
		// once it is rebuilt; null falls back to an empty list.
		bookingHistoryList = tourDetailModels;
		if (bookingHistoryList == null) {
			bookingHistoryList = new ArrayList<TourDetailModel>();
		}
		UpcomingJobsListAdapter upcomingJobsListAdapter = new UpcomingJobsListAdapter(
				getActivity(), bookingHistoryList);
		lvMyHistory.setAdapter(upcomingJobsListAdapter);
	}

	public void callBookingHistoryTask(boolean isProgressBarVisible) {

        // clear the stored history when the after-time is "0"
        String beforeTime = appPreferenceManager.getAfterTime();

        if(beforeTime.equalsIgnoreCase("0"))
        {
            TourDetailModel.clearHistoryTable();
        }

		// The request uses the current start as its page offset.
		bookingHistoryApiCallAsyncTask = AsyncTaskForRequest
				.getUpcomingJobsApiCallAsyncTask(getActivity(), start, new BookingHistoryApiCallResult());
		bookingHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
		bookingHistoryApiCallAsyncTask.execute(bookingHistoryApiCallAsyncTask);

	}

	private class BookingHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String responseString) {
			// The pull indicator is stopped first, whatever the reply holds.
			lvMyHistory.onRefreshComplete();
			// The parser shows no error dialog; its error text goes into txtMessage only while the
			// list is empty, so an error on a later page leaves a filled list untouched.
			responseParser.setToShowErrorDailog(false);
			TextView errorView = null;
			if (bookingHistoryList == null || bookingHistoryList.size() <= 0) {
				errorView = txtMessage;
			}
			responseParser.setTxtErrorMsg(errorView);
			TourResponseModel tourResponseModel = responseParser.getTourResponseModel(responseString);
			txtMessage.setVisibility(View.GONE);

			if (tourResponseModel != null
					&& tourResponseModel.getTourList() != null
					&& tourResponseModel.getTourList().size() != 0) {
				txtMessage.setVisibility(View.GONE);
				if (tourDetailModels != null) {
					tourDetailModels.addAll(tourResponseModel.getTourList());
				}
				setAdapter();
				loadMore = true;

			} else {
				// An empty reply on the first page clears both lists, parses again with txtMessage
				// as the error target, rebuilds the empty adapter and then shows the no-data text.
				if (start == 0) {
					bookingHistoryList = new ArrayList<TourDetailModel>();
					tourDetailModels = new ArrayList<TourDetailModel>();
					txtMessage.setVisibility(View.VISIBLE);
					errorView = null;
					if (bookingHistoryList == null || bookingHistoryList.size() <= 0) {
						errorView = txtMessage;
					}
					responseParser.setTxtErrorMsg(errorView);
					tourResponseModel = responseParser.getTourResponseModel(responseString);
					setAdapter();
					txtMessage.setText(R.string.no_data_available);
					txtMessage.setVisibility(View.VISIBLE);
				}
				// Any empty reply stops paging until a refresh sets loadMore back to true.
				loadMore = false;
			}

		}
	}

	private void showDialog(String strMsg, String strTitle, boolean cancelable) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(
				getActivity(), getActivity().getResources().getString(R.string.ok), strMsg, strTitle, new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(cancelable);
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {

		}

	}

	public void refreshList() {

		start = 0;
		loadMore = true;
		tourDetailModels = new ArrayList<TourDetailModel>();
		// Unlike pull-to-refresh, this reload shows the progress bar.
		callBookingHistoryTask(true);
	}

}
