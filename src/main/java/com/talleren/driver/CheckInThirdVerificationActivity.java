/*
 * Shows the third check-in question, which loads no server data, and acts on the driver's answer.
 * Accepting marks the third question as attempted and switches to DriverMenuActivity. Rejecting
 * opens the same report dialog used on the second screen, and its "logout" result sends the report
 * with code "203". After a successful logout response it resets the question flags, clears stored
 * preferences and returns to login with the saved email; an HTML response only shows an error
 * toast.
 */
package com.talleren.driver;

import com.talleren.R;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.DriverReportIssueDialog;
import com.talleren.model.MessageModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.HandleSingleClickUtility;

public class CheckInThirdVerificationActivity extends
		AbstractFragmentActivity {

    private Activity activity;
    private Button btnAccept, btnReject;

    private TextView txtQuestion;

    private DriverReportIssueDialog driverReportIssueDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_verification);
        initUI();
        setListeners();
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        activity = this;
        txtNotificationCount.setVisibility(View.GONE);
        ibtnRight.setVisibility(View.GONE);
        txtHeader.setText(activity.getResources().getString(R.string.check_in));
        btnAccept = (Button) findViewById(R.id.btn_accept);

        btnReject = (Button) findViewById(R.id.btn_reject);

        // Unlike the second screen, no text is set here, so the question shows whatever the layout
        // defines.
        txtQuestion = (TextView) findViewById(R.id.txt_question);

        txtQuestion.setTypeface(null, Typeface.BOLD);
        btnAccept.setTypeface(null, Typeface.BOLD);
        btnReject.setTypeface(null, Typeface.BOLD);
    }

    // Set Listeners to Views
    private void setListeners() {
        btnAccept.setOnClickListener(new AcceptButtonOnClickListener());

        btnReject.setOnClickListener(new RejectButtonOnClickListener());
    }

    private class AcceptButtonOnClickListener extends HandleSingleClickUtility {

        @Override
        public void onSingleClick(View v) {
            // This flag is cleared again by resetQuestionAttempted in the logout callback below.
            DriverShiftUtils.setThirdQuestionAttempted(activity);
            switchToActivity(activity, DriverMenuActivity.class, null);
        }
    }

    private class RejectButtonOnClickListener extends HandleSingleClickUtility {

        @Override
        public void onSingleClick(View v) {
            // Open report issue dialog
            showCheckInRejectDialog();
        }
    }

    private void showCheckInRejectDialog() {
        driverReportIssueDialog = new DriverReportIssueDialog(activity, new DialogDelegate());
        // With cancelable set to false, the back key cannot close the dialog, so the driver must
        // act through its own controls.
        driverReportIssueDialog.setCancelable(false);
        driverReportIssueDialog.show();
    }

    public class DialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String reslt, String identifier) {
            // Only the "logout" identifier sends the report, with reslt passed on as the issue
            // text. Any other identifier is ignored.
            if (identifier.equalsIgnoreCase("logout")) {
                callLogoutAPI(reslt);
            }
        }
    }

    private void callLogoutAPI(String reportedIssue) {
        ApiCallAsyncTask asyncTask = AsyncTaskForRequest
                .getReportAndLogoutApiTask(activity, reportedIssue, "203", new LogOutApiCallResult());
        asyncTask.execute(asyncTask);
    }

    public class LogOutApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A body containing an HTML document start is treated as a server error page, so it is
            // not parsed as JSON.
            if (result.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            }else{
                MessageModel model = responseParser.getSuccessModel(result);
                // If parsing gives no model, the screen stays as it is and no message is shown.
                if (model != null) {
                    DriverShiftUtils.resetQuestionAttempted(activity);

                    Gson gson = new Gson();
                    Bundle bundle = new Bundle();
                    // The email must be read before clearAllData below wipes the stored user data.
                    UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                    if (userModel != null && userModel.getEmail() != null) {
                        bundle.putString("email", userModel.getEmail());
                    }
                    appPreferenceManager.clearAllData();
                    // The bundle holds "email" only if a stored user with an email was found.
                    switchToActivity(activity, LoginActivity.class, bundle);
                }
            }
        }
    }
}
