package com.talleren.model;

/**
 * Reply of the cancellation charges and accept calls; message is the text shown.
 */
public class ChargesModel {

	private String message;

	public String getMessage() {
		return message;
	}
}
