/*
 * Runs the first check-in question for the driver. One button marks the first question attempted
 * and moves on to the second verification screen. The other opens a report-issue dialog that
 * cannot be cancelled. If that dialog answers with a "logout" action, its text is sent through the
 * report-and-logout request. A successful reply resets the question flags, clears stored
 * preferences and opens the login screen with the saved email.
 */
package com.talleren.driver;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.DriverReportIssueDialog;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.HandleSingleClickUtility;

public class CheckInFirstVerificationActivity extends AbstractFragmentActivity {

    private Button btnAccept,btnReject;
    private TextView txtQuestion;

    private Activity activity;
    private DriverReportIssueDialog driverReportIssueDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_verification);
        initUI();
        setListeners();
        setStatusBar();
    }


    @Override
    public void initUI() {
        super.initUI();

        // Set here because the listeners and API callbacks read activity, and initUI runs before
        // setListeners in onCreate.
        activity = this;

        // make notification count invisible
        txtNotificationCount.setVisibility(View.GONE);
        ibtnRight.setVisibility(View.GONE);

        txtHeader.setText(activity.getResources().getString(R.string.check_in));

        btnAccept=(Button)findViewById(R.id.btn_accept);
        btnReject=(Button)findViewById(R.id.btn_reject);
        txtQuestion=(TextView)findViewById(R.id.txt_question);

        // A null family with BOLD keeps the default font and makes it bold.
        txtQuestion.setTypeface(null, Typeface.BOLD);
        btnAccept.setTypeface(null, Typeface.BOLD);
        btnReject.setTypeface(null, Typeface.BOLD);
    }



    // =======set listeners========//
    private void setListeners() {
        btnAccept.setOnClickListener(new AcceptButtonOnClickListener());
        btnReject.setOnClickListener(new RejectButtonOnClickListener());

    }

    // =========OnClick on Accept Button for CheckIn ============//
    private class AcceptButtonOnClickListener extends HandleSingleClickUtility {

        /**
         * Tapping Accept opens the report-issue dialog, not the next question.
         */
        @Override
        public void onSingleClick(View view) {
              showCheckInRejectDialog();
        }
    }

    // =========OnClick on Reject Button for CheckIn ============//
    private class RejectButtonOnClickListener extends HandleSingleClickUtility {

        @Override
        public void onSingleClick(View view) {
              // Marks the first question before leaving, so the shift state records it as
              // answered.
              DriverShiftUtils.setFirstQuestionAttempted(activity);
              goToActivity(activity, CheckInSecondVerificationActivity.class, null);
        }
    }

    private void showCheckInRejectDialog() {
        driverReportIssueDialog = new DriverReportIssueDialog(activity, new DialogDelegate());
        // Not cancellable, so the driver has to answer through the dialog's own actions.
        driverReportIssueDialog.setCancelable(false);
        driverReportIssueDialog.show();
    }


    /** implementation of {@link CommunicationInterfaceBoth} for the report issue dialog */
    public class DialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String message, String actionType) {
            hideKeyboard(btnAccept);
            // Matched ignoring case. Any other action only hides the keyboard.
            if (actionType.equalsIgnoreCase("logout")) {
                callLogoutAPI(message);
            }
        }
    }


   /**
     * Logout api call
     *
     */
    private void callLogoutAPI(String message) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                .getReportAndLogoutApiTask(activity, message,"201", new LogOutApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // =======Logout api result===========//
    public class LogOutApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String mApiResponse) {
            // A reply holding an HTML page counts as a failure and only shows a toast.
            if (mApiResponse.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));

            } else {

                if (responseParser.getSuccessModel(mApiResponse) != null) {
                    // Runs only when the reply parses as a success, so a failed logout keeps the
                    // question flags.
                    DriverShiftUtils.resetQuestionAttempted(activity);
                    Gson gson = new Gson();
                    Bundle bundle = new Bundle();

                    // The stored user JSON is read before clearAllData below, so the email can
                    // still go to the login screen. If the user data or email is missing, the
                    // bundle stays empty.
                    UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                    if (userModel != null && userModel.getEmail() != null) {
                        bundle.putString("email", userModel.getEmail());
                    }

                    appPreferenceManager.clearAllData();
                    switchToActivity(activity, LoginActivity.class, bundle);
                }
            }
        }
    }

}
