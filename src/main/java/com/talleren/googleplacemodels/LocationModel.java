package com.talleren.googleplacemodels;

/**
 * A point of a geocoding result.
 */
public class LocationModel {

	private Double lat;
	private Double lng;

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}
}
