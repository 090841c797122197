/*
 * Pairs a list of TourDetailModel entries with an afterTime value held as a String; both fields
 * stay null until their setters run.
 */
package com.talleren.model;

import java.util.ArrayList;

public class TourResponseModel {

	private String afterTime;
	private ArrayList<TourDetailModel> tourList;

	public String getAfterTime() {
		return afterTime;
	}

	public void setAfterTime(String afterTime) {
		this.afterTime = afterTime;
	}

	public ArrayList<TourDetailModel> getTourList() {
		return tourList;
	}

	public void setTourList(ArrayList<TourDetailModel> tourList) {
		this.tourList = tourList;
	}

}
