package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.util.ArrayList;

public class StateModel {

	// State Id
	private int stateId;

	// Country Id
	private int countryId;

	// State Name
	private String stateName;

	/**
	 * @return the stateId
	 */
	public int getStateId() {
		return stateId;
	}

	/**
	 * @param stateId the stateId to set
	 */
	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	/**
	 * @return the countryId
	 */
	public int getCountryId() {
		return countryId;
	}

	/**
	 * @param countryId the countryId to set
	 */
	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	/**
	 * @return the stateName
	 */
	public String getStateName() {
		return stateName;
	}

	/**
	 * @param stateName the stateName to set
	 */
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	/**
	 * Function to get states of particular country
	 * 
	 * @param countryId the country Id
	 * @return the states list
	 */
	public static ArrayList<StateModel> getStatesList(int countryId) {
		// Same open, delegate and close-in-finally pattern as the other helpers. The close always
		// runs, and any exception is printed and swallowed.
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		ArrayList<StateModel> stateList = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			stateList = dbAdapter.getStatesList(countryId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// null when the read throws, so callers must check before iterating.
		return stateList;
	}

	/**
	 * Function to insert state in database
	 * 
	 * @param stateModel the state model
	 * @return state inserted or not
	 */
	public static boolean insertStateData(StateModel stateModel) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		boolean stateInserted = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			stateInserted = dbAdapter.insertStateData(stateModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// false covers both an insert the DAO reports as failed and an exception.
		return stateInserted;
	}

	/**
	 * delete state data from table
	 */
	public static void cleareStateTable() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			dbAdapter.clearStateTable();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}

	/**
	 * Returns the state name
	 */
	@Override
	public String toString() {
		// Only the name is returned, so anything that shows this object as text displays the state
		// name. It returns null if stateName was never set.
		return stateName;
	}

	/**
	 * Returns the state according to its stateId
	 *
	 * @param stateId the state Id
	 * @return the state
	 */
	public static StateModel getState(int stateId) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		StateModel stateModel = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			stateModel = dbAdapter.getState(stateId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// null when the lookup throws, so check before use.
		return stateModel;
	}
}
