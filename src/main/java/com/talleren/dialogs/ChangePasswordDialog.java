/*
 * Lets a user change their password by entering the old password, a new one and its confirmation,
 * then starting a change-password request built by AsyncTaskForRequest whose result goes to the
 * caller's delegate. onCreate sets up the window and layout, then initUI binds the fields, loads
 * the font and attaches the two button listeners. Cancel hides the keyboard and dismisses the
 * dialog. Change hides the keyboard, reads the three fields and runs validatePassword, and only if
 * validation passes does it execute a new request task. Each failed check shows a CommonInfoDialog
 * whose callback is the empty DialogDelegate.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.ValidationRule;

/**
 * Change Password dialog.
 **/

public class ChangePasswordDialog extends Dialog {

    private Activity activity;
    private Button btnCancel, btnChange;
    private EditText etOldPassword, etNewPassword, etConfirmPassword;
    private String oldPassword, newPassword, confirmPassword;
    private Typeface typeFaceGeosansLight;
    private DialogDelegate dialogDelegate;
    private AlertDialogMessage alertDialogMessage;
    private ApiCallAsyncTask apiCallAsyncTask;
    private ApiCallAsyncTaskDelegate delegate;

    /**
     * The delegate is not called by this dialog; it is only handed to the request task.
     */
    public ChangePasswordDialog(Activity activity, ApiCallAsyncTaskDelegate delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, because Android rejects window
        // feature requests after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_password);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Created before any click can happen, because showDialog passes it to every message
        // dialog.
        dialogDelegate = new DialogDelegate();
        initUI();
    }

    private void initUI() {

        etOldPassword = (EditText) findViewById(R.id.et_old_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);

        btnCancel = (Button) findViewById(R.id.btn_resend);
        btnChange = (Button) findViewById(R.id.btn_change);

        alertDialogMessage = new AlertDialogMessage();

        etOldPassword.setFocusable(true);
        etOldPassword.setFocusableInTouchMode(true);

        // Despite the field name, the loaded font is VarelaRound, and it is applied only to the
        // two buttons.
        typeFaceGeosansLight = Typeface.createFromAsset(activity
                .getApplicationContext().getAssets(),
                "VarelaRound-Regular.ttf");

        setListener();
        setTypeface();
    }

    private void setListener() {

        btnCancel.setOnClickListener(new ChangePasswordCancelOnClickListener());

        btnChange.setOnClickListener(new ChangePasswordChangeOnClickListener());
    }

    private void setTypeface() {
        btnCancel.setTypeface(typeFaceGeosansLight);
        btnChange.setTypeface(typeFaceGeosansLight);
    }

    private class ChangePasswordCancelOnClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The clicked button supplies the window token used to hide the soft keyboard.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            dismiss();
        }
    }

    private class ChangePasswordChangeOnClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            oldPassword = etOldPassword.getText().toString();
            newPassword = etNewPassword.getText().toString();
            confirmPassword = etConfirmPassword.getText().toString();

            // Each click that passes validation creates and executes a new task, and the dialog
            // stays open while the task runs.
            if (validatePassword(oldPassword, newPassword, confirmPassword)) {
                apiCallAsyncTask = AsyncTaskForRequest
                        .getChangePasswordApiCallAsyncTask(oldPassword, newPassword, activity, delegate);
                apiCallAsyncTask.execute(apiCallAsyncTask);
            }
        }
    }

    private boolean validatePassword(String oldPassword, String newPassword,
                                     String confirmPassword) {

        // The checks run in a fixed order and only the first failure is shown: empty old, empty
        // new, empty confirm, mismatch, then length. For example, new "abc" with confirm "abd"
        // reports the mismatch before any length rule is checked.
        boolean isValidPassword = false;
        ValidationRule validationRule = new ValidationRule();

        if (oldPassword.equals("")) {
            showDialog(activity.getResources().getString(
                    R.string.msg_password));
        } else if (newPassword.equals("")) {
            showDialog(activity.getResources().getString(
                    R.string.msg_new_password));
        } else if (confirmPassword.equals("")) {
            showDialog(activity.getResources().getString(
                    R.string.msg_confirm_password));
        } else if (!newPassword.equals(confirmPassword)) {
            showDialog(activity.getResources().getString(
                    R.string.password_mismatch));
        } else if (!validationRule.isPasswordLengthValid(newPassword)) {
            showDialog(activity.getResources().getString(
                    R.string.invalid_password_lenght));
        } else {
            isValidPassword = true;
        }
        return isValidPassword;
    }

    private void showDialog(String message) {
        // The empty fourth argument and the no-op delegate mean that closing the message dialog
        // has no effect on this dialog.
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), message, "",
                dialogDelegate);
        commonInfoDialog.show();
        // This is called after show(), so it applies to the dialog that is already visible.
        commonInfoDialog.setCancelable(true);
    }

    /**
     * The callback body is empty, so the message dialogs trigger nothing here.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String number) {

        }
    }
}
