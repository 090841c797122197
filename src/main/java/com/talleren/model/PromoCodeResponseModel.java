package com.talleren.model;

/**
 * A valid promo code.
 */
public class PromoCodeResponseModel {

	private String promoCode;
	private double discount;

	// 2: discount is a fixed amount, otherwise a percentage
	private int mode;
	private String promoCodeId;

	public String getPromoCode() {
		return promoCode;
	}

	public double getDiscount() {
		return discount;
	}

	public int getMode() {
		return mode;
	}

	public String getPromoCodeId() {
		return promoCodeId;
	}
}
