/*
 * Shows the driver the amount of cash to collect at the end of a trip, then reports the collection
 * to the server. onCreate parses the fare from the "FARE_JSON" extra and reads trip details from
 * the other extras, then fills the invoice fields and prefills the amount box. The button
 * validates the entered amount and opens a yes/no dialog. Its delegate sends the end-trip request,
 * and a 200 payment status shows the message and opens the invoice screen chosen by trip type. It
 * then clears the local tour record and preferences. Back presses are swallowed.
 */
package com.talleren.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.model.EndTripModel;
import com.talleren.model.EndTripPaymentModel;
import com.talleren.model.TourDetailModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * this class shows collect cash screen to driver after trip.
 */
public class CashCollectActivity extends AbstractFragmentActivity {
    private Activity activity;

    private Button btnCashCollected;

    private TextView txtTotalInvoice, txtPromocodeDiscount, txtWalletAdjustment,
            txtRemainingDiscount, txtAirportFeeValue, txtAirportFee;

    private String passengerFirstName, passengerLastName, tripDateTime, tourId, tripStatus, userTourId;

    private double sLat, sLng, dLat, dLng;

    private boolean isRental, isAirport;

    /**
     * Whole-currency amounts taken from the parsed fare. amountToCollect is also the lower bound
     * for the entered amount.
     */
    private int amountToCollect, invoiceTotal, promoCodeDiscount, walletNegative, remainingPromoDiscount;

    private EndTripModel endTripModel;

    private CommonMessageDialog commonMessageDialog;

    /**
     * Receives the confirmation dialog's answer. It is created in onCreate before any click can
     * open the dialog.
     */
    private DialogCommunicationDelegate dialogCommunicationDelegate;

    private EditText etCurrencyAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_collect);

        String fareJson = getIntent().getStringExtra("FARE_JSON");
        endTripModel=new Gson().fromJson(fareJson,EndTripModel.class);

        activity = this;
        initUI();
        setListeners();
        // This must run before the isAirport check below, which depends on the IS_AIRPORT extra.
        getValueFromBundle();
        dialogCommunicationDelegate=new DialogCommunicationDelegate();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.US );
        otherSymbols.setDecimalSeparator( '.');
        // Pattern "00" with US symbols prints whole numbers padded to at least two digits: 5
        // becomes "05" and 150 stays "150".
        DecimalFormat mFormat= new DecimalFormat("00",otherSymbols);

        Double.parseDouble(endTripModel.getCharges());
        amountToCollect=endTripModel.getAmountCollected();
        invoiceTotal= (int) endTripModel.getTotal();
        // getPromoCodeDiscount() is boxed, so a fare without it makes intValue() throw
        // NullPointerException and onCreate fails.
        promoCodeDiscount=endTripModel.getPromoCodeDiscount().intValue();
        walletNegative=(int)endTripModel.getUsedCredits();

        etCurrencyAmount.setText(mFormat.format(amountToCollect));
        // Moves the cursor to the end of the prefilled amount so typing appends to it.
        etCurrencyAmount.setSelection(etCurrencyAmount.getText().length());


        txtTotalInvoice.setText(getString(R.string.currency_name) + mFormat.format(invoiceTotal));
        txtPromocodeDiscount.setText(getString(R.string.currency_name)+ mFormat.format(promoCodeDiscount));
        txtWalletAdjustment.setText(getString(R.string.currency_name)+ mFormat.format(walletNegative));
        txtRemainingDiscount.setText(getString(R.string.currency_name)+ mFormat.format(remainingPromoDiscount));
        if (endTripModel.getAirportFee() != null)
            txtAirportFeeValue.setText(getString(R.string.currency_name)+mFormat.format(endTripModel.getAirportFee()));
        if (isAirport) {
            txtAirportFee.setVisibility(View.VISIBLE);
            txtAirportFeeValue.setVisibility(View.VISIBLE);
        } else {
            txtAirportFee.setVisibility(View.GONE);
            txtAirportFeeValue.setVisibility(View.GONE);
        }

        setStatusBar();
    }

    /**
     * Missing double extras default to 0.0 and missing booleans to false. A missing trip_status
     * becomes "" so later string use does not meet null.
     */
    private void getValueFromBundle() {
        tourId = getIntent().getStringExtra("tourId");
        userTourId = getIntent().getStringExtra("userTourId");
        tripDateTime = getIntent().getStringExtra("tripDateTime");
        tripStatus = getIntent().getStringExtra("trip_status");
        if (tripStatus == null)
            tripStatus = "";
        passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
        passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");
        sLat = getIntent().getDoubleExtra("S_LAT", 0.0);
        sLng = getIntent().getDoubleExtra("S_LNG", 0.0);
        dLat = getIntent().getDoubleExtra("D_LAT", 0.0);
        dLng = getIntent().getDoubleExtra("D_LNG", 0.0);

        isRental = getIntent().getBooleanExtra("IS_RENTAL", false);
        isAirport = getIntent().getBooleanExtra("IS_AIRPORT", false);
    }

    // ==========set listeners==========//
    private void setListeners() {
        btnCashCollected.setOnClickListener(new CashCollectedOnClickListener());
    }

    // =========init UI==========//
    @Override
    public void initUI() {
        // Runs first because the inherited header views used below belong to the base class.
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);

        txtTotalInvoice = (TextView) findViewById(R.id.txt_invoice_total_value);
        txtPromocodeDiscount = (TextView) findViewById(R.id.txt_promocode_discount_value);
        txtWalletAdjustment = (TextView) findViewById(R.id.txt_wallet_deduction_value);
        txtRemainingDiscount = (TextView) findViewById(R.id.txt_remaining_promocode_discount_value);
        btnCashCollected = (Button) findViewById(R.id.btn_cash_collected);
        txtAirportFeeValue = (TextView) findViewById(R.id.txt_airport_fee_value);
        txtAirportFee = (TextView) findViewById(R.id.txt_airport_fee);
        etCurrencyAmount=(EditText)findViewById(R.id.et_currency_amount);

        // hide back button
        ibtnLeft.setVisibility(View.GONE);
        txtHeader.setText(R.string.collect_cash);
    }

    /**
     * Builds a new model and copies only the fields the request needs from the parsed fare.
     * Payment status and promo discount are sent as null. Both amountCollected and cashCollected
     * take the entered amount, while cashToBeCollected keeps the original due. For example, 150
     * due and 200 entered sends 200, 200 and 150.
     */
    private void callCashCollectApi() {

        EndTripModel endTripTempModel=new EndTripModel();

        endTripTempModel.setCashReceived(true);
        endTripTempModel.setTourId(endTripModel.getTourId());
        endTripTempModel.setDistance(endTripModel.getDistance());
        endTripTempModel.setWaitingTime(endTripModel.getWaitingTime());
        endTripTempModel.setCharges(endTripModel.getCharges());
        endTripTempModel.setTotal(endTripModel.getTotal());
        endTripTempModel.setPaymentStatusCode(null);
        endTripTempModel.setPromoCodeDiscount(null);
        endTripTempModel.setAmountCollected((int)getCurrencyAmount());
        endTripTempModel.setCashCollected((int)getCurrencyAmount());
        endTripTempModel.setCashToBeCollected(amountToCollect);
        endTripTempModel.setMileage(endTripModel.getMileage());
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripEndApiCallAsyncTask(endTripTempModel,
                this, new EndTripApiCallResult(endTripTempModel));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // ==========end trip result api call==========//
    private class EndTripApiCallResult implements ApiCallAsyncTaskDelegate {

        /**
         * Shadows the activity's field of the same name, so code inside this class sees the
         * request model.
         */
        private EndTripModel endTripModel;

        public EndTripApiCallResult(EndTripModel endTripModel) {
            this.endTripModel = endTripModel;
        }

        @Override
        public void apiCallResult(String mApiResponse) {

            // A reply holding an HTML page is treated as a failure and only shows a toast.
            if (mApiResponse.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(CashCollectActivity.this,
                        getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                if (responseParser.getSuccessModel(mApiResponse) != null) {
                    EndTripPaymentModel  endTripPaymentModel=new Gson().fromJson(mApiResponse,EndTripPaymentModel.class);

                    // Any other status code leaves the screen as it is, with no message.
                    if(endTripPaymentModel.getPaymentStatusCode()== 200){
                        Toast.makeText(CashCollectActivity.this,endTripPaymentModel.getMessage(),Toast.LENGTH_SHORT).show();
                        // Opens the invoice screen before clearing the tour. tourId is still the
                        // activity's field, so the tour record calls below use the id from the
                        // intent extras.
                        gotoTourInvoiceActivity(endTripModel);
                        // =====update tourDb record with status=====//
                        TourDetailModel.updateTourStatus(tourId, "ended");
                        appPreferenceManager.setTripDistance("0.0");
                        // delete tour id and info preference
                        TourDetailModel.deleteTourData(tourId);
                        appPreferenceManager.setTourId("");
                    }

                }
            }
        }
    }

    /**
     * Rental takes precedence over airport, so a trip with both flags set opens the rental
     * invoice. The bundle carries only the trip extras read in getValueFromBundle, not the fare
     * model.
     */
    private void gotoTourInvoiceActivity(EndTripModel endTripModel) {
        Bundle mBundle = new Bundle();
        mBundle.putString("tripDateTime", tripDateTime);
        mBundle.putString("tourId", tourId);
        mBundle.putString("userTourId", userTourId);
        mBundle.putString("PASSENGER_FIRST_NAME", passengerFirstName);
        mBundle.putString("PASSENGER_LAST_NAME", passengerLastName);
        mBundle.putDouble("S_LAT", sLat);
        mBundle.putDouble("S_LNG", sLng);
        mBundle.putDouble("D_LAT", dLat);
        mBundle.putDouble("D_LNG", dLng);

        if (isRental) {
            switchToActivity(this,RentalJobHistoryInvoiceActivity.class, mBundle);
        } else if (isAirport) {
            switchToActivity(this,AirportDriverInvoiceActivity.class, mBundle);
        } else {
            switchToActivity(this,JobHistoryInvoiceActivity.class, mBundle);
        }
    }

    // =====handle click of back button======//
    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves this screen and only shows the reminder.
        Toast.makeText(this,R.string.please_collect_cash,Toast.LENGTH_SHORT).show();
    }

    // ===========onActivityResult=========//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // ======get currency amount======//
    private int getCurrencyAmount() {
        // Integer.parseInt throws NumberFormatException for text such as "12.5" or a value outside
        // the int range. Prefilled text like "05" parses to 5.
        String strAmount =etCurrencyAmount.getText().toString();
        int currencyAmount=Integer.parseInt(strAmount);
        return currencyAmount;
    }

    /**
     * Returns true only for a whole number at least amountToCollect, so overpayment is allowed.
     * With 150 due, "120" and "abc" show the invalid-amount toast, and "200" passes. Empty text
     * gets its own message.
     */
    private boolean isEnteredAmountValid() {
        if (TextUtils.isEmpty(etCurrencyAmount.getText())) {
            showToast(activity.getResources().getString(R.string.empty_amount));
        } else {
            try {
                if (getCurrencyAmount() < amountToCollect) {
                    showToast(String.format(activity.getResources().getString(R.string.invalid_entered_amount), "" + amountToCollect));
                } else {
                    return true;
                }
            } catch (NumberFormatException e) {
                showToast(String.format(activity.getResources().getString(R.string.invalid_entered_amount), "" + amountToCollect));
            }
        }

        return false;
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
    // =========OnClick Listeners=========//

    private class CashCollectedOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(isEnteredAmountValid()) {
                commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                        activity.getResources().getString(R.string.yes),
                        getString(R.string.coolect_cash_msg), "cash_collect", dialogCommunicationDelegate);
                commonMessageDialog.show();
            }
        }
    }

    /**
     * implementation of {@link CommunicationInterface} for dialog
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String strDelegateMessageToSet) {

            try {
                // Closes the dialog on either answer, then calls the API only for the
                // "cash_collect" message, matched ignoring case. Any exception thrown in this
                // block is caught and discarded.
                if (commonMessageDialog != null && commonMessageDialog.isShowing())
                    commonMessageDialog.dismiss();
                if (strDelegateMessageToSet.equalsIgnoreCase("cash_collect")) {
                    callCashCollectApi();
                }
            } catch (Exception e) {
            }
        }
    }

}
