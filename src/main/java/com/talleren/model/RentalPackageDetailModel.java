package com.talleren.model;

public class RentalPackageDetailModel {
	
	
	/**
	 * All fields are package-private Strings, including hours, kilometres and charges. Callers
	 * must parse them and handle null or non-numeric text before any arithmetic.
	 */
	String rentalFareId;
			/**
			 * This continues the declaration above; each name here is a separate String field that
			 * stays null until set.
			 */
			String rentalHours, rentalKilometer, rentalFareBreakdownId, carTypeId, rentalCharges, 
			rentalAdditionalKilometerCharges, rentalAdditionalMinuteCharges;

	/**
	 * @return the rentalFareId
	 */
	public String getRentalFareId() {
		return rentalFareId;
	}

	/**
	 * @param rentalFareId the rentalFareId to set
	 */
	public void setRentalFareId(String rentalFareId) {
		this.rentalFareId = rentalFareId;
	}

	/**
	 * @return the rentalHours
	 */
	public String getRentalHours() {
		return rentalHours;
	}

	/**
	 * @param rentalHours the rentalHours to set
	 */
	public void setRentalHours(String rentalHours) {
		this.rentalHours = rentalHours;
	}

	/**
	 * @return the rentalKilometer
	 */
	public String getRentalKilometer() {
		return rentalKilometer;
	}

	/**
	 * @param rentalKilometer the rentalKilometer to set
	 */
	public void setRentalKilometer(String rentalKilometer) {
		this.rentalKilometer = rentalKilometer;
	}

	/**
	 * @return the rentalFareBreakdownId
	 */
	public String getRentalFareBreakdownId() {
		return rentalFareBreakdownId;
	}

	/**
	 * @param rentalFareBreakdownId the rentalFareBreakdownId to set
	 */
	public void setRentalFareBreakdownId(String rentalFareBreakdownId) {
		this.rentalFareBreakdownId = rentalFareBreakdownId;
	}

	/**
	 * @return the carTypeId
	 */
	public String getCarTypeId() {
		return carTypeId;
	}

	/**
	 * @param carTypeId the carTypeId to set
	 */
	public void setCarTypeId(String carTypeId) {
		this.carTypeId = carTypeId;
	}

	/**
	 * @return the rentalCharges
	 */
	public String getRentalCharges() {
		// Charges are kept as text exactly as set. Formats such as "250" and "250.00" are not
		// normalised here, so compare them as numbers, not strings.
		return rentalCharges;
	}

	/**
	 * @param rentalCharges the rentalCharges to set
	 */
	public void setRentalCharges(String rentalCharges) {
		this.rentalCharges = rentalCharges;
	}

	/**
	 * @return the rentalAdditionalKilometerCharges
	 */
	public String getRentalAdditionalKilometerCharges() {
		return rentalAdditionalKilometerCharges;
	}

	/**
	 * @param rentalAdditionalKilometerCharges the rentalAdditionalKilometerCharges to set
	 */
	public void setRentalAdditionalKilometerCharges(
			String rentalAdditionalKilometerCharges) {
		this.rentalAdditionalKilometerCharges = rentalAdditionalKilometerCharges;
	}

	/**
	 * @return the rentalAdditionalMinuteCharges
	 */
	public String getRentalAdditionalMinuteCharges() {
		return rentalAdditionalMinuteCharges;
	}

	/**
	 * @param rentalAdditionalMinuteCharges the rentalAdditionalMinuteCharges to set
	 */
	public void setRentalAdditionalMinuteCharges(
			String rentalAdditionalMinuteCharges) {
		this.rentalAdditionalMinuteCharges = rentalAdditionalMinuteCharges;
	}
}
