package com.talleren.model;

/**
 * Reply of the transaction status call.
 */
public class TransactionStatusModel {

	// 200 when no transaction is pending
	private int statusCode;

	public int getStatusCode() {
		return statusCode;
	}
}
