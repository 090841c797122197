/*
 * Collects a vehicle odometer reading one digit per field and reports it through a
 * CommunicationInterfaceBoth callback. Setup binds the views, applies fonts, attaches listeners
 * and, when asked, prefills the digits from the stored mileage. Each TextInputListener keeps its
 * field to one character and moves focus forward on input and backward on delete through
 * moveCursor. On OK, setReadings copies the field texts into the sReading strings, which
 * areReadingsValid, getMileageInput and isMileageWithinThreshold then read, so it must run first.
 * The close icon dismisses the dialog and sends a "close" message instead.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.InputUtils;

public class DriverInputMileageDialog extends Dialog {

    private Activity activity;
    private Typeface typeFaceVarellaRound;

    /**
     * When true, setup prefills the first six digit fields from the stored mileage.
     */
    private boolean showLastRecordedMileage;

    private RelativeLayout rltLayoutRoot;

    private ImageView imgClose;
    private TextView txtHeader;
    /**
     * One field per digit; only the first six feed validation and the mileage value, while the
     * seventh only takes part in focus movement.
     */
    private EditText etKmReadingOne, etKmReadingTwo, etKmReadingThree, etKmReadingFour, etKmReadingFive, etKmReadingSix, etKmReadingSeven;
    private Button btnOk;

    CommunicationInterfaceBoth communicationInterface;
    /**
     * Both travel to the callback as (message, type); actionMessage keeps the last submitted
     * mileage, so a later close sends that value, or null if nothing was submitted.
     */
    private String actionType;
    private String actionMessage;

    // reading values
    private String sReadingOne,
            sReadingTwo,
            sReadingThree,
            sReadingFour,
            sReadingFive,
            sReadingSix,
            sReadingSeven;

    public DriverInputMileageDialog(Activity activity,
                                    boolean showLastRecordedMileage,
                                    CommunicationInterfaceBoth communicationInterface) {
        super(activity);
        this.activity = activity;
        this.showLastRecordedMileage = showLastRecordedMileage;
        // The font asset is loaded once here and reused for every text view and toast.
        this.typeFaceVarellaRound = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before iniUI, which looks up every view by id.
        setContentView(R.layout.dialog_driver_input_mileage);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
        super.onCreate(savedInstanceState);
    }

    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);

        imgClose = (ImageView) findViewById(R.id.img_close);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        // A null family selects the platform default typeface in bold.
        txtHeader.setTypeface(null, Typeface.BOLD);
        etKmReadingOne = (EditText) findViewById(R.id.et_km_reading_one);
        etKmReadingTwo = (EditText) findViewById(R.id.et_km_reading_two);
        etKmReadingThree = (EditText) findViewById(R.id.et_km_reading_three);
        etKmReadingFour = (EditText) findViewById(R.id.et_km_reading_four);
        etKmReadingFive = (EditText) findViewById(R.id.et_km_reading_five);
        etKmReadingSix = (EditText) findViewById(R.id.et_km_reading_six);
        etKmReadingSeven = (EditText) findViewById(R.id.et_km_reading_seven);
        btnOk = (Button) findViewById(R.id.btn_ok);

        // Order matters: the bold pass must follow the font pass or it would be overwritten, and
        // prefilling must come after the listeners so that each filled field advances focus.
        setAllTypeface(rltLayoutRoot);
        setTypefaceBold();
        setListeners();

        if (showLastRecordedMileage) {
            setLastRecordedMileage();
        }
    }

    private void setListeners() {

        // The close icon takes the "close" path through sendMessage.
        imgClose.setOnClickListener(new DialogCloseListener());

        btnOk.setOnClickListener(new ButtonOkClickListener());

        // Each digit field gets its own listener holding that field, so the listener can find its
        // neighbours by id.
        etKmReadingOne.addTextChangedListener(new TextInputListener(etKmReadingOne));
        etKmReadingTwo.addTextChangedListener(new TextInputListener(etKmReadingTwo));
        etKmReadingThree.addTextChangedListener(new TextInputListener(etKmReadingThree));
        etKmReadingFour.addTextChangedListener(new TextInputListener(etKmReadingFour));
        etKmReadingFive.addTextChangedListener(new TextInputListener(etKmReadingFive));
        etKmReadingSix.addTextChangedListener(new TextInputListener(etKmReadingSix));
        etKmReadingSeven.addTextChangedListener(new TextInputListener(etKmReadingSeven));
    }


    /**
     * Traverses view and sets its children of type TextView to passed Typeface
     *
     * @param view
     */
    private void setAllTypeface(View view) {
        // Recurses into non-empty containers; leaves and empty containers get the font only if
        // they are TextViews, which includes EditText and Button subclasses.
        if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceVarellaRound);
        }
    }

    /**
     * All et_values will be displayed in bold (setTypeface(null, font-style))
     */
    private void setTypefaceBold() {
        // The null family swaps the asset font for the platform default bold face on the seven
        // digit fields.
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
            Toast toast;

            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            // The toast layout is restyled only when a view is exposed; its first child is cast to
            // the message TextView.
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (toastLayout != null) {
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setTypeface(typeFaceVarellaRound);
            }
            toast.show();
        }
    }

    /**
     * Hides the keyboard
     */
    public void hideKeyboard() {
        // Called with two different views of the dialog; the close path calls this before
        // dismissing.
        InputUtils.getInstance().hideKeyboard(activity, btnOk);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }

    private class ButtonOkClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Set readings to local values
            setReadings();

            // Validate mileage readings
            if (areReadingsValid() && isMileageWithinThreshold()) {
                // The && short-circuits, so the range check runs only once all six fields are
                // non-empty; on success the callback fires but the dialog is not dismissed here.
                actionType = "mileage";
                actionMessage = getMileageInput();
                communicationInterface.setCommunication(actionMessage, actionType);
            }
        }
    }

    private class DialogCloseListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // actionMessage is not reset, so it still carries whatever the OK path last stored.
            actionType = "close";
            sendMessage();
        }
    }

    /**
     * hides keyboard, dismisses the dialog and sends message through interface
     */
    public void sendMessage() {
        // The keyboard is hidden before dismiss, while the dialog's views are still shown.
        hideKeyboard();
        dismiss();
        communicationInterface.setCommunication(actionMessage, actionType);
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String details) {

        }
    }

    /**
     * Set readings input values to local variables
     */
    private void setReadings() {
        // Snapshots all seven texts; only the first six are read afterwards.
        sReadingOne = etKmReadingOne.getText().toString();
        sReadingTwo = etKmReadingTwo.getText().toString();
        sReadingThree = etKmReadingThree.getText().toString();
        sReadingFour = etKmReadingFour.getText().toString();
        sReadingFive = etKmReadingFive.getText().toString();
        sReadingSix = etKmReadingSix.getText().toString();
        sReadingSeven = etKmReadingSeven.getText().toString();
    }

    /**
     * Validate readings (the first six must not be empty)
     */
    private boolean areReadingsValid() {
        boolean bIsValid = true;

        // Checks fields in order and reports only the first empty one. Example: fields one to
        // three filled and four empty gives one toast, focus on four, and false. The seventh field
        // is never checked.
        if (TextUtils.isEmpty(sReadingOne)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingOne.requestFocus();
        } else if (TextUtils.isEmpty(sReadingTwo)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingTwo.requestFocus();
        } else if (TextUtils.isEmpty(sReadingThree)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingThree.requestFocus();
        } else if (TextUtils.isEmpty(sReadingFour)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFour.requestFocus();
        } else if (TextUtils.isEmpty(sReadingFive)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFive.requestFocus();
        } else if (TextUtils.isEmpty(sReadingSix)) {
            bIsValid = false;
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingSix.requestFocus();
        }

        return bIsValid;
    }

    /**
     * Get user input mileage. Only 6 fields are being considered for input.
     */
    private String getMileageInput() {
        // Concat readings in correct order
        String finalKmReading = sReadingOne
                + sReadingTwo
                + sReadingThree
                + sReadingFour
                + sReadingFive
                + sReadingSix;
        // Remove leading zeros
        finalKmReading = finalKmReading.replaceFirst("^0+(?!$)", "");

        // The regex drops leading zeros, but its lookahead keeps the final character. Example:
        // "004512" becomes "4512" and "000000" becomes "0".
        return finalKmReading;
    }

    /**
     * Move the cursor forward or backward.
     * Depending on the field Id passed.
     *
     * @param isForwardMovement
     * @param id
     */
    private void moveCursor(boolean isForwardMovement, int id) {
        // Forward moves walk the field order one step. Moves from the sixth or seventh field land
        // on OK.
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
                    // The cursor is put at the end of six, which may already hold a prefilled
                    // digit.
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
            // Backward moves have no case for the first field, so focus stays there.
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
            }
        }
    }

    /**
     * Text input changed listener.
     * Listens onTextChange and onKey event
     */
    public class TextInputListener implements TextWatcher {

        /**
         * The field this watcher keeps to one character and navigates from.
         */
        EditText editText;

        public TextInputListener(EditText et) {
            editText = et;

            // The key listener is attached in the constructor so delete can be caught on an empty
            // field, where no text change would fire.
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only a delete key-down on an already empty field steps back. A delete that
                    // clears a digit stays in place.
                    if( (keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN && TextUtils.isEmpty(editText.getText().toString()) ) {
                        int id = editText.getId();
                        moveCursor(false, id);
                    }
                    // Returning false lets the field still handle the key normally.
                    return false;
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int id = editText.getId();
            // Keeps only the newest character. Example: the field holds "3", the user types "7", s
            // becomes "37", the first char is removed leaving "7", and the cursor goes to the end.
            if(s != null && s.length() > 1) {
                s.delete(0 , 1);
                Selection.setSelection(s, s.length());
            }
            String text = s.toString();
            if(!text.isEmpty()) {
                // Any non-empty content advances focus, including text set by
                // setLastRecordedMileage.
                moveCursor(true, id);
            }
        }
    }

    /**
     * Check if user entered mileage is acceptable.
     * AcceptanceMileageReading = lastValue + THRESHOLD
     * UserInputMileage should be between lastValue & lastValue + THRESHOLD
     *
     * Return early.
     */
    private boolean isMileageWithinThreshold() {
        // Both strings are parsed as longs. The stored value comes from DriverShiftUtils.
        long mileageInput = Long.parseLong(getMileageInput());
        long lastMileage = Long.parseLong(DriverShiftUtils.getLastRecordedMileage(activity));

        // A stored value of zero means there is no prior reading to compare against, so any input
        // passes.
        if (lastMileage == 0) {
            return true;
        }

        // Accepts readings from the last value up to 400 above it. Example: last 125000 accepts
        // 125000 through 125400, while 124999 or 125401 shows the error toast.
        if (mileageInput < lastMileage || mileageInput > (lastMileage + 400L)) {
            // Return early (error)
            displayToastMessage(activity.getString(R.string.msg_invalid_mileage_entry));
            return false;
        }

        // mileageInput is acceptable
        return true;
    }

    /**
     * Set last recorded mileage to input fields.
     */
    private void setLastRecordedMileage() {

        // A formatted value of exactly seven characters is expected here.
        String lastRecordedMileage = DriverShiftUtils.getFormattedMileage(activity);

        // Basic validation (do not apply if last mileage is not formatted properly).
        if (lastRecordedMileage.length() != 7) {
            // Any other length leaves all fields empty.
            return;
        }

        // Only characters zero to five are used, and the seventh character is not shown. Each
        // setText triggers that field's listener, which moves focus forward.
        etKmReadingOne.setText(lastRecordedMileage.charAt(0) + "");
        etKmReadingTwo.setText(lastRecordedMileage.charAt(1) + "");
        etKmReadingThree.setText(lastRecordedMileage.charAt(2) + "");
        etKmReadingFour.setText(lastRecordedMileage.charAt(3) + "");
        etKmReadingFive.setText(lastRecordedMileage.charAt(4) + "");
        etKmReadingSix.setText(lastRecordedMileage.charAt(5) + "");

        // Focus is set on six last, overriding the focus moves the prefill caused, with the cursor
        // after its digit.
        etKmReadingSix.requestFocus();
        etKmReadingSix.setSelection(etKmReadingSix.getText().length());

    }
}
