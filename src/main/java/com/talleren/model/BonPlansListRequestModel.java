package com.talleren.model;

/**
 * Request body of the bon plans list, also handed between the bon plan screens as JSON.
 */
public class BonPlansListRequestModel {

	private double latitude;
	private double longitude;
	private String pickupPlace;

	// null for every type
	private String bonPlanTypeId;
	private String bonPlanName;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPickupPlace() {
		return pickupPlace;
	}

	public void setPickupPlace(String pickupPlace) {
		this.pickupPlace = pickupPlace;
	}

	public String getBonPlanTypeId() {
		return bonPlanTypeId;
	}

	public void setBonPlanTypeId(String bonPlanTypeId) {
		this.bonPlanTypeId = bonPlanTypeId;
	}

	public void setBonPlanName(String bonPlanName) {
		this.bonPlanName = bonPlanName;
	}
}
