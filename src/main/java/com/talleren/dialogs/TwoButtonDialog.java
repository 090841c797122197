/*
 * Shows a message with two buttons whose labels the caller supplies, and reports which one was
 * pressed. Each button dismisses the dialog and then calls the CommunicationInterfaceBoth with the
 * caller's actionMessage and an actionType of "ok" or "cancel". A font from the app's assets is
 * loaded in the constructor and applied to the message and both buttons when the views are built.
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
import com.talleren.delegate.CommunicationInterfaceBoth;

/**
 * This is an common dialog for notification. You can set a massage in message variable and show.
 * After finishing this dialog you will get acknowledge on which action has been performed on
 * communicationInterface    variable.
 */
public class TwoButtonDialog extends AlertDialog {

    private Activity activity;
    private Typeface typeFaceMyriad;

    private TextView txtNotificationMsg;
    private Button btnOkay, btnCancel;
    /**
     * actionType is null until a button sets it; the other strings come from the constructor.
     */
    private String message, actionMessage, actionType, okayMsg, cancelMsg;

    CommunicationInterfaceBoth communicationInterface;

    public TwoButtonDialog(Activity activity, String cancelMsg, String okayMsg, String message,
                           String actionMessage, CommunicationInterfaceBoth communicationInterface) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.okayMsg = okayMsg;
        this.cancelMsg = cancelMsg;
        this.actionMessage = actionMessage;
        // The font is read from assets when the dialog is constructed, not when it is shown.
        typeFaceMyriad = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
        this.communicationInterface = communicationInterface;
    }

    /**
     * Overriding onCreate method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
    }

    /**
     * Initilize UI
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
        btnOkay.setText(okayMsg);
        btnCancel.setText(cancelMsg);
    }

    public void sendMessage() {
        // Passes actionMessage unchanged plus the button type; called before either button is
        // clicked, it sends a null actionType.
        communicationInterface.setCommunication(actionMessage, actionType);
    }

    /** Click listener for cancel button
     */

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // actionType is set before sendMessage reads it, and the callback runs after dismiss
            // has been requested.
            dismiss();
            actionType = "cancel";
            sendMessage();
        }
    }

    /** Click listener for okay button
     */

    private class OkayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same order as the cancel button, with "ok" as the type.
            dismiss();
            actionType = "ok";
            sendMessage();
        }
    }

}
