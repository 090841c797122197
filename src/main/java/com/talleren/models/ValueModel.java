package com.talleren.models;

/**
 * A distance (metres) or duration (seconds) of a web service reply.
 */
public class ValueModel {

	private int value;

	public int getValue() {
		return value;
	}
}
