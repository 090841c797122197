package com.talleren.model;

/**
 * Request body of a Moov money payment.
 */
public class MoovMoneyModel {

	private String destMsisdn;
	private String amount;

	public void setDestMsisdn(String destMsisdn) {
		this.destMsisdn = destMsisdn;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
