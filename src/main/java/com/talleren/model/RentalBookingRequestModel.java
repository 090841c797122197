package com.talleren.model;

/**
 * Request body of the book a car call for a rental.
 */
public class RentalBookingRequestModel extends BookACarModel {

	private boolean rental;
	private String rentalFareId;

	// Local time "MM-dd-yyyy HH:mm:ss"
	private String rentalTimeLogs;

	public void setRental(boolean rental) {
		this.rental = rental;
	}

	public void setRentalFareId(String rentalFareId) {
		this.rentalFareId = rentalFareId;
	}

	public void setRentalTimeLogs(String rentalTimeLogs) {
		this.rentalTimeLogs = rentalTimeLogs;
	}
}
