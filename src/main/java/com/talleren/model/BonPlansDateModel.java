package com.talleren.model;

/**
 * Opening hours of a bon plan on one day of the week.
 */
public class BonPlansDateModel {

	// 0 = Sunday ... 6 = Saturday
	private int day;

	// Opening hours in milliseconds after midnight; 0/0 = closed
	private long openingMorningHours;
	private long closingMorningHours;
	private long openingEveningHours;
	private long closingEveningHours;

	public int getDay() {
		return day;
	}

	public long getOpeningMorningHours() {
		return openingMorningHours;
	}

	public long getClosingMorningHours() {
		return closingMorningHours;
	}

	public long getOpeningEveningHours() {
		return openingEveningHours;
	}

	public long getClosingEveningHours() {
		return closingEveningHours;
	}
}
