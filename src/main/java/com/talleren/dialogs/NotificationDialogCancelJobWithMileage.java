/*
 * Asks the driver for an odometer reading, one digit per field, before a job is cancelled, and
 * sends it to the server. onCreate builds the view and, when hosted in DriverMenuActivity, stops
 * its media player and plays an alert. Typing into a field keeps one digit and moves focus
 * forward, and delete on an empty field moves focus back. On OK the first six fields are read,
 * checked for emptiness, then checked against the last recorded mileage, and only then is the
 * mileage sent with the job options request. A successful reply stores the mileage and hands
 * control back to DriverMenuActivity, either through the callback or by starting that activity.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.model.CarMileageModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.InputUtils;
import com.talleren.utils.UiUtils;

public class NotificationDialogCancelJobWithMileage extends Dialog {

	private TextView txtMsg;
	private Button btnOk;
	private Activity activity;
	private CommunicationInterfaceBoth communicationInterface;
	private AppPreferenceManager appPreferenceManager;
	private Typeface typeFaceMyriad;
	private TextView txtHeader;
	/**
	 * Seven single-digit fields; only the first six are read into the mileage and checked.
	 */
	private EditText etKmReadingOne, etKmReadingTwo, etKmReadingThree, etKmReadingFour, etKmReadingFive, etKmReadingSix,
			etKmReadingSeven;
	/**
	 * Text snapshots taken by setReadings on each OK click; validation, parsing and the API call
	 * all read these rather than the fields.
	 */
	private String sReadingOne, sReadingTwo, sReadingThree, sReadingFour, sReadingFive, sReadingSix, sReadingSeven;
	private RelativeLayout rltLayoutRoot;

	public NotificationDialogCancelJobWithMileage(Activity activity,
			CommunicationInterfaceBoth communicationInterface) {
		super(activity);
		this.activity = activity;
		this.communicationInterface = communicationInterface;
		appPreferenceManager = new AppPreferenceManager(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_cancel_job_with_mileage);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initUI();

		// Only a DriverMenuActivity host gets its player stopped and an alert played; any other
		// host gets no sound.
		if (activity instanceof DriverMenuActivity) {
			((DriverMenuActivity) activity).stopMediaPlayer();
			((DriverMenuActivity) activity).playAlert(true);

		}
	}

	// Initialize UI
	private void initUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
		txtMsg = (TextView) findViewById(R.id.txt_message);
		txtHeader = (TextView) findViewById(R.id.txt_header);
		etKmReadingOne = (EditText) findViewById(R.id.et_km_reading_one);
		etKmReadingTwo = (EditText) findViewById(R.id.et_km_reading_two);
		etKmReadingThree = (EditText) findViewById(R.id.et_km_reading_three);
		etKmReadingFour = (EditText) findViewById(R.id.et_km_reading_four);
		etKmReadingFive = (EditText) findViewById(R.id.et_km_reading_five);
		etKmReadingSix = (EditText) findViewById(R.id.et_km_reading_six);
		etKmReadingSeven = (EditText) findViewById(R.id.et_km_reading_seven);
		btnOk = (Button) findViewById(R.id.btn_ok);

		// setAllTypeface also assigns typeFaceMyriad, which displayToastMessage uses later for
		// toast text.
		setMessage();
		setListener();
		// This dialog's layout has no rlt_layout_root, so its content view is used instead.
		setAllTypeface(rltLayoutRoot != null ? rltLayoutRoot : findViewById(android.R.id.content));
		// These two run after setAllTypeface so their per-view fonts override the font it gave
		// every TextView.
		setTypeFace();
		setTypefaceBold();
	}

	// Set Message
	private void setMessage() {
		// Builds the greeting, first name, last name, a comma and two spaces, then appends the
		// cancel message.
		String msg = activity.getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + " "
				+ appPreferenceManager.getLastName() + ",  ";
		msg += activity.getResources().getString(R.string.cancel_job_dialog_notification_msg);
		txtMsg.setText(msg);
	}

	private void setTypeFace() {
		Typeface typeface = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		btnOk.setTypeface(typeface);
		// The header keeps the custom font but in bold style.
		txtHeader.setTypeface(typeface, Typeface.BOLD);
	}

	// This method will set the listener.
	private void setListener() {
		btnOk.setOnClickListener(new OkayButtonOnClickListener());
		etKmReadingOne.addTextChangedListener(new TextInputListener(etKmReadingOne));
		etKmReadingTwo.addTextChangedListener(new TextInputListener(etKmReadingTwo));
		etKmReadingThree.addTextChangedListener(new TextInputListener(etKmReadingThree));
		etKmReadingFour.addTextChangedListener(new TextInputListener(etKmReadingFour));
		etKmReadingFive.addTextChangedListener(new TextInputListener(etKmReadingFive));
		etKmReadingSix.addTextChangedListener(new TextInputListener(etKmReadingSix));
		etKmReadingSeven.addTextChangedListener(new TextInputListener(etKmReadingSeven));

	}

	// This is used to set the Typeface
	private void setAllTypeface(View view) {
		// Recreated on every recursive call, so the field ends up holding the last one created.
		typeFaceMyriad = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		// Recurses depth-first through non-empty ViewGroups; Buttons and EditTexts are TextView
		// subclasses, so they are styled too, while an empty ViewGroup is left alone.
		if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {
			for (int vViews = 0; vViews < ((ViewGroup) view).getChildCount(); vViews++) {
				setAllTypeface(((ViewGroup) view).getChildAt(vViews));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	private void setTypefaceBold() {
		// A null typeface makes Android use the default family in bold, so these fields drop the
		// font set by setAllTypeface.
		etKmReadingOne.setTypeface(null, Typeface.BOLD);
		etKmReadingTwo.setTypeface(null, Typeface.BOLD);
		etKmReadingThree.setTypeface(null, Typeface.BOLD);
		etKmReadingFour.setTypeface(null, Typeface.BOLD);
		etKmReadingFive.setTypeface(null, Typeface.BOLD);
		etKmReadingSix.setTypeface(null, Typeface.BOLD);
		etKmReadingSeven.setTypeface(null, Typeface.BOLD);
	}

	public void displayToastMessage(String message) {
		if (activity != null) {
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
			// Expects the toast view to be a LinearLayout whose first child is its TextView;
			// typeFaceMyriad holds a font only once initUI has run.
			LinearLayout toastLayout = (LinearLayout) toast.getView();
			TextView toastTV = (TextView) toastLayout.getChildAt(0);
			toastTV.setTypeface(typeFaceMyriad);
			toast.show();
		}
	}

	public void hideKeyboard() {
		InputUtils.getInstance().hideKeyboard(activity, btnOk);
	}

	// Send message
	public void sendMessage() {
		// The keyboard is hidden through the OK button's view before the dialog is dismissed.
		hideKeyboard();
		dismiss();
		// With a callback and a DriverMenuActivity host the result goes through the callback;
		// otherwise DriverMenuActivity is started with a flag in its bundle.
		if ((communicationInterface != null) && (activity instanceof DriverMenuActivity)) {
			communicationInterface.setCommunication("ok", "CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP");
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", true);
			UiUtils.getInstance().goToActivity(activity, DriverMenuActivity.class, bundle);
		}
	}

	// Sets the reading into the local variables for checking the input validity
	private void setReadings() {
		sReadingOne = etKmReadingOne.getText().toString();
		sReadingTwo = etKmReadingTwo.getText().toString();
		sReadingThree = etKmReadingThree.getText().toString();
		sReadingFour = etKmReadingFour.getText().toString();
		sReadingFive = etKmReadingFive.getText().toString();
		sReadingSix = etKmReadingSix.getText().toString();
		sReadingSeven = etKmReadingSeven.getText().toString();
	}

	// Checks if all the readings fields are valid or not
	private boolean areReadingsValid() {
		boolean isValid = true;
		// Checks fields one to six in order and stops at the first empty one, so at most one toast
		// is shown and that field takes focus; any non-empty text passes.
		if (TextUtils.isEmpty(sReadingOne)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingOne.requestFocus();
			isValid = false;
		} else if (TextUtils.isEmpty(sReadingTwo)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingTwo.requestFocus();
			isValid = false;
		} else if (TextUtils.isEmpty(sReadingThree)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingThree.requestFocus();
			isValid = false;
		} else if (TextUtils.isEmpty(sReadingFour)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingFour.requestFocus();
			isValid = false;
		} else if (TextUtils.isEmpty(sReadingFive)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingFive.requestFocus();
			isValid = false;
		} else if (TextUtils.isEmpty(sReadingSix)) {
			displayToastMessage(activity.getString(R.string.enter_mileage));
			etKmReadingSix.requestFocus();
			isValid = false;
		}
		return isValid;
	}

	// Gets the mileage reading from the first six mileage fields, without leading zeros.
	private String getMileageInput() {
		// The regex strips leading zeros but keeps the last character, so "001234" becomes "1234"
		// and "000000" becomes "0".
		return (sReadingOne + sReadingTwo + sReadingThree + sReadingFour + sReadingFive + sReadingSix + "")
				.replaceFirst("^0+(?!$)", "");
	}

	/**
	 * One instance per field; its constructor also installs the delete-key listener on the same
	 * field, replacing any key listener it had.
	 */
	public class TextInputListener implements TextWatcher {

		EditText editText;

		public TextInputListener(EditText et) {
			editText = et;
			editText.setOnKeyListener(new DelKeyEditTextListener(editText));
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (activity instanceof DriverMenuActivity) {
				((DriverMenuActivity) activity).stopMediaPlayer();
			}
			int id = editText.getId();
			// Keep only the last typed digit in the field
			if ((s != null) && (s.length() > 1)) {
				// Putting the cursor at the end makes the next digit land after the current one,
				// so a field holding "4" that gets "7" becomes "47" and then "7". Changing s here
				// calls this watcher again with the one-digit text.
				s.delete(0, 1);
				Selection.setSelection(s, s.length());
			}
			String str = s.toString();
			// Any non-empty field moves focus on; clearing a field does not.
			if (!(str.isEmpty())) {
				moveCursor(true, id);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	// Use this to move the focus of the cursor
	private void moveCursor(boolean isForwardMovement, int id)

	{
		// Forward: fields one to five move to the next field, six and seven move to OK. Backward:
		// two to seven go to the previous field with the cursor at its end; field one has no
		// target and other ids do nothing.
		if (isForwardMovement) {
			switch (id) {
			case R.id.et_km_reading_one:
				etKmReadingTwo.requestFocus();
				break;
			case R.id.et_km_reading_two:
				etKmReadingThree.requestFocus();
				break;
			case R.id.et_km_reading_three:
				etKmReadingFour.requestFocus();
				break;
			case R.id.et_km_reading_four:
				etKmReadingFive.requestFocus();
				break;
			case R.id.et_km_reading_five:
				etKmReadingSix.requestFocus();
				// Placing the cursor at the end keeps the next typed digit after the existing one.
				etKmReadingSix.setSelection(etKmReadingSix.getText().length());
				break;
			case R.id.et_km_reading_six:
				btnOk.requestFocus();
				break;
			case R.id.et_km_reading_seven:
				btnOk.requestFocus();
				break;
			default:
				break;
			}
		} else {
			switch (id) {
			case R.id.et_km_reading_two:
				etKmReadingOne.requestFocus();
				etKmReadingOne.setSelection(etKmReadingOne.getText().length());
				break;
			case R.id.et_km_reading_three:
				etKmReadingTwo.requestFocus();
				etKmReadingTwo.setSelection(etKmReadingTwo.getText().length());
				break;
			case R.id.et_km_reading_four:
				etKmReadingThree.requestFocus();
				etKmReadingThree.setSelection(etKmReadingThree.getText().length());

				break;
			case R.id.et_km_reading_five:
				etKmReadingFour.requestFocus();
				etKmReadingFour.setSelection(etKmReadingFour.getText().length());

				break;
			case R.id.et_km_reading_six:
				etKmReadingFive.requestFocus();
				etKmReadingFive.setSelection(etKmReadingFive.getText().length());
				break;
			case R.id.et_km_reading_seven:
				etKmReadingSix.requestFocus();
				etKmReadingSix.setSelection(etKmReadingSix.getText().length());
				break;
			default:
				break;
			}
		}

	}

	// Checks whether the mileage readigs is valid or not.
	private boolean isMileageWithinThreshold() {
		boolean isWithinThreshold = true;
		// Only reached after areReadingsValid passes, so all six snapshots are non-empty.
		long currentMileage = Long.parseLong(getMileageInput());
		long lastRecordedMileage = Long.parseLong(DriverShiftUtils.getLastRecordedMileage(activity));
		// A stored value of 0 skips the check. Otherwise the reading must lie between last and
		// last + 400: with last 12000, 12000 and 12400 pass while 11999 and 12401 show the invalid
		// entry toast.
		if ((lastRecordedMileage != 0)
				&& ((currentMileage < lastRecordedMileage) || (currentMileage > (lastRecordedMileage + 400)))) {
			displayToastMessage(activity.getString(R.string.msg_invalid_mileage_entry));
			isWithinThreshold = false;
		} else {
			isWithinThreshold = true;
		}
		return isWithinThreshold;
	}

	private class OkayButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (activity instanceof DriverMenuActivity) {
				((DriverMenuActivity) activity).stopMediaPlayer();
			}
			// Snapshots must be taken first because both checks read them; && stops before any
			// parsing when a field is empty.
			setReadings();
			if (areReadingsValid() && isMileageWithinThreshold()) {
				callDriverJobOptionsEvent();
			}
		}
	}

	// Sets the mileage readings on the fields.
	private void setLastRecordedMileage() {
		// Fills fields one to six from the first six characters only when the formatted value is
		// exactly seven long. Each setText fires TextInputListener and moves focus forward, so
		// focus is put back on field six with the cursor at its end.
		String lastRecordedMileage = DriverShiftUtils.getFormattedMileage(activity);
		if (lastRecordedMileage.length() == 7) {
			etKmReadingOne.setText(lastRecordedMileage.charAt(0) + "");
			etKmReadingTwo.setText(lastRecordedMileage.charAt(1) + "");
			etKmReadingThree.setText(lastRecordedMileage.charAt(2) + "");
			etKmReadingFour.setText(lastRecordedMileage.charAt(3) + "");
			etKmReadingFive.setText(lastRecordedMileage.charAt(4) + "");
			etKmReadingSix.setText(lastRecordedMileage.charAt(5) + "");
			etKmReadingSix.requestFocus();
			etKmReadingSix.setSelection(etKmReadingSix.getText().length());
		}
	}

	// Calls the api of driverJobOptionsEvent
	private void callDriverJobOptionsEvent() {
		CarMileageModel carMileageModel = new CarMileageModel();
		// The tour id is set only when stored and non-empty; the event id is a fixed "10" and the
		// mileage is the zero-stripped six-digit string.
		if (!TextUtils.isEmpty(appPreferenceManager.getTourId())) {
			carMileageModel.setTourId(appPreferenceManager.getTourId());
		}
		carMileageModel.setEventId("10");
		carMileageModel.setMileage(getMileageInput());
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.driverJobOptionsEventApiTask(activity, carMileageModel,
				new DriverJobOptionsEventApiCallResult());
		// The task is started with itself as its single argument; the result arrives in
		// DriverJobOptionsEventApiCallResult.
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	// set the delegate of apicallasynctask
	public class DriverJobOptionsEventApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			// A reply containing an HTML document header counts as a failure and only shows a
			// toast, leaving the dialog open.
			if (json.contains("<!DOCTYPE html><html><head>")) {
				displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
			} else {
				ResponseParser responseParser = new ResponseParser(activity);
				MessageModel messageModel = responseParser.getSuccessModel(json);
				// On a null model nothing happens and the dialog stays open. On success the
				// mileage is read again from the snapshot, stored, and then sendMessage dismisses
				// the dialog.
				if (messageModel != null) {
					DriverShiftUtils.setCurrentMileage(activity, getMileageInput());
					sendMessage();
				}
			}
		}
	}

	// Moves the focus back to the previous field when delete is pressed on an empty field
	private class DelKeyEditTextListener implements View.OnKeyListener {
		EditText editText;

		public DelKeyEditTextListener(EditText et) {
			editText = et;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on the delete key press, not its release, and only when the field is
			// already empty; returning false leaves the key for the field's own handling.
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (TextUtils.isEmpty(editText.getText().toString())) {
					int id = editText.getId();
					moveCursor(false, id);
				}
			}
			return false;
		}
	}
}
