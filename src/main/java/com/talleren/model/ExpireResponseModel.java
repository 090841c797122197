package com.talleren.model;

/**
 * Reply of the expire trip call.
 */
public class ExpireResponseModel {

	// "201" when the trip expired
	private String statusCode;

	public String getStatusCode() {
		return statusCode;
	}
}
