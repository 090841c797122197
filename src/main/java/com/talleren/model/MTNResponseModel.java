package com.talleren.model;

/**
 * Reply of an MTN mobile money payment.
 */
public class MTNResponseModel {

	private String message;

	public String getMessage() {
		return message;
	}
}
