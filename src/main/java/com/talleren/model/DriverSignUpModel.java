/*
 * Gathers a new driver's name, email, password, phone and location ids for the sign-up call. It
 * has setters only, so it is filled and passed on, not read back.
 */
package com.talleren.model;

/**
 * Request body of the driver sign-up call.
 */
public class DriverSignUpModel {

	private String firstName;
	private String lastName;
	private String email;
	private String password;
	/**
	 * The dialling code is kept separate from the number.
	 */
	private String phoneNoCode;
	private String phoneNo;
	/**
	 * Location ids are ints, so an id that is not set reads as 0 rather than null.
	 */
	private int countryId;
	private int stateId;
	private int cityId;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhoneNoCode(String phoneNoCode) {
		this.phoneNoCode = phoneNoCode;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
}
