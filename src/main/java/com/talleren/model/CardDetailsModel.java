/*
 * Holds a card number, expiry month, expiry year and security code, all as Strings, so leading
 * zeros such as a month of "03" are kept.
 */
package com.talleren.model;

/**
 * A passenger's credit card.
 */
public class CardDetailsModel {

	private String cardNumber;
	/**
	 * Month and year are separate Strings, and this class checks no range on them.
	 */
	private String validTillMonth;
	private String validTillYear;
	private String cvv;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getValidTillMonth() {
		return validTillMonth;
	}

	public void setValidTillMonth(String validTillMonth) {
		this.validTillMonth = validTillMonth;
	}

	public String getValidTillYear() {
		return validTillYear;
	}

	public void setValidTillYear(String validTillYear) {
		this.validTillYear = validTillYear;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}
}
