package com.talleren.models;

/**
 * Distance and duration from one origin to one destination.
 */
public class ElementModel {

	private String status;

	// value in metres
	private ValueModel distance;

	// value in seconds
	private ValueModel duration;

	public String getStatus() {
		return status;
	}

	public ValueModel getDistance() {
		return distance;
	}

	public ValueModel getDuration() {
		return duration;
	}
}
