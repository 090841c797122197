/*
 * Collects a star rating and an optional comment for one trip and submits them through the rating
 * API task. initUI wires the views, and a text watcher keeps a remaining-character counter
 * current. SubmitOnClickListener checks the input, stores it in the rating and comment fields and
 * starts the request for tourId. PassengerRatingApiResult parses the reply and, on a SUCCESS type,
 * shows the server message through showDialog, whose DialogDelegate finishes the activity.
 */
package com.talleren.driver;

import android.app.Activity;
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

public class RatePassengerActivity extends AbstractFragmentActivity {

  private TextView txtCharCount;
  private EditText etCommentAboutPassenger;
  private RatingBar ratingBar;
  private Button btnSubmit;
  private Float rating;
  private String comment;
  private Activity activity;
  private String tourId;
  private String userTourId;
  private ApiCallAsyncTask apiCallAsyncTask;
  private AlertDialogMessage alertDialogMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rate_your_driver);
    initUI();
    // Runs after initUI, so the views exist before the ids arrive. The starting intent must carry
    // extras, because a null getExtras() throws here; a missing key just leaves that id null.
    tourId = getIntent().getExtras().getString("tourId");
    userTourId = getIntent().getExtras().getString("userTourId");
    setStatusBar();
  }

  @Override
  public void initUI() {
    super.initUI();
    // Kept so the inner listener and callback classes can reach resources and finish this screen.
    activity = this;
    ibtnRight.setVisibility(View.INVISIBLE);
    txtHeader.setText(getResources().getString(R.string.rate_your_passenger));
    txtNotificationCount.setVisibility(View.GONE);
    txtCharCount = (TextView) findViewById(R.id.txt_character_count);
    etCommentAboutPassenger = (EditText) findViewById(R.id.et_write_comment);
    etCommentAboutPassenger.setHint(getResources().getString(R.string.rate_passenger_hint));
    ratingBar = (RatingBar) findViewById(R.id.rb_driver);
    // Starts at zero stars, which the submit check below treats as no rating at all.
    ratingBar.setRating(0);
    btnSubmit = (Button) findViewById(R.id.btn_submit);
    btnSubmit.setOnClickListener(new SubmitOnClickListener());
    etCommentAboutPassenger.addTextChangedListener(new CommentTextWatcher());

  }

  private class SubmitOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

      hideKeyboard(etCommentAboutPassenger);
      // Read at click time and kept in fields so the API callback can reuse exactly the values
      // that were sent.
      rating = ratingBar.getRating();
      comment = etCommentAboutPassenger.getText().toString().trim();
      Logger.debug("comment = " + comment + "           rating =" + String.valueOf(rating));
      // Blocks only when both are missing: no stars (anything under 0.3, in practice 0) and an
      // empty trimmed comment. Rating 0 with comment "late" still submits, and 3 stars with no
      // comment submits an empty string.
      if ((comment == null || comment.length() == 0) && rating < 0.3) {
        new AlertDialogMessage();
        showDialog(activity.getResources().getString(R.string.rate_before_submit));
      } else {
        // Sends tourId, not userTourId. The rating goes as Float.toString, so 4 stars becomes
        // "4.0".
        apiCallAsyncTask =
            AsyncTaskForRequest.getRatingByDriverApiTask(tourId, comment, rating.toString(),
                activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
      }

    }

  }

  /**
   * Every dialog from this screen, the missing-rating prompt included, is built with
   * DialogDelegate, so once the dialog reports back the activity finishes. setCancelable(false)
   * keeps the back key from dismissing it.
   */
  private void showDialog(String message) {

    CommonInfoDialog commonInfoDialog =
        new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "",
            new DialogDelegate());
    commonInfoDialog.show();
    commonInfoDialog.setCancelable(false);

  }

  private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(String result) {

      // responseParser and appPreferenceManager come from the base activity. A reply that is null,
      // has no type, or has a type other than SUCCESS (compared ignoring case) shows nothing and
      // leaves the screen open.
      MessageModel messageModel = responseParser.getSuccessModel(result);
      if (messageModel != null && messageModel.getType() != null
          && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("driver_name", appPreferenceManager.getFirstName() + " "
            + appPreferenceManager.getLastName());
        map.put("trip_id", userTourId);
        map.put("rating", "" + String.valueOf(rating));
        map.put("message", comment);
        showDialog(responseParser.getMessage(messageModel));
      }
    }

  }

  public class DialogDelegate implements CommunicationInterface {

    @Override
    public void setCommunication(String bResponse) {
      activity.finish();
    }

  }

  private class PassengerRatingAlertDialoglistener implements AlertDialogMessage.AlertDialogListener {

    @Override
    public void onAlertDialogOkButtonListener() {
      activity.finish();
    }
  }

  private class CommentTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable arg0) {}

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

      // Counts the raw, untrimmed text against a budget of 200: 15 characters show "(185)", and
      // text longer than 200 shows a negative number.
      int charEnteredLength = s.length();
      txtCharCount.setText("(" + (200 - charEnteredLength) + ")");

    }

  }
}
