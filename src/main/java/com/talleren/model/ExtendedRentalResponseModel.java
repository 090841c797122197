package com.talleren.model;

public class ExtendedRentalResponseModel {
	
	/**
	 * message is package-private, unlike the private fields below, so any class in
	 * com.talleren.model can read and write it directly.
	 */
	String message;
	
	// Time in which driver is arrived and driver is waiting
	private long arrivedAndWaitingTime;
	
	// Time of selected rental package
	private long packageTimeInMillis;
	
	// Free waiting time
	private long freeWaitingTime;
	
	private long remainingTime;

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the arrivedAndWaitingTime
	 */
	public long getArrivedAndWaitingTime() {
		return arrivedAndWaitingTime;
	}

	/**
	 * @param arrivedAndWaitingTime the arrivedAndWaitingTime to set
	 */
	public void setArrivedAndWaitingTime(long arrivedAndWaitingTime) {
		this.arrivedAndWaitingTime = arrivedAndWaitingTime;
	}

	/**
	 * @return the packageTimeInMillis
	 */
	public long getPackageTimeInMillis() {
		// Only this field names its unit (milliseconds). Check the other times' units before
		// subtracting one from another.
		return packageTimeInMillis;
	}

	/**
	 * @param packageTimeInMillis the packageTimeInMillis to set
	 */
	public void setPackageTimeInMillis(long packageTimeInMillis) {
		this.packageTimeInMillis = packageTimeInMillis;
	}

	/**
	 * @return the freeWaitingTime
	 */
	public long getFreeWaitingTime() {
		return freeWaitingTime;
	}

	/**
	 * @param freeWaitingTime the freeWaitingTime to set
	 */
	public void setFreeWaitingTime(long freeWaitingTime) {
		this.freeWaitingTime = freeWaitingTime;
	}

	/**
	 * @return the remainingTime
	 */
	public long getRemainingTime() {
		return remainingTime;
	}

	/**
	 * @param remainingTime the remainingTime to set
	 */
	public void setRemainingTime(long remainingTime) {
		this.remainingTime = remainingTime;
	}
}
