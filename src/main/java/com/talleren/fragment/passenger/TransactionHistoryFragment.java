/*
 * Shows the passenger's transaction history as a list loaded page by page from the server.
 * onCreateView registers a payment-update broadcast receiver, resets the offset and fetches the
 * first page. The reply handler appends each page to transactionHistoryModels and rebuilds the
 * adapter. The scroll listener asks for the next page when the last row shows, using the shared
 * fields start, loadMore and listPosition to track the offset, block overlapping requests and
 * restore the scroll position. A payment-update broadcast clears the list and reloads from offset
 * zero, and onDestroy unregisters the receiver.
 */
package com.talleren.fragment.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.adapter.TransactionHistoryAdapter;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.model.TransactionHistoryModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.Logger;

import java.util.ArrayList;

public class TransactionHistoryFragment extends AbstractFragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private View view, fragmentView;
	private String mParam1;
	private String mParam2;
	private Activity mActivity;
	private ListView lvTransactionHistory;
	private ArrayList<TransactionHistoryModel> transactionHistoryModels;
	private TransactionHistoryAdapter transactionHistoryAdapter;
	private SlidingFragmentActivity slidingFragmentActivity;
	private ImageButton ibtnMenu;
	private PaymenUpdateReceiver paymentUpdateReciver;
	private IntentFilter paymentUpdateFilter;
	private TextView txtMessage;

	
	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 */
	public static TransactionHistoryFragment newInstance(String param1,
			String param2) {
		TransactionHistoryFragment fragment = new TransactionHistoryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public TransactionHistoryFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_transaction_history,
				container, false);
		mActivity = getActivity();
		initView(view);
		initListener();
		registerPaymentUpdateReceiver();
		// A fresh list and start of 0 mean each newly created view reloads from the first page.
		transactionHistoryModels = new ArrayList<TransactionHistoryModel>();
		start = 0;
		transactionHistoryApi();
		return view;
	}

	// initView method : link layout to java
	private void initView(View view) {
		super.initUI(view);
		fragmentView = view;
		txtHeader.setText(mActivity.getResources().getString(
				R.string.menu_transaction));
		txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
		ibtnMenu = (ImageButton) view.findViewById(R.id.ibtn_left);
		ibtnMenu.setVisibility(View.VISIBLE);
		ibtnRight = (ImageButton) view.findViewById(R.id.ibtn_right);
		ibtnRight.setVisibility(View.GONE);
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		txtMessage.setVisibility(View.GONE);

		lvTransactionHistory = (ListView) view
				.findViewById(R.id.lv_transaction_history);
		// The host must be a SlidingFragmentActivity or this cast throws; the menu button toggles
		// its sliding menu.
		slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
	}

	private void initListener() {
		ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
		lvTransactionHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// load the next page once the end of the list is reached
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// True when the last row is on screen, e.g. firstVisibleItem 5 plus 6 visible rows
				// gives 11, and 11 + 1 > 11 items.
				if ((lastInScreen + 1) > totalItemCount) {
					if (transactionHistoryModels != null) {
						// loadMore stays false while a request is pending, so repeated scroll
						// callbacks cannot send duplicate requests.
						if (loadMore) {
							// Another page is requested only if the last request added at least
							// ten rows: with start 0 and 10 rows, 10 - 0 > 9, so the next request
							// uses start 10; if that adds 7 rows, 17 - 10 = 7 and loading stops.
							if (transactionHistoryModels.size() - start > 9) {
								// Saved so setAdapter can return the user near their place after
								// the list is rebuilt.
								listPosition = firstVisibleItem + 1;
								start = transactionHistoryModels.size();
								transactionHistoryApi();
								loadMore = false;
							}
						}
					}
				}
			}
		});

	}

	// Api calling method for getting transactions
	private void transactionHistoryApi() {
		TransactionHistoryResult transactionHistoryResult = new TransactionHistoryResult();
		ApiCallAsyncTask transactionHistoryTask = AsyncTaskForRequest
				.transactionHistoryApiTask(mActivity, transactionHistoryResult,
						start);
		transactionHistoryTask.execute(transactionHistoryTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceiver();
	}

	// parse transaction data on response and update to listView
	private class TransactionHistoryResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			txtMessage.setText(getActivity().getResources().getString(
					R.string.data_unavailable));
			responseParser.setToShowErrorDailog(false);
			// The error text view is handed to the parser only while the list is empty, so a
			// failed later page leaves the rows already shown in place; error dialogs are turned
			// off for this call.
			responseParser
					.setTxtErrorMsg((transactionHistoryModels != null && transactionHistoryModels
							.size() > 0) ? null : txtMessage);
			ArrayList<TransactionHistoryModel> historyModels = responseParser
					.getTransactionHistoryResponse(result);
			// Cleared so this listener is not kept for other parser calls.
			responseParser.setAlertDialogListener(null);
			// A null page ends paging; loadMore stays false until a later successful reply or a
			// reload.
			if (historyModels == null) {
				loadMore = false;
				txtMessage.setVisibility(View.GONE);
			} else {
				transactionHistoryModels.addAll(historyModels);
				if (transactionHistoryModels != null
						&& !transactionHistoryModels.isEmpty())
					txtMessage.setVisibility(View.GONE);
				else
					txtMessage.setVisibility(View.VISIBLE);
				setAdapter();
				Logger.debug("moov money result" + result);
				// Re-enables the scroll listener's next-page request.
				loadMore = true;
			}
		}
	}

	// set list adapter
	private void setAdapter() {
		transactionHistoryAdapter = new TransactionHistoryAdapter(mActivity,
				transactionHistoryModels);
		lvTransactionHistory.setAdapter(transactionHistoryAdapter);
		// Each call sets a new adapter, which puts the list back at the top, so the saved position
		// is reapplied.
		lvTransactionHistory.setSelection(listPosition);

	}

	// Api error dialog button listener
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
		@Override
		public void onAlertDialogOkButtonListener() {

		}
	}

	private class MenuButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// While the low-credit flag is set, the menu button clears both low-credit flags and
			// switches the host to menu item 0 instead of toggling the menu.
			if (appPreferenceManager.getLowCreditStatus()) {
				appPreferenceManager.setLowCreditStatus(false);
				appPreferenceManager.setIsLowCreditUpdate(false);
				if (mActivity instanceof PassengerMenuActivity)
					((PassengerMenuActivity) mActivity).onMenuSelected(0);
			} else
				slidingFragmentActivity.toggle();
		}
	}

	// unregister receiver
	private void unregisterBroadcastReceiver() {
		// The application context must match the one used in registerPaymentUpdateReceiver.
		getActivity().getApplicationContext().unregisterReceiver(
				paymentUpdateReciver);
	}

	// call back of receiver
	private class PaymenUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fetches again from offset 0 into a new list.
			transactionHistoryModels = new ArrayList<TransactionHistoryModel>();
			start = 0;
			// Resetting listPosition makes the rebuilt list open at the top.
			listPosition = 0;
			transactionHistoryApi();
		}

	}

	// register receiver
	private void registerPaymentUpdateReceiver() {
		// Any earlier receiver is unregistered first, so at most one stays registered.
		if (paymentUpdateReciver != null)
			unregisterBroadcastReceiver();
		paymentUpdateReciver = new PaymenUpdateReceiver();
		// Only broadcasts sent with this exact action string reach the receiver.
		paymentUpdateFilter = new IntentFilter("0124");
		getActivity().getApplicationContext().registerReceiver(
				paymentUpdateReciver, paymentUpdateFilter);
		Logger.debug("");
	}

	/**
	 * Offset of the next page; set to the number of rows held each time a request is made.
	 */
	private int start = 0;
	/**
	 * Gate for the scroll listener: true only after a successful reply and false while a page is
	 * pending or after a null result.
	 */
	private boolean loadMore = false;
	/**
	 * Row index restored by setAdapter after rebuilding the list.
	 */
	private int listPosition = 0;

}
