/*
 * Signs up a new passenger or driver. initUI binds the fields and the tap handlers: the state and
 * city labels each fetch a list from the server and open a picker dialog, whose choice is kept in
 * selectedState and selectedCity. The sign-up button runs getValidationMessage, which returns the
 * first problem as text, and only when it returns null builds a driver or passenger model and
 * sends it. SignUpApiResult stores the returned account in the preferences and moves on to phone
 * verification.
 */
package com.talleren;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CitySelectorDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.StateSelectorDialog;
import com.talleren.listeners.CityDialogResult;
import com.talleren.listeners.StateDialogResult;
import com.talleren.model.CityModel;
import com.talleren.model.DriverSignUpModel;
import com.talleren.model.StateModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.ValidationRule;

import java.util.ArrayList;

/**
 * Registration of a passenger, or of a driver when "sign up as a driver" is ticked: name, e-mail,
 * password, mobile number, state and city (picked from the server's lists) and the acceptance of
 * the terms. A successful sign-up signs the new user in and opens the phone verification.
 */
public class SignUpActivity extends AbstractFragmentActivity {

	/** The country whose states are offered, the one of the first dial code. */
	private static final int COUNTRY_ID = 1;

	/**
	 * Kept so the inner listeners and result classes can pass this screen as their context.
	 */
	private Activity activity;
	private EditText etFirstName, etLastName, etEmail, etPassword, etConfirmPassword, etMobile;
	private Spinner spnCountryCode;
	private TextView txtState, txtCity;
	private CheckBox cbDriver, cbTerms;
	/**
	 * Null until picked in its dialog; choosing a state resets selectedCity to null, so a city
	 * from another state is never kept.
	 */
	private StateModel selectedState;
	private CityModel selectedCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		initUI();
		setStatusBar();
	}

	@Override
	public void initUI() {
		super.initUI();
		activity = this;
		txtHeader.setText(getString(R.string.sign_up));
		ibtnRight.setVisibility(View.INVISIBLE);
		etFirstName = (EditText) findViewById(R.id.et_first_name);
		etLastName = (EditText) findViewById(R.id.et_last_name);
		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		spnCountryCode = (Spinner) findViewById(R.id.spn_country_id);
		// The spinner lists the dial codes from the array resource; its selected string is put in
		// front of the mobile number at sign-up.
		spnCountryCode.setAdapter(new CountryCodeAdapter(activity, getResources().getStringArray(R.array.array_country_code)));
		txtState = (TextView) findViewById(R.id.txt_state);
		txtCity = (TextView) findViewById(R.id.txt_city);
		cbDriver = (CheckBox) findViewById(R.id.cb_driver);
		cbTerms = (CheckBox) findViewById(R.id.cb_terms);

		txtState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap fetches the states anew; the dialog opens only when StatesApiResult
				// gets a non-empty list.
				ApiCallAsyncTask task = AsyncTaskForRequest.getStatesApiCallAsyncTask(activity, new StatesApiResult(), COUNTRY_ID);
				task.execute(task);
			}
		});
		txtCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cities are asked for by state id, so a state must be picked first.
				if (selectedState == null) {
					showDialog(getString(R.string._select_state));
					return;
				}
				ApiCallAsyncTask task = AsyncTaskForRequest.getCitiesApiCallAsyncTask(activity, new CitiesApiResult(),
						selectedState.getStateId());
				task.execute(task);
			}
		});
		// The flag tells the terms screen to show the privacy policy (true) or the terms of use
		// (false).
		findViewById(R.id.txt_terms_of_use).setOnClickListener(new TermsClickListener(false));
		findViewById(R.id.txt_privacy_policy).setOnClickListener(new TermsClickListener(true));
		((Button) findViewById(R.id.btn_signup)).setOnClickListener(new SignUpOnClickListener());
	}

	/**
	 * The first missing or invalid entry, as the message to show, or null when all are valid.
	 */
	private String getValidationMessage() {
		// The checks run in screen order and the first failure wins: with an empty first name and
		// a bad e-mail, only the first-name message is returned.
		ValidationRule rule = new ValidationRule();
		String firstName = etFirstName.getText().toString().trim();
		String lastName = etLastName.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces count toward its length and
		// must also match in the confirmation.
		String password = etPassword.getText().toString();
		if (firstName.isEmpty())
			return getString(R.string.msg_first_name);
		if (!rule.isValidFullName(firstName))
			return getString(R.string.invalid_first_name);
		if (lastName.isEmpty())
			return getString(R.string.msg_last_name);
		if (!rule.isValidFullName(lastName))
			return getString(R.string.invalid_last_name);
		if (email.isEmpty())
			return getString(R.string.msg_email);
		if (!rule.isValidEmail(email))
			return getString(R.string.invalid_email);
		if (password.isEmpty())
			return getString(R.string.msg_password);
		if (!rule.isPasswordLengthValid(password))
			return getString(R.string.invalid_password_lenght);
		if (etConfirmPassword.getText().toString().isEmpty())
			return getString(R.string.msg_confirm_password);
		if (!password.equals(etConfirmPassword.getText().toString()))
			return getString(R.string.password_mismatch);
		if (etMobile.getText().toString().trim().isEmpty())
			return getString(R.string.msg_mobile);
		// As in the profile screens: any number of seven digits or more.
		if (etMobile.getText().toString().trim().length() < 7)
			return getString(R.string.invalid_mobile);
		// State and city can only be set through the dialogs, so these catch a user who never
		// opened them or changed the state afterwards.
		if (selectedState == null)
			return getString(R.string._select_state);
		if (selectedCity == null)
			return getString(R.string.select_city);
		if (!cbTerms.isChecked())
			return getString(R.string.accept_terms_msg);
		return null;
	}

	private class SignUpOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			hideKeyboard(v);
			String message = getValidationMessage();
			if (message != null) {
				showDialog(message);
				return;
			}
			// Read with the same trimming as in validation, so the values sent are the ones that
			// were checked.
			String firstName = etFirstName.getText().toString().trim();
			String lastName = etLastName.getText().toString().trim();
			String email = etEmail.getText().toString().trim();
			String password = etPassword.getText().toString();
			// The dial code is sent on its own and also at the front of phoneNo: code "+1" and
			// mobile " 5551234 " give phoneNo "+15551234".
			String phoneNoCode = spnCountryCode.getSelectedItem().toString();
			// The stored number carries its dial code, as the profile and phone screens keep it.
			String phoneNo = phoneNoCode + etMobile.getText().toString().trim();
			ApiCallAsyncTask task;
			// A driver's model carries the country, state and city ids as numbers; a passenger's
			// carries only the country and city ids, as strings, and no state.
			if (cbDriver.isChecked()) {
				DriverSignUpModel driver = new DriverSignUpModel();
				driver.setFirstName(firstName);
				driver.setLastName(lastName);
				driver.setEmail(email);
				driver.setPassword(password);
				driver.setPhoneNoCode(phoneNoCode);
				driver.setPhoneNo(phoneNo);
				driver.setCountryId(COUNTRY_ID);
				driver.setStateId(selectedState.getStateId());
				driver.setCityId(selectedCity.getCityId());
				task = AsyncTaskForRequest.getDriverSignUpApiTask(driver, activity, new SignUpApiResult());
			} else {
				UserModel user = new UserModel();
				user.setFirstName(firstName);
				user.setLastName(lastName);
				user.setEmail(email);
				user.setPassword(password);
				user.setPhoneNoCode(phoneNoCode);
				user.setPhoneNo(phoneNo);
				user.setMailCountryId(String.valueOf(COUNTRY_ID));
				user.setMailCityId(String.valueOf(selectedCity.getCityId()));
				task = AsyncTaskForRequest.getSignUpApiTask(activity, user, new SignUpApiResult());
			}
			task.execute(task);
		}
	}

	/**
	 * The new account comes back signed in, like a login: it is stored as LoginActivity stores it
	 * and the phone number is verified next.
	 */
	private class SignUpApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			UserModel userModel = responseParser.getUserModel(result);
			// Only a response with a session key counts as signed in; anything else leaves the
			// screen as it is, with the entries kept.
			if (userModel != null && userModel.getApiSessionKey() != null) {
				// The whole account is stored as JSON, and its main fields are also stored one by
				// one for the screens that read them separately.
				appPreferenceManager.setUserData(new Gson().toJson(userModel));
				appPreferenceManager.setSessionKey(userModel.getApiSessionKey());
				appPreferenceManager.setUserRole(userModel.getUserRole());
				appPreferenceManager.setUserId(userModel.getUserId());
				appPreferenceManager.setFirstName(userModel.getFirstName());
				appPreferenceManager.setLastName(userModel.getLastName());
				appPreferenceManager.setEmail(userModel.getEmail());
				appPreferenceManager.setMobile(userModel.getPhoneNo());
				Bundle bundle = new Bundle();
				// The role is compared ignoring case, so "Passenger" also counts; any other role
				// sets IS_PASSENGER to false.
				bundle.putBoolean("IS_PASSENGER", "passenger".equalsIgnoreCase(userModel.getUserRole()));
				switchToActivity(activity, PhoneVerificationActivity.class, bundle);
			}
		}
	}

	private class StatesApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// A null or empty list opens no dialog and keeps the current choice.
			ArrayList<StateModel> states = responseParser.getStateModelList(result);
			if (states != null && !states.isEmpty()) {
				new StateSelectorDialog(activity, states, new StateDialogResult() {
					@Override
					public void setState(StateModel state) {
						// A new state clears the city, which must belong to it.
						selectedState = state;
						selectedCity = null;
						txtState.setText(state.getStateName());
						// The city label is cleared along with selectedCity, so the screen never
						// shows a city that validation no longer counts.
						txtCity.setText("");
					}
				}).show();
			}
		}
	}

	private class CitiesApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			ArrayList<CityModel> cities = responseParser.getCityModelList(result);
			if (cities != null && !cities.isEmpty()) {
				new CitySelectorDialog(activity, cities, new CityDialogResult() {
					@Override
					public void setState(CityModel city) {
						// Choosing a city leaves the state untouched, since the cities were
						// fetched for it.
						selectedCity = city;
						txtCity.setText(city.getCityName());
					}
				}).show();
			}
		}
	}

	private class TermsClickListener implements View.OnClickListener {

		/**
		 * True for the privacy policy, false for the terms of use; sent as the PRIVACY_POLICY
		 * extra.
		 */
		private boolean privacyPolicy;

		TermsClickListener(boolean privacyPolicy) {
			this.privacyPolicy = privacyPolicy;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("PRIVACY_POLICY", privacyPolicy);
			goToActivity(activity, TermsOfServiceActivity.class, bundle);
		}
	}

	/**
	 * Shows the message with a single OK button; with an empty second label and a callback that
	 * does nothing, the dialog only informs, and closing it leaves the form as it was.
	 */
	private void showDialog(String message) {
		CommonInfoDialog dialog = new CommonInfoDialog(activity, getString(R.string.ok), message, "",
				new CommunicationInterface() {
					@Override
					public void setCommunication(String actionTag) {
					}
				});
		dialog.show();
	}
}
