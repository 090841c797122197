/*
 * Shows a message with a single button whose label, like the message, comes from the constructor.
 * Pressing the button dismisses the dialog and then passes the stored action message to the
 * CommunicationInterface, so the caller can tell which prompt was answered.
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

/**
 * Dialog showing a message with a single okay button
 */
public class CommonInfoDialog extends AlertDialog {

    private Activity activity;
    private TextView txtNotificationMsg;
    private Button btnOkay;
    private Typeface typeFaceMyriad;
    /**
     * The message and the button label are shown as given; actionMessage is only echoed back
     * through the callback.
     */
    private String message, okayMsg, actionMessage;
    CommunicationInterface communicationInterface;

    public CommonInfoDialog(Activity activity, String okayMsg, String message, String actionMessage, CommunicationInterface communicationInterface) {

        super(activity);

        this.activity = activity;
        this.message = message;
        this.okayMsg = okayMsg;

        this.actionMessage = actionMessage;

        // Loaded in the constructor so the font is ready when iniUI runs after the layout is
        // inflated.
        typeFaceMyriad  = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");

        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_info);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        iniUI();
    }

    /**
     * Init the UI components of the dialog
     */
    private void iniUI() {

        // These views exist only after setContentView, so iniUI must run after it.
        txtNotificationMsg = (TextView) findViewById(R.id.txt_common_msg);
        btnOkay = (Button) findViewById(R.id.btn_okay);

        btnOkay.setTypeface(typeFaceMyriad);
        txtNotificationMsg.setTypeface(typeFaceMyriad);

        btnOkay.setOnClickListener(new OkayButtonOnClickListener());

        txtNotificationMsg.setText(message);

        btnOkay.setText(okayMsg);

    }

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            dismiss();
        }
    }

    private class OkayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Dismisses first, so the dialog is already closing when the callback runs.
            dismiss();
            sendMessage();
        }
    }

    public void sendMessage() {

        // Passes back the action message from construction; the info dialog in the phone-number
        // dialog passes an empty one.
        communicationInterface.setCommunication(actionMessage);
    }
}
