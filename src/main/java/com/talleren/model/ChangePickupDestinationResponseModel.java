package com.talleren.model;

/**
 * A passenger's request to change the pickup or destination of a trip.
 */
public class ChangePickupDestinationResponseModel {

	private String changePickupDestinationId;

	// true for a new pickup, false for a new destination
	private boolean source;

	// Seconds left to answer the request
	private int expireTime;
	private String sourceAddress;
	private String destinationAddress;
	private double charges;
	private String tourId;

	public String getChangePickupDestinationId() {
		return changePickupDestinationId;
	}

	public boolean isSource() {
		return source;
	}

	public int getExpireTime() {
		return expireTime;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public double getCharges() {
		return charges;
	}

	public String getTourId() {
		return tourId;
	}
}
