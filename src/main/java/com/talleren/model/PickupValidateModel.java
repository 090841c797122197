package com.talleren.model;

/**
 * Request body of the pickup geofence check.
 */
public class PickupValidateModel {

	private Double sLatitude;
	private Double sLongitude;

	public void setsLatitude(Double sLatitude) {
		this.sLatitude = sLatitude;
	}

	public void setsLongitude(Double sLongitude) {
		this.sLongitude = sLongitude;
	}
}
