package com.talleren.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talleren.R;

/**
 * The app-wide message dialog. Only one is shown at a time: the dialog on screen is kept in
 * alertDialog, and showing a new message, or a push that calls cancelPreviousAlertDialog, closes it.
 */
public class AlertDialogMessage {

    /** The dialog on screen, or null when none is. */
    public static AlertDialog alertDialog;

    /** Told when OK is pressed on a message. */
    public interface AlertDialogListener {
        void onAlertDialogOkButtonListener();
    }

    /** Told when the cancel button of a two-button message is pressed. */
    public interface AlertDialogCancelListener {
        void onAlertDialogCancelButtonListener();
    }

    /**
     * Shows the message with an OK button that closes it. Nothing is shown over a finishing
     * activity.
     */
    public void showAlert(Activity activity, String message, boolean cancelable) {
        cancelPreviousAlertDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new ForgetOnDismissListener());
        alertDialog = dialog;
        dialog.show();
    }

    public static void cancelPreviousAlertDialog() {
        if (alertDialog != null) {
            AlertDialog dialog = alertDialog;
            alertDialog = null;
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
                e.printStackTrace();
            }
        }
    }

    private static class ForgetOnDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (alertDialog == dialog) {
                alertDialog = null;
            }
        }
    }
}
