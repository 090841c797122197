package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.util.ArrayList;

public class NotificationModel implements Comparable<NotificationModel> {
	
	// Notification message
	private String message;

	// Created at
	private Long createdAt;

	// Notification message id
	@SerializedName("apnsNotificationMessageId")
	private String notificationMessageId;

	/**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return createdAt
	 */
	public Long getCreatedAt() {
		return createdAt;
	}

	/**
	 * @param createdAt
	 */
	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * @return notificationMessageId
	 */
	public String getNotificationMessageId() {
		// Read from the JSON key "apnsNotificationMessageId".
		return notificationMessageId;
	}

	/**
	 * @param notificationMessageId
	 */
	public void setNotificationMessageId(String notificationMessageId) {
		this.notificationMessageId = notificationMessageId;
	}

	/**
	 * Returns last created time of notification
	 *
	 * @return last created time
	 */
	public static long getLastCreatedTime() {
		// Each helper below opens the shared database, hands it to a new TalleRenDAO, and closes it
		// in finally, so the close runs even if the DAO call throws.
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		long timestamp = 0;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			timestamp = dbAdapter.getLastCreatedTime();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// Any exception is printed and swallowed, so 0 can mean either no stored time or a failed
		// read.
		return timestamp;
	}

	/**
	 * return notification List
	 *
	 * @return
	 */
	public static ArrayList<NotificationModel> getNotificationList() {

		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		ArrayList<NotificationModel> typeList = null;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);

			typeList = dbAdapter.getNotificationList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		// Returns null if the read throws, which is not the same as an empty list.
		return typeList;
	}

	/**
	 * Function to insert notification in database
	 *
	 * @param notificationModel the notification model
	 * @return notification inserted or not
	 */
	public static boolean insertNotificationData(
			ArrayList<NotificationModel> notificationModel) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		boolean notificationInserted = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			notificationInserted = dbAdapter
					.insertNotificationData(notificationModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		// false covers both an insert the DAO reports as failed and an exception.
		return notificationInserted;
	}

	/**
	 * clear notification table
	 */
	public static void clearNotificationTable() {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			dbAdapter.clearNotificationTable();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}

	/**
	 * delete notification
	 *
	 * @param notificationId message Id
	 * @return true/false
	 */
	public static boolean deleteNotification(String notificationId) {
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();

		boolean notificationDeleted = false;
		try {
			TalleRenDAO dbAdapter = new TalleRenDAO(database);
			notificationDeleted = dbAdapter.deleteNotification(notificationId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}

		return notificationDeleted;
	}

	@Override
	public int compareTo(NotificationModel another) {
		// The operands are reversed, so sorting puts the newest createdAt first; 200 sorts before
		// 100. Both createdAt values must be non-null, or this throws NullPointerException.
		return another.getCreatedAt().compareTo(getCreatedAt());
	}
}
