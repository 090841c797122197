package com.talleren.model;

public class RentalPackageResponseModel {
	
	/**
	 * Like RentalPackageDetailModel, these are package-private Strings that stay null until set.
	 * Parse them before any arithmetic.
	 */
	String rentalHours, rentalKilometer, rentalFareId;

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
}
