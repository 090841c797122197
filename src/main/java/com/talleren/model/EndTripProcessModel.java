package com.talleren.model;

/**
 * The model class for end trip process response
 * 
 */
public class EndTripProcessModel {

	// AirportFees
	private double airportFees;
	// AmountCollected
	private double amountCollected;
	// Charges
	private double charges;
	// Total
	private double total;
	// WalletNegative
	private int walletNegative;
	// RemainingPromoDiscount
	private double remainingPromoDiscount;
	// InvoiceTotal
	private double invoiceTotal;
	// PromoCodeDiscount
	private double promoCodeDiscount;
	// UsedCredits
	private double usedCredits;
	// Cash received
	private boolean cashReceived;

	// Cash collected 
	private int cashCollected;

	// Payment status code
	private int paymentStatusCode;

	// Amount to be collected 
	private double amountToCollect;

	// Message
	private String message;

	/**
	 * @return the airportFees
	 */
	public double getAirportFees() {
		// Every amount here is a double, so combining them carries binary rounding. For example,
		// 0.1 + 0.2 gives 0.30000000000000004, so round before showing or comparing.
		return airportFees;
	}

	/**
	 * @param airportFees the airportFees to set
	 */
	public void setAirportFees(double airportFees) {
		this.airportFees = airportFees;
	}

	/**
	 * @return the amountCollected
	 */
	public double getAmountCollected() {
		return amountCollected;
	}

	/**
	 * @param amountCollected the amountCollected to set
	 */
	public void setAmountCollected(double amountCollected) {
		this.amountCollected = amountCollected;
	}

	/**
	 * @return the charges
	 */
	public double getCharges() {
		return charges;
	}

	/**
	 * @param charges the charges to set
	 */
	public void setCharges(double charges) {
		this.charges = charges;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		// total, invoiceTotal and amountToCollect are stored independently. No setter recomputes
		// one from the others or from charges and fees.
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * @return the walletNegative
	 */
	public int getWalletNegative() {
		// walletNegative is held as an int, not a boolean, so callers test it against a number.
		return walletNegative;
	}

	/**
	 * @param walletNegative the walletNegative to set
	 */
	public void setWalletNegative(int walletNegative) {
		this.walletNegative = walletNegative;
	}

	/**
	 * @return the remainingPromoDiscount
	 */
	public double getRemainingPromoDiscount() {
		return remainingPromoDiscount;
	}

	/**
	 * @param remainingPromoDiscount the remainingPromoDiscount to set
	 */
	public void setRemainingPromoDiscount(double remainingPromoDiscount) {
		this.remainingPromoDiscount = remainingPromoDiscount;
	}

	/**
	 * @return the invoiceTotal
	 */
	public double getInvoiceTotal() {
		return invoiceTotal;
	}

	/**
	 * @param invoiceTotal the invoiceTotal to set
	 */
	public void setInvoiceTotal(double invoiceTotal) {
		this.invoiceTotal = invoiceTotal;
	}

	/**
	 * @return the promoCodeDiscount
	 */
	public double getPromoCodeDiscount() {
		return promoCodeDiscount;
	}

	/**
	 * @param promoCodeDiscount the promoCodeDiscount to set
	 */
	public void setPromoCodeDiscount(double promoCodeDiscount) {
		this.promoCodeDiscount = promoCodeDiscount;
	}

	/**
	 * @return the usedCredits
	 */
	public double getUsedCredits() {
		return usedCredits;
	}

	/**
	 * @param usedCredits the usedCredits to set
	 */
	public void setUsedCredits(double usedCredits) {
		this.usedCredits = usedCredits;
	}

	/**
	 * @return the cashReceived
	 */
	public boolean isCashReceived() {
		// cashReceived (boolean) and cashCollected (int) are separate fields. Setting one leaves
		// the other unchanged.
		return cashReceived;
	}

	/**
	 * @param cashReceived the cashReceived to set
	 */
	public void setCashReceived(boolean cashReceived) {
		this.cashReceived = cashReceived;
	}

	/**
	 * @return the cashCollected
	 */
	public int getCashCollected() {
		return cashCollected;
	}

	/**
	 * @param cashCollected the cashCollected to set
	 */
	public void setCashCollected(int cashCollected) {
		this.cashCollected = cashCollected;
	}

	/**
	 * @return the paymentStatusCode
	 */
	public int getPaymentStatusCode() {
		// Numeric fields start at 0 and cashReceived at false until set, so an unset value looks
		// the same as a real zero.
		return paymentStatusCode;
	}

	/**
	 * @param paymentStatusCode the paymentStatusCode to set
	 */
	public void setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}

	/**
	 * @return the amountToCollect
	 */
	public double getAmountToCollect() {
		return amountToCollect;
	}

	/**
	 * @param amountToCollect the amountToCollect to set
	 */
	public void setAmountToCollect(double amountToCollect) {
		this.amountToCollect = amountToCollect;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		// message stays null until set.
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
