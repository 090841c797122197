package com.talleren.model;

/**
 * Driver location and trip state. Many fields mirror BookingStatusResponseModel. Unset primitives
 * read 0, 0.0 or false.
 */
public class DriverLocationModel {
	private double	latitude;
	private double	longitude;
	private String status;
	/**
	 * slatitude/slongitude are separate from latitude/longitude, so setting one pair leaves the
	 * other unchanged.
	 */
	private double	slatitude;
	private double	slongitude;
	private double	charges;
	/**
	 * int, while the time fields below are long. Copying a long in needs a cast that drops the
	 * high bits.
	 */
	private int	waitingTime;
	private int	cancelTime;
	private String tourId;
	private String carTypeId;
	/**
	 * An unset destination reads 0.0/0.0, which can't be told from a real coordinate.
	 */
	private double driverDestinationLatitude;
	private double driverDestinationLongitude;
	/**
	 * The accessors are isQueued()/setQueued(), so bean-style mapping sees this as queued.
	 */
	private boolean	isQueued;
	/**
	 * False unless set.
	 */
	private boolean airportBooking;
	private boolean	rental;
	private long packageTimeInMillis;
	private long arrivedAndWaitingTime;
	private long  remainingTime;
	private long  freeWaitingTime;
	/**
	 * Null until set.
	 */
	private String reasonId;

	/**
	 * @return the airportBooking
	 */
	public boolean isAirportBooking() {
		return airportBooking;
	}

	/**
	 * @param airportBooking
	 *            the airportBooking to set
	 */
	public void setAirportBooking(boolean airportBooking) {
		this.airportBooking = airportBooking;
	}

	/**
	 * @return the driverDestinationLatitude
	 */
	public double getDriverDestinationLatitude() {
		return driverDestinationLatitude;
	}

	/**
	 * @param driverDestinationLatitude
	 *            the driverDestinationLatitude to set
	 */
	public void setDriverDestinationLatitude(double driverDestinationLatitude) {
		this.driverDestinationLatitude = driverDestinationLatitude;
	}

	/**
	 * @return the driverDestinationLongitude
	 */
	public double getDriverDestinationLongitude() {
		return driverDestinationLongitude;
	}

	/**
	 * @param driverDestinationLongitude
	 *            the driverDestinationLongitude to set
	 */
	public void setDriverDestinationLongitude(double driverDestinationLongitude) {
		this.driverDestinationLongitude = driverDestinationLongitude;
	}

	/**
	 * @return the isQueued
	 */
	public boolean isQueued() {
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
	 * @return the tourId
	 */

	public String getTourId() {
		return tourId;
	}

	/**
	 * @param tourId
	 *            the tourId to set
	 */
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	/**
	 * @return the latitude
	 */

	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the slatitude
	 */
	public double getSlatitude() {
		return slatitude;
	}

	/**
	 * @param slatitude
	 *            the slatitude to set
	 */
	public void setSlatitude(double slatitude) {
		this.slatitude = slatitude;
	}

	/**
	 * @return the slongitude
	 */
	public double getSlongitude() {
		return slongitude;
	}

	/**
	 * @param slongitude
	 *            the slongitude to set
	 */
	public void setSlongitude(double slongitude) {
		this.slongitude = slongitude;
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

	public boolean isRental() {
		return rental;
	}

	public void setRental(boolean rental) {
		this.rental = rental;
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

	/**
	 * @return the remainingTime
	 */
	public long getRemainingTime() {
		return remainingTime;
	}

	/**
	 * @param remainingTime the remainingTime to set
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
	 * @param freeWaitingTime the freeWaitingTime to set
	 */
	public void setFreeWaitingTime(long freeWaitingTime) {
		this.freeWaitingTime = freeWaitingTime;
	}

	/**
	 * @return the reasonId
	 */
	public String getReasonId() {
		return reasonId;
	}

	/**
	 * @param reasonId the reasonId to set
	 */
	public void setReasonId(String reasonId) {
		this.reasonId = reasonId;
	}

}
