package com.talleren.utils;

/**
 * Class <AlertDialogOkButtonDelegate> is listener which is used when user wants to be informed when ok button is clicked on the alert dialog
 */

public interface AlertDialogOkButtonDelegate
{
	/**
	 * Takes no arguments, so implementers learn only that OK was clicked.
	 */
	void alertDialogOkButtonDelegate ();

}
