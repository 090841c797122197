/*
 * Pairs a car type name with a selected flag for the picker; a new entry starts unselected,
 * because boolean fields default to false.
 */
package com.talleren.model;

/**
 * One car type of the car type picker.
 */
public class VehicleDetailModel {

	private String vehicleType;
	private boolean selected;

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
