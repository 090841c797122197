/*
 * CityModel holds one city's name, city, state and country ids and coordinates, and its static
 * methods run database work for cities through TalleRenDAO. Each static method opens the database
 * from DbHelper's shared helper, wraps it in a new DAO, makes one DAO call, prints and swallows
 * any exception, and closes the database in finally, so every open is paired with a close even
 * when the call fails. Callers see failure only as a null result or false.
 */
package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.util.ArrayList;

public class CityModel {
	
	private String cityName;
	private int cityId;
	private int stateId;
	private int countryId;
	private double latitude;
	private double longitude;
		
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public int getStateId() {
		return stateId;
	}
	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	public int getCountryId() {
		return countryId;
	}
	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * The list comes straight from getcitiesList for stateId; if that call throws, null is
	 * returned rather than an empty list.
	 */
	public static ArrayList<CityModel> getCitiesList(int stateId){
		ArrayList<CityModel> citiesList = null;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try{
			TalleRenDAO tallerenDAO = new TalleRenDAO(database);
			citiesList = tallerenDAO.getcitiesList(stateId);
		}catch(Exception exception){
			exception.printStackTrace();
		}
		finally{
			DbHelper.sharedDbHelper().closeDatabase();
		}
		return citiesList;
	}
		
	
	/**
	 * isSuccess starts false, so a thrown exception is reported as a failed insert.
	 */
	public static boolean insertCityData(CityModel cityModel) {
		boolean isSuccess=false;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		
		try{
		TalleRenDAO tallerenDAO = new TalleRenDAO(database);
		isSuccess = tallerenDAO.insertCityData(cityModel);
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DbHelper.sharedDbHelper().closeDatabase();	
		}
		return isSuccess;
		
	}

	/**
	 * Calls clearCityTable; errors are only printed, so callers cannot tell whether anything was
	 * cleared.
	 */
	public static void cleareStateTable() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try{
			TalleRenDAO tallerenDAO = new TalleRenDAO(database);
			tallerenDAO.clearCityTable();
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DbHelper.sharedDbHelper().closeDatabase();	
		}
		
	}
	/**
	 * Returns cityName as is, which is null until setCityName is called.
	 */
	@Override
	   public String toString() {
	      return cityName;
	   }
	
	/**
	 * Returns null when getCity throws; otherwise whatever the DAO returns for cityId.
	 */
	public static CityModel getCity(int cityId){
		CityModel cityModel = null;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try{
			TalleRenDAO tallerenDAO = new TalleRenDAO(database);
			cityModel = tallerenDAO.getCity(cityId);
		}catch(Exception exception){
			exception.printStackTrace();
		}
		finally{
			DbHelper.sharedDbHelper().closeDatabase();
		}
		return cityModel;
	} 
	

}
