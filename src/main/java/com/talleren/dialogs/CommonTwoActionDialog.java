/*
 * Shows a confirmation dialog with a message and two buttons. The constructor stores the message,
 * both button labels and both click listeners, and loads the font from assets. onCreate then
 * inflates the layout, makes the window background transparent and binds text, font and listeners
 * to the views. The listeners are attached to the buttons exactly as given, so whether a click
 * also closes the dialog depends on the caller's listeners.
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

/**
 * @Purpose : Custom Dialog used for showing the confirmation Two action messages.
 */

public class CommonTwoActionDialog extends AlertDialog {

    private TextView txtNotificationMsg;
    private String message, okayMsg, cancelMsg, actionType;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private Activity activity;
    private Button btnOkay, btnCancel;
    private Typeface typeFaceMyriad;
    private String actionMessage;

    public CommonTwoActionDialog(final Activity activity,
                                 String cancelMsg, final String okayMsg, final String message, String actionMessage,
                                 View.OnClickListener okListener,
                                 View.OnClickListener cancelListener) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.okayMsg = okayMsg;
        this.cancelMsg = cancelMsg;
        this.actionMessage = actionMessage;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        // The font is loaded once per dialog from the app's assets; Typeface.createFromAsset
        // throws if the file cannot be found there.
        typeFaceMyriad = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // Color value 0 is fully transparent, so the layout's own background shows instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        iniUI();
    }

    /**
     * Runs after setContentView, since findViewById only finds views in the inflated layout and
     * would return null before it.
     */
    private void iniUI() {
        txtNotificationMsg = (TextView) findViewById(R.id.txt_common_msg);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOkay = (Button) findViewById(R.id.btn_okay);

        btnOkay.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);
        txtNotificationMsg.setTypeface(typeFaceMyriad);

        btnOkay.setOnClickListener(okListener);
        btnCancel.setOnClickListener(cancelListener);

        txtNotificationMsg.setText(message);
        btnOkay.setText(okayMsg);
        btnCancel.setText(cancelMsg);
    }
}
