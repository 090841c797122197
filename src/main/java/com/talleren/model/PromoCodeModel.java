package com.talleren.model;

/**
 * Request body of the promo code check.
 */
public class PromoCodeModel {

	private String promoCode;

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}
}
