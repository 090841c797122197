/*
 * Holds one wallet transaction row for a history list. All fields except status are read-only, and
 * only status can be changed before the object is sent back.
 */
package com.talleren.model;

/**
 * One mobile money transaction; a pending one is sent back to confirm it.
 */
public class TransactionHistoryModel {

	private String status;
	private String orderId;

	// Epoch milliseconds
	private String createdAt;
	/**
	 * The amount is text, so a caller parses it before adding it up.
	 */
	private String amount;
	private String paymentType;
	private String email;
	private String fullName;
	private String transactionId;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getAmount() {
		return amount;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getTransactionId() {
		return transactionId;
	}
}
