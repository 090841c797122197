package com.talleren.model;

/**
 * Request body of an MTN mobile money payment.
 */
public class MTNModel {

	private int balance;
	private String subscriptionId;
	private String token;

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
