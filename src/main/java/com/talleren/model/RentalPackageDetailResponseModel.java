package com.talleren.model;

public class RentalPackageDetailResponseModel {
	
	/**
	 * The wrapped details stay null until set, so check before reading from them.
	 */
	RentalPackageDetailModel rentalFareDetails;

	/**
	 * @return the rentalFareDetails
	 */
	public RentalPackageDetailModel getRentalFareDetails() {
		return rentalFareDetails;
	}

	/**
	 * @param rentalFareDetails the rentalFareDetails to set
	 */
	public void setRentalFareDetails(RentalPackageDetailModel rentalFareDetails) {
		this.rentalFareDetails = rentalFareDetails;
	}
}
