/*
 * Holds event-label strings. Screen-opened labels come first, then sign-ups and a successful
 * booking, then the trip lifecycle from the driver's side, ratings, and cancellations. Every value
 * starts with "Android- ". Interface fields are implicitly public, static and final, so any class
 * can read them through the interface name, or by name alone if it implements the interface.
 */
package com.talleren.utils;

public interface FlurryConstants {
    /**
     * These values are compile-time constants, so the compiler copies them into any class that
     * reads them, and a changed value only takes effect once that class is recompiled.
     */
    public static final String BOOK_A_CAR_FRAGMENT = "Android- Book a car com.talleren.fragment opened.";
    public static final String CURRENT_JOB_FRAGMENT = "Android- Current job com.talleren.fragment opened.";
    public static final String JOB_HISTORY_FRAGMENT = "Android- Job history com.talleren.fragment opened.";

    public static final String BOOKING_HISTORY_FRAGMENT = "Android- Booking history com.talleren.fragment opened.";
    public static final String SETTINGS_FRAGMENT = "Android- Settings com.talleren.fragment opened.";
    public static final String NOTIFICATION_FRAGMENT = "Android- Notifcations com.talleren.fragment opened.";


    /**
     * Sign-up and booking labels, unlike the screen labels above, end without a full stop.
     */
    public static final String PASSENGER_SIGN_UP = "Android- New com.talleren.passenger signed up";
    public static final String DRIVER_SIGN_UP = "Android- New com.talleren.driver signed up";
    public static final String CAR_BOOKED_SUCCESSFULLY = "Android- Successful Booking Details";

    //driver details
    public static final String TRIP_CANCELLED_BY_PASSENGER = "Android- Trip cancelled by com.talleren.passenger.";
    public static final String TRIP_ACCEPTED_BY_DRIVER_SUCCESSFULLY = "Android- Trip accepted by com.talleren.driver.";
    public static final String TRIP_STARTED_BY_DRIVER_SUCCESSFULLY = "Android- Trip started by com.talleren.driver.";
    public static final String TRIP_ENDED_BY_DRIVER_SUCCESSFULLY = "Android- Trip ended by com.talleren.driver.";

    //ratings
    public static final String PASSENGER_RATES_TRIP = "Android- Passenger's ratings for the trip.";
    public static final String DRIVER_RATES_PASSENGER = "Android- Driver's ratings for the trip.";

    //driver details when a passenger is absent
    public static final String TRIP_CANCELLED_BY_DRIVER_SUCCESSFULLY = "Android- Trip cancelled by com.talleren.driver.";
    public static final String TRIP_CANCELLED_IN_PASSENGER_ABSENCE = "Android- Trip cancelled in com.talleren.passenger's absence";
    public static final String DRIVER_CANCELS_TRIP_IN_PASSENGERS_ABSENCE = "Android- Passenger rates trip.";



}
