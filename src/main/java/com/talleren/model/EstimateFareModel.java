/*
 * Holds the trip and booking options the fare estimate depends on: coordinates, car type, promo
 * code, booking type, and the airport, ride later and bon plan options. Its setters match those of
 * the book a car request, except that coordinates here are boxed Doubles rather than Strings.
 */
package com.talleren.model;

/**
 * Request body of the fare estimate.
 */
public class EstimateFareModel {

	private Double sLongitude;
	private Double sLatitude;
	private Double dLatitude;
	private Double dLongitude;
	private String carTypeId;
	/**
	 * A code String, while the booking request carries a promoCodeId instead.
	 */
	private String promoCode;
	private String bookingType;

	// Local time "MM-dd-yyyy HH:mm:ss"
	private String airportBookingTimeLogs;
	/**
	 * Flags read false when they are not set.
	 */
	private boolean rideLater;
	/**
	 * Uses the same formatted String time as the airport time.
	 */
	private String rideLaterPickupTimeLogs;
	private boolean bonPlan;
	private String bonPlanId;

	public void setsLongitude(Double sLongitude) {
		this.sLongitude = sLongitude;
	}

	public void setsLatitude(Double sLatitude) {
		this.sLatitude = sLatitude;
	}

	public void setdLatitude(Double dLatitude) {
		this.dLatitude = dLatitude;
	}

	public void setdLongitude(Double dLongitude) {
		this.dLongitude = dLongitude;
	}

	public void setCarTypeId(String carTypeId) {
		this.carTypeId = carTypeId;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public void setBookingType(String bookingType) {
		this.bookingType = bookingType;
	}

	public void setAirportBookingTimeLogs(String airportBookingTimeLogs) {
		this.airportBookingTimeLogs = airportBookingTimeLogs;
	}

	public void setRideLater(boolean rideLater) {
		this.rideLater = rideLater;
	}

	public void setRideLaterPickupTimeLogs(String rideLaterPickupTimeLogs) {
		this.rideLaterPickupTimeLogs = rideLaterPickupTimeLogs;
	}

	public void setBonPlan(boolean bonPlan) {
		this.bonPlan = bonPlan;
	}

	public void setBonPlanId(String bonPlanId) {
		this.bonPlanId = bonPlanId;
	}
}
