/*
 * Plain mutable holder that AppPermission.showPermissionDialog reads once, when it builds the
 * dialog. Unset fields keep Java defaults: zero colours, false for cancelable, and null texts and
 * listeners.
 */
package com.talleren.permissions;

import android.view.View;

/**
 * Colours, texts and listeners of the permission dialog.
 */
public class AlertDialogProperties {

	/**
	 * Text colour of both buttons, passed to setTextColor, so it must be a colour value, not a
	 * resource id.
	 */
	private int buttontextColor;
	/**
	 * Passed to AlertDialog.Builder.setCancelable; false keeps the back key from closing the
	 * dialog.
	 */
	private boolean cancelable;
	/**
	 * Background colour of the cancel button, passed to setBackgroundColor.
	 */
	private int cancelButtonColor;
	private int okayButtonColor;
	private String cancelButtonText;
	private String okayButtonText;
	private int messageTextColor;
	/**
	 * When set, it replaces the button's default dismiss after show, so the dialog stays open
	 * unless the listener calls AppPermission.closeDialog; null keeps the default close.
	 */
	private View.OnClickListener okayButtonListener;
	private View.OnClickListener cancelButtonListener;

	public int getButtontextColor() {
		return buttontextColor;
	}

	public void setButtontextColor(int buttontextColor) {
		this.buttontextColor = buttontextColor;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public int getCancelButtonColor() {
		return cancelButtonColor;
	}

	public void setCancelButtonColor(int cancelButtonColor) {
		this.cancelButtonColor = cancelButtonColor;
	}

	public int getOkayButtonColor() {
		return okayButtonColor;
	}

	public void setOkayButtonColor(int okayButtonColor) {
		this.okayButtonColor = okayButtonColor;
	}

	public String getCancelButtonText() {
		return cancelButtonText;
	}

	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public String getOkayButtonText() {
		return okayButtonText;
	}

	public void setOkayButtonText(String okayButtonText) {
		this.okayButtonText = okayButtonText;
	}

	public int getMessageTextColor() {
		return messageTextColor;
	}

	public void setMessageTextColor(int messageTextColor) {
		this.messageTextColor = messageTextColor;
	}

	public View.OnClickListener getOkayButtonListener() {
		return okayButtonListener;
	}

	public void setOkayButtonListener(View.OnClickListener okayButtonListener) {
		this.okayButtonListener = okayButtonListener;
	}

	public View.OnClickListener getCancelButtonListener() {
		return cancelButtonListener;
	}

	public void setCancelButtonListener(View.OnClickListener cancelButtonListener) {
		this.cancelButtonListener = cancelButtonListener;
	}
}
