/*
 * Models one trip with its people, places, fares, timers and rental and airport details, and wraps
 * each database action on stored trips in a static helper. Each static method hands one
 * TalleRenDAO call to withDao, which opens the shared database, runs the call on a new DAO and
 * closes the database before returning. A failure inside a call is printed and turned into null or
 * false, so a caller cannot tell it from a real null or false answer. The only instance method,
 * isValidDriverTrip, checks a status string against the live-job statuses.
 */
package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;
import com.talleren.utils.AppConstants;

import java.util.ArrayList;

/**
 * A trip (tour) as the job, booking and history calls return it; the driver's current tour and the
 * history are also kept in the database.
 */
public class TourDetailModel {

	/**
	 * tourId is the key every static database helper takes to find, update or delete a stored
	 * trip.
	 */
	private String tourId;

	// Trip number shown to the users
	private String userTourId;
	/**
	 * isValidDriverTrip compares this case-insensitively, and updateTourStatus rewrites it in
	 * storage.
	 */
	private String status;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String driverId;
	private String passengerId;
	private String sourceAddress;
	private double sourceLatitude;
	private double sourceLongitude;
	private String destinationAddress;
	private double destinationLatitude;
	private double destinationLongitude;

	// Epoch milliseconds
	private String dateTime;
	/**
	 * updatedAt has only a getter and startTime only a setter; the stored start time changes
	 * through updateStartTime.
	 */
	private long updatedAt;
	private long startTime;
	/**
	 * Money amounts and the distance below are kept as Strings, so a caller parses them before any
	 * arithmetic.
	 */
	private String charges;
	private String total;

	// Distance in km
	private String distance;
	private String carTypeId;

	// 0 wallet, 1 cash
	private int paymentType;
	private float rating;

	// Seconds the driver has to accept the job
	private Integer jobExpireTime;
	private long remainingTime;
	private long freeWaitingTime;
	private long arrivedAndWaitingTime;
	private long packageTimeInMillis;
	/**
	 * invoice is the only one of these flags with a setter; the others are read-only here.
	 */
	private boolean invoice;
	private boolean rental;
	private boolean airportBooking;
	private String airportBookingFlightNumber;
	private boolean bonPlanTour;
	private boolean isQueued;
	private boolean isSourceChanged;
	private boolean isDestinationChanged;
	private String rentalHours;
	private String rentalKilometer;
	private String rentalCharges;
	private String rentalAdditionalKilometerCharges;
	private String rentalAdditionalMinuteCharges;

	// Passenger and car shown to an operator
	private String pFirstName;
	private String pEmail;
	private String pPhone;
	private String make;
	private String modelName;
	private String carColor;
	private String carPlateNo;

	public String getTourId() {
		return tourId;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public String getUserTourId() {
		return userTourId;
	}

	public void setUserTourId(String userTourId) {
		this.userTourId = userTourId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public String getPassengerId() {
		return passengerId;
	}

	public void setPassengerId(String passengerId) {
		this.passengerId = passengerId;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public double getSourceLatitude() {
		return sourceLatitude;
	}

	public void setSourceLatitude(double sourceLatitude) {
		this.sourceLatitude = sourceLatitude;
	}

	public double getSourceLongitude() {
		return sourceLongitude;
	}

	public void setSourceLongitude(double sourceLongitude) {
		this.sourceLongitude = sourceLongitude;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public void setDestinationLatitude(double destinationLatitude) {
		this.destinationLatitude = destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public void setDestinationLongitude(double destinationLongitude) {
		this.destinationLongitude = destinationLongitude;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getCharges() {
		return charges;
	}

	public void setCharges(String charges) {
		this.charges = charges;
	}

	public String getTotal() {
		return total;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCarTypeId() {
		return carTypeId;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * Returns the Integer itself, which stays null when never set, so unboxing it into an int
	 * throws NullPointerException; check for null first.
	 */
	public Integer getJobExpireTime() {
		return jobExpireTime;
	}

	public long getRemainingTime() {
		return remainingTime;
	}

	public void setRemainingTime(long remainingTime) {
		this.remainingTime = remainingTime;
	}

	public long getFreeWaitingTime() {
		return freeWaitingTime;
	}

	public void setFreeWaitingTime(long freeWaitingTime) {
		this.freeWaitingTime = freeWaitingTime;
	}

	public void setArrivedAndWaitingTime(long arrivedAndWaitingTime) {
		this.arrivedAndWaitingTime = arrivedAndWaitingTime;
	}

	public void setPackageTimeInMillis(long packageTimeInMillis) {
		this.packageTimeInMillis = packageTimeInMillis;
	}

	public boolean isInvoice() {
		return invoice;
	}

	public void setInvoice(boolean invoice) {
		this.invoice = invoice;
	}

	public boolean isRental() {
		return rental;
	}

	public boolean isAirportBooking() {
		return airportBooking;
	}

	public String getAirportBookingFlightNumber() {
		return airportBookingFlightNumber;
	}

	public boolean isBonPlanTour() {
		return bonPlanTour;
	}

	public boolean isQueued() {
		return isQueued;
	}

	public boolean isSourceChanged() {
		return isSourceChanged;
	}

	public boolean isDestinationChanged() {
		return isDestinationChanged;
	}

	public String getRentalHours() {
		return rentalHours;
	}

	public String getRentalKilometer() {
		return rentalKilometer;
	}

	public String getRentalCharges() {
		return rentalCharges;
	}

	public String getRentalAdditionalKilometerCharges() {
		return rentalAdditionalKilometerCharges;
	}

	public String getRentalAdditionalMinuteCharges() {
		return rentalAdditionalMinuteCharges;
	}

	public String getpFirstName() {
		return pFirstName;
	}

	public String getpEmail() {
		return pEmail;
	}

	public String getpPhone() {
		return pPhone;
	}

	public String getMake() {
		return make;
	}

	public String getModelName() {
		return modelName;
	}

	public String getCarColor() {
		return carColor;
	}

	public String getCarPlateNo() {
		return carPlateNo;
	}

	/**
	 * Receives the DAO that withDao builds and returns what the call yields, so each helper can
	 * pass a method reference or a lambda.
	 */
	private interface DaoCall<T> {
		T call(TalleRenDAO dao);
	}

	/**
	 * Runs one TalleRenDAO call on the shared database and closes it again.
	 *
	 * @return the call's result, or fallback when the call throws (the error is printed)
	 */
	private static <T> T withDao(DaoCall<T> call, T fallback) {
		// openDatabase sits outside the try, so an exception it throws reaches the caller instead
		// of becoming the fallback, and closeDatabase is not called in that case.
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			// A new TalleRenDAO wraps the opened database for this one call only.
			return call.call(new TalleRenDAO(database));
		} catch (Exception e) {
			// Any Exception, though not an Error, is printed and replaced by the fallback value.
			e.printStackTrace();
			return fallback;
		} finally {
			// Runs after both a return and a caught failure, pairing each openDatabase with one
			// closeDatabase.
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}

	/**
	 * @return the id of the started tour with the newest start time, or null
	 */
	public static String getCurrentTourId() {
		// Null here also means the lookup threw, because withDao's fallback is null.
		return withDao(TalleRenDAO::getCurrentTourId, null);
	}

	/**
	 * False covers both a DAO answer of false and a thrown exception.
	 */
	public static boolean updateTourStatus(String tourId, String status) {
		return withDao(dao -> dao.updateTourStatus(tourId, status), false);
	}

	public static boolean updateStartTime(String tourId, long startTime) {
		return withDao(dao -> dao.updateStartTime(tourId, startTime), false);
	}

	/**
	 * Stores the driver's current tour; every other stored tour is deleted.
	 */
	public static boolean insertTourData(TourDetailModel tourDetailModel) {
		return withDao(dao -> dao.insertTourData(tourDetailModel), false);
	}

	/**
	 * Null comes back at least when the read throws.
	 */
	public static TourDetailModel getTourDetailModel(String tourId) {
		return withDao(dao -> dao.getTourDetailModel(tourId), null);
	}

	public static boolean deleteTourData(String tourId) {
		return withDao(dao -> dao.deleteTourData(tourId), false);
	}

	public static boolean deleteOtherTourData(String tourId) {
		return withDao(dao -> dao.deleteOtherTourData(tourId), false);
	}

	/**
	 * Stores or updates a tour of the job/booking history.
	 */
	public static boolean insertTourHistoryData(TourDetailModel tourDetailModel) {
		return withDao(dao -> dao.insertHistoryData(tourDetailModel), false);
	}

	/**
	 * @return the stored history, newest first, or null when it is empty
	 */
	public static ArrayList<TourDetailModel> getTourDetailList() {
		// Null comes both from an empty table and from a failed read, so a caller treats both as
		// no history.
		return withDao(TalleRenDAO::getTourDetailList, null);
	}

	public static boolean deleteJobDetail(String tourId) {
		return withDao(dao -> dao.deleteJobDetails(tourId), false);
	}

	/**
	 * clearHistoryTable has no result, so the lambda returns null to fit DaoCall and the fallback
	 * is null too; a failure is only printed.
	 */
	public static void clearHistoryTable() {
		withDao(dao -> {
			dao.clearHistoryTable();
			return null;
		}, null);
	}

	/**
	 * @return whether the status is one of a driver's live job: offered, accepted, on the way,
	 *         waiting at the pickup or started
	 */
	public boolean isValidDriverTrip(String status) {
		// The array is rebuilt on each call and checked in order. equalsIgnoreCase returns false
		// for null, so a null status gives false.
		for (String liveStatus : new String[] { AppConstants.STATUS_ASSIGNED, AppConstants.STATUS_ACCEPTED,
				AppConstants.STATUS_ON_THE_WAY, AppConstants.STATUS_WAITING, AppConstants.STATUS_STARTED }) {
			if (liveStatus.equalsIgnoreCase(status)) {
				return true;
			}
		}
		return false;
	}
}
