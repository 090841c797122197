/*
 * Collects a car mileage reading, one digit per field, plus a reason choice, and reports it to a
 * CommunicationInterfaceMultiple delegate. onCreate builds the UI, pre-fills the first six digit
 * fields from the last recorded mileage and wires the listeners. Each digit field has a
 * TextWatcher that keeps one character and moves focus forward, and backspace on an empty field
 * moves focus back. The OK listener copies the fields into the sReading strings, checks that the
 * first six are filled and that their number lies between the last recorded mileage and 400 above
 * it, then sends the mileage with reasonId and reason. The close icon dismisses the dialog and
 * sends a "close" action with the same fields.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceMultiple;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.InputUtils;

/**
 * A dialog where the driver enters the car mileage digit by digit and picks a reason.
 */
public class DriverOtherReasonsDialog extends Dialog {

    private Activity activity;
    private ImageView imgClose;
    private Button btnOk;
    private TextView txtHeader;
    private RadioButton rbOtherReason1, rbOtherReason2;
    /**
     * Shared between the click listeners and sendMessage; whatever a listener last stored here is
     * what the delegate receives.
     */
    private String actionMessage, actionType;
    private EditText etKmReadingOne, etKmReadingTwo, etKmReadingThree, etKmReadingFour, etKmReadingFive,
            etKmReadingSix, etKmReadingSeven, etReason;
    private Typeface typeFaceVarellaRound;
    private RelativeLayout rltLayoutRoot;
    private String carMileage;
    /**
     * Snapshots of the digit fields taken by setReadings; areReadingsValid and getMileageInput
     * read these strings, not the views, so setReadings has to run before either of them.
     */
    private String sReadingOne, sReadingTwo, sReadingThree, sReadingFour, sReadingFive, sReadingSix, sReadingSeven;
    /**
     * reasonId "1" matches rbOtherReason1, which iniUI checks at start; "2" means the driver must
     * type free text in etReason. reason stays null until the second option is confirmed with
     * text.
     */
    private String reasonId = "1", reason;
    CommunicationInterfaceMultiple communicationInterface;

    /**
     * carMileage only decides the header text in iniUI; the Varela Round font is loaded from
     * assets once per dialog instance.
     */
    public DriverOtherReasonsDialog(Activity activity, String carMileage, CommunicationInterfaceMultiple communicationInterface) {
        super(activity);
        this.activity = activity;
        this.carMileage = carMileage;
        typeFaceVarellaRound = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // iniUI looks up every view by id, so the layout must be set before it runs.
        setContentView(R.layout.dialog_driver_other_reasons);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iniUI();
        super.onCreate(savedInstanceState);
    }

    /**
     * Method that initializes all User Interface
     */
    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        imgClose = (ImageView) findViewById(R.id.img_close);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setTypeface(null, Typeface.BOLD);
        etKmReadingOne = (EditText) findViewById(R.id.et_km_reading_one);
        etKmReadingTwo = (EditText) findViewById(R.id.et_km_reading_two);
        etKmReadingThree = (EditText) findViewById(R.id.et_km_reading_three);
        etKmReadingFour = (EditText) findViewById(R.id.et_km_reading_four);
        etKmReadingFive = (EditText) findViewById(R.id.et_km_reading_five);
        etKmReadingSix = (EditText) findViewById(R.id.et_km_reading_six);
        etKmReadingSeven = (EditText) findViewById(R.id.et_km_reading_seven);
        btnOk = (Button) findViewById(R.id.btn_ok);
        etReason = (EditText) findViewById(R.id.et_reason);
        rbOtherReason1 = (RadioButton) findViewById(R.id.rb_other_reason_1);
        rbOtherReason2 = (RadioButton) findViewById(R.id.rb_other_reason_2);
        // Starts on the first option with the reason box hidden, which matches the default
        // reasonId of "1".
        rbOtherReason1.setChecked(true);
        etReason.setVisibility(View.GONE);
        // A non-empty carMileage switches the header to the confirm text; otherwise the layout's
        // own header stays.
        if (!TextUtils.isEmpty(carMileage)) {
            txtHeader.setText(activity.getString(R.string.confirm_mileage));

        }
        // Order matters here: setTypefaceBold runs after setAllTypeface so the digit fields keep
        // the bold style. setListeners runs before setLastRecordedMileage, so pre-filling goes
        // through the watchers and moves focus; the final focus call in setLastRecordedMileage
        // settles it.
        setAllTypeface(rltLayoutRoot);
        setTypefaceBold();
        setListeners();
        setLastRecordedMileage();

    }

    /**
     * Class that listens dialog close clicked tap events
     */
    private class DialogCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // actionMessage is not set here, so the delegate gets whatever the last successful OK
            // stored, or null.
            actionType = "close";
            sendMessage();

        }
    }

    /**
     * Class that listens ok button clicked tap events
     */
    private class ButtonOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With the second option the trimmed reason text must be non-empty. If it is empty, a
            // toast is shown and the mileage checks are never reached.
            if (reasonId.trim().equalsIgnoreCase("2")) {
                if (TextUtils.isEmpty(getReason())) {
                    displayToastMessage(activity.getString(R.string.alert_other_reason));
                    return;
                }
                reason = getReason();
            }
            // Must come before the checks below, which read only the snapshot strings.
            setReadings();
            // The && short-circuits, so the threshold check, which parses the digits as a number,
            // only runs once the first six fields are non-empty. Each failing check shows its own
            // toast.
            if (areReadingsValid() && isMileageWithinThreshold()) {
                actionType = "mileage";
                actionMessage = getMileageInput();
                // Unlike the close path through sendMessage, this call does not dismiss the dialog
                // or hide the keyboard.
                communicationInterface.setCommunication(actionMessage, actionType, reasonId, reason);
            }
        }
    }

    private class FirstOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Choosing the first option hides the reason box, but any reason text already stored
            // stays in the field.
            reasonId = "1";
            etReason.setVisibility(View.GONE);

        }
    }

    private class SecondOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shows the reason box so the OK listener can require text for this option.
            reasonId = "2";
            etReason.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Method to set listener to current dialog
     */

    private void setListeners() {
        imgClose.setOnClickListener(new DialogCloseListener());
        btnOk.setOnClickListener(new ButtonOkClickListener());
        rbOtherReason1.setOnClickListener(new FirstOptionClickListener());
        rbOtherReason2.setOnClickListener(new SecondOptionClickListener());
        etKmReadingOne.addTextChangedListener(new TextInputListener(etKmReadingOne));
        etKmReadingTwo.addTextChangedListener(new TextInputListener(etKmReadingTwo));
        etKmReadingThree.addTextChangedListener(new TextInputListener(etKmReadingThree));
        etKmReadingFour.addTextChangedListener(new TextInputListener(etKmReadingFour));
        etKmReadingFive.addTextChangedListener(new TextInputListener(etKmReadingFive));
        etKmReadingSix.addTextChangedListener(new TextInputListener(etKmReadingSix));
        etKmReadingSeven.addTextChangedListener(new TextInputListener(etKmReadingSeven));
        
    }

    /**
     * Method to loop through view children and set their typeface to Varela Round.
     *
     * @param view Current view
     */
    private void setAllTypeface(View view) {
        // Recurses through ViewGroups that have children. Leaves that are TextViews, which
        // includes Buttons, EditTexts and RadioButtons, get the Varela font. Empty ViewGroups fall
        // through and are left unchanged.
        if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setAllTypeface(((ViewGroup) view).getChildAt(i));
        } else {
            if (view instanceof TextView)
                ((TextView) view).setTypeface(typeFaceVarellaRound);
        }
    }

    /**
     * Method for displaying a toast message with supplied message string as the message.
     *
     * @param message Message string to be displayed in the toast
     */
    public void displayToastMessage(String message) {
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            // Reaches into the toast's own view and takes its first child as the message TextView,
            // so the Varela font can be applied before the toast is shown.
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTypeface(typeFaceVarellaRound);
            toast.show();
        }
    }

    private String getReason() {
        // Trimmed, so a reason made only of spaces counts as empty in the OK check.
        return etReason.getText().toString().trim();
    }


    /**
     * Empty implementation of CommunicationInterface
     *
     * @see CommunicationInterface
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String actionMessage) {

        }
    }

    /**
     * Method for hiding keyboard if open
     */
    public void hideKeyboard() {

        InputUtils.getInstance().hideKeyboard(activity, btnOk);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }

    /**
     * Method for dismissing the dialog and sending the selected action to the delegate
     */
    public void sendMessage() {
        // The keyboard is hidden and the dialog dismissed before the delegate is notified, so the
        // delegate acts after the dialog is gone.
        hideKeyboard();
        dismiss();
        communicationInterface.setCommunication(actionMessage, actionType, reasonId, reason);
    }

    /*
    * Method that makes the mileage digit fields bold
    * to make texts distinguishable
    *
     */
    private void setTypefaceBold() {

        // Passing a null typeface with BOLD uses the default family in bold, replacing the Varela
        // face that setAllTypeface set on these fields.
        etKmReadingOne.setTypeface(null, Typeface.BOLD);
        etKmReadingTwo.setTypeface(null, Typeface.BOLD);
        etKmReadingThree.setTypeface(null, Typeface.BOLD);
        etKmReadingFour.setTypeface(null, Typeface.BOLD);
        etKmReadingFive.setTypeface(null, Typeface.BOLD);
        etKmReadingSix.setTypeface(null, Typeface.BOLD);
        etKmReadingSeven.setTypeface(null, Typeface.BOLD);
    }

    private void setReadings() {
        sReadingOne = etKmReadingOne.getText().toString();
        sReadingTwo = etKmReadingTwo.getText().toString();
        sReadingThree = etKmReadingThree.getText().toString();
        sReadingFour = etKmReadingFour.getText().toString();
        sReadingFive = etKmReadingFive.getText().toString();
        sReadingSix = etKmReadingSix.getText().toString();
        sReadingSeven = etKmReadingSeven.getText().toString();
    }

    /**
     * Checks the fields in order from one to six and stops at the first empty one, which gets
     * focus. For example, with fields one to three filled and four empty, it toasts, focuses field
     * four and returns false. The seventh field is not checked.
     */
    private boolean areReadingsValid() {
        boolean valid = true;
        if (TextUtils.isEmpty(sReadingOne)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingOne.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(sReadingTwo)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingTwo.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(sReadingThree)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingThree.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(sReadingFour)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFour.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(sReadingFive)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFive.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(sReadingSix)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingSix.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Attached to each digit field; it also installs the backspace key listener on that field in
     * its constructor.
     */
    public class TextInputListener implements TextWatcher {

        EditText editText;

        public TextInputListener(EditText et) {
            editText = et;
            //Moves focus to the previous field when backspace is pressed on an empty field
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //Note that the backspace key code is 67 while the delete key code is 112. The delete key is not used here
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && TextUtils.isEmpty(editText.getText().toString())) {
                        int id_EditText = editText.getId();
                        moveCursor(false, id_EditText);
                    }
                    return false;
                }
            });
        }

        public void afterTextChanged(Editable s) {
            int id_EditText = editText.getId();
            // Keeps only the newest character. If the field holds "4" and the driver types "7",
            // the text becomes "47", the first character is deleted to leave "7", and the cursor
            // goes to the end. The delete itself fires this watcher again with one character.
            if (s != null && s.length() > 1) {
                s.delete(0, 1);
                Selection.setSelection(s, s.length());
            }
            String input = s.toString();
            // Any non-empty result moves focus forward; clearing a field does not move focus.
            if (!input.isEmpty()) {
                moveCursor(true, id_EditText);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Joins the first six snapshot digits and strips leading zeros with the regex, while the
     * lookahead keeps one zero when all digits are zero. For example, "001234" gives "1234" and
     * "000000" gives "0".
     */
    private String getMileageInput() {
        //To prevent leading zeros from being part of the string
        return (sReadingOne + sReadingTwo + sReadingThree + sReadingFour + sReadingFive + sReadingSix).replaceFirst("^0+(?!$)", "");
    }

    /**
     * Forward moves field one to two and so on up to six; field six and field seven both send
     * focus to the OK button. Backward moves each field to the one before it and puts the cursor
     * at its end. Field one has no backward case, so nothing happens there.
     */
    private void moveCursor(boolean forward, int id_EditText) {
        if (forward) {
            switch (id_EditText) {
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
                    etKmReadingSix.setSelection(etKmReadingSix.getText().length());
                    break;
                case R.id.et_km_reading_six:
                    btnOk.requestFocus();
                    break;
                case R.id.et_km_reading_seven:
                    btnOk.requestFocus();
                    break;
            }
        } else {
            switch (id_EditText) {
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
            }
        }
    }

    /*
    * Note: The driver has to enter a mileage figure that is no lower than the last recorded mileage
    * and no greater than 400 above it.
    * */
    private boolean isMileageWithinThreshold() {
        boolean validReading = true;
        // Both values go through Long.parseLong. For example, with a last recorded mileage of
        // 12000, entries from 12000 to 12400 pass, and 11999 or 12401 show the invalid-mileage
        // toast.
        long currentMileage = Long.parseLong(getMileageInput());
        long lastRecordedMileage = Long.parseLong(DriverShiftUtils.getLastRecordedMileage(activity));

        // A last recorded mileage of 0 skips the range check, so any reading is accepted.
        if (lastRecordedMileage != 0) {
            if (currentMileage < lastRecordedMileage || currentMileage > (lastRecordedMileage + 400)) {
                displayToastMessage(activity.getString(R.string.msg_invalid_mileage_entry));
                validReading = false;
            }
        }

        return validReading;
    }

    private void setLastRecordedMileage() {
        String lastRecordedMileage = DriverShiftUtils.getFormattedMileage(activity);
        // Pre-fills only when the formatted value is exactly 7 characters long. Its first six
        // characters go into the first six fields, the seventh field stays empty, and focus ends
        // on field six with the cursor after its digit.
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

}
