/*
 * Shows the user's transaction history in a list that grows page by page as the user scrolls to
 * the bottom. start holds the offset sent with each request and loadMore blocks new requests while
 * one is pending; the scroll listener, the API result handler and the payment broadcast receiver
 * all share these fields and the transactionHistoryModels list. Each result is appended, the
 * adapter is rebuilt, and the scroll position is restored from listPosition. A payment-update
 * broadcast, registered in onCreate and removed in onDestroy, resets everything and reloads from
 * offset zero, and a successful payment result can close the screen with RESULT_OK.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.AppConstants;

import java.util.ArrayList;

public class TransactionHistoryActivity  extends AbstractFragmentActivity {
    private View view;
    private View fragmentView;
    private ListView lvTransactionHistory;
    private Activity mActivity;
    private TransactionHistoryAdapter transactionHistoryAdapter;
    private ImageButton ibtnMenu;
    private int start = 0;
    private TextView txtMessage;
    private ArrayList<TransactionHistoryModel> transactionHistoryModels;
    private SlidingFragmentActivity slidingFragmentActivity;
    private PaymenUpdateReceiver paymentUpdateReciver;
    private IntentFilter paymentUpdateFilter;
    /**
     * False until the first page arrives and again while a request is in flight, so scrolling past
     * the end sends at most one request.
     */
    private boolean loadMore = false;
    /**
     * Row selected after the adapter is rebuilt, so appending a page does not jump back to the
     * top.
     */
    private int listPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_transaction_history);
        mActivity = this;
        initView();
        initListener();
        registerPaymentUpdateReceiver();
        // Created before the first request, whose result handler appends into it; the scroll
        // listener still checks it for null because it is attached earlier.
        transactionHistoryModels = new ArrayList<TransactionHistoryModel>();
        setStatusBar();
        transactionHistoryApi();
    }

    private void initView() {
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);
        fragmentView = view;
        txtHeader.setText(mActivity.getResources().getString(R.string.menu_transaction));
        ibtnMenu = (ImageButton) findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);
        ibtnRight = (ImageButton) findViewById(R.id.ibtn_right);
        ibtnRight.setVisibility(View.GONE);
        txtMessage = (TextView) findViewById(R.id.txt_msg);
        txtMessage.setVisibility(View.GONE);
        lvTransactionHistory = (ListView) findViewById(R.id.lv_transaction_history);

    }

    private void initListener() {
        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        lvTransactionHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The test passes once the last row is visible: e.g. 10 rows with first visible 3
                // and 7 visible gives 4 + 7 > 10.
                int latestPosition = firstVisibleItem+1;
                // Load the next page once the end of the list is reached
                if (latestPosition + visibleItemCount > totalItemCount ){
                    if (transactionHistoryModels != null) {
                        // Another page is requested only if the last one added at least 10 rows,
                        // e.g. start 0 and size 10 gives 10 > 9 and moves start to 10; a page of 7
                        // rows gives 7 and stops paging.
                        if (loadMore && (transactionHistoryModels.size() - start) > 9) {
                            listPosition = firstVisibleItem + 1;
                            start = transactionHistoryModels.size();
                            transactionHistoryApi();
                            loadMore = false;
                        }
                    }
                }
            }
        });
    }

    private class MenuButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

   /**
    * Each call sends the current start offset with a fresh result handler.
    */
   private void transactionHistoryApi() {
       TransactionHistoryResult result = new TransactionHistoryResult();
        ApiCallAsyncTask  apiCallAsyncTask = AsyncTaskForRequest.transactionHistoryApiTask(mActivity,result,start);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class TransactionHistoryResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // The parser is configured per call: no error dialog, and an error text target only
            // while the list is empty, so a failed later page leaves the rows already shown alone;
            // the dialog listener is cleared once parsing ends.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            txtMessage.setText(getResources().getString(R.string.data_unavailable));
            responseParser.setToShowErrorDailog(false);
            responseParser.setTxtErrorMsg((transactionHistoryModels != null && transactionHistoryModels.size() > 0)?null:txtMessage);
            ArrayList<TransactionHistoryModel> tempModels = responseParser.getTransactionHistoryResponse(result);
            responseParser.setAlertDialogListener(null);
            // On a null list paging stops, and the empty-state message shows only if no rows were
            // loaded before.
            if (tempModels == null){
                loadMore = false;
                txtMessage.setVisibility(transactionHistoryModels.isEmpty() ? View.VISIBLE : View.GONE);
            }else {
                transactionHistoryModels.addAll(tempModels);
                if(transactionHistoryModels == null || transactionHistoryModels.isEmpty()) {
                    txtMessage.setVisibility(View.VISIBLE);
                } else {
                    txtMessage.setVisibility(View.GONE);
                }
                // The adapter is rebuilt over the whole list, and listPosition puts the view back
                // at the row that triggered the load.
                setAdapter();
                Logger.debug("moov money result"+result);
                loadMore = true;
            }
        }
    }

    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            // do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate, so the receiver lives exactly as long as
        // the activity.
        unregisterBroadcastReceiver();
    }

    private void setAdapter() {
        transactionHistoryAdapter = new TransactionHistoryAdapter(mActivity, transactionHistoryModels);
        lvTransactionHistory.setAdapter(transactionHistoryAdapter);
        lvTransactionHistory.setSelection(listPosition);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(paymentUpdateReciver);
    }

    private class PaymenUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the list from the first page.
            start = 0;
            listPosition = 0;
            // Clearing and resetting the adapter empties the screen at once, before the first page
            // is fetched again from offset 0.
            transactionHistoryModels.clear();
            setAdapter();
            transactionHistoryApi();
        }
    }


    private void registerPaymentUpdateReceiver() {
        paymentUpdateReciver = new PaymenUpdateReceiver();
        // Any broadcast with exactly this action triggers a full reload.
        paymentUpdateFilter = new IntentFilter("0124");
        registerReceiver(paymentUpdateReciver, paymentUpdateFilter);
        Logger.debug("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the MOOV_MONEY_PAYMENT_UPDATE request is handled; when the
        // stored low-credit status is false the OK result passes on to this screen's caller and it
        // closes, otherwise the list stays open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.MOOV_MONEY_PAYMENT_UPDATE:
                    AppPreferenceManager mAppPreferenceManager = new AppPreferenceManager(mActivity);
                    if (!mAppPreferenceManager.getLowCreditStatus()) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
            }
        }
    }
}
