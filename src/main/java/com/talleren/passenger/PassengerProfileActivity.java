/*
 * Shows the signed-in passenger's profile, read from the user JSON kept in preferences, and lets
 * them switch to an edit form to save name and phone changes. One flag, isEditingTrue, decides
 * which of two layouts setUI shows. The edit button enters edit mode on its first press and
 * submits on the second, and back or the left header button leaves edit mode. Profile saves and
 * scanned-card saves go out as async API tasks, whose delegates update the shared userModel and
 * preferences. A changed phone number marks the user unverified and leads through a dialog to
 * clearing preferences and opening login.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.CardDetailsModel;
import com.talleren.model.MessageModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/*
* PassengerProfileActivity: Passenger profile to check and edit details.
*/
public class PassengerProfileActivity extends AbstractFragmentActivity {

    /**
     * Context passed to dialogs, the adapter, preferences and API tasks. It is set at the start of
     * initUI, so anything using it must run after that.
     */
    private Activity activity;
    private String passengerName, passengerEmail, passengerFirstName, passengerMobile, passengerLastName;
    private TextView txtPassengerName, txtPassengerEmail, txtPassengerMobile;
    private EditText etFirstName, etLastName, etEmail, etMobile;
    private String resultDisplayStr = "";
    private AppPreferenceManager appPreferenceManager;
    private ApiCallAsyncTask apiCallAsyncTask;
    private Button btnEditProfile;
    private Spinner spnCountryId;
    private RelativeLayout rltEditProfile, rltProfile;
    /**
     * cardNumber holds only the redacted scan number, used to check that a number came back.
     * cardExpirationDate is "year-MM", or null when the scanner reports the expiry as invalid.
     */
    private String cardNumber, cardExpirationDate = null;
    /**
     * True while the edit layout is shown. It drives setUI, the edit button's two roles and what
     * back does.
     */
    private boolean isEditingTrue;
    /**
     * Parsed from the preference JSON in setUserDetailsFromAppPrefs and null before that. The card
     * scan and the edit-success handler change this instance and save it back.
     */
    private UserModel userModel;
    /**
     * Filled by setCountryCodeToSpinner. Its order matches the spinner indices, and setUI's edit
     * branch searches it, so it must be loaded before edit mode opens.
     */
    private String[] countryList;
    /**
     * Masked card number, "XXXX" plus the last four digits, saved to preferences once the card
     * save succeeds.
     */
    private String cardNoForAppPrefs;
    /**
     * Last scanned card. When non-null, the edit-success handler strips it from the JSON it
     * stores.
     */
    private CardDetailsModel cardDetailsModel;
    /**
     * Full phone number, country code included, as loaded from preferences. It is compared with
     * the new code plus number to decide whether reverification is needed.
     */
    private String phoneNumberBeforeUpdate;

    private static final String MY_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN";
    /**
     * onActivityResult and addCardInfo act only on results carrying this request code.
     */
    private static final int MY_SCAN_REQUEST_CODE = 5; // arbitrary to distinguish callback

    private AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
    private boolean isIgnore = false; // flag to check phone edittext

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_profile);
        // initUI must run first because it creates appPreferenceManager and looks up the views
        // that setUserDetailsFromAppPrefs fills.
        initUI();
        setUserDetailsFromAppPrefs();
        setTypface();
        setStatusBar();

    }

    @Override
    public void onBackPressed() {

        // In edit mode, back only returns to the view layout and sends nothing. Typed name edits
        // stay in their fields, and only the mobile field is reloaded from userModel the next time
        // edit mode opens.
        if (isEditingTrue) {

            isEditingTrue = false;
            setUI();
        } else {
            super.onBackPressed();
        }

    }

    private void setUserDetailsFromAppPrefs() {
        Gson gson = new Gson();
        // Rebuilds the user from the JSON saved in preferences, either at login or by the last
        // successful profile edit.
        userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
        Logger.debug("setUserDetailsFromAppPrefs--->>" + appPreferenceManager.getUserData());
        setUserDetails(userModel);
    }

    @Override
    public void initUI() {
        super.initUI();
        activity = this;

        txtNotificationCount.setVisibility(View.GONE);
        txtHeader.setText(getResources().getString(R.string.header_profile));

        // init
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        rltEditProfile = (RelativeLayout) findViewById(R.id.rlt_edit_profile);
        rltProfile = (RelativeLayout) findViewById(R.id.rlt_profile);

        btnEditProfile = (Button) findViewById(R.id.btn_edit_profile);

        txtPassengerName = (TextView) findViewById(R.id.txt_passenger_name);
        txtPassengerEmail = (TextView) findViewById(R.id.txt_passenger_email);
        txtPassengerMobile = (TextView) findViewById(R.id.txt_mobile_no);

        etFirstName = (EditText) findViewById(R.id.et_firstname);
        etLastName = (EditText) findViewById(R.id.et_lastname);
        etEmail = (EditText) findViewById(R.id.et_email_profile);
        // Email is shown but cannot be edited, and the edit request never sends it.
        etEmail.setEnabled(false);
        etMobile = (EditText) findViewById(R.id.et_mobile);

        appPreferenceManager = new AppPreferenceManager(activity);

        // setUI runs here with isEditingTrue false and userModel still null. The view branch
        // checks for null, and the edit branch, which needs countryList and userModel, cannot run
        // before onCreate finishes.
        setUI();
        setHeaderTypeface();

        // listeners
        setListeners();
        setCountryCodeToSpinner();
    }

    private void setTypface() {
        createTypeFace("VarelaRound-Regular.ttf");
    }

    private void setListeners() {

        btnEditProfile.setOnClickListener(new EditProfileOnClickListener());
        ibtnLeft.setOnClickListener(new LeftButtonOnClickListener());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // card scan result
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open when returning from the scanner, before the result is
            // processed.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            addCardInfo(resultCode, requestCode, imageReturnedIntent);
        }

    }

    private void addCardInfo(int resultCode, int requestCode, Intent data) {

        if (requestCode == MY_SCAN_REQUEST_CODE) {

            String resultStr;
            // A missing intent or a missing scan-result extra is treated as a cancelled scan.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                io.card.payment.CreditCard scanResult = (io.card.payment.CreditCard) data
                        .getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use
                // getFormattedCardNumber()
                resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                Logger.debug("Card Number:-->" + resultStr);
                resultDisplayStr = resultStr;

                cardNumber = scanResult.getRedactedCardNumber();
                // The expiry is built from the year and the zero-padded month, for example month 3
                // gives the suffix "-03".
                if (scanResult.isExpiryValid())
                    cardExpirationDate = scanResult.expiryYear + "-" + padd(scanResult.expiryMonth);
                else
                    cardExpirationDate = null;

                // The card is saved only when both the redacted number and a valid expiry are
                // present. Otherwise no model is built and no request is sent.
                if (cardNumber != null && !(cardNumber.equals("")) && cardExpirationDate != null
                        && !(cardExpirationDate.equals(""))) {
                    cardDetailsModel = new CardDetailsModel();

                    Logger.debug("cardNumber:- " + cardNumber + "cardExpirationDate:" + cardExpirationDate);

                    String cardDate = cardExpirationDate.replace("-", "/");

                    Logger.debug("Date---------->" + cardDate);

                    cardDetailsModel.setValidTillMonth("" + scanResult.expiryMonth);
                    cardDetailsModel.setValidTillYear("" + scanResult.expiryYear);

                    // The full number is stored with its spaces removed, for example "1234 5678
                    // 9012 3456" becomes "1234567890123456".
                    cardDetailsModel.setCardNumber(scanResult.getFormattedCardNumber().replace(" ", ""));

                    if (scanResult.cvv != null && !scanResult.cvv.equals("")) {
                        cardDetailsModel.setCvv(scanResult.cvv);
                    }

                    // Keeps the card on the in-memory user. The edit-success handler leaves it out
                    // of the JSON written to preferences.
                    userModel.setCreditCardDetails(cardDetailsModel);

                Logger.debug("cardNumber:- " + cardNumber
                        + "cardExpirationMonth:" + cardDetailsModel.getValidTillMonth() + "cardExpirationYear:"
                        + cardDetailsModel.getValidTillYear());

                cardNoForAppPrefs = cardDetailsModel.getCardNumber();
                // Keeps the last four characters behind "XXXX", so "1234567890123456" becomes
                // "XXXX3456". This needs at least four characters in the number.
                cardNoForAppPrefs = "XXXX" + cardNoForAppPrefs.substring(cardNoForAppPrefs.length() - 4,
                        cardNoForAppPrefs.length());

                // CardSavedApiCallResult writes cardNoForAppPrefs to preferences only if the
                // server answers SUCCESS.
                apiCallAsyncTask = AsyncTaskForRequest.getSaveCardDetailsApiTask(cardDetailsModel, activity,
                        new CardSavedApiCallResult());
                apiCallAsyncTask.execute(apiCallAsyncTask);
                }

            } else {
                // Cancelled or empty scans only record a message and change no card state.
                resultStr = "Scan was canceled.";
                Logger.debug("Result:-->" + resultStr);
                resultDisplayStr = resultStr;
            }
        }
    }

    /**
     * Left-pads values below 10 with one zero, for example 3 gives "03" and 11 gives "11".
     */
    private String padd(int expiryMonth) {
        StringBuilder builder = new StringBuilder();
        String result = "";
        if (expiryMonth < 10) {
            builder.append(0);
            builder.append(expiryMonth);

            result = builder.toString();
        } else
            result = String.valueOf(expiryMonth);

        return result;

    }

    /**
     * Set user details in UI.
     *
     * @param userModel user details
     */
    private void setUserDetails(UserModel userModel) {

        // The only place the pre-edit phone is captured, so later comparisons use the number
        // loaded from preferences.
        phoneNumberBeforeUpdate = userModel.getPhoneNo();
        passengerFirstName = userModel.getFirstName();
        passengerLastName = userModel.getLastName();
        // Display name is first and last name joined by one space.
        passengerName = passengerFirstName + " " + passengerLastName;
        passengerEmail = userModel.getEmail();

        passengerMobile = userModel.getPhoneNo();

        txtPassengerName.setText(passengerName);
        txtPassengerEmail.setText(passengerEmail);
        txtPassengerMobile.setText(passengerMobile);

        etFirstName.setText(passengerFirstName);
        etLastName.setText(passengerLastName);
        etEmail.setText(passengerEmail);
        // The mobile field gets the full number with its code here. setUI's edit branch later
        // replaces it with the number without the code.
        etMobile.setText(passengerMobile);

    }

    private void setUI() {
        ibtnRight.setVisibility(View.INVISIBLE);
        if (isEditingTrue) {

            rltEditProfile.setVisibility(View.VISIBLE);
            rltProfile.setVisibility(View.GONE);
            txtPassengerName.setVisibility(View.INVISIBLE);

            ibtnRight.setImageResource(R.drawable.btn_done);

            btnEditProfile.setBackgroundResource(R.drawable.selector_common);
            btnEditProfile.setText(getResources().getString(R.string.update));

//			Country code spinner
            for (int i = 0; i < countryList.length; i++)
                if (countryList[i].equalsIgnoreCase(userModel.getPhoneNoCode())) {
                    spnCountryId.setSelection(i);
                }

            // Removes the country-code prefix by its length, for example "+441234567" with code
            // "+44" gives "1234567". This assumes the stored number starts with its code.
            etMobile.setText(userModel.getPhoneNo().substring(userModel.getPhoneNoCode().length()));

        } else {
            rltEditProfile.setVisibility(View.GONE);
            rltProfile.setVisibility(View.VISIBLE);
            txtPassengerName.setVisibility(View.VISIBLE);
            txtPassengerMobile.setEnabled(false);

            if (userModel != null) {
                // Refreshes the view-mode mobile text from userModel, which the edit-success
                // handler has already updated.
                txtPassengerMobile.setText(userModel.getPhoneNo());
            }

            btnEditProfile.setBackgroundResource(R.drawable.selector_common);
            btnEditProfile.setText(activity.getResources().getString(R.string.edit_profile));
        }

        ibtnRight.setVisibility(View.INVISIBLE);

    }

    /**
     * Checks the rules in order and shows a dialog for the first one that fails. It returns true
     * only when all pass. It also writes the trimmed values into the passenger fields that the
     * edit-success handler reuses.
     */
    private boolean validationsForSigningUp() {
        boolean isValid = false;
        passengerFirstName = etFirstName.getText().toString().trim();
        passengerLastName = etLastName.getText().toString().trim();
        passengerMobile = etMobile.getText().toString().trim();

        ValidationRule validationRule = new ValidationRule();
        AlertDialogMessage alertDialogMessage = new AlertDialogMessage();

        if (passengerFirstName.equalsIgnoreCase("")) {

            showDialog(activity.getResources().getString(R.string.msg_first_name), "", true);

        } else if (passengerLastName.equalsIgnoreCase("")) {

            showDialog(activity.getResources().getString(R.string.msg_last_name), "", true);

        } else if (passengerMobile.equalsIgnoreCase("")) {

            showDialog(activity.getResources().getString(R.string.msg_mobile), "", true);

        } else if (!validationRule.isValidFullName(passengerFirstName)) {

            showDialog(activity.getResources().getString(R.string.invalid_first_name), "", true);

        } else if (!validationRule.isValidFullName(passengerLastName)) {

            showDialog(activity.getResources().getString(R.string.invalid_last_name), "", true);

        }
        // Phone number can be of any length above six
        else if (passengerMobile.length() < 7) {

            showDialog(activity.getResources().getString(R.string.invalid_mobile), "", true);

        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The action string goes to the dialog with a DialogDelegate. The action "edit_success" makes
     * that delegate log the user out. Cancelability is set after the dialog is shown.
     */
    private void showDialog(final String message, String action, boolean cancelable) {

        CommonInfoDialog commonInfoDialog = new CommonInfoDialog((Activity) activity,
                activity.getResources().getString(R.string.ok), message, action,
                new DialogDelegate());

        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);


    }

    /**
     * Set Country code to country code spinner.
     */
    private void setCountryCodeToSpinner() {

        // The order of the code array defines the spinner indices that setUI selects from.
        countryList = activity.getResources().getStringArray(R.array.array_country_code);

        CountryCodeAdapter adapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(adapter);

    }

    public class EditProfileOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {

            // The first press only opens edit mode. Later presses validate the fields and send the
            // update.
            if (!isEditingTrue) {
                isEditingTrue = true;
                setUI();
            } else {
                if (validationsForSigningUp()) {
                    String countryCode = spnCountryId.getSelectedItem().toString();

                    // A new model carries only the name and phone fields. The shared userModel is
                    // not changed until the server confirms.
                    UserModel userModel = new UserModel();
                    userModel.setFirstName(passengerFirstName);
                    userModel.setLastName(passengerLastName);
                    // The phone is sent with its code in front, for example "+44" + "1234567"
                    // gives "+441234567".
                    userModel.setPhoneNo(countryCode + passengerMobile);
                    userModel.setPhoneNoCode(countryCode);
                    hideKeyboard(view);
                    apiCallAsyncTask = AsyncTaskForRequest.getEditProfileApiTask(userModel, activity,
                            new EditProfileApiCallResult());
                    apiCallAsyncTask.execute(apiCallAsyncTask);
                }
            }

        }
    }

    public class BackButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            finish();

        }
    }

    /**
     * Edit profile :api call result..
     *
     */
    private class EditProfileApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResponse) {
            // A response containing the start of a server HTML error page gets a generic toast and
            // is not parsed.
            if (apiResponse.contains(
                    "<!DOCTYPE html><html><head><title>" + "Apache Tomcat/8.0.26 - Error report" + "</title><style type=\"text/css\">H1 {font-family:Tahoma,Arial,sans")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(apiResponse);
                if (messageModel == null) {
                    Logger.debug("Message Model = null");
                } else {
                    // A non-success reply is only logged, and the screen stays in edit mode.
                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        String countryCode = spnCountryId.getSelectedItem().toString(),
                                phoneNumberAfterUpdate = etMobile.getText().toString().trim();

                        // The number counts as changed if the code plus the new number differs
                        // from the stored one, for example "+441234567" against "+447654321".
                        boolean isPhoneUpdated = (!phoneNumberBeforeUpdate.equals(countryCode + phoneNumberAfterUpdate)) ? true : false;

                        Gson gson = new Gson();
                        userModel.setFirstName(passengerFirstName);
                        userModel.setLastName(passengerLastName);
                        userModel.setPhoneNo(countryCode + phoneNumberAfterUpdate);
                        appPreferenceManager.setMobile(countryCode + phoneNumberAfterUpdate);
                        userModel.setPhoneNoCode(countryCode);
                        // Verified becomes false exactly when the number changed.
                        userModel.setVerified(!isPhoneUpdated);

                        // The scanned card is left out of the logged and stored copy.
                        if (cardDetailsModel != null)
                            userModel.setCreditCardDetails(null);
                        String userJson = gson.toJson(userModel);
                        if (cardDetailsModel != null)
                            userModel.setCreditCardDetails(cardDetailsModel);

                        Logger.debug("ON save profile success---->" + userJson);
                        // The stored JSON is what setUserDetailsFromAppPrefs reads next time the
                        // screen opens.
                        appPreferenceManager.setUserData(userJson);
                        txtPassengerName.setText((passengerFirstName + " " + passengerLastName));
                        txtPassengerEmail.setText((userModel.getEmail()));
                        isEditingTrue = false;
                        setUI();

                        // A changed number gets a dialog that cannot be cancelled, with the
                        // "edit_success" action that leads to logout. Otherwise the first server
                        // message is shown in a cancellable dialog.
                        if (isPhoneUpdated) {
                            showDialog(activity.getResources().getString(R.string.reverify_mobileno), "edit_success", !isPhoneUpdated);

                        } else {
                            showDialog(messageModel.getMessages()[0], "", !isPhoneUpdated);
                        }


                    } else {
                        Logger.debug("api result is error");
                    }
                }
            }
        }
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String str) {

            {
                // Clears all preferences and opens login, so the user must sign in again after a
                // number change.
                if (str.equalsIgnoreCase("edit_success")) {

                    appPreferenceManager.clearAllData();
                    switchToActivity(activity, LoginActivity.class, null);
                }
            }

        }

    }

    /**
     * Performs the same logout as DialogDelegate when an AlertDialogMessage OK button is pressed.
     */
    private class EditSuccessOnClickListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {

            appPreferenceManager.clearAllData();
            switchToActivity(activity, LoginActivity.class, null);
        }
    }

    private class ScanCardOnClickListener implements OnClickListener {

        public ScanCardOnClickListener() {

        }

        @Override
        public void onClick(View view) {

            // Asks the scanner for expiry and CVV but no postal code. The result returns under
            // MY_SCAN_REQUEST_CODE to onActivityResult.
            Intent scanIntent = new Intent(activity, CardIOActivity.class);

            scanIntent.putExtra("io.card.payment.appToken", MY_CARDIO_APP_TOKEN);
            scanIntent.putExtra("io.card.payment.requireExpiry", true);
            scanIntent.putExtra("io.card.payment.requireCVV", true);
            scanIntent.putExtra("io.card.payment.requireZip", false);

            startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);


        }
    }

    private class LeftButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // The left header button goes through onBackPressed, so edit mode is left before the
            // screen closes.
            onBackPressed();
        }
    }


    private class CardSavedApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResponse) {

            MessageModel messageModel = responseParser.getSuccessModel(apiResponse);
            if (messageModel == null) {
                Logger.debug("Message Model = null");
            } else {
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                    // Only a SUCCESS reply stores the masked number. A null or failed reply leaves
                    // preferences unchanged.
                    appPreferenceManager.setCreditCardNo(cardNoForAppPrefs);
                    String crdNumber = "xxxx xxxx xxxx " + cardNoForAppPrefs.substring(cardNoForAppPrefs.length() - 4, cardNoForAppPrefs.length());

                }
            }
        }

    }

    private class PhoneFormattingTextWatcher implements TextWatcher, OnClickListener, OnFocusChangeListener {

        String beforeTextChanged;
        private int beforeCount;


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTextChanged = s.toString();
            beforeCount = count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int currentPosition = txtPassengerMobile.getSelectionStart();
            int lenght = s.length();

            // setText below fires onTextChanged again, so this flag skips that one nested call.
            if (isIgnore) {
                isIgnore = false;
                return;
            } else {
                if (beforeCount > count) // Back space
				if(beforeTextChanged.length() > start) {
					char ch = beforeTextChanged.charAt(start);
					if (!Character.isDigit(ch))
						return;
				}
            }

            String phone = s.toString();

            if (phone != null) {
                isIgnore = true;
                txtPassengerMobile.setText(phone);

            }

            if (currentPosition != 0)
                txtPassengerMobile.getText().toString().length();
        }

        @Override
        public void afterTextChanged(Editable s) {


        }

        @Override
        public void onClick(View v) {


        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            txtPassengerMobile.setText(txtPassengerMobile.getText().toString());

        }
    }

}
