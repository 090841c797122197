/*
 * Describes the signed-in user's identity, session, contact details, addresses, payment and driver
 * state in one object. The same class is what the login returns and the body of the login and
 * profile requests. Some fields are write-only here, such as password, roleId and
 * driverBankDetails, and others are read-only, so a request fills it through setters and a reply
 * is read through getters.
 */
package com.talleren.model;

/**
 * The signed-in user, as the login returns it, and the body of the login and profile calls.
 */
public class UserModel {

	private String userId;
	/**
	 * apiSessionKey has only a getter, so this class never changes the session key.
	 */
	private String apiSessionKey;

	// "passenger", "driver", "operator" or "business owner"
	private String userRole;
	private String roleId;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String fullName;
	private String phoneNoCode;
	private String phoneNo;

	// null when the server does not say
	private Boolean verified;
	private String photoUrl;
	/**
	 * Of the address fields, only the mail city and country ids have setters; the address lines
	 * and every bill field are read-only here.
	 */
	private String mailAddressLineOne;
	private String mailAddressLineTwo;
	private String mailCityId;
	private String mailCountryId;
	private String billAddressLineOne;
	private String billAddressLineTwo;
	private String billCityId;
	private String billCountryId;
	/**
	 * badgeCount is a plain int, so a user object that is never given a count reads 0.
	 */
	private int badgeCount;
	private String notificationStatus;

	// Tip in percent
	private String tip;

	// "inprogress" while a booking request is open
	private String status;
	/**
	 * onDuty is a primitive boolean read through getOnDuty, so a value that is never set reads
	 * false.
	 */
	private boolean onDuty;
	/**
	 * The car, card and bank details are nested model objects; each stays null until it is set or
	 * filled in.
	 */
	private CarModel carModel;
	private CardDetailsModel creditCardDetails;
	private BankDetailsModel driverBankDetails;

	public String getUserId() {
		return userId;
	}

	public String getApiSessionKey() {
		return apiSessionKey;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPhoneNoCode() {
		return phoneNoCode;
	}

	public void setPhoneNoCode(String phoneNoCode) {
		this.phoneNoCode = phoneNoCode;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	/**
	 * Returns the Boolean itself; a condition such as if (user.isVerified()) unboxes it and throws
	 * NullPointerException when it is null.
	 */
	public Boolean isVerified() {
		return verified;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getMailAddressLineOne() {
		return mailAddressLineOne;
	}

	public String getMailAddressLineTwo() {
		return mailAddressLineTwo;
	}

	public String getMailCityId() {
		return mailCityId;
	}

	public void setMailCityId(String mailCityId) {
		this.mailCityId = mailCityId;
	}

	public String getMailCountryId() {
		return mailCountryId;
	}

	public void setMailCountryId(String mailCountryId) {
		this.mailCountryId = mailCountryId;
	}

	public String getBillAddressLineOne() {
		return billAddressLineOne;
	}

	public String getBillAddressLineTwo() {
		return billAddressLineTwo;
	}

	public String getBillCityId() {
		return billCityId;
	}

	public String getBillCountryId() {
		return billCountryId;
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	public String getNotificationStatus() {
		return notificationStatus;
	}

	/**
	 * The percentage is held as text, for example "10" for ten percent, so a caller parses it.
	 */
	public String getTip() {
		return tip;
	}

	public String getStatus() {
		return status;
	}

	public boolean getOnDuty() {
		return onDuty;
	}

	public CarModel getCarModel() {
		return carModel;
	}

	public CardDetailsModel getCreditCardDetails() {
		return creditCardDetails;
	}

	public void setCreditCardDetails(CardDetailsModel creditCardDetails) {
		this.creditCardDetails = creditCardDetails;
	}

	public void setDriverBankDetails(BankDetailsModel driverBankDetails) {
		this.driverBankDetails = driverBankDetails;
	}
}
