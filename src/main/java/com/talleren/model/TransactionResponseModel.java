package com.talleren.model;

/**
 * Reply of the Moov money confirmation.
 */
public class TransactionResponseModel {

	private String type;
	private String status;

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}
}
