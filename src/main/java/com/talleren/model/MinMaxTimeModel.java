/*
 * Holds a minimum and a maximum booking time as two int fields with plain getters and setters;
 * both read 0 until set.
 */
package com.talleren.model;

/**
 * The model class for min and max booking time
 * 
 */
public class MinMaxTimeModel {

	private int minBookingTime;

	private int maxBookingTime;

	public int getMinBookingTime() {
		return minBookingTime;
	}

	public void setMinBookingTime(int minBookingTime) {
		this.minBookingTime = minBookingTime;
	}

	public int getMaxBookingTime() {
		return maxBookingTime;
	}

	public void setMaxBookingTime(int maxBookingTime) {
		this.maxBookingTime = maxBookingTime;
	}

}
