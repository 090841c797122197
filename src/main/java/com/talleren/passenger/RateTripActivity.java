/*
 * Collects a star rating and an optional comment for a finished trip, sends them to the server,
 * and decides where the user goes afterwards. onCreate reads the trip ids and three flow flags
 * from the launching intent, then initUI finds the views and setListeners wires them up. A submit
 * press copies the bar and the text into the rating and comment fields, which the API result
 * handler and DialogDelegate read later. A successful response shows a dialog tagged "rating", and
 * closing it finishes the activity, returning RESULT_OK for high ratings outside the invoice flow.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.Logger;

import java.util.HashMap;

public class RateTripActivity extends AbstractFragmentActivity {

    /**
     * Used as the context for dialogs, intents and finish calls made from inner listener classes.
     */
    private Activity activity;
    private Button btnSubmit;
    private RatingBar ratingBar;
    /**
     * Boxed value filled on each submit press and read afterwards by the result handler and
     * DialogDelegate.
     */
    private Float rating;
    private EditText etWriteComment;
    private String comment;
    private AlertDialogMessage alertDialogMessage;
    private ApiCallAsyncTask apiCallAsyncTask;
    private String tourId;
    private String userTourId;
    /**
     * These flags default to false and change only when the intent carries the matching extra;
     * isInvoiceFlow chooses between just finishing and reopening an invoice screen on back.
     */
    private boolean isInvoiceFlow = false;
    private boolean isRental = false;
    private boolean isAirport = false;
    private TextView txtCharCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_your_driver);
        activity = this;
        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing tourId or userTourId key leaves that field null.
        tourId = getIntent().getExtras().getString("tourId");
        userTourId = getIntent().getExtras().getString("userTourId");
        if (getIntent().hasExtra("INVOICE_FLOW")){
            isInvoiceFlow = getIntent().getBooleanExtra("INVOICE_FLOW",false);
        }
        if (getIntent().hasExtra("IS_RENTAL")){
            isRental = getIntent().getBooleanExtra("IS_RENTAL",false);
        }
        if (getIntent().hasExtra("IS_AIRPORT")){
            isAirport = getIntent().getBooleanExtra("IS_AIRPORT",false);
        }
        Logger.debug("TripId--->" + tourId);
        initUI();
        setHeaderTypeface();
        setStatusBar();
    }

    @Override
    public void initUI(){
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);
        ibtnRight.setImageResource(R.drawable.icon_share);
        ibtnRight.setVisibility(View.INVISIBLE);
        ratingBar = (RatingBar) findViewById(R.id.rb_driver);
        // The bar starts at zero stars, which the submit check treats as no rating given.
        ratingBar.setRating(0);
        etWriteComment = (EditText) findViewById(R.id.et_write_comment);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        txtCharCount = (TextView) findViewById(R.id.txt_character_count);

        txtHeader.setText(getResources().getString(R.string.header_rate_driver));
        setListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Outside the invoice flow the matching invoice screen is started with the same tourId;
        // isRental is checked before isAirport, so a trip flagged as both opens the rental
        // invoice.
        if (isInvoiceFlow){
            finish();
        }else {
            Intent intent;
            if (isRental)
                intent = new Intent(activity, RentalBookingHistoryInvoiceActivity.class);
            else if (isAirport)
                intent = new Intent(activity, AirportPassengerInvoiceActivity.class);
            else
                intent = new Intent(activity, BookingHistoryInvoiceActivity.class);
            intent.putExtra("tourId",tourId);
            startActivity(intent);
            finish();
        }
    }

    private class ShareOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }


    }

    private void setListeners(){
        ibtnRight.setOnClickListener(new ShareOnClickListener());
        btnSubmit.setOnClickListener(new SubmitOnClickListener());
        etWriteComment.addTextChangedListener(new CommentTextWatcher());
        ibtnLeft.setOnClickListener(new backButtonListener());
    }

    private class CommentTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int charEnteredLength = s.length();
            // Shows the characters left out of 200, e.g. 35 typed characters display "(165)".
            txtCharCount.setText("(" + (200-charEnteredLength) +")");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void showDialog(String message, String actionValue, boolean flag) {
        // Every dialog reports back through DialogDelegate, which acts only on the action value
        // "rating"; the prompt for an empty submission passes an empty action.
        CommonInfoDialog commonDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                message,actionValue, new DialogDelegate());
        commonDialog.show();
        commonDialog.setCancelable(flag);
    }

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String data) {
            // Only the post-success dialog carries "rating"; e.g. a rating of 4.5 outside the
            // invoice flow sets RESULT_OK before finishing, while 3.5 finishes with no result set.
            if(data.equalsIgnoreCase("rating")){
                if (rating >= 4.0f && !isInvoiceFlow){
                    setResult(Activity.RESULT_OK);
                }
                activity.finish();
            }
        }
    }

    private class SubmitOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            rating = ratingBar.getRating();
            comment = etWriteComment.getText().toString().trim();
            hideKeyboard(etWriteComment);
            Logger.debug("comment = "+comment+" rating ="+String.valueOf(rating));
            // A rating below 0.3 counts as zero stars; the request is blocked only when both the
            // rating and the trimmed comment are empty, so a comment alone, or stars alone, is
            // enough to submit.
            if (rating < 0.3 && comment.equalsIgnoreCase(""))
                showDialog(activity.getResources().getString(R.string.rate_before_submit),"",false);
            else {
                // The rating is sent as the Float's string form, e.g. 4.0 becomes "4.0".
                apiCallAsyncTask = AsyncTaskForRequest.getRatingByPassengerApiTask(tourId, comment, rating.toString(),
                        activity, new PassengerRatingApiResult());
                apiCallAsyncTask.execute(apiCallAsyncTask);
            }
        }
    }

    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            MessageModel messageModel = responseParser.getSuccessModel(result);
            if(messageModel != null) {
                // Only a parsed model whose type matches SUCCESS, ignoring case, goes on; a null
                // model or any other type leaves the screen open with no dialog from here.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    HashMap<String, String> facebookSharingItems = new HashMap<String, String>();
                    facebookSharingItems.put("passenger_name", appPreferenceManager.getFirstName()+" "+appPreferenceManager.getLastName());
                    facebookSharingItems.put("trip_id",userTourId);
                    facebookSharingItems.put("rating",String.valueOf(""+String.valueOf(rating)));
                    facebookSharingItems.put("message",comment);
                    // Not cancelable, so the user must press the button, which routes "rating" to
                    // DialogDelegate and finishes the activity.
                    showDialog(responseParser.getMessage(messageModel), "rating", false);

                }
            }
        }
    }

    private class PassengerRattingAlertDialoglistener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            activity.finish();
        }
    }

    private class backButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The header's left button takes the same path as the system back key.
            onBackPressed();
        }
    }
}
