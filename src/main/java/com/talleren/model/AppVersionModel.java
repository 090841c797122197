package com.talleren.model;

/**
 * Reply of the app version check.
 */
public class AppVersionModel {

	// "NO_NEW_RELEASE", "OPTIONAL_RELEASE_AVAILABLE" or "MANDATORY_RELEASE"
	private String resultCode;
	private String message;

	public String getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}
}
