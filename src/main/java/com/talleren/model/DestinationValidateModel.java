/*
 * Carries the pickup and destination coordinates for the destination geofence check. They are
 * boxed Doubles, so any coordinate left unset stays null.
 */
package com.talleren.model;

/**
 * Request body of the destination geofence check.
 */
public class DestinationValidateModel {

	private Double sLatitude;
	private Double sLongitude;
	private Double dLatitude;
	private Double dLongitude;

	public void setsLatitude(Double sLatitude) {
		this.sLatitude = sLatitude;
	}

	public void setsLongitude(Double sLongitude) {
		this.sLongitude = sLongitude;
	}

	public void setdLatitude(Double dLatitude) {
		this.dLatitude = dLatitude;
	}

	public void setdLongitude(Double dLongitude) {
		this.dLongitude = dLongitude;
	}
}
