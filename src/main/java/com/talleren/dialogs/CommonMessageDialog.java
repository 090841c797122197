/*
 * Shows a message with an okay button and a cancel button, with the labels and message given at
 * construction. Cancel only dismisses the dialog and sends nothing back. Okay dismisses the dialog
 * and then passes the stored action message to the CommunicationInterface. Any exception thrown
 * during that is caught and dropped.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.fragment.driver.CurrentJobsFragment;

/**
 * Dialog showing a message with okay and cancel buttons
 */
public class CommonMessageDialog extends AlertDialog {

    private Activity activity;
    private TextView txtNotificationMsg;
    CurrentJobsFragment.DialogCommunicationDelegate dialogCommunicationDelegate;
    private Button btnOkay, btnCancel;
    private Typeface typeFaceMyriad;
    /**
     * The labels and message are shown as given; actionMessage is only returned through the
     * callback when okay is pressed.
     */
    private String message, okayMsg, cancelMsg, actionMessage;
    CommunicationInterface communicationInterface;

    /**
     * The cancel label comes before the okay label in the parameter list, so swapping them swaps
     * the button captions.
     */
    public CommonMessageDialog(Activity activity, String cancelMsg, String okayMsg,
        String message, String actionMessage, CommunicationInterface communicationInterface){

        super(activity);

        this.activity = activity;
        this.message = message;
        this.okayMsg = okayMsg;
        this.cancelMsg = cancelMsg;

        this.actionMessage = actionMessage;

        typeFaceMyriad  = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");

        this.communicationInterface = communicationInterface;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Uses its own two-button layout, with a cancel button that the single-button info layout
        // lacks.
        setContentView(R.layout.dialog_common);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        iniUI();
    }

    /**
     * Init the UI components of the dialog
     */
    private void iniUI() {

        txtNotificationMsg = (TextView) findViewById(R.id.txt_common_msg);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOkay = (Button) findViewById(R.id.btn_okay);

        btnOkay.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);
        txtNotificationMsg.setTypeface(typeFaceMyriad);

        btnOkay.setOnClickListener(new OkayButtonOnClickListener());
        btnCancel.setOnClickListener(new CancelButtonOnClickListener());

        txtNotificationMsg.setText(message);

        // The labels are set after the views are found, since the layout's own text is replaced
        // here.
        btnOkay.setText(okayMsg);
        btnCancel.setText(cancelMsg);

    }

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Closes without calling the interface, so the caller learns nothing when the user
            // cancels.
            dismiss();
        }
    }

    private class OkayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Any exception from dismiss or from the callback is caught and discarded, so nothing
            // reaches the click handler's caller.
            try {

                dismiss();
                sendMessage();

            } catch (Exception e){

            }


        }
    }

    public void sendMessage() {

       try{

           // A null interface or a failing callback ends in the empty catch, so the click then
           // does nothing further.
           communicationInterface.setCommunication(actionMessage);
       } catch (Exception e) {

       }

    }
}
