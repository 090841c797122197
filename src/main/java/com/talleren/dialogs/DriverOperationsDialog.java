/*
 * A dialog that takes a vehicle mileage reading as one digit per field across seven
 * single-character EditTexts, plus a reason field. Typing a digit moves focus to the next field,
 * and pressing delete in an empty field moves focus back. On OK, the first six fields are copied
 * into the sReading strings and checked for blanks. They are then joined into a number and
 * compared with the last mileage recorded by DriverShiftUtils, and a valid result is sent through
 * the CommunicationInterfaceBoth callback as type "mileage". The close icon sends type "close"
 * through the same callback after hiding the keyboard and dismissing the dialog.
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

public class DriverOperationsDialog extends Dialog {

    private Activity activity;
    private ImageView imgClose;
    private TextView txtHeader;
    private EditText etKmReadingOne;
    private EditText etKmReadingTwo;
    private EditText etKmReadingThree;
    private EditText etKmReadingFour;
    private EditText etKmReadingFive;
    private EditText etKmReadingSix;
    private EditText etKmReadingSeven;
    private EditText etReason;
    private Button btnOk;
    private RelativeLayout rltLayoutRoot;
    private Typeface typeFaceVarellaRound;
    private CommunicationInterfaceBoth communicationInterface;
    private String reason;
    private String actionType;
    private String actionMessage;
    /**
     * Snapshots of the seven digit fields taken by setReadings; areReadingsValid and
     * getMileageInput read these rather than the live EditTexts, so setReadings must run before
     * either.
     */
    private String sReadingOne;
    private String sReadingTwo;
    private String sReadingThree;
    private String sReadingFour;
    private String sReadingFive;
    private String sReadingSix;
    private String sReadingSeven;
    private String carMileage;


    public DriverOperationsDialog(Activity activity, String carMileage, CommunicationInterfaceBoth communicationInterface) {
        super(activity);
        this.activity = activity;
        this.carMileage = carMileage;
        // Loaded once from the app's assets and reused by setAllTypeface and displayToastMessage.
        this.typeFaceVarellaRound = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before iniUI runs, because every findViewById there looks up
        // views in this layout; the window's default background is replaced with a transparent
        // one.
        setContentView(R.layout.dialog_driver_operations);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        iniUI();

        super.onCreate(savedInstanceState);
    }

    private void iniUI() {

        rltLayoutRoot = (RelativeLayout)findViewById(R.id.rlt_layout_root);
        imgClose = (ImageView) findViewById(R.id.img_close);
        txtHeader = (TextView)findViewById(R.id.txt_header);

        etKmReadingOne = (EditText)findViewById(R.id.et_km_reading_one);
        etKmReadingTwo = (EditText)findViewById(R.id.et_km_reading_two);
        etKmReadingThree = (EditText)findViewById(R.id.et_km_reading_three);
        etKmReadingFour = (EditText)findViewById(R.id.et_km_reading_four);
        etKmReadingFive = (EditText)findViewById(R.id.et_km_reading_five);
        etKmReadingSix = (EditText)findViewById(R.id.et_km_reading_six);
        etKmReadingSeven = (EditText)findViewById(R.id.et_km_reading_seven);

        btnOk = (Button)findViewById(R.id.btn_ok);
        etReason = (EditText)findViewById(R.id.et_reason);

        // Order matters: setAllTypeface first gives every TextView, including the EditTexts and
        // the Button, the Varela font. The bold calls after it pass a null family, which uses the
        // default typeface in bold, so the header and digit fields end up bold in the default font
        // rather than in Varela.
        setAllTypeface(rltLayoutRoot);
        txtHeader.setTypeface(null, Typeface.BOLD);
        setTypefaceBold();
        setListeners();
    }

    private void setListeners() {
        imgClose.setOnClickListener(new DialogCloseListener());
        btnOk.setOnClickListener(new ButtonOkClickListener());

        // Each field gets its own TextInputListener, whose constructor also installs that field's
        // delete-key listener.
        etKmReadingOne.addTextChangedListener(new TextInputListener(etKmReadingOne));
        etKmReadingTwo.addTextChangedListener(new TextInputListener(etKmReadingTwo));
        etKmReadingThree.addTextChangedListener(new TextInputListener(etKmReadingThree));
        etKmReadingFour.addTextChangedListener(new TextInputListener(etKmReadingFour));
        etKmReadingFive.addTextChangedListener(new TextInputListener(etKmReadingFive));
        etKmReadingSix.addTextChangedListener(new TextInputListener(etKmReadingSix));
        etKmReadingSeven.addTextChangedListener(new TextInputListener(etKmReadingSeven));
    }

    /**
     * Walks the view tree depth first: a ViewGroup with children recurses into each child, and a
     * leaf TextView (EditText and Button included) gets the Varela font; an empty ViewGroup is
     * left unchanged.
     */
    private void setAllTypeface(View v){

        if(v instanceof ViewGroup && ((ViewGroup)v).getChildCount() != 0){
            for(int i=0; i<((ViewGroup)v).getChildCount(); i++){
                setAllTypeface(((ViewGroup)v).getChildAt(i));
            }
        }
        else if(v instanceof TextView){
            ((TextView)v).setTypeface(typeFaceVarellaRound);
        }
    }

    private void setTypefaceBold(){
        etKmReadingOne.setTypeface(null, Typeface.BOLD);
        etKmReadingTwo.setTypeface(null, Typeface.BOLD);
        etKmReadingThree.setTypeface(null, Typeface.BOLD);
        etKmReadingFour.setTypeface(null, Typeface.BOLD);
        etKmReadingFive.setTypeface(null, Typeface.BOLD);
        etKmReadingSix.setTypeface(null, Typeface.BOLD);
        etKmReadingSeven.setTypeface(null, Typeface.BOLD);
    }

    public void displayToastMessage(String message){

        // With no activity no toast is shown. The typeface is applied to the first child of the
        // toast's own view, when the toast has one.
        if(activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (toastLayout != null) {
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setTypeface(typeFaceVarellaRound);
            }
            toast.show();
        }
    }

    public void hideKeyboard(){

        InputUtils.getInstance().hideKeyboard(activity, btnOk);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }

    public void sendMessage(){

        // The keyboard is hidden while the dialog's views are still attached, then the dialog is
        // dismissed, and only then is the caller notified.
        hideKeyboard();
        dismiss();
        communicationInterface.setCommunication(actionMessage, actionType);
    }

    private void setReadings(){

        sReadingOne = etKmReadingOne.getText().toString();
        sReadingTwo = etKmReadingTwo.getText().toString();
        sReadingThree = etKmReadingThree.getText().toString();
        sReadingFour = etKmReadingFour.getText().toString();
        sReadingFive = etKmReadingFive.getText().toString();
        sReadingSix = etKmReadingSix.getText().toString();
        sReadingSeven = etKmReadingSeven.getText().toString();
    }

    /**
     * Checks fields one to six in order and stops at the first blank one, so only one toast is
     * shown and focus moves to that field; the else-if chain means later blanks are not reported
     * until the earlier ones are filled.
     */
    private boolean areReadingsValid(){

        boolean isValid = true;

        if(TextUtils.isEmpty(sReadingOne)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingOne.requestFocus();
            isValid = false;
        }
        else if(TextUtils.isEmpty(sReadingTwo)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingTwo.requestFocus();
            isValid = false;
        }
        else if(TextUtils.isEmpty(sReadingThree)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingThree.requestFocus();
            isValid = false;
        }
        else if(TextUtils.isEmpty(sReadingFour)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFour.requestFocus();
            isValid = false;
        }
        else if(TextUtils.isEmpty(sReadingFive)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingFive.requestFocus();
            isValid = false;
        }
        else if(TextUtils.isEmpty(sReadingSix)) {
            displayToastMessage(activity.getString(R.string.enter_mileage));
            etKmReadingSix.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    // Joins the six digits and strips leading zeros, keeping a single "0" if all are zero
    private String getMileageInput(){
        // Example: digits 0,0,1,2,3,4 give "001234" and then "1234"; "000000" gives "0" because
        // the lookahead (?!$) keeps the final zero from being removed.
        return (sReadingOne + sReadingTwo + sReadingThree + sReadingFour + sReadingFive + sReadingSix).replaceFirst("^0+(?!$)", "");
    }

    /**
     * Forward moves go to the next field, and from fields six and seven to the OK button. Backward
     * moves go to the previous field, and field one has no case, so focus stays there.
     */
    private void moveCursor(boolean isForwardMovement, int id){

        if(isForwardMovement){
            switch (id){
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
                    // Puts the caret after any text already in field six, so a new digit is
                    // appended behind it.
                    etKmReadingSix.setSelection(etKmReadingSix.getText().length());
                    break;
                case R.id.et_km_reading_six:
                    btnOk.requestFocus();
                    break;
                case R.id.et_km_reading_seven:
                    btnOk.requestFocus();
                    break;
            }
        }
        else{
            switch (id){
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

    // Accepts a reading no lower than the last recorded one and at most 400 above it
    private boolean isMileageWithinThreshold(){

        boolean isWithinThreshold = true;

        // Long.parseLong throws NumberFormatException if either string is not a plain number; the
        // OK handler only calls this after all six fields are non-empty.
        long currentMileage = Long.parseLong(getMileageInput());
        long previousMileage = Long.parseLong(DriverShiftUtils.getLastRecordedMileage(activity));

        // Example: with 12000 last recorded, readings from 12000 to 12400 pass, while 11999 or
        // 12401 show the invalid-entry toast and return false.
        if(currentMileage >= previousMileage && currentMileage <= previousMileage + 400){
            isWithinThreshold = true;
        }
        else{
            displayToastMessage(activity.getString(R.string.msg_invalid_mileage_entry));
            isWithinThreshold = false;
        }

        return isWithinThreshold;
    }

    private String getReason(){
        return etReason.getText().toString().trim();
    }

    /**
     * Gives one field its forward and backward focus movement: a TextWatcher advances focus after
     * a digit is entered, and a key listener steps back on delete.
     */
    public class TextInputListener implements TextWatcher {

        EditText editText;

        public TextInputListener(EditText et) {
            editText = et;
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only a delete press on a field that is already empty moves focus back.
                    // Returning false lets the key event continue to the field's normal handling.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(TextUtils.isEmpty(editText.getText().toString())){
                            int id = editText.getId();
                            moveCursor(false, id);
                        }
                    }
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
            // Each field holds one digit: drop the older one when a new digit is typed
            if (s != null && s.length() > 1) {
                s.delete(0, 1);
                Selection.setSelection(s, s.length());
            }
            String text = s.toString();
            // An emptied field, such as after a delete, does not move focus.
            if (!text.isEmpty()) {
                moveCursor(true, id);
            }
        }
    }

    //close dialog

    private class DialogCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the type is set here; actionMessage keeps whatever value it last held, which is
            // null if OK never succeeded.
            actionType = "close";
            sendMessage();
        }
    }

    private class ButtonOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The readings are copied first because both checks read the snapshot fields. The &&
            // runs the mileage check, which parses the joined digits, only after all six fields
            // are non-empty.
            setReadings();

            if(areReadingsValid() && isMileageWithinThreshold()){
                actionType = "mileage";
                actionMessage = getMileageInput();
                // This path calls the callback directly and does not go through sendMessage, so it
                // neither hides the keyboard nor dismisses the dialog.
                communicationInterface.setCommunication(actionMessage, actionType);
            }
        }
    }

    /**
     * Implements the single-argument CommunicationInterface with a method body that does nothing.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {

        }
    }
}
