/*
 * Collects a vehicle mileage reading typed one digit per box, along with one of three reasons
 * chosen by radio button. Each box keeps only its newest digit, and focus moves to the next box
 * after a digit is typed and back to the previous box when delete is pressed in an empty one. On
 * OK the boxes are snapshotted, boxes one to six must be non-empty, and their joined value must
 * lie within 400 above the last recorded mileage. A valid reading is reported through
 * CommunicationInterfaceMultiple with action type "mileage" and a reason id; the close icon
 * reports "close" instead. Reason 1 also marks the driver's shift as ended through
 * DriverShiftUtils.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

public class DriverHeadingBaseDialog extends Dialog {

    private ImageView imgClose;
    private TextView txtHeader;
    private EditText etKmReadingOne;
    private EditText etKmReadingTwo;
    private EditText etKmReadingThree;
    private EditText etKmReadingFour;
    private EditText etKmReadingFive;
    private EditText etKmReadingSix;
    private EditText etKmReadingSeven;
    /**
     * Set to the joined digits only when OK passes validation, so a "close" sent before that
     * carries whatever value it held.
     */
    private String actionMessage;

    private RadioButton rbHeadingBaseReason1;
    private RadioButton rbHeadingBaseReason2;
    private RadioButton rbHeadingBaseReason3;

    /**
     * setReadings copies the boxes into these at each OK click; validation and getMileageInput
     * read these copies, not the live boxes.
     */
    private String sReadingOne;
    private String sReadingTwo;
    private String sReadingThree;
    private String sReadingFour;
    private String sReadingFive;
    private String sReadingSix;
    private String sReadingSeven;

    private Activity activity;
    private Button btnOk;
    private Typeface typeFaceVarellaRound;
    private RelativeLayout rltLayoutRoot;
    /**
     * Only decides the header text: any non-empty value switches it to the confirm-mileage string.
     */
    private String carMileage;
    /**
     * Set on a valid OK to "1", "2" or "3" from the radio buttons.
     */
    private String reasonId;
    private String reason;

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String actionMessage) {
        }

    }

    /**
     * Receives both results: "close" from the close icon and "mileage" from a valid OK.
     */
    CommunicationInterfaceMultiple communicationInterface;
    private String actionType;

    public DriverHeadingBaseDialog(Activity activity, String carMileage, CommunicationInterfaceMultiple communicationInterface) {
        super(activity);
        this.activity = activity;
        this.carMileage = carMileage;
        typeFaceVarellaRound = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");

        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and the views wired before super.onCreate, because iniUI looks views
        // up in this layout.
        setContentView(R.layout.dialog_driver_heading_base);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        iniUI();
        super.onCreate(savedInstanceState);
    }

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

        rbHeadingBaseReason1 = (RadioButton) findViewById(R.id.rb_heading_base_reason_1);
        rbHeadingBaseReason2 = (RadioButton) findViewById(R.id.rb_heading_base_reason_2);
        rbHeadingBaseReason3 = (RadioButton) findViewById(R.id.rb_heading_base_reason_3);
        // The first reason is preselected, and the OK handler maps anything but reasons 1 and 2 to
        // "3".
        rbHeadingBaseReason1.setChecked(true);

        if (!TextUtils.isEmpty(carMileage)) {
            txtHeader.setText(activity.getString(R.string.confirm_mileage));
        }

        // setTypefaceBold runs after setAllTypeface, and setTypeface with a null face uses the
        // platform default font in bold, so the reading boxes end up without the asset font.
        setAllTypeface(rltLayoutRoot);
        setTypefaceBold();
        setListeners();
    }

    private void setListeners() {
        imgClose.setOnClickListener(new DialogCloseListener());
        btnOk.setOnClickListener(new ButtonOkClickListener());
        etKmReadingOne.addTextChangedListener(new TextInputListener(etKmReadingOne));
        etKmReadingTwo.addTextChangedListener(new TextInputListener(etKmReadingTwo));
        etKmReadingThree.addTextChangedListener(new TextInputListener(etKmReadingThree));
        etKmReadingFour.addTextChangedListener(new TextInputListener(etKmReadingFour));
        etKmReadingFive.addTextChangedListener(new TextInputListener(etKmReadingFive));
        etKmReadingSix.addTextChangedListener(new TextInputListener(etKmReadingSix));
        etKmReadingSeven.addTextChangedListener(new TextInputListener(etKmReadingSeven));
    }

    /**
     * Walks the view tree depth first. ViewGroups with children are recursed into; Buttons and
     * EditTexts are TextView subclasses, so they get the font too; empty groups and other views
     * are left as they are.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceVarellaRound);
        }
    }

    /**
     * Styles the toast by casting its view to a LinearLayout and taking the first child as the
     * TextView, which relies on the default toast layout. Nothing is shown when activity is null.
     */
    public void displayToastMessage(String msg) {

        if (activity != null) {
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTypeface(typeFaceVarellaRound);
            toast.show();

        }

    }

    /**
     * Asks InputUtils to hide the keyboard once for each of two views in this dialog.
     */
    public void hideKeyboard() {
        InputUtils.getInstance().hideKeyboard(activity, btnOk);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }


    /**
     * Hides the keyboard and dismisses before notifying. The close listener goes through here,
     * while the OK path calls the interface directly, leaving the dialog open and the keyboard as
     * it is.
     */
    public void sendMessage() {
        hideKeyboard();
        dismiss();
        communicationInterface.setCommunication(actionMessage, actionType, reasonId,reason);
    }

    private class DialogCloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            actionType = "close";
            sendMessage();
        }
    }

    private class ButtonOkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Must come first, since both checks read the snapshot fields.
            setReadings();

            // The && short-circuits, so the mileage is parsed only once boxes one to six are all
            // non-empty.
            if (areReadingsValid() && isMileageWithinThreshold()) {

                if (rbHeadingBaseReason1.isChecked()) {
                    reasonId = "1";
                    // Recording the end of the shift happens before the callback fires.
                    DriverShiftUtils.setDriverEndShift(activity, true);
                } else if (rbHeadingBaseReason2.isChecked())
                    reasonId = "2";
                else
                    reasonId = "3";

                actionType = "mileage";
                actionMessage = getMileageInput();
                communicationInterface.setCommunication(actionMessage, actionType, reasonId,reason);
            }
        }
    }

    private void setTypefaceBold() {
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
     * Checks boxes one to six in order and stops at the first empty one, showing a toast and
     * moving focus there; the seventh box is not checked.
     */
    private boolean areReadingsValid() {
        boolean isValid = true;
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

    private String getMileageInput() {
        // Joins boxes one to six only. The regex drops leading zeros, but the lookahead keeps a
        // final lone zero: "001234" gives "1234", and "000000" gives "0".
        String sMileage = sReadingOne + sReadingTwo + sReadingThree + sReadingFour + sReadingFive + sReadingSix;
        // strip leading zeros but keep a single "0"
        String mileage = sMileage.replaceFirst("^0+(?!$)", "");
        return mileage;
    }

    public class TextInputListener implements TextWatcher {
        EditText editText;

        public TextInputListener(EditText et) {
            editText = et;

            // Delete pressed in an empty box moves focus back. Returning false lets the key
            // continue to normal handling; this replaces any key listener set on the box earlier.
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            int id = editText.getId();
                            moveCursor(false, id);
                        }
                    }
                    return false;
                }
            });
        }


        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int id = editText.getId();

            // keep only the last typed digit in each box
            if (editable != null && editable.length() > 1) {
                // Typing into a box that already holds a digit gives two characters; removing the
                // first keeps the newest, so "3" followed by a typed "7" becomes "7". The delete
                // fires this watcher again, which then sees one character.
                editable.delete(0, 1);
                Selection.setSelection(editable, editable.length());
            }

            String inputValue = editable.toString();
            // A box that has just been emptied does not move focus forward.
            if (!inputValue.isEmpty())
                moveCursor(true, id);
        }
    }

    /**
     * Forward moves through boxes one to six, and from six or seven to the OK button. Backward
     * moves from each box to the one before it; box one has no backward case, so focus stays
     * there.
     */
    private void moveCursor(boolean isForwardMovement, int id) {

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
                    // Puts the cursor after any existing digit in box six.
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

            switch (id) {

                case R.id.et_km_reading_two:
                    etKmReadingOne.requestFocus();
                    break;
                case R.id.et_km_reading_three:
                    etKmReadingTwo.requestFocus();
                    break;
                case R.id.et_km_reading_four:
                    etKmReadingThree.requestFocus();
                    break;
                case R.id.et_km_reading_five:
                    etKmReadingFour.requestFocus();
                    break;
                case R.id.et_km_reading_six:
                    etKmReadingFive.requestFocus();
                    break;
                case R.id.et_km_reading_seven:
                    etKmReadingSix.requestFocus();
                    break;
            }
        }

    }


    /**
     * A previous value of 0 skips the check. Otherwise the input must lie within previous to
     * previous plus 400 inclusive: with 1000 recorded, 1000 to 1400 pass, while 999 and 1401 show
     * the invalid-mileage toast. Long.parseLong throws on text that is not a number.
     */
    private boolean isMileageWithinThreshold() {
        boolean isValid = true;

        long inputMileage = Long.parseLong(getMileageInput());
        long prevMileage = Long.parseLong(DriverShiftUtils.getLastRecordedMileage(activity));

        if (prevMileage != 0) {
            if (inputMileage < prevMileage || inputMileage > (prevMileage + 400)) {
                displayToastMessage(activity.getString(R.string.msg_invalid_mileage_entry));
                isValid = false;
            }
        }

        return isValid;
    }

}
