package com.talleren.utils;

import android.content.DialogInterface;

/**
 * Class <AlerDialogCancelListener> is click listener class which overrides onClick (DialogInterface dialog, int which)
 * method and dismisses given dialog
 */

public class AlerDialogCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * Dismisses the dialog for any button; which is ignored, so one instance fits every button.
	 */
	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		dialog.dismiss ();
	}
}
