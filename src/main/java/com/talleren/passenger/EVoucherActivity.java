/*
 * Redeems an e-voucher code and PIN for passenger credit. The Recharge button validates the
 * fields, builds an EVoucherModel and sends it in a background request. On a parsed reply, the
 * stored balance is replaced with the server total, a credit-update broadcast is sent and a
 * non-cancellable success dialog appears. That dialog's EVOUCHER_CREDIT action returns RESULT_OK
 * to the caller. Validation dialogs pass an empty action, so closing them leaves the screen open.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.EVoucherModel;
import com.talleren.model.EVoucherResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.Logger;

import java.util.Locale;

/**
 * Activity to recharge credits with an e-Voucher
 */
public class EVoucherActivity extends AbstractFragmentActivity {

    private EditText etVoucher;

    private EditText etPin;

    private Button btnRechargeNow;

    private Activity activity;

    /**
     * Set by isValidFields and read by the click listener, so validation must run before the model
     * is built.
     */
    private String voucherCode;

    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evoucher);
        activity = this;
        initUi();
        setStatusBar();
    }

    /**
     * Method to initialize view objects.
     */
    private void initUi() {
        super.initUI();
        txtHeader.setText(getString(R.string.e_voucher));
        etVoucher = (EditText) findViewById(R.id.et_voucher);
        etPin = (EditText) findViewById(R.id.et_pin);
        btnRechargeNow = (Button) findViewById(R.id.btn_recharge_now);
        btnRechargeNow.setOnClickListener(new onRechargeClickListener());
    }

    /**
     * Method to validate user entered fields for eVoucher data.
     *
     * @return True if field is valid else false.
     */
    private boolean isValidFields() {
        boolean valid = false;
        voucherCode = etVoucher.getText().toString().trim();
        pin = etPin.getText().toString().trim();
        // Only the voucher code is checked; the PIN is sent trimmed even if it is empty. For
        // example, a 5-character code shows evoucher_valid_msg, while a 10-character code is
        // valid.
        if (voucherCode != null && !voucherCode.equalsIgnoreCase("")) {
            if (voucherCode.length() < 10) {
                showDialog(getString(R.string.evoucher_valid_msg), "", true);
            } else {
                valid = true;
            }
        } else {
            showDialog(getString(R.string.evoucher_msg), "", true);
        }
        return valid;
    }

    /**
     * Method to make the rechargeNow Api call.
     *
     * @param eVoucherModel voucher code and pin to redeem
     */
    private void rechargeNowApi(EVoucherModel eVoucherModel) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRechargeNowTask(activity, eVoucherModel, new EVoucherApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /*Common Dialog for displaying alert;
    * the action is passed back to DialogDelegate*/
    private void showDialog(String message, String action, boolean cancellable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancellable);
    }

    /**
     * Api result callback
     */
    private class EVoucherApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            Logger.debug("Evoucher Response" + response);
            EVoucherResponseModel tempModel = responseParser.getVoucherResponseModel(response);
            if (tempModel != null) {
                // Stores the server's total credits rather than adding the voucher value to the
                // old balance.
                appPreferenceManager.setCreditBalance("" + tempModel.getUserTotalCredits());
                Intent intent = new Intent();
                intent.setAction("com.talleren.driver.EvoucherCreditUpdate");
                // Sent with no extras, so receivers learn only that credit changed.
                sendBroadcast(intent);

                // For French, the currency and voucher value come after the message text; for
                // other languages, they come before it.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
                    showDialog(getString(R.string.evoucher_success_msg) + getString(R.string.currency_name) + tempModel.getVoucherValue() + ".", "EVOUCHER_CREDIT", false);
                } else {
                    showDialog(getString(R.string.currency_name) + tempModel.getVoucherValue() + getString(R.string.evoucher_success_msg), "EVOUCHER_CREDIT", false);
                }
            }

        }
    }

    /**
     * Class to handle the event on EvoucherDialog click
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String status) {
            // Only the success dialog sends EVOUCHER_CREDIT; the validation dialogs send an empty
            // action, which is ignored here.
            if (status.equalsIgnoreCase("EVOUCHER_CREDIT")) {
                // When this screen was started for result, RESULT_OK reaches the caller's
                // EVOUCHER_UPDATE handling.
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

    /**
     * Click button for recharge now button
     */
    private class onRechargeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isValidFields()) {
                EVoucherModel eVoucherModel = new EVoucherModel();
                eVoucherModel.setVoucherPin(pin);
                eVoucherModel.setVoucher(voucherCode);
                rechargeNowApi(eVoucherModel);
            }
        }
    }
}
