package com.talleren.model;

/**
 * Ride status snapshot. Primitive fields read 0, 0.0 or false when never set, while String fields
 * stay null.
 */
public class BookingStatusResponseModel {
	/**
	 * cancelTime and waitingTime are int, but the time fields below are long. Copying one of those
	 * longs in needs a cast, which drops the high bits.
	 */
	private int	cancelTime;
	private int	waitingTime;
	private double charges;
	private double perMinuteFare;
	/**
	 * Exposed through getDriverNumber/setDriverNumber, so mapping by field name and mapping by
	 * accessor name see different property names.
	 */
	private String driverPhoneNumber;
	private String carColor;
	private String carTypeId;
	private String carYear;
	private String modelName;
	private String carPlateNo;
	private String status;
	private String fullName;
	private String photoUrl;
	private String phoneNo;
	/**
	 * Rating is text. Parse it before comparing or averaging; parsing fails on null or non-numeric
	 * text.
	 */
	private String rating;

	private long remainingTime;
	private long freeWaitingTime;
	private long packageTimeInMillis;
	private boolean rental;
	/**
	 * Rental amounts, hours and kilometres are Strings. Any arithmetic needs parsing first, which
	 * fails on null or non-numeric values.
	 */
	private String rentalAdditionalMinuteCharges;
	private String rentalAdditionalKilometerCharges;
	private String rentalCharges;
	private String rentalHours;
	private String rentalKilometer;
	/**
	 * Null when not set.
	 */
	private String airportBookingFlightNumber;

	// For Queue
	private boolean isQueued;

	private long arrivedAndWaitingTime;

	/**
	 * @return the airportBookingFlightNumber
	 */
	public String getAirportBookingFlightNumber() {
		return airportBookingFlightNumber;
	}

	/**
	 * @param airportBookingFlightNumber
	 *            the airportBookingFlightNumber to set
	 */
	public void setAirportBookingFlightNumber(String airportBookingFlightNumber) {
		this.airportBookingFlightNumber = airportBookingFlightNumber;
	}

	/**
	 * @return the isQueued
	 */
	public boolean isQueued() {
		// The field is named isQueued, but the accessors are isQueued()/setQueued(). Bean-style
		// mapping therefore sees the property as queued.
		return isQueued;
	}

	/**
	 * @param isQueued
	 *            the isQueued to set
	 */
	public void setQueued(boolean isQueued) {
		this.isQueued = isQueued;
	}

	/**
	 * @return the perMinuteFare
	 */
	public double getPerMinuteFare() {
		return perMinuteFare;
	}

	/**
	 * @param perMinuteFare
	 *            the perMinuteFare to set
	 */
	public void setPerMinuteFare(double perMinuteFare) {
		this.perMinuteFare = perMinuteFare;
	}

	/**
	 * @return the waitingTime
	 */
	public int getWaitingTime() {
		return waitingTime;
	}

	/**
	 * @param waitingTime
	 *            the waitingTime to set
	 */
	public void setWaitingTime(int waitingTime) {
		this.waitingTime = waitingTime;
	}

	/**
	 * @return the cancelTime
	 */
	public int getCancelTime() {
		return cancelTime;
	}

	/**
	 * @param cancelTime
	 *            the cancelTime to set
	 */
	public void setCancelTime(int cancelTime) {
		this.cancelTime = cancelTime;
	}

	/**
	 * @return the charges
	 */
	public double getCharges() {
		return charges;
	}

	/**
	 * @param charges
	 *            the charges to set
	 */
	public void setCharges(double charges) {
		this.charges = charges;
	}

	/**
	 * @return the driverNumber
	 */
	public String getDriverNumber() {
		// Reads driverPhoneNumber. The name driverNumber exists only on this accessor pair.
		return driverPhoneNumber;
	}

	/**
	 * @param driverNumber
	 *            the driverNumber to set
	 */
	public void setDriverNumber(String driverNumber) {
		this.driverPhoneNumber = driverNumber;
	}

	/**
	 * @return the carColor
	 */
	public String getCarColor() {
		return carColor;
	}

	/**
	 * @param carColor
	 *            the carColor to set
	 */
	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	/**
	 * @return the carTypeId
	 */
	public String getCarTypeId() {
		return carTypeId;
	}

	/**
	 * @param carTypeId
	 *            the carTypeId to set
	 */
	public void setCarTypeId(String carTypeId) {
		this.carTypeId = carTypeId;
	}

	/**
	 * @return the carYear
	 */
	public String getCarYear() {
		return carYear;
	}

	/**
	 * @param carYear
	 *            the carYear to set
	 */
	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @param modelName
	 *            the modelName to set
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * @return the carPlateNo
	 */
	public String getCarPlateNo() {
		return carPlateNo;
	}

	/**
	 * @param carPlateNo
	 *            the carPlateNo to set
	 */
	public void setCarPlateNo(String carPlateNo) {
		this.carPlateNo = carPlateNo;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the fullName
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * @param fullName
	 *            the fullName to set
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * @return the photoUrl
	 */
	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * @param photoUrl
	 *            the photoUrl to set
	 */
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhoneNo() {
		// phoneNo is a separate field from driverPhoneNumber, so setting one leaves the other
		// unchanged.
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	/**
	 * @return the rating
	 */
	public String getRating() {
		return rating;
	}

	/**
	 * @param rating
	 *            the rating to set
	 */
	public void setRating(String rating) {
		this.rating = rating;
	}

	public long getPackageTimeInMillis() {
		return packageTimeInMillis;
	}

	public void setPackageTimeInMillis(long packageTimeInMillis) {
		this.packageTimeInMillis = packageTimeInMillis;
	}

	public long getArrivedAndWaitingTime() {
		return arrivedAndWaitingTime;
	}

	public void setArrivedAndWaitingTime(long arrivedAndWaitingTime) {
		this.arrivedAndWaitingTime = arrivedAndWaitingTime;
	}

	public boolean isRental() {
		return rental;
	}

	public void setRental(boolean rental) {
		this.rental = rental;
	}

	public String getRentalAdditionalMinuteCharges() {
		return rentalAdditionalMinuteCharges;
	}

	public void setRentalAdditionalMinuteCharges(
			String rentalAdditionalMinuteCharges) {
		this.rentalAdditionalMinuteCharges = rentalAdditionalMinuteCharges;
	}

	public String getRentalAdditionalKilometerCharges() {
		return rentalAdditionalKilometerCharges;
	}

	public void setRentalAdditionalKilometerCharges(
			String rentalAdditionalKilometerCharges) {
		this.rentalAdditionalKilometerCharges = rentalAdditionalKilometerCharges;
	}

	public String getRentalCharges() {
		return rentalCharges;
	}

	public void setRentalCharges(String rentalCharges) {
		this.rentalCharges = rentalCharges;
	}

	public String getRentalHours() {
		return rentalHours;
	}

	public void setRentalHours(String rentalHours) {
		this.rentalHours = rentalHours;
	}

	public String getRentalKilometer() {
		return rentalKilometer;
	}

	public void setRentalKilometer(String rentalKilometer) {
		this.rentalKilometer = rentalKilometer;
	}

	/**
	 * @return the remainingTime
	 */
	public long getRemainingTime() {
		return remainingTime;
	}

	/**
	 * @param remainingTime
	 *            the remainingTime to set
	 */
	public void setRemainingTime(long remainingTime) {
		this.remainingTime = remainingTime;
	}

	/**
	 * @return the freeWaitingTime
	 */
	public long getFreeWaitingTime() {
		return freeWaitingTime;
	}

	/**
	 * @param freeWaitingTime
	 *            the freeWaitingTime to set
	 */
	public void setFreeWaitingTime(long freeWaitingTime) {
		this.freeWaitingTime = freeWaitingTime;
	}

}
