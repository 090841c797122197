package com.talleren.model;

public class EndTripPaymentModel {
	/**
	 * Primitive int, unlike EndTripModel's Integer. An unset code reads 0 rather than null and
	 * can't be told from a real 0.
	 */
	private int paymentStatusCode;
	private String message;

	/**
	 * @return the paymentStatusCode
	 */
	public int getPaymentStatusCode() {
		return paymentStatusCode;
	}

	/**
	 * @param paymentStatusCode
	 *            the paymentStatusCode to set
	 */
	public void setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
