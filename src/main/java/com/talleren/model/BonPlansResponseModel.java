/*
 * One partner place from the bon plans list: its location, discount, open status, contact details,
 * up to five pictures and its opening schedule. The schedule comes in one of two forms, chosen by
 * dateType: a list of BonPlansDateModel entries by weekday, or a start and end date with one set
 * of morning and evening hours. Screens read it through getters, and some fields also have setters
 * so a caller can build or adjust an entry.
 */
package com.talleren.model;

import java.util.ArrayList;

/**
 * One bon plan (a partner place) of the bon plans list.
 */
public class BonPlansResponseModel {

	/**
	 * Boxed Double, so a missing coordinate stays null, and unboxing it into a double throws
	 * NullPointerException.
	 */
	private Double latitude;
	private Double longitude;
	private String address;
	private String bonPlanId;

	// Discount in percent
	private int bonDiscount;
	private String bonPlanName;

	// 1 open, 0 closed
	private int currentStatus;
	/**
	 * Boxed like the coordinates, so a place with no ranking makes getRanking return null.
	 */
	private Double ranking;

	// Distance from the pickup in km
	private double distance;
	private String neighbourHood;
	private String typeName;
	/**
	 * Held as an int here, while the list request carries the type id as a String.
	 */
	private int bonPlanTypeId;

	// Image paths are relative to the server's project address
	private String profilePic;
	private String description;
	private String website;
	/**
	 * The phone number and its dialling code are kept apart; a caller joins them for display.
	 */
	private String phoneNo;
	private String phoneNoCode;

	// 1: open on the week days of bonPlansDateList, otherwise from startDate to endDate
	private int dateType;
	/**
	 * Read when dateType is 1, with one entry for each weekday; a day with no entry has no hours
	 * in this object.
	 */
	private ArrayList<BonPlansDateModel> bonPlansDateList;

	// Epoch milliseconds
	private long startDate;
	/**
	 * Together with startDate, this bounds the range used when dateType is not 1.
	 */
	private long endDate;

	// Hours of the date range, in milliseconds after midnight
	private long dateOpeningMorningHours;
	/**
	 * Example: hours of 09:00 to 12:30 are stored as 9 × 3,600,000 = 32,400,000 and 12.5 ×
	 * 3,600,000 = 45,000,000.
	 */
	private long dateClosingMorningHours;
	private long dateOpeningEveningHours;
	private long dateClosingEveningHours;
	/**
	 * Up to five more picture paths; any of them left unset stays null.
	 */
	private String picOne;
	private String picTwo;
	private String picThree;
	private String picFour;
	private String picFive;

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBonPlanId() {
		return bonPlanId;
	}

	public void setBonPlanId(String bonPlanId) {
		this.bonPlanId = bonPlanId;
	}

	public int getBonDiscount() {
		return bonDiscount;
	}

	public void setBonDiscount(int bonDiscount) {
		this.bonDiscount = bonDiscount;
	}

	public String getBonPlanName() {
		return bonPlanName;
	}

	public void setBonPlanName(String bonPlanName) {
		this.bonPlanName = bonPlanName;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public Double getRanking() {
		return ranking;
	}

	public void setRanking(Double ranking) {
		this.ranking = ranking;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getNeighbourHood() {
		return neighbourHood;
	}

	public void setNeighbourHood(String neighbourHood) {
		this.neighbourHood = neighbourHood;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getBonPlanTypeId() {
		return bonPlanTypeId;
	}

	public void setBonPlanTypeId(int bonPlanTypeId) {
		this.bonPlanTypeId = bonPlanTypeId;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The website, phone and picture fields have no setters, so they keep whatever the object was
	 * built with, or null.
	 */
	public String getWebsite() {
		return website;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getPhoneNoCode() {
		return phoneNoCode;
	}

	public int getDateType() {
		return dateType;
	}

	public void setDateType(int dateType) {
		this.dateType = dateType;
	}

	public ArrayList<BonPlansDateModel> getBonPlansDateList() {
		return bonPlansDateList;
	}

	public void setBonPlansDateList(ArrayList<BonPlansDateModel> bonPlansDateList) {
		this.bonPlansDateList = bonPlansDateList;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public long getDateOpeningMorningHours() {
		return dateOpeningMorningHours;
	}

	public long getDateClosingMorningHours() {
		return dateClosingMorningHours;
	}

	public long getDateOpeningEveningHours() {
		return dateOpeningEveningHours;
	}

	public long getDateClosingEveningHours() {
		return dateClosingEveningHours;
	}

	public String getPicOne() {
		return picOne;
	}

	public String getPicTwo() {
		return picTwo;
	}

	public String getPicThree() {
		return picThree;
	}

	public String getPicFour() {
		return picFour;
	}

	public String getPicFive() {
		return picFive;
	}
}
