package com.talleren.models;

import java.util.ArrayList;

/**
 * Reply of the distance matrix web service.
 */
public class DistanceResponseModel {

	private String status;
	private ArrayList<RowsModel> rows;

	public String getStatus() {
		return status;
	}

	public ArrayList<RowsModel> getRows() {
		return rows;
	}
}
