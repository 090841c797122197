/*
 * Holds a car type's fare rates and one trip's fare figures, and stores or loads those figures
 * through the local SQLite database. Each of the two static methods opens the shared database,
 * makes one TalleRenDAO call and closes the database in a finally block, so a failure inside the
 * DAO still closes it. Exceptions from the DAO are printed and swallowed, so callers only ever see
 * false or null.
 */
package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

/**
 * Fares of a car type, and the fare of a trip as the driver's app works it out at the end.
 */
public class FareDetailModel {

	private String tourId;
	private String carTypeId;
	/**
	 * The car type's rates: base fare, per km, per minute, minimum fare and minimum cash charge.
	 */
	private double baseFare;
	private double perKmFare;
	private double perMinuteFare;
	private double minimumFare;
	private double minimumCashCharge;
	private double cancellationCharges;
	/**
	 * Adjustments to the trip fare; each reads 0.0 when it is not set.
	 */
	private double additionalCharges;
	private double discount;
	private double tip;
	/**
	 * Approximate fare and distance have setters but no getters.
	 */
	private double approximateFare;
	private double approximateDistance;

	// Distance in km
	private String distance;
	/**
	 * charges is a String while total and subTotal are doubles, so charges must be parsed before
	 * it can be added to them.
	 */
	private String charges;
	private double total;
	private double subTotal;
	private double distanceFare;

	// Milliseconds
	private long waitingTime;
	/**
	 * duration, avgSpeed, subTotal, distanceFare and destiAddess have getters only, so they keep
	 * whatever the object was built with.
	 */
	private double duration;
	private double avgSpeed;
	private String destiAddess;
	/**
	 * Boxed Long, so an end time that was never set stays null.
	 */
	private Long endTime;

	public String getTourId() {
		return tourId;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public String getCarTypeId() {
		return carTypeId;
	}

	public double getBaseFare() {
		return baseFare;
	}

	public void setBaseFare(double baseFare) {
		this.baseFare = baseFare;
	}

	public double getPerKmFare() {
		return perKmFare;
	}

	public void setPerKmFare(double perKmFare) {
		this.perKmFare = perKmFare;
	}

	public double getPerMinuteFare() {
		return perMinuteFare;
	}

	public void setPerMinuteFare(double perMinuteFare) {
		this.perMinuteFare = perMinuteFare;
	}

	public double getMinimumFare() {
		return minimumFare;
	}

	public void setMinimumFare(double minimumFare) {
		this.minimumFare = minimumFare;
	}

	public double getMinimumCashCharge() {
		return minimumCashCharge;
	}

	public double getCancellationCharges() {
		return cancellationCharges;
	}

	public void setCancellationCharges(double cancellationCharges) {
		this.cancellationCharges = cancellationCharges;
	}

	public double getAdditionalCharges() {
		return additionalCharges;
	}

	public void setAdditionalCharges(double additionalCharges) {
		this.additionalCharges = additionalCharges;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	public void setApproximateFare(double approximateFare) {
		this.approximateFare = approximateFare;
	}

	public void setApproximateDistance(double approximateDistance) {
		this.approximateDistance = approximateDistance;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCharges() {
		return charges;
	}

	public void setCharges(String charges) {
		this.charges = charges;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public double getDistanceFare() {
		return distanceFare;
	}

	public long getWaitingTime() {
		return waitingTime;
	}

	/**
	 * Example: three minutes of waiting is 3 × 60,000 = 180,000.
	 */
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

	public double getDuration() {
		return duration;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	public String getDestiAddess() {
		return destiAddess;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public static boolean insertFareData(FareDetailModel fareDetailModel) {
		// The database is opened before the try, so a failure while opening is not caught here and
		// reaches the caller.
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		boolean result = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			result = dbAdapter.insertFareData(fareDetailModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether the insert succeeded, returned false or threw.
			DbHelper.sharedDbHelper().closeDatabase();
		}
		// false when the DAO reported a failure or threw.
		return result;
	}

	/**
	 * @return the fare stored for the tour, or null
	 */
	public static FareDetailModel getEndTripFareData(String tourId) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		FareDetailModel result = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			result = dbAdapter.getEndTripFareData(tourId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		// Stays null if the DAO call threw.
		return result;
	}
}
