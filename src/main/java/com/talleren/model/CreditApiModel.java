package com.talleren.model;

public class CreditApiModel {
	/**
	 * A String here, unlike the double in CreditModel, so parse it before arithmetic.
	 */
	private String tallerenCredits;

	/**
	 * @return the tallerenCredits
	 */
	public String getTallerenCredits() {
		return tallerenCredits;
	}

	/**
	 * @param tallerenCredits
	 *            the tallerenCredits to set
	 */
	public void setTallerenCredits(String tallerenCredits) {
		this.tallerenCredits = tallerenCredits;
	}

}
