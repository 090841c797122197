package com.talleren.dialogs;

import android.app.Activity;
import android.view.View;

/**
 * @Purpose : The two action dialog of the booking and job screens, taking the okay text first.
 * It is CommonTwoActionDialog with the button texts in that order and no action message; each
 * listener must dismiss the dialog itself if it should close.
 */
public class TwoButtonActionDialog extends CommonTwoActionDialog {

    public TwoButtonActionDialog(Activity activity, String okayMsg, String cancelMsg, String message,
                                 View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(activity, cancelMsg, okayMsg, message, "", okListener, cancelListener);
    }
}
