/*
 * Carries a driver's bank name, account number, routing number, account name and type to the
 * server. It has setters only, so callers fill it and its values are not read back through this
 * class.
 */
package com.talleren.model;

/**
 * Driver bank account, sent inside UserModel as driverBankDetails.
 */
public class BankDetailsModel {

	private String bankName;
	private String accountNumber;
	private String routingNumber;
	private String accountName;
	/**
	 * Free text; this class checks no values.
	 */
	private String type;

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setType(String type) {
		this.type = type;
	}
}
