/*
 * Collects the device and app details sent to register the device for push messages. Every field
 * is a write-only String, so the push settings travel as text, not as booleans.
 */
package com.talleren.model;

/**
 * Request body of the device registration.
 */
public class RegisterModel {

	private String deviceType;
	private String appName;
	private String appVersion;
	/**
	 * The token is stored exactly as given; any setter that is never called leaves its field null.
	 */
	private String deviceToken;
	private String deviceName;
	private String deviceModel;
	private String deviceVersion;
	/**
	 * pushAlert, pushBadge and pushSound hold the three push options as Strings, so the caller
	 * chooses their text form.
	 */
	private String pushAlert;
	private String pushBadge;
	private String pushSound;
	private String deviceUid;

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public void setPushAlert(String pushAlert) {
		this.pushAlert = pushAlert;
	}

	public void setPushBadge(String pushBadge) {
		this.pushBadge = pushBadge;
	}

	public void setPushSound(String pushSound) {
		this.pushSound = pushSound;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}
}
