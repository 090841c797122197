package com.talleren.models;

/**
 * One leg of a route.
 */
public class Legs {

	// value in metres
	private ValueModel distance;

	public ValueModel getDistance() {
		return distance;
	}
}
