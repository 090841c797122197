package com.talleren.model;

/**
 * Holds a voucher code and its PIN as Strings. Both stay null until set, and nothing here checks
 * their format.
 */
public class EVoucherModel {
	private String voucherPin;
	private String voucher;

	/**
	 * @return the voucher
	 */
	public String getVoucher() {
		return voucher;
	}

	/**
	 * @param voucher
	 *            the voucher to set
	 */
	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

	/**
	 * @return the voucherPin
	 */
	public String getVoucherPin() {
		return voucherPin;
	}

	/**
	 * @param voucherPin
	 *            the voucherPin to set
	 */
	public void setVoucherPin(String voucherPin) {
		this.voucherPin = voucherPin;
	}

}
