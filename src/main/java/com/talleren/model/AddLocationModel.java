package com.talleren.model;

/**
 * Request body of the add/update favourite location calls.
 */
public class AddLocationModel {

	private String favouriteAddress;
	private Double favouriteLatitude;
	private Double favouriteLongitude;
	private String favouritePlaceId;
	private String favouriteNickname;
	// set when an existing favourite is updated
	private String favouriteLocationsId;

	// true when the location saved is the pickup, false for the destination
	private boolean source;
	private String tourId;

	public String getFavouriteAddress() {
		return favouriteAddress;
	}

	public void setFavouriteAddress(String favouriteAddress) {
		this.favouriteAddress = favouriteAddress;
	}

	public void setFavouriteLatitude(Double favouriteLatitude) {
		this.favouriteLatitude = favouriteLatitude;
	}

	public void setFavouriteLongitude(Double favouriteLongitude) {
		this.favouriteLongitude = favouriteLongitude;
	}

	public void setFavouritePlaceId(String favouritePlaceId) {
		this.favouritePlaceId = favouritePlaceId;
	}

	public String getFavouriteNickname() {
		return favouriteNickname;
	}

	public void setFavouriteNickname(String favouriteNickname) {
		this.favouriteNickname = favouriteNickname;
	}

	public void setSource(boolean source) {
		this.source = source;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public void setFavouriteLocationsId(String favouriteLocationsId) {
		this.favouriteLocationsId = favouriteLocationsId;
	}
}
