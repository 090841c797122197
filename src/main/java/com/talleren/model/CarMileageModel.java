package com.talleren.model;

/**
 * Car mileage sent with the driver's job events, and the mileage the server returns.
 */
public class CarMileageModel {

	private String tourId;
	private String eventId;
	private String mileage;
	private String eventReasonId;
	private String reason;

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public void setEventReasonId(String eventReasonId) {
		this.eventReasonId = eventReasonId;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
