/*
 * Shows the passenger's upcoming bookings in a pull-to-refresh list, loads them from the server
 * one page at a time, and lets the passenger open an invoice or cancel a trip. onResume and
 * pull-to-refresh reset the paging state and call callBookingHistoryTask.
 * BookingHistoryApiCallResult appends each returned page to tourDetailModels and rebuilds the
 * adapter through setAdapter, which makes bookingHistoryList refer to that same list. Scrolling
 * near the end asks for the next page with start set to the rows already loaded, and loadMore
 * blocks further scroll requests until a non-empty page comes back. Item taps and the adapter's
 * cancel callback both index into bookingHistoryList.
 */
package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.AdvanceBookingListAdapter;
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
import com.talleren.passenger.BookingHistoryInvoiceActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class MyAdvanceBookingListFragment extends AbstractFragment {

    /**
     * The list the adapter shows and the click and cancel handlers index into; after setAdapter it
     * is the same object as tourDetailModels, or a new empty list while that is null.
     */
    private List<TourDetailModel> bookingHistoryList;
    private PullToRefreshListView lvMyHistory;
    private BookingHistoryListAdapter passengerBookingHistoryAdapter;
    private TextView txtMessage;
    private ApiCallAsyncTask bookingHistoryApiCallAsyncTask;
    /**
     * Offset sent with each page request: 0 for a fresh list, otherwise the number of rows already
     * loaded.
     */
    private int start = 0;
    /**
     * Cleared when the scroll listener requests a page or a response brings no rows; set again by
     * a non-empty response or by onResume.
     */
    private boolean loadMore = true;
    /**
     * Rows collected across all pages loaded since the last reset; replaced by a new empty list on
     * every reset.
     */
    private ArrayList<TourDetailModel> tourDetailModels;
    private ApiCallAsyncTask cancelTripApiCallAsyncTask;
    /**
     * Row that setAdapter scrolls back to after it builds a new adapter, so appending a page does
     * not jump the list to the top.
     */
    private int listPosition;


    /**
     * Callback handed to AdvanceBookingListAdapter; position is used directly as an index into
     * bookingHistoryList.
     */
    public interface CancelTripDelegate {
        void cancelTripDelegate(int position);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advance_job_list, null);
        initView(view);
        setHeaderTypeface();
        return view;
    }


    @Override
    public void onResume() {

        super.onResume();
        // Each return to the fragment reloads the list from offset 0. The progress bar shows only
        // when bookingHistoryList is still empty, as on the first load.
        start = 0;
        listPosition = 0;
        loadMore = true;
        tourDetailModels = new ArrayList<TourDetailModel>();
        callBookingHistoryTask(bookingHistoryList.size() <= 0);
    }

    /**
     * initialize variables
     *
     * @param layout view
     */
    public void initView(View layout) {
        super.initUI(layout);
        txtHeader.setText(getActivity().getResources().getString(R.string.my_upcoming_bookings));
        txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
        lvMyHistory = (PullToRefreshListView) layout.findViewById(R.id.lv_history);
        txtMessage = (TextView) layout.findViewById(R.id.txt_msg);
        lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());

        lvMyHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-to-refresh starts a new list from offset 0.
                start = 0;
                listPosition = 0;
                tourDetailModels = new ArrayList<TourDetailModel>();
                // Passes false so no progress bar appears; the pull indicator is ended by
                // onRefreshComplete in the result handler.
                callBookingHistoryTask(false);
            }
        });
        ibtnRefresh.setVisibility(View.GONE);
        lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int lastItem = firstVisibleItem + 1;
                // Both tests must hold. Example: firstVisibleItem 5, visibleItemCount 6,
                // totalItemCount 11 gives 6 + 6 = 12 > 11. The size test needs the last page to
                // have brought at least 10 rows: with start 0 and 10 rows, 10 - 0 > 9, so start
                // becomes 10. A page of 7 rows gives 7 > 9, which is false, so paging stops.
                if (lastItem + visibleItemCount > totalItemCount && tourDetailModels != null && loadMore && tourDetailModels.size() - start > 9) {
                    listPosition = firstVisibleItem + 1;
                    start = tourDetailModels.size();
                    callBookingHistoryTask(false);
                    // Set after the call because the task is asynchronous; the result handler sets
                    // it back to true when rows arrive.
                    loadMore = false;
                }
            }
        });
        // On first creation tourDetailModels is still null, so setAdapter binds an empty list
        // until onResume loads data.
        bookingHistoryList = new ArrayList<TourDetailModel>();
        setAdapter();
    }

    /**
     * adapter for history list view
     */
    private void setAdapter() {
        bookingHistoryList = tourDetailModels;
        if (bookingHistoryList == null) {
            bookingHistoryList = new ArrayList<TourDetailModel>();
        }
        // A new adapter is built on every call, which is why the scroll position must be restored
        // below.
        AdvanceBookingListAdapter advanceBookingListAdapter = new AdvanceBookingListAdapter(getActivity(), bookingHistoryList, new TripCancelDelegate());
        lvMyHistory.setAdapter(advanceBookingListAdapter);
        // listPosition is 0 after a reset and firstVisibleItem + 1 after a page request.
        lvMyHistory.getRefreshableView().setSelection(listPosition);
    }

    /**
     * call passenger booking histroy api call request
     */
    public void callBookingHistoryTask(boolean isProgressBarVisible) {
        // The clear runs before the request is sent, not after the response arrives.
        if (appPreferenceManager.getAfterTime().equalsIgnoreCase("0")) {
            TourDetailModel.clearHistoryTable();
        }
        // The request uses the current value of start; its response is delivered to
        // BookingHistoryApiCallResult.
        bookingHistoryApiCallAsyncTask = AsyncTaskForRequest.getAdvanceBookingApiTask(getActivity(), start, new BookingHistoryApiCallResult());
        bookingHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
        bookingHistoryApiCallAsyncTask.execute(bookingHistoryApiCallAsyncTask);
    }

    /**
     * PassenderBookingHistory api call result implementer
     */
    private class BookingHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {

            // Ends the pull indicator whether or not the response holds data.
            lvMyHistory.onRefreshComplete();

            responseParser.setToShowErrorDailog(false);
            // The parser gets txtMessage as its error target only when nothing is on screen yet;
            // otherwise it gets null.
            responseParser.setTxtErrorMsg((bookingHistoryList != null && bookingHistoryList.size() > 0) ? null : txtMessage);
            TourResponseModel tourResponseModel = responseParser.getTourResponseModel(response);

            if (tourResponseModel != null && tourResponseModel.getTourList() != null && tourResponseModel.getTourList().size() != 0) {
                txtMessage.setVisibility(View.GONE);
                lvMyHistory.setVisibility(View.VISIBLE);
                if (tourDetailModels != null) {
                    tourDetailModels.addAll(tourResponseModel.getTourList());
                }
                setAdapter();
                loadMore = true;
            } else {
                // An empty or failed page keeps any rows already shown; the empty-state message
                // appears only when nothing has been loaded.
                if (tourDetailModels == null || tourDetailModels.isEmpty()) {
                    lvMyHistory.setVisibility(View.GONE);
                    txtMessage.setVisibility(View.VISIBLE);
                }
                loadMore = false;
            }
        }
    }

    public class BookingHistoryItemOnClickListener implements AdapterView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // Positions from the list view are one ahead of bookingHistoryList indices, so tapped
            // position 1 reads element 0.
            String tripStatus = bookingHistoryList.get(index - 1).getStatus();

            // Statuses are compared ignoring case; a tap on a row whose status matches none of
            // these checks does nothing.
            if (tripStatus.equalsIgnoreCase("expired")) {
                showDialog(getActivity().getResources().getString(R.string.trip_expired), "", false);
            } else if (tripStatus.equalsIgnoreCase("cancelled by driver")) {
                showDialog(getActivity().getResources().getString(R.string.driver_canceled), "", false);
            } else if (tripStatus.equalsIgnoreCase("ended") || tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus.equalsIgnoreCase("passenger unavailable")) {
                // The invoice screen opens only for rows flagged as having an invoice. Otherwise a
                // dialog says none was generated.
                if (bookingHistoryList.get(index - 1).isInvoice()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tourId", bookingHistoryList.get(index - 1).getTourId());
                    bundle.putString("userTourId", bookingHistoryList.get(index - 1).getUserTourId());
                    bundle.putString("tripDateTime", bookingHistoryList.get(index - 1).getDateTime());
                    bundle.putDouble("S_LAT", bookingHistoryList.get(index - 1).getSourceLatitude());
                    bundle.putDouble("S_LNG", bookingHistoryList.get(index - 1).getSourceLongitude());
                    bundle.putDouble("D_LAT", bookingHistoryList.get(index - 1).getDestinationLatitude());
                    bundle.putDouble("D_LNG", bookingHistoryList.get(index - 1).getDestinationLongitude());
                    bundle.putString("trip_status", tripStatus);
                    Logger.debug("User trip id" + bookingHistoryList.get(index - 1).getUserTourId());
                    ((SlidingFragmentActivity) getActivity()).goToActivity(getActivity(), BookingHistoryInvoiceActivity.class, bundle);
                } else {
                    showDialog(getActivity().getResources().getString(R.string.no_invoice_generated), "", false);
                }
            }
        }
    }

    /**
     * Callback for the info dialog that ignores the value it receives.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String praram) {

        }
    }

    /**
     * Cancelability is applied after show(). Item-tap dialogs pass false and the cancel result
     * passes true.
     */
    private void showDialog(String message, String title, boolean isCancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(getActivity(), getActivity().getResources().getString(R.string.ok), message, title, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancelable);
    }


    /**
     * Shows the data-unavailable text only for an empty list that is not null; otherwise hides the
     * message view.
     */
    public void showNoDataMessage() {
        if (bookingHistoryList != null && bookingHistoryList.size() == 0) {
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(getActivity().getResources().getString(R.string.data_unavailable));
        } else {
            txtMessage.setVisibility(View.GONE);
        }
    }

    private class TripCancelDelegate implements CancelTripDelegate {
        @Override
        public void cancelTripDelegate(int position) {
            // The adapter's position is used without the one-row offset that the item-click
            // handler subtracts.
            cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(bookingHistoryList.get(position).getTourId(), getActivity(), new CancelTripApiCallResult(position));
            cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
        }
    }

    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

        int position;

        /**
         * Keeps the row index so the response handler reads the same booking that was cancelled.
         */
        public CancelTripApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String jsonString) {
            MessageModel messageModel = responseParser.getSuccessModel(jsonString);

            // Only a message of type SUCCESS, compared ignoring case, leads to any action; other
            // responses are dropped silently.
            if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                HashMap<String, String> notificationValue = new HashMap<String, String>();
                notificationValue.put("trip_id", bookingHistoryList.get(position).getUserTourId());
                notificationValue.put("passenger_name", (appPreferenceManager.getFirstName()) + " " + appPreferenceManager.getLastName());
                // A message containing "sorry" or "Sorry" skips the broadcast but is still shown
                // in the dialog below.
                if (!responseParser.getMessage(messageModel).contains("sorry") && !responseParser.getMessage(messageModel).contains("Sorry")) {
                    Intent intent = new Intent();
                    intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
                    // The broadcast carries a DriverLocationModel as JSON, with all four
                    // coordinates set to -1 and status "cancelled by passenger".
                    DriverLocationModel driverLocationModel = new DriverLocationModel();
                    driverLocationModel.setLatitude(-1);
                    driverLocationModel.setLongitude(-1);
                    driverLocationModel.setSlatitude(-1);
                    driverLocationModel.setSlongitude(-1);
                    driverLocationModel.setStatus("cancelled by passenger");
                    intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
                    getActivity().sendBroadcast(intent);
                }
                showDialog(responseParser.getMessage(messageModel), "", true);
                // The reload runs asynchronously, so the new list below is in place before its
                // rows are appended.
                start = 0;
                callBookingHistoryTask(true);
                if (tourDetailModels != null) {
                    tourDetailModels = new ArrayList<TourDetailModel>();
                }
            }
        }
    }
}
