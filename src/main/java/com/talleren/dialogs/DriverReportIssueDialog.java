/*
 * Lets the driver type an issue and then either log out with it or close, reporting the choice to
 * a CommunicationInterfaceBoth delegate. onCreate inflates the layout, applies the font and
 * attaches the listeners. The logout button requires non-blank text and sends it as the message
 * with type "logout". The close icon and the cancel button share one listener that sends type
 * "close". Both paths go through sendMessage, which hides the keyboard, dismisses the dialog and
 * then notifies the delegate.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.utils.InputUtils;

/**
 * A dialog where the driver reports an issue and logs out.
 */
public class DriverReportIssueDialog extends Dialog {

    private Activity activity;
    private Button btnLogout, btnCancel;
    private ImageView imgClose;
    private String actionMessage, actionType;
    private Typeface typeFaceMyriad;
    private RelativeLayout rltLayoutRoot;
    private EditText etReportIssue;
    private CommunicationInterfaceBoth communicationInterface;

    public DriverReportIssueDialog(Activity activity, CommunicationInterfaceBoth communicationInterface) {
        super(activity);
        this.activity = activity;
        this.communicationInterface = communicationInterface;
        // The Varela Round asset is loaded once and used for every text view and toast in this
        // dialog.
        typeFaceMyriad = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_driver_report_issue);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iniUI();
        setListeners();

    }

    /**
     * Method that initializes all User Interface
     */
    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnLogout = (Button) findViewById(R.id.btn_logout);
        imgClose = (ImageView) findViewById(R.id.img_close);
        etReportIssue = (EditText) findViewById(R.id.et_report_issue);

        // The buttons are set directly, and setAllTypeface then walks the whole tree from the root
        // layout as well.
        btnLogout.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);

        setAllTypeface(rltLayoutRoot);

    }

    /**
     * Method to set listener to current dialog
     */
    private void setListeners() {
    	btnLogout.setOnClickListener(new LogoutButtonOnClickListener());
        imgClose.setOnClickListener(new CloseButtonOnClickListener());
        // Cancel and the close icon share the same listener class, so both report "close".
        btnCancel.setOnClickListener(new CloseButtonOnClickListener());
    }

    /**
     * Method to loop through view children and set their typeface to Varela Round.
     *
     * @param view Current view
     */
    private void setAllTypeface(View view) {
        // Recurses into ViewGroups that have children and sets the font on every TextView leaf,
        // including buttons and the edit field.
        if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() != 0) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setAllTypeface(((ViewGroup) view).getChildAt(i));
        } else {
            if (view instanceof TextView)
                ((TextView) view).setTypeface(typeFaceMyriad);
        }
    }

    /**
     * Method for hiding keyboard if open
     */
    private void hideKeyboard() {
        // Calls the hide helper once for each view in the dialog.
        InputUtils.getInstance().hideKeyboard(activity, etReportIssue);
        InputUtils.getInstance().hideKeyboard(activity, btnCancel);
        InputUtils.getInstance().hideKeyboard(activity, btnLogout);
        InputUtils.getInstance().hideKeyboard(activity, imgClose);
    }

    private String getReportedIssue(){
        // Trimmed, so whitespace-only input counts as empty in the logout check.
        return etReportIssue.getText().toString().trim();
    }

    /**
     * Method for dismissing the dialog and sending the selected action to the delegate
     */
    private void sendMessage() {
        // The delegate is called last, after the dialog is dismissed.
        hideKeyboard();
        dismiss();
        communicationInterface.setCommunication(actionMessage, actionType);
    }

    /**
     * Class that listens logout button clicked tap events
     */
    private class LogoutButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The trimmed issue text becomes the message. If it is empty, the dialog stays open
            // and shows a toast, and actionType is left unchanged.
            actionMessage  = getReportedIssue();

            if (!TextUtils.isEmpty(actionMessage)) {
                actionType = "logout";
                sendMessage();
            }else {
                displayToastMessage(activity.getString(R.string.empty_report_issue));
            }


        }
    }

    private class CloseButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // actionMessage is not reset here; it keeps whatever the last logout tap read, or null
            // if logout was never tapped.
            actionType = "close";
            sendMessage();

        }
    }

    public void displayToastMessage(String message) {
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            // The toast's view is checked for null before its first child is treated as the
            // message TextView and given the font.
            if (toastLayout != null) {
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setTypeface(typeFaceMyriad);
            }
            toast.show();
        }
    }
}
