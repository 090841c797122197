package com.talleren.model;

public class CreditModel {
	/**
	 * Both benefits read 0.0 until set.
	 */
	private double receiverBenefit;
	private double senderBenefit;
	
	private double tallerenCredits;
	private String referralCode;

	
	/**
	 * @return the receiverBenefit
	 */
	public double getReceiverBenefit() {
		return receiverBenefit;
	}
	
	/**
	 * @param receiverBenefit the receiverBenefit to set
	 */
	public void setReceiverBenefit(double receiverBenefit) {
		this.receiverBenefit = receiverBenefit;
	}
	
	/**
	 * @return the senderBenefit
	 */
	public double getSenderBenefit() {
		return senderBenefit;
	}
	
	/**
	 * @param senderBenefit the senderBenefit to set
	 */
	public void setSenderBenefit(double senderBenefit) {
		this.senderBenefit = senderBenefit;
	}


	/**
	 * Named credit but backed by tallerenCredits, so mapping by field and mapping by accessor use
	 * different names.
	 */
	public double getCredit() {
		return tallerenCredits;
	}

	public void setCredit(double credit) {
		this.tallerenCredits = credit;
	}

	/**
	 * @return the referralCode
	 */
	public String getReferralCode() {
		return referralCode;
	}

	/**
	 * @param referralCode
	 *            the referralCode to set
	 */
	public void setReferralCode(String referralCode) {
		this.referralCode = referralCode;
	}

	
}
