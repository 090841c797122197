package com.talleren.model;

/**
 * The server's reply envelope.
 */
public class MessageModel {

	// "SUCCESS", or "ERROR"/"ERROR-BUSSINESS" for an error
	private String type;
	private String[] messages;

	// 401 for an invalid session
	private int statusCode;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String[] getMessages() {
		return messages;
	}

	public void setMessages(String[] messages) {
		this.messages = messages;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
