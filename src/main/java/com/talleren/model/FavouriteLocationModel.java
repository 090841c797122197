/*
 * A read-only record of one saved favourite: its nickname, address, id and coordinates. It has
 * getters and no setters, so its values come only from how the object is built.
 */
package com.talleren.model;

/**
 * A saved favourite location.
 */
public class FavouriteLocationModel {

	private String favouriteNickname;
	private String favouriteAddress;
	private String favouriteLocationsId;
	/**
	 * Boxed Doubles, so a missing coordinate is null.
	 */
	private Double favouriteLatitude;
	private Double favouriteLongitude;

	public String getFavouriteNickname() {
		return favouriteNickname;
	}

	public String getFavouriteAddress() {
		return favouriteAddress;
	}

	public String getFavouriteLocationsId() {
		return favouriteLocationsId;
	}

	public Double getFavouriteLatitude() {
		return favouriteLatitude;
	}

	public Double getFavouriteLongitude() {
		return favouriteLongitude;
	}
}
