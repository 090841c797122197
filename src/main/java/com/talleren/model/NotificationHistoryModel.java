package com.talleren.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The model class of number of notification coming in response
 * 
 */
public class NotificationHistoryModel {

	// Badge count for notification Tab
	private int badgeCount;

	// List of notifications received
	@SerializedName("notificationMap")
	private List<NotificationModel> notificationList;

	// Total pages
	private int totalPages;

	/**
	 * @return the badgeCount
	 */
	public int getBadgeCount() {
		return badgeCount;
	}

	/**
	 * @param badgeCount the badgeCount to set
	 */
	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	/**
	 * @return the notificationList
	 */
	public List<NotificationModel> getNotificationList() {
		// Filled from the JSON key "notificationMap" through @SerializedName, though it holds a
		// list. It stays null when that key is absent.
		return notificationList;
	}

	/**
	 * @param notificationMap the notificationList to set
	 */
	public void setNotificationMap(List<NotificationModel> notificationMap) {
		// The setter is named after the JSON key, not the field, but it still writes
		// notificationList.
		this.notificationList = notificationMap;
	}

	/**
	 * @return the totalPages
	 */
	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * @param totalPages the totalPages to set
	 */
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
