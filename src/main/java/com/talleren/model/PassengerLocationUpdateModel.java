/*
 * Carries the passenger's latitude and longitude as doubles; both are write-only here, and a
 * coordinate never set stays 0.0.
 */
package com.talleren.model;

/**
 * Request body of the location updates.
 */
public class PassengerLocationUpdateModel {

	private double latitude;
	private double longitude;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
