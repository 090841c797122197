package com.talleren.model;

/**
 * The driver's car, inside UserModel.
 */
public class CarModel {

	// Car type id of the driver's car
	private String carTpeId;

	public String getCarTpeId() {
		return carTpeId;
	}
}
