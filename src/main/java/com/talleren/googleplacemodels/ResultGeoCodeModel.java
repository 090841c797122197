/*
 * One geocode result as Gson binds it. The JSON key "formatted_address" fills the address string,
 * and the "geometry" object becomes a GeoMetryModel. Each is exposed through a plain getter and
 * setter.
 */
package com.talleren.googleplacemodels;

import com.google.gson.annotations.SerializedName;

public class ResultGeoCodeModel {

	@SerializedName("formatted_address")
	private String formattedAddress;

	@SerializedName("geometry")
	private GeoMetryModel geoMetryModel;

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public GeoMetryModel getGeoMetryModel() {
		return geoMetryModel;
	}

	public void setGeoMetryModel(GeoMetryModel geoMetryModel) {
		this.geoMetryModel = geoMetryModel;
	}
	
	

}
