package com.talleren.models;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.util.ArrayList;

/**
 * One GPS fix of a trip, kept in the database.
 */
public class GpsModel {

	// Epoch milliseconds
	private long locationTime;
	private double lat;
	private double lng;
	private double accuracy;
	private double speed;
	private int isValid;

	public long getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public int getIsValid() {
		return isValid;
	}

	public void setIsValid(int isValid) {
		this.isValid = isValid;
	}

	public static void clearLocationTable() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			dbAdapter.clearLocationTable();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}

	/**
	 * Keeps the fix in the location table and, with a tour id, in that tour's route.
	 */
	public static void insertGpsData(String tourId, GpsModel gpsModel) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			dbAdapter.insertGpsDataForFilter(gpsModel);
			if (tourId != null) {
				dbAdapter.insertGpsData(tourId, gpsModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}

	/**
	 * @return the tour's fixes, oldest first, or null when there are none
	 */
	public static ArrayList<GpsModel> getTourGpsData(String tourId) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		ArrayList<GpsModel> result = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			result = dbAdapter.getTourGpsData(tourId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		return result;
	}

	/**
	 * @return the fix as a line of the trip's CSV file: "time,lat,lng"
	 */
	public static String getCsvMessage(GpsModel gpsModel) {
		return gpsModel.getLocationTime() + "," + gpsModel.getLat() + "," + gpsModel.getLng();
	}
}
