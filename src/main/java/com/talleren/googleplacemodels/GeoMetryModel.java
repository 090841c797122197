package com.talleren.googleplacemodels;

import com.google.gson.annotations.SerializedName;

/**
 * The geometry of a geocoding result.
 */
public class GeoMetryModel {

	@SerializedName("location")
	private LocationModel locationModel;

	public LocationModel getLocationModel() {
		return locationModel;
	}
}
