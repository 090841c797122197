package com.talleren.model;

/**
 * Reply of the add favourite location call.
 */
public class AddLocationResponseModel {

	private String message;
	private String favouriteLocationsId;

	public String getMessage() {
		return message;
	}

	public String getFavouriteLocationsId() {
		return favouriteLocationsId;
	}
}
