/*
 * Shows a title-less dialog with a transparent background where the user types a new phone number
 * and picks a country code from a spinner filled from a string-array resource. onCreate inflates
 * the layout before initUI looks up the views, and the spinner is filled only after those views
 * exist. The change button trims the input and rejects anything shorter than seven characters with
 * an info dialog. Otherwise it closes this dialog, puts the selected country code in front of the
 * number, gives the combined number to the delegate and starts the update request task with that
 * same delegate. The cancel button only hides the keyboard and closes the dialog.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talleren.PhoneVerificationActivity;
import com.talleren.R;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.utils.AlertDialogMessage;

public class ChangePhoneNumberDialog extends Dialog {

    private EditText etPhoneNumber;
    private Button btnCancel, btnChange;
    private Spinner spnCountryId;
    private Typeface typeFaceGeosansLight, typeFaceMyriadPro;
    private Activity activity;
    private AlertDialogMessage alertDialogMessage;
    /**
     * Told the full number before the request starts, and also passed into the request task.
     */
    private PhoneVerificationActivity.ChangePhoneNumberApiCallResult delegate;
    /**
     * Holds the trimmed input first, then the country code plus that input once validation passes.
     */
    private String phoneNumber;
    private ApiCallAsyncTask apiCallAsyncTask;
    private boolean isIgnore;

    /**
     * The activity supplies resources, font assets, the input-method service and the context for
     * the request task.
     */
    public ChangePhoneNumberDialog(Activity activity, PhoneVerificationActivity.ChangePhoneNumberApiCallResult delegate) {

        super(activity);
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_phone);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        initUI();
        setCountryCodeToSpinner();
    }

    private void initUI() {

        etPhoneNumber = (EditText) findViewById(R.id.et_number);
        btnCancel = (Button) findViewById(R.id.btn_resend);
        btnChange = (Button) findViewById(R.id.btn_change);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        alertDialogMessage = new AlertDialogMessage();

        // Fonts come from the app's assets, and createFromAsset throws if the named file is
        // missing.
        typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),
                "VarelaRound-Regular.ttf");
        typeFaceMyriadPro = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),
                "Varela-Regular.ttf");

        // Listeners and typefaces are applied only after the view fields above are set, because
        // both dereference them.
        setListener();
        setTypeface();
    }

    private void setListener() {

        btnCancel.setOnClickListener(new CancelButtonOnClickListener());
        btnChange.setOnClickListener(new ChangeButtonOnClickListener());
    }

    private void setTypeface() {

        ((TextView) findViewById(R.id.txt_change_phone)).setTypeface(typeFaceMyriadPro);
        etPhoneNumber.setTypeface(typeFaceMyriadPro);
        btnCancel.setTypeface(typeFaceGeosansLight);
        btnChange.setTypeface(typeFaceGeosansLight);
    }

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Hides the soft keyboard through the clicked button's window token, so it does not
            // stay open after the dialog closes.
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            dismiss();
        }
    }

    private class ChangeButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Hides the keyboard first, so it is gone whether validation fails or the dialog
            // closes.
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Trimming keeps surrounding spaces out of the length check, so "  123456 " becomes
            // "123456" (6 characters) and is rejected.
            phoneNumber = etPhoneNumber.getText().toString().trim();

            // Only the length is checked, not whether the characters are digits; "1234567" (7
            // characters) passes.
            if (phoneNumber.length() < 7){
                showDialog(activity.getResources().getString(R.string.invalid_mobile));
            } else {
                // The dialog is closed before the request starts, so it is no longer shown while
                // the task runs.
                dismiss();

                // The spinner item's text is used as the prefix: code "C" with input "1234567"
                // gives "C1234567".
                final String countryCode = spnCountryId.getSelectedItem().toString();
                phoneNumber = countryCode + phoneNumber;

                // The code is passed on its own as well as inside the combined number.
                callUpdatePhoneNumberApi(phoneNumber, countryCode);
            }
        }
    }

    /**
     * Opens an info dialog with an OK label, an empty action message and a no-op delegate;
     * setCancelable is called after show, so back or an outside tap can close it.
     */
    private void showDialog(String message){
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "", new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Ignores the callback, so pressing OK on the info dialog only closes it.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {

        }
    }
    /**
     * The delegate receives the number before the factory builds the task; the task is then passed
     * as the single argument to its own execute.
     */
    private void callUpdatePhoneNumberApi(String phoneNumber, String countryCode) {

        delegate.setPhoneNumber(phoneNumber);

        apiCallAsyncTask = AsyncTaskForRequest.getUpdatePhoneNumberAsyncTask(activity, delegate,
                phoneNumber, countryCode);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * The spinner rows follow the order of the country-code string array.
     */
    private void setCountryCodeToSpinner() {

        String[] countryList = activity.getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(countryCodeAdapter);
    }

    private class PhoneFormattingTextWatcher implements TextWatcher, View.OnFocusChangeListener {

        String beforeTextChanged;
        private int beforeCount;


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final int cursorPosition = etPhoneNumber.getSelectionStart();
            final int lengthAtStart = s.length();
            if (isIgnore) {
                isIgnore = false;
                return;
            }

            if (beforeCount > count) {
                if (beforeTextChanged.length() > start) {
                    final char c = beforeTextChanged.charAt(start);
                    if (!Character.isDigit(c))
                        return;
                }
            }

            String phoneFormattedString = s.toString();
            if (phoneFormattedString != null) {
                isIgnore = true;
                etPhoneNumber.setText(phoneFormattedString);
            }

            final int lenghtAtEnd = etPhoneNumber.getText().toString().length();

            if (lenghtAtEnd == 0) {
                etPhoneNumber.setSelection(0);
            }

            if (lengthAtStart == lenghtAtEnd) {
                etPhoneNumber.setSelection(cursorPosition);
            } else if (lengthAtStart > lenghtAtEnd) {
                etPhoneNumber.setSelection(cursorPosition
                        - (lengthAtStart - lenghtAtEnd) > 0 ? cursorPosition
                        - (lengthAtStart - lenghtAtEnd) : cursorPosition > lenghtAtEnd ? 0 : cursorPosition);
            } else if (lengthAtStart < lenghtAtEnd) {
                etPhoneNumber.setSelection(lenghtAtEnd - lengthAtStart + cursorPosition);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTextChanged = s.toString();
            beforeCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            etPhoneNumber.setText(etPhoneNumber.getText().toString());
        }
    }
}
