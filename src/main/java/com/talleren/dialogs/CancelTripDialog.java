/*
 * Collects a trip-cancellation reason from a spinner and an odometer reading typed one digit per
 * field across seven single-character fields, then reports the result through the
 * CommunicationInterfaceMultiple callback. onCreate inflates the layout, iniUI binds the views,
 * fonts and listeners and can pre-fill the digits from the last recorded mileage, and
 * loadDataInSpinner then fills the spinner with reasons that depend on the trip status.
 * TextInputListener keeps each field to its newest character, moves focus forward after a digit
 * and moves it back when delete is pressed in an empty field. An OK click checks the reason, then
 * the first six digits, then the mileage range, before sending a "mileage" callback; the close
 * icon dismisses and sends "close".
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceMultiple;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.InputUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CancelTripDialog extends Dialog {

    private Activity activity;
    private RelativeLayout rltLayoutRoot;
    private TextView txtHeader;
    private EditText etKmReadingOne, etKmReadingTwo, etKmReadingThree,
            etKmReadingFour, etKmReadingFive, etKmReadingSix, etKmReadingSeven;
    private ImageView imgClose;
    private Button btnOk;
    private Spinner spnReason;
    /**
     * When true, iniUI pre-fills the first six digit fields from the formatted last recorded
     * mileage.
     */
    private boolean showLastRecordedMileage;
    private HashMap<Integer, String> spinnerMap;
    private Typeface typeFaceVarellaRound;
    /**
     * Sent as the first callback argument: the joined mileage digits after a valid OK click, and
     * otherwise whatever an earlier OK click stored (null if none).
     */
    private String actionMessage;
    /**
     * Sent as the second callback argument; set to "close" by the close icon and to "mileage" by a
     * valid OK click.
     */
    private String actionType;
    private String sReadingOne;
    private String sReadingTwo;
    private String sReadingThree;
    private String sReadingFour;
    private String sReadingFive;
    private String sReadingSix;
    private String sReadingSeven;
    /**
     * Decimal string of the selected reason key, for example "2". It is set only by a valid OK
     * click, so a close before that sends null.
     */
    private String reasonId;
    CommunicationInterfaceMultiple communicationInterfaceMultiple;
    private String[] selectedReason;
    /**
     * Chooses which reason list getCancellationReasonData builds.
     */
    private String tripStatus;

    public CancelTripDialog(Activity activity, String tripStatus,
                            boolean showLastRecordedMileage,
                            CommunicationInterfaceMultiple communicationInterfaceMultiple) {
        super(activity);
        this.activity = activity;
        this.showLastRecordedMileage = showLastRecordedMileage;
        // Loaded once here and shared by setAllTypeface and displayToastMessage.
        this.typeFaceVarellaRound = Typeface.createFromAsset(activity.getAssets(),
                "VarelaRound-Regular.ttf");
        this.communicationInterfaceMultiple = communicationInterfaceMultiple;
        this.tripStatus = tripStatus;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The content view must be set before iniUI, because findViewById returns nothing until
        // the layout is inflated. loadDataInSpinner must run after iniUI, which assigns spnReason.
        this.setContentView(R.layout.dialog_cancel_trip);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        iniUI();
        loadDataInSpinner();
        super.onCreate(savedInstanceState);
    }

    private void iniUI() {
        // layout initialization
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);

        // image view initialization
        imgClose = (ImageView) findViewById(R.id.img_close);

        // text view initialization
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setTypeface(null, Typeface.BOLD);

        // edit text initialization
        etKmReadingOne = (EditText) findViewById(R.id.et_km_reading_one);
        etKmReadingTwo = (EditText) findViewById(R.id.et_km_reading_two);
        etKmReadingThree = (EditText) findViewById(R.id.et_km_reading_three);
        etKmReadingFour = (EditText) findViewById(R.id.et_km_reading_four);
        etKmReadingFive = (EditText) findViewById(R.id.et_km_reading_five);
        etKmReadingSix = (EditText) findViewById(R.id.et_km_reading_six);
        etKmReadingSeven = (EditText) findViewById(R.id.et_km_reading_seven);

        // button initialization
        btnOk = (Button) findViewById(R.id.btn_ok);

        spnReason = (Spinner) findViewById(R.id.spn_reason);

        // method calling
        setAllTypeface(rltLayoutRoot);
        setTypefaceBold();
        setListeners();

        // Pre-filling runs after setListeners, so each setText fires that field's
        // TextInputListener and moves focus forward. setLastRecordedMileage then puts focus back
        // on field six.
        if (showLastRecordedMileage) {
            setLastRecordedMileage();
        }
    }

    /**
     * Each digit field gets its own TextInputListener, whose constructor also installs that
     * field's delete-key listener.
     */
    private void setListeners() {
        imgClose.setOnClickListener(new DialogCloseListener());
        btnOk.setOnClickListener(new ButtonOkClickListener());
        etKmReadingOne.addTextChangedListener(new TextInputListener(
                etKmReadingOne));
        etKmReadingTwo.addTextChangedListener(new TextInputListener(
                etKmReadingTwo));
        etKmReadingThree.addTextChangedListener(new TextInputListener(
                etKmReadingThree));
        etKmReadingFour.addTextChangedListener(new TextInputListener(
                etKmReadingFour));
        etKmReadingFive.addTextChangedListener(new TextInputListener(
                etKmReadingFive));
        etKmReadingSix.addTextChangedListener(new TextInputListener(
                etKmReadingSix));
        etKmReadingSeven.addTextChangedListener(new TextInputListener(
                etKmReadingSeven));
    }

    // set all text against "VarelaRound-Regular.ttf" type face
    private void setAllTypeface(View view) {

        // A ViewGroup with children is descended recursively. Any TextView leaf, which includes
        // Button and EditText, gets the custom font. An empty ViewGroup matches neither branch and
        // is left alone.
        if ((view instanceof ViewGroup)
                && (((ViewGroup) view).getChildCount() != 0)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceVarellaRound);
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

    // to show alert messages on screen
    public void displayToastMessage(String message) {
        // The styling assumes the default toast view is a LinearLayout whose first child is the
        // message TextView.
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTypeface(typeFaceVarellaRound);
            toast.show();
        }
    }

    // hide soft keyboard on screen
    public void hideKeyboard() {
        // The keyboard is hidden once through each of two views, so a window token from the
        // dialog's window is used.
        InputUtils.getInstance().hideKeyboard(activity, btnOk);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }

    /**
     * Used only by the close path. The dialog is dismissed before the callback runs, and the
     * fourth argument is always empty.
     */
    public void sendMessage() {
        hideKeyboard();
        dismiss();
        communicationInterfaceMultiple.setCommunication(actionMessage,
                actionType, reasonId, "");
    }

    /**
     * The callback body is empty, so any notification sent to this delegate has no effect.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String number) {

        }
    }

    // method to set readings entered by driver
    private void setReadings() {
        // Snapshots the fields so that validation, getMileageInput and the threshold check all
        // read the same values within one click.
        sReadingOne = etKmReadingOne.getText().toString();
        sReadingTwo = etKmReadingTwo.getText().toString();
        sReadingThree = etKmReadingThree.getText().toString();
        sReadingFour = etKmReadingFour.getText().toString();
        sReadingFive = etKmReadingFive.getText().toString();
        sReadingSix = etKmReadingSix.getText().toString();
        sReadingSeven = etKmReadingSeven.getText().toString();
    }

    // method to validate all readings and move focus to first invalid reading
    private boolean areReadingsValid() {

        // Fields one to six are checked in order and only the first empty one is reported. For
        // example, if fields one to three hold digits and field four is empty, a toast appears,
        // focus goes to field four and the result is false. The seventh field is not checked.
        boolean isDataValid = true;

        if (TextUtils.isEmpty(sReadingOne)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingOne.requestFocus();
            isDataValid = false;
        } else if (TextUtils.isEmpty(sReadingTwo)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingTwo.requestFocus();
            isDataValid = false;
        } else if (TextUtils.isEmpty(sReadingThree)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingThree.requestFocus();
            isDataValid = false;
        } else if (TextUtils.isEmpty(sReadingFour)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFour.requestFocus();
            isDataValid = false;
        } else if (TextUtils.isEmpty(sReadingFive)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFive.requestFocus();
            isDataValid = false;
        } else if (TextUtils.isEmpty(sReadingSix)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingSix.requestFocus();
            isDataValid = false;
        }
        return isDataValid;

    }

    // joins the first six readings and strips leading zeros
    private String getMileageInput() {
        String mileage = "";
        // Joins the six stored single-character readings; the seventh reading is not part of the
        // value.
        mileage = sReadingOne + sReadingTwo + sReadingThree + sReadingFour
                + sReadingFive + sReadingSix;

        // Leading zeros are stripped, but the lookahead keeps the last character, so "001234"
        // becomes "1234" and "000000" becomes "0" rather than an empty string that Long.parseLong
        // would reject.
        return mileage.replaceFirst("^0+(?!$)", "");
    }

    // Move focus to the next or previous reading field in the given direction
    private void moveCursor(boolean isForwardMovement, int id) {
        // Forward moves go to the next field, and from field six or seven to the OK button, so
        // forward typing never reaches field seven. Backward moves go from fields two to seven to
        // the previous field with the caret at its end. A backward move from field one does
        // nothing.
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
                    // The caret goes to the end because field six may already hold a pre-filled
                    // digit.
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

    // Text Change Listener class
    public class TextInputListener implements TextWatcher {

        EditText editText;

        public TextInputListener(EditText et) {
            editText = et;
            // The key listener is attached here, so creating a TextInputListener also replaces any
            // earlier key listener on the field.
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // This fires only on key-down of delete while the field is already empty, so
                    // the first delete clears the digit and the next one steps back. Returning
                    // false lets the field still handle the key.
                    if ((keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN
                            && TextUtils.isEmpty(editText.getText().toString())) {
                        int id = editText.getId();
                        moveCursor(false, id);
                    }
                    return false;
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int id = editText.getId();
            // When a second character arrives, the older first character is removed and the caret
            // is put at the end. Editing inside afterTextChanged fires it again, so this repeats
            // until one character remains: "3" followed by typing "7" gives "37", then "7".
            if (s != null && s.length() > 1) {
                s.delete(0, 1);
                Selection.setSelection(s, s.length());
            }
            String str = s.toString();
            // Any non-empty result moves focus forward, including each character inserted by
            // setLastRecordedMileage.
            if (!str.isEmpty()) {
                moveCursor(true, id);
            }
        }
    }

    // To check the mileage by driver with last locally saved mileage
    private boolean isMileageWithinThreshold() {

        // Callers run this only after areReadingsValid passes, so the joined string is not empty.
        long currentMileage = Long.parseLong(getMileageInput());
        long lastRecordedMileage = Long
                .parseLong(DriverShiftUtils.getLastRecordedMileage(activity));
        boolean isMileageValid = true;
        // A stored last mileage of zero skips the range check. Otherwise the reading must lie
        // between the last mileage and the last mileage plus 400 inclusive: with 12000 stored,
        // 12000 to 12400 pass, while 11999 or 12401 show a toast and return false.
        if (lastRecordedMileage != 0) {
            if (currentMileage < lastRecordedMileage
                    || currentMileage > (lastRecordedMileage + 400)) {
                isMileageValid = false;
                displayToastMessage(activity
                        .getString(R.string.msg_invalid_mileage_entry));
            }
        }

        return isMileageValid;
    }

    // pre-fill the reading fields with the last recorded mileage
    private void setLastRecordedMileage() {
        String lastRecordedMileage = DriverShiftUtils
                .getFormattedMileage((activity));
        // Only a formatted value of exactly seven characters pre-fills the fields, and it uses
        // just its first six. For example, "0123456" fills fields one to six with 0 to 5. Any
        // other length leaves every field empty.
        if (lastRecordedMileage.length() == 7) {
            etKmReadingOne.setText(lastRecordedMileage.charAt(0) + "");
            etKmReadingTwo.setText(lastRecordedMileage.charAt(1) + "");
            etKmReadingThree.setText(lastRecordedMileage.charAt(2) + "");
            etKmReadingFour.setText(lastRecordedMileage.charAt(3) + "");
            etKmReadingFive.setText(lastRecordedMileage.charAt(4) + "");
            etKmReadingSix.setText(lastRecordedMileage.charAt(5) + "");

            // Focus ends on field six with the caret after its digit, so the driver edits the last
            // used digit first.
            etKmReadingSix.requestFocus();
            etKmReadingSix.setSelection(etKmReadingSix.getText().length());
        }
    }

    private class DialogCloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only actionType is updated, so actionMessage and reasonId keep their values from any
            // earlier valid OK click.
            actionType = "close";
            sendMessage();
        }
    }

    private class ButtonOkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Key 0 is always the first entry in the sorted spinner list and so is the initial
            // selection; treating 0 as "no reason" forces the driver to choose another entry.
            if (getCancellationReasonId() != 0) {

                setReadings();
                // The && order makes the range check, which parses the digits, run only after all
                // six digits are present.
                if (areReadingsValid() && isMileageWithinThreshold()) {
                    actionType = "mileage";
                    actionMessage = getMileageInput();
                    reasonId = getCancellationReasonId() + "";
                    // Unlike the close path, this does not dismiss the dialog or hide the
                    // keyboard.
                    communicationInterfaceMultiple.setCommunication(
                            actionMessage, actionType, reasonId, "");
                }
            } else {
                displayToastMessage(activity
                        .getString(R.string.msg_warn_select_reason));
            }
        }
    }

    private int getCancellationReasonId() {

        CancellationReasonWithTag cancellationReasonWithTag = (CancellationReasonWithTag) spnReason
                .getSelectedItem();
        // The tag is always the Integer key stored by loadDataInSpinner, so this cast and the
        // unboxing hold for every spinner item.
        Integer key = (Integer) cancellationReasonWithTag.tag;
        return key;
    }

    private Map<Integer, String> getCancellationReasonData() {

        HashMap<Integer, String> cancellationReasonMap;
        Map<Integer, String> treeMap;

        // For status "arrived & waiting", compared after trim and ignoring case, the keys are 0, 2
        // and 3; any other status gets 0, 1 and 3. Key 3 and the zero entry appear in both lists.
        if (tripStatus.trim().equalsIgnoreCase("arrived & waiting")) {
            cancellationReasonMap = new HashMap<Integer, String>() {
                {
                    put(0,
                            activity.getString(R.string.cancellation_reason_0));
                    put(2,
                            activity.getString(R.string.cancellation_reason_2));
                    put(3,
                            activity.getString(R.string.cancellation_reason_3));
                }
            };

        } else {

            cancellationReasonMap = new HashMap<Integer, String>() {
                {
                    put(0,
                            activity.getString(R.string.cancellation_reason_0));
                    put(1,
                            activity.getString(R.string.cancellation_reason_1));
                    put(3,
                            activity.getString(R.string.cancellation_reason_3));
                }
            };
        }

        // TreeMap orders the entries by ascending key, which fixes the spinner order, for example
        // 0, 2, 3, and keeps key 0 first.
        treeMap = new TreeMap<>(cancellationReasonMap);

        return treeMap;
    }

    /**
     * Pairs a label with its reason key; ArrayAdapter shows the item through toString, so only the
     * label is displayed.
     */
    private static class CancellationReasonWithTag {
        public String string;
        public Object tag;

        public CancellationReasonWithTag(String stringPart, Object tagPart) {
            string = stringPart;
            tag = tagPart;
        }

        @Override
        public String toString() {
            return string;
        }

    }

    private void loadDataInSpinner() {
        Map<Integer, String> cancellationReasonMap = getCancellationReasonData();

        if (cancellationReasonMap != null) {
            List<CancellationReasonWithTag> itemList = new ArrayList<CancellationReasonWithTag>();

            // Iteration follows the TreeMap's ascending key order, so each spinner position
            // matches the sorted reasons.
            for (Map.Entry<Integer, String> entry : cancellationReasonMap
                    .entrySet()) {
                Integer key = entry.getKey();
                String value = entry.getValue();
                itemList.add(new CancellationReasonWithTag(value, key));

            }

            ArrayAdapter<CancellationReasonWithTag> spinnerAdapter = new ArrayAdapter<CancellationReasonWithTag>(
                    activity, android.R.layout.simple_spinner_item, itemList);
            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spnReason.setAdapter(spinnerAdapter);
        }
    }
}
