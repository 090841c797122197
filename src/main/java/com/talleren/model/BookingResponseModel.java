package com.talleren.model;

import android.text.TextUtils;

/**
 * Reply of the book a car call.
 */
public class BookingResponseModel {

	private String type;
	private String tourId;
	private String message;

	// The envelope's message list
	private String[] messages;

	public String getType() {
		return type;
	}

	public String getTourId() {
		return tourId;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the messages joined with commas, or null when there are none
	 */
	public String getMessages() {
		return messages == null ? null : TextUtils.join(",", messages);
	}
}
