/*
 * Shows the second check-in question, first with a mileage placeholder of "0" and then with the
 * mileage fetched from the server. Accepting marks the question as attempted in DriverShiftUtils
 * and opens the third verification screen. Rejecting opens a report dialog; its "logout" result
 * sends the report, resets the question flags, clears stored data and returns to login with the
 * saved email. Network results come back through delegate callbacks, and a response containing an
 * HTML page is shown as a generic error toast.
 */
package com.talleren.driver;

import com.talleren.R;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.DriverReportIssueDialog;
import com.talleren.model.CarMileageModel;
import com.talleren.model.MessageModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.HandleSingleClickUtility;

public class CheckInSecondVerificationActivity extends
		AbstractFragmentActivity {

    private Activity activity;
    private Button btnAccept, btnReject;

    private TextView txtQuestion;

    private DriverReportIssueDialog driverReportIssueDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_verification);
        initUI();
        setListeners();
        setStatusBar();
        // The mileage request starts after initUI so that txtQuestion already exists when the
        // callback rewrites it.
        getCarMileageDetails();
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

        txtQuestion = (TextView) findViewById(R.id.txt_question);
        // "0" fills the format placeholder until the mileage response arrives. If the request
        // fails or returns no mileage, the question keeps showing "0".
        txtQuestion.setText(String.format(activity.getResources().getString(R.string.second_question_driver), "0"));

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
            // The flag is set before leaving the screen. The logout callback below clears it again
            // through resetQuestionAttempted.
            DriverShiftUtils.setSecondQuestionAttempted(activity);
            goToActivity(activity, CheckInThirdVerificationActivity.class, null);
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
        // With cancelable set to false, the back key cannot dismiss the dialog, so the driver must
        // act through the dialog itself.
        driverReportIssueDialog.setCancelable(false);
        driverReportIssueDialog.show();
    }

    public class DialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String reslt, String identifier) {
            // Only the "logout" identifier starts a request, and reslt is passed on as the
            // reported issue text. Any other identifier is ignored.
            if (identifier.equalsIgnoreCase("logout")) {
                callLogoutAPI(reslt);
            }
        }
    }

    private void callLogoutAPI(String reportedIssue) {
        ApiCallAsyncTask asyncTask = AsyncTaskForRequest
                .getReportAndLogoutApiTask(activity, reportedIssue, "202", new LogOutApiCallResult());
        asyncTask.execute(asyncTask);
    }

    private class LogOutApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A body containing an HTML document start is treated as a server error page rather
            // than JSON, so it is not parsed.
            if (result.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            }else{
                MessageModel model = responseParser.getSuccessModel(result);
                // If parsing gives no model, nothing happens and the driver stays on this screen
                // with no message.
                if (model != null) {
                    DriverShiftUtils.resetQuestionAttempted(activity);

                    Gson gson = new Gson();
                    Bundle bundle = new Bundle();
                    // The stored user data must be read before clearAllData below, or the email
                    // would be lost.
                    UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                    if (userModel != null && userModel.getEmail() != null) {
                        bundle.putString("email", userModel.getEmail());
                    }
                    appPreferenceManager.clearAllData();
                    // The bundle carries "email" only when a stored user with an email was found;
                    // otherwise it is passed empty.
                    switchToActivity(activity, LoginActivity.class, bundle);
                }
            }
        }
    }

    private void getCarMileageDetails() {
        ApiCallAsyncTask asyncTask = AsyncTaskForRequest
                .getCarMileageApiTask(activity, new CarMileageApiCallResult());
        asyncTask.execute(asyncTask);
    }

    private class CarMileageApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // A null result is skipped silently, and the question keeps its current text.
            if (result != null) {
                if (result.contains("<!DOCTYPE html><html><head>")){
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                }else{
                    CarMileageModel carMileageModel = responseParser.getCarMileageResponseModel(result);
                    // An empty or missing mileage leaves both the stored value and the label
                    // unchanged. For example, a mileage of "12345" is saved and replaces the "0"
                    // in the question.
                    if(carMileageModel != null && !TextUtils.isEmpty(carMileageModel.getMileage())){
                        DriverShiftUtils.setCurrentMileage(activity, carMileageModel.getMileage());
                        txtQuestion.setText(String.format(activity.getResources().getString(R.string.second_question_driver), carMileageModel.getMileage()));
                    }
                }
            }
        }
    }
}
