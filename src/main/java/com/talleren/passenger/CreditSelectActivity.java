/*
 * Lets a passenger top up credit, offering an e-voucher option (checked by default) and four fixed
 * amounts as radio buttons. onCreate builds the views, wires the listeners and requests the
 * current balance in the background; the reply is stored in preferences. Each amount listener
 * resets every button, checks its own and records its value in the shared amount field. Continue
 * either opens EVoucherActivity or first asks the server for transaction status, and it opens
 * CreditPaymentActivity with that amount only on a 200 status. When either child returns RESULT_OK
 * and the stored low-credit flag is off, this screen also finishes with RESULT_OK.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.dialogs.CommonTwoActionDialog;
import com.talleren.model.CreditModel;
import com.talleren.model.TransactionStatusModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;

public class CreditSelectActivity extends AbstractFragmentActivity implements AppConstants {

    private View view;

    private ImageButton ibtnMenu;

    private ImageButton ibtnClearTextField;

    private ImageButton ibtnRefresh;

    private TextView txtHeader;

    private ImageButton ibtnRight;

    private TextView txtEvoucher;

    private TextView txtAmount1;

    private TextView txtAmount2;

    private TextView txtAmount3;

    private TextView txtAmount4;

    private RadioButton rbtnAmount1;

    private RadioButton rbtnAmount2;

    private RadioButton rbtnAmount3;

    private RadioButton rbtnAmount4;

    private RadioButton rbtnEVoucher;

    private Activity activity;

    private TextView txtCreditAmount;

    private Button btnContinue;

    /**
     * Sent as the "Amount" extra to CreditPaymentActivity. It is 1500, 5000, 10000 or 15000,
     * depending on the last amount button clicked, and 1500 from onCreate until one is clicked;
     * choosing the e-voucher option leaves it unchanged.
     */
    private int amount;

    /**
     * Kept in a field so the OK and cancel listeners can dismiss the dialog that showDialog
     * created; each showDialog call replaces it.
     */
    private CommonTwoActionDialog commonTwoActionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_select);
        activity = this;
        // initView must run before initListener, because the listeners are attached to the views
        // that initView looks up.
        initView();
        initListener();
        // Starts the balance request asynchronously, so the amount assignment below runs before
        // any reply arrives.
        getCreditApi();
        // Gives amount the first button's value, even though the e-voucher option starts checked.
        amount = 1500;
        setStatusBar();
    }

    /**
     * Method to initialise views
     */
    private void initView() {
        // Sets up the shared header views, including txtNotificationCount, which is used on the
        // next line, so it has to come first.
        super.initUI();
        txtNotificationCount.setVisibility(View.INVISIBLE);
        txtHeader = (TextView) findViewById(R.id.txt_heading);
        txtHeader.setText(getResources().getString(R.string.talleren_credits));
        ibtnMenu = (ImageButton) findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);
        txtNotificationCount.setVisibility(View.GONE);
        // When the stored low-credit flag is set, the left button shows a back icon instead of its
        // default image.
        if (appPreferenceManager.getLowCreditStatus()) {
            ibtnMenu.setImageResource(R.drawable.btn_back);
        }
        ibtnRight = (ImageButton) findViewById(R.id.ibtn_right);
        ibtnRight.setVisibility(View.GONE);
        ibtnClearTextField = (ImageButton) findViewById(R.id.ibtn_clear_text_field);
        ibtnRefresh = (ImageButton) findViewById(R.id.ibtn_refresh);
        ibtnRefresh.setVisibility(View.GONE);
        txtAmount1 = (TextView) findViewById(R.id.txt_amount1);
        txtAmount2 = (TextView) findViewById(R.id.txt_amount2);
        txtAmount3 = (TextView) findViewById(R.id.txt_amount3);
        txtAmount4 = (TextView) findViewById(R.id.txt_amount4);
        txtEvoucher = (TextView) findViewById(R.id.txt_evoucher);
        rbtnAmount1 = (RadioButton) findViewById(R.id.rbtn_first);
        rbtnAmount2 = (RadioButton) findViewById(R.id.rbtn_second);
        rbtnAmount3 = (RadioButton) findViewById(R.id.rbtn_third);
        rbtnAmount4 = (RadioButton) findViewById(R.id.rbtn_fourth);
        rbtnEVoucher = (RadioButton) findViewById(R.id.rbtn_evoucher);
        txtCreditAmount = (TextView) findViewById(R.id.txt_credit_amount);
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        // Shows the balance stored before this screen opened; GetCreditApiResult later updates
        // preferences but not this label.
        txtCreditAmount.setText(activity.getResources().getString(R.string.currency_name) + appPreferenceManager.getCreditBalance());
        btnContinue = (Button) findViewById(R.id.btn_continue);
        btnContinue.setTypeface(createTypeFace("VarelaRound-Regular.ttf"));

        rbtnAmount1.setTag(1);
        rbtnAmount2.setTag(2);
        rbtnAmount3.setTag(3);
        rbtnAmount4.setTag(4);
        rbtnEVoucher.setTag(0);
        // The e-voucher option starts selected, so Continue opens EVoucherActivity unless an
        // amount button is clicked first.
        rbtnEVoucher.setChecked(true);
        rbtnAmount1.setChecked(false);
        rbtnAmount2.setChecked(false);
        rbtnAmount3.setChecked(false);
        rbtnAmount4.setChecked(false);
    }

    /**
     * method to initialise the listener
     */
    private void initListener() {
        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        rbtnAmount1.setOnClickListener(new RadioButton1OnClickListener());
        rbtnAmount2.setOnClickListener(new RadioButton2OnClickListener());
        rbtnAmount3.setOnClickListener(new RadioButton3OnClickListener());
        rbtnAmount4.setOnClickListener(new RadioButton4OnClickListener());
        rbtnEVoucher.setOnClickListener(new RadioButtonEVoucherClickListener());
        btnContinue.setOnClickListener(new ContinueOnClickListener());
    }

    /**
     * To get credit api with call back
     */
    private void getCreditApi() {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        // The balance request runs without a visible progress bar.
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Method to reset all radio buttons and amount labels to the unselected state
     */
    private void setDefaultRadioButton() {
        txtAmount1.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount2.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount3.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount4.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtEvoucher.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        // Every radio listener calls this first and then checks its own button, so only one of the
        // five stays checked after a click.
        rbtnAmount1.setChecked(false);
        rbtnAmount2.setChecked(false);
        rbtnAmount3.setChecked(false);
        rbtnAmount4.setChecked(false);
        rbtnEVoucher.setChecked(false);
    }

    /*
    Finishes with RESULT_OK after a successful e-voucher or payment unless credit is still low
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled child, leaves this screen open.
        if (resultCode == RESULT_OK) {
            AppPreferenceManager appPreferenceManager = null;
            switch (requestCode) {
                case EVOUCHER_UPDATE:
                    appPreferenceManager = new AppPreferenceManager(activity);
                    // Finishes only if the low-credit flag is clear; while it is still set, this
                    // screen stays open after the child returns.
                    if (!appPreferenceManager.getLowCreditStatus()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case MOOV_MONEY_PAYMENT_UPDATE:
                    appPreferenceManager = new AppPreferenceManager(activity);
                    if (!appPreferenceManager.getLowCreditStatus()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Here getTransactionStatusApi method is called
     */
    private void getTransactionStatusApi() {
        GetTransactionStatusApiResult getTransactionStatusApiResult = new GetTransactionStatusApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTransactionStatusApiTask(activity, getTransactionStatusApiResult);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Click listener for radiobutton 1
     */
    private class RadioButton1OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount1.setChecked(true);
            txtAmount1.setTextColor(getResources().getColor(R.color.credit_amount_color));
            // The amount values are fixed per button: 1500, 5000, 10000 and 15000 for buttons one
            // to four.
            amount = 1500;
        }
    }

    /**
     * Click listener for radiobutton 2
     */
    private class RadioButton2OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount2.setChecked(true);
            txtAmount2.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount = 5000;
        }
    }

    /**
     * Click listener for radiobutton 3
     */
    private class RadioButton3OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount3.setChecked(true);
            txtAmount3.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount = 10000;
        }
    }

    /**
     * Click listener for radiobutton 4
     */
    private class RadioButton4OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount4.setChecked(true);
            txtAmount4.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount = 15000;
        }
    }

    /**
     * Click listener for radiobutton EVoucher
     */
    private class RadioButtonEVoucherClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnEVoucher.setChecked(true);
            // amount keeps its previous value here; Continue decides the path by checking
            // rbtnEVoucher, not amount.
            txtEvoucher.setTextColor(getResources().getColor(R.color.credit_amount_color));
        }
    }

    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {

        }
    }

    /**
     * api get credit api result
     */
    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            // Gives responseParser a listener whose OK handler does nothing.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            // Parsed directly with Gson; a null result, such as one from an empty response, skips
            // every update.
            CreditModel tempModel = new Gson().fromJson(response, CreditModel.class);
            if (tempModel != null) {
                appPreferenceManager.setCreditDetailsData(response);
                // Credit is rounded up to a whole number before it is stored, so 12.3 becomes 13.
                int credits = (int) Math.ceil(tempModel.getCredit());
                appPreferenceManager.setCreditBalance("" + credits);
                // The menu title at index 4 is rewritten only when the activity is a
                // PassengerMenuActivity, using the balance just stored.
                if (activity instanceof PassengerMenuActivity) {
                    ((PassengerMenuActivity) activity).setMenuTitle(4, activity.getResources().getString(R.string.talleren_credits) + "    " + activity.getResources().getString(R.string.currency_name) + new AppPreferenceManager(activity).getCreditBalance());
                }
            }
        }
    }

    private class GetTransactionStatusApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            TransactionStatusModel tempModel = responseParser.getTransactionStatusModel(response);
            // Cleared right after parsing, so later responseParser calls do not reuse this
            // listener.
            responseParser.setAlertDialogListener(null);
            if (tempModel != null) {
                // Only status code 200 opens the payment screen; any other code shows the
                // transaction-status dialog, and a null model does nothing.
                if (tempModel.getStatusCode() == 200) {
                    if (appPreferenceManager.getLowCreditStatus()) {
                        // Both branches launch CreditPaymentActivity with the selected amount
                        // under MOOV_MONEY_PAYMENT_UPDATE, so the low-credit flag does not change
                        // what happens here.
                        Intent bundle = new Intent(activity, CreditPaymentActivity.class);
                        bundle.putExtra("Amount", amount);

                        activity.startActivityForResult(bundle, MOOV_MONEY_PAYMENT_UPDATE);
                    } else {
                        Intent bundle = new Intent(activity, CreditPaymentActivity.class);
                        bundle.putExtra("Amount", amount);
                        activity.startActivityForResult(bundle, MOOV_MONEY_PAYMENT_UPDATE);
                    }
                } else {
                    showDialog();
                }
            }

        }
    }

    /* Method to show the dialog for transaction status */
    private void showDialog() {
        commonTwoActionDialog = new CommonTwoActionDialog(activity, activity.getString(R.string.cancel), activity.getString(R.string.ok), activity.getString(R.string.transaction_status_msg), "", new okClickListener(), new cancelClickListener());
        commonTwoActionDialog.setCancelable(true);
        commonTwoActionDialog.show();
    }

    /* Cancel Click */

    private class cancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Checked before dismissing because the dialog may already be closed or never created.
            if (commonTwoActionDialog != null && commonTwoActionDialog.isShowing()) {
                commonTwoActionDialog.dismiss();
            }
        }
    }

    private class okClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (commonTwoActionDialog != null && commonTwoActionDialog.isShowing()) {
                commonTwoActionDialog.dismiss();

            }
            // Opens the transaction history whether or not the dialog was still showing.
            switchToActivity(activity, TransactionHistoryActivity.class, null);
        }
    }

    /**
     * method to define for continue button
     */
    private class ContinueOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The e-voucher path needs no status check; the amount path goes through
            // getTransactionStatusApi, and payment opens only from its callback.
            if (rbtnEVoucher.isChecked()) {
                Intent bundle = new Intent(activity, EVoucherActivity.class);
                activity.startActivityForResult(bundle, EVOUCHER_UPDATE);
            } else {
                getTransactionStatusApi();
            }
        }
    }

    /**
     * Click listener for menu click
     */
    private class MenuButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears the stored low-credit flag before leaving, so later reads of
            // getLowCreditStatus return false.
            appPreferenceManager.setLowCreditStatus(false);
            onBackPressed();
        }
    }
}
