package com.talleren.model;

public class AirportFeeModel {
	/**
	 * Primitive double, so an unset fee reads 0.0 and can't be told from a real zero fee.
	 */
	private double airportFees;

	/**
	 * @return the airportFees
	 */
	public double getAirportFees() {
		return airportFees;
	}

	/**
	 * @param airportFees the airportFees to set
	 */
	public void setAirportFees(double airportFees) {
		this.airportFees = airportFees;
	}

	
}
