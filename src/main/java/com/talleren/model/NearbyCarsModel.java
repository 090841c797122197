/*
 * Holds one nearby car for the passenger's map: its position, driver state, pickup estimate and
 * destination. Every field here is read-only, so its values are set only as the object is filled
 * in.
 */
package com.talleren.model;

/**
 * A car near the passenger.
 */
public class NearbyCarsModel {

	/**
	 * Position is held as text, unlike the double destination fields, so a caller parses it before
	 * placing a marker.
	 */
	private String latitude;
	private String longitude;
	private String driverStatus;

	// Milliseconds to the pickup
	private long eta;
	private double destinationLatitude;
	private double destinationLongitude;
	private String carTypeId;

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getDriverStatus() {
		return driverStatus;
	}

	public long getEta() {
		return eta;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public String getCarTypeId() {
		return carTypeId;
	}
}
