/*
 * Gson binds the top-level "results" array of a geocode JSON response into a list of
 * ResultGeoCodeModel entries, exposed through a plain getter and setter.
 */
package com.talleren.googleplacemodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeoCodeModel {
	
	@SerializedName("results")
	private ArrayList<ResultGeoCodeModel> resultGeoCodeList;

	public ArrayList<ResultGeoCodeModel> getResultGeoCodeList() {
		return resultGeoCodeList;
	}

	public void setResultGeoCodeList(ArrayList<ResultGeoCodeModel> resultGeoCodeList) {
		this.resultGeoCodeList = resultGeoCodeList;
	}
	
	


}
