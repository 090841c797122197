package com.talleren.model;

/**
 * Carries an address with its coordinates for a tour, plus the driver's current position.
 * EndTripModel also holds one of these.
 */
public class ChangePickUpDestinationRequestModel {
	/**
	 * Coordinates are primitive doubles. An unset value reads 0.0, which is itself a valid point
	 * and can't be told from a missing one.
	 */
	private double apiLatitude;
	private double apiLongitude;
	private String apiAddress;
	private String tourId;
	private String driverCurrentAddress;
	private double driverCurrentLatitude;
	private double driverCurrentLongitude;
	/**
	 * False unless setSource is called, so a request built without it carries false.
	 */
	private boolean source;
	

	/**
	 * @return the apiLatitude
	 */
	public double getApiLatitude() {
		return apiLatitude;
	}

	/**
	 * @param apiLatitude
	 *            the apiLatitude to set
	 */
	public void setApiLatitude(double apiLatitude) {
		this.apiLatitude = apiLatitude;
	}

	/**
	 * @return the apiLongitude
	 */
	public double getApiLongitude() {
		return apiLongitude;
	}

	/**
	 * @param apiLongitude
	 *            the apiLongitude to set
	 */
	public void setApiLongitude(double apiLongitude) {
		this.apiLongitude = apiLongitude;
	}

	/**
	 * @return the apiAddress
	 */
	public String getApiAddress() {
		return apiAddress;
	}

	/**
	 * @param apiAddress
	 *            the apiAddress to set
	 */
	public void setApiAddress(String apiAddress) {
		this.apiAddress = apiAddress;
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
	 * @return the driverCurrentAddress
	 */
	public String getDriverCurrentAddress() {
		return driverCurrentAddress;
	}

	/**
	 * @param driverCurrentAddress
	 *            the driverCurrentAddress to set
	 */
	public void setDriverCurrentAddress(String driverCurrentAddress) {
		this.driverCurrentAddress = driverCurrentAddress;
	}

	/**
	 * @return the driverCurrentLatitude
	 */
	public double getDriverCurrentLatitude() {
		return driverCurrentLatitude;
	}

	/**
	 * @param driverCurrentLatitude
	 *            the driverCurrentLatitude to set
	 */
	public void setDriverCurrentLatitude(double driverCurrentLatitude) {
		this.driverCurrentLatitude = driverCurrentLatitude;
	}

	/**
	 * @return the driverCurrentLongitude
	 */
	public double getDriverCurrentLongitude() {
		return driverCurrentLongitude;
	}

	/**
	 * @param driverCurrentLongitude
	 *            the driverCurrentLongitude to set
	 */
	public void setDriverCurrentLongitude(double driverCurrentLongitude) {
		this.driverCurrentLongitude = driverCurrentLongitude;
	}

	/**
	 * @return the source
	 */
	public boolean isSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(boolean source) {
		this.source = source;
	}

	

}
