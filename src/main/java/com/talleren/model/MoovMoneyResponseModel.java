package com.talleren.model;

/**
 * Reply of a Moov money payment.
 */
public class MoovMoneyResponseModel {

	private String message;

	public String getMessage() {
		return message;
	}
}
