package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.util.ArrayList;

/**
 * Holds the end-of-tour payload as one String, keyed by tourId and stored through TalleRenDAO.
 */
public class TourEndModel {

	// Model to store tour end data

	// Tour Id
	private String tourId;

	// Tour data
	private String endTourData;

	/**
	 * @return the tourId
	 */
	public String getTourId() {
		return tourId;
	}

	/**
	 * @param tourId the tourId to set
	 */
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	/**
	 * @return the endTourData
	 */
	public String getEndTourData() {
		return endTourData;
	}

	/**
	 * @param endTourData the endTourData to set
	 */
	public void setEndTourData(String endTourData) {
		this.endTourData = endTourData;
	}

	/**
	 * Function to insert tour end data in database
	 * 
	 * @param tourEndModel the tour end model
	 * @return tour end data inserted or not
	 */
	public static boolean insertTourEndData(TourEndModel tourEndModel) {

		// Opens the shared database and closes it in finally, so the close runs even if the insert
		// throws.
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		boolean tourEndDataInserted = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			tourEndDataInserted = dbAdapter.insertTourEndData(tourEndModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// false when the insert throws; the exception is only printed.
		return tourEndDataInserted;
	}

	/**
	 * Returns tour end model
	 * 
	 * @return tour end model
	 */
	public static TourEndModel getTourEndModel() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		TourEndModel tourEndModel = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			// Takes no tourId, so the DAO alone decides which stored row comes back. Returns null
			// if the read throws.
			tourEndModel = dbAdapter.getTourEndModel();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		return tourEndModel;
	}

	/**
	 * Returns tour end model list
	 * 
	 * @return tour end model list
	 */
	public static ArrayList<TourEndModel> getTourEndModelList() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		ArrayList<TourEndModel> tourEndModelList = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			tourEndModelList = dbAdapter.getTourEndModelList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		// Returns null, not an empty list, when the read throws.
		return tourEndModelList;
	}

	/**
	 * Function to delete tour end data
	 * 
	 * @param tourId the tourId
	 * @return tour end data deleted or not
	 */
	public static boolean deleteTourEndData(String tourId) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		boolean tourEndDataDeleted = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			tourEndDataDeleted = dbAdapter.deleteTourEndData(tourId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// Also false when the delete throws.
		return tourEndDataDeleted;
	}
}
