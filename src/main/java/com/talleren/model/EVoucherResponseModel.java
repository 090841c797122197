package com.talleren.model;

public class EVoucherResponseModel {
	/**
	 * Whole-number ints, so fractions can't be held. Both read 0 when absent, same as a real zero.
	 */
	private int voucherValue;
	private int userTotalCredits;

	/**
	 * @return the voucherValue
	 */
	public int getVoucherValue() {
		return voucherValue;
	}

	/**
	 * @param voucherValue
	 *            the voucherValue to set
	 */
	public void setVoucherValue(int voucherValue) {
		this.voucherValue = voucherValue;
	}

	/**
	 * @return the userTotalCredits
	 */
	public int getUserTotalCredits() {
		return userTotalCredits;
	}

	/**
	 * @param userTotalCredits the userTotalCredits to set
	 */
	public void setUserTotalCredits(int userTotalCredits) {
		this.userTotalCredits = userTotalCredits;
	}

}
