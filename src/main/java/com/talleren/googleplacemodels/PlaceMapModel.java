/*
 * Gson binds a place-autocomplete JSON response: the "predictions" array goes into a
 * PredictionModel list, and "status" fills the field of the same name because it has no
 * SerializedName annotation.
 */
package com.talleren.googleplacemodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlaceMapModel {
	
	@SerializedName("predictions")
	private ArrayList<PredictionModel> predictionList;
	private String status;
	
	
	public ArrayList<PredictionModel> getPredictionList() {
		return predictionList;
	}
	public void setPredictionList(ArrayList<PredictionModel> predictionList) {
		this.predictionList = predictionList;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	

}
