/*
 * Holds the fare breakdown, trip, rider and rental details of one trip invoice, in fields that
 * Gson can fill from JSON or write to JSON by field name, plus two static helpers that save and
 * load that invoice as a JSON string keyed by tour id in the app's SQLite database. updateInvoice
 * URL-encodes the JSON before handing it to TalleRenDAO, and getInvoiceJson URL-decodes what
 * TalleRenDAO returns, so stored rows are meant to be written and read through this pair. Each
 * helper opens the shared database through DbHelper and closes it in a finally block, so every
 * successful open is matched by one close. The instance accessors only get and set fields and
 * compute nothing, so values such as subTotal and total are whatever the source supplied.
 */
package com.talleren.model;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.talleren.dao.DbHelper;
import com.talleren.dao.TalleRenDAO;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * There is no declared constructor, so every field starts at the Java default until it is set or
 * filled from JSON: zero for numbers, false for booleans, and null for strings and nested models.
 */
public class TripInvoiceModel {
    /**
     * String form of the tour id; userTourId below is a separate int field, and neither is derived
     * from the other.
     */
    private String tourId;
    private double total;
    private double baseFare;
    /**
     * Gson reads and writes this field under the JSON key perKmFare, so renaming the field or its
     * accessors leaves the wire key unchanged. Removing the annotation would switch the key to
     * perMileFare and leave the value at 0.0 for incoming perKmFare data.
     */
    @SerializedName("perKmFare")
    private double perMileFare;
    private double perMinuteFare;
    private double timeFare;
    private double distanceFare;
    private double discount;
    private double subTotal;
    private double duration;
    private double avgSpeed;
    private double fine;
    private double promoDiscount;
    private double usedCredits;
    private double additionalCharges;
    private double callCenterSurcharge;
    /**
     * With no annotation Gson uses the field name, so the JSON key is isCallCenterBooking, not
     * callCenterBooking as the setter name suggests. The same holds for isRideLater,
     * isSourceChanged and isDestinationChanged.
     */
    private boolean isCallCenterBooking;
    private String status;
    private String firstName;
    private String lastName;
    private String phoneNo;
    private String photoUrl;
    /**
     * Distance and charges are kept as Strings, unlike the numeric fare fields, so any formatting
     * or unit text from the source is kept as is, and callers must parse them before doing
     * arithmetic.
     */
    private String distance;
    private String charges;
    private double waitingCharges;
    private double minimumFare;
    private String carTypeId;
    private String sourceAddress;
    private String destinationAddress;
    /**
     * The short names sLatitude, sLongitude, dLatitude and dLongitude are also the JSON keys; the
     * getSource and getDestination accessors only rename them for Java callers.
     */
    private double sLatitude;
    private double sLongitude;
    private double dLatitude;
    private double dLongitude;
    private long dateTime;
    private int userTourId;
    private double amountCollected;
    private int paymentType;
    private long airportWaitingTime;
    private String airportBookingFlightNumber;
    private double airportFees;

    /**
     * Nested models stay null unless they are set or present in the source JSON, so callers must
     * check for null before reading from them.
     */
    private FavouriteLocationModel pickupFavouriteLocationsModel;
    private FavouriteLocationModel destinationFavouriteLocationsModel;
    private double cashToBeCollected;
    private boolean rental;
    /**
     * The rental figures are Strings, while additionalMinuteCharges and additionalKilometerCharges
     * below are doubles; nothing in this class converts between them.
     */
    private String rentalAdditionalMinuteCharges;
    private String rentalAdditionalKilometerCharges;
    private String rentalCharges;
    private String rentalHours;
    private String rentalKilometer;
    private double additionalMinuteCharges;
    private double additionalKilometerCharges;
    private boolean isRideLater;
    private double rideLaterFare;
    /**
     * Two independent flags declared in one statement, each with its own accessor pair further
     * down.
     */
    private boolean isSourceChanged, isDestinationChanged;
    private double returnFare;

    public double getReturnFare() {
        return returnFare;
    }

    public void setReturnFare(double returnFare) {
        this.returnFare = returnFare;
    }

    public double getCallCenterSurcharge() {
        return callCenterSurcharge;
    }

    public void setCallCenterSurcharge(double callCenterSurcharge) {
        this.callCenterSurcharge = callCenterSurcharge;
    }

    public boolean isCallCenterBooking() {
        return isCallCenterBooking;
    }

    /**
     * The parameter name differs from the field, so the plain assignment needs no this qualifier.
     */
    public void setCallCenterBooking(boolean callCenterBooking) {
        isCallCenterBooking = callCenterBooking;
    }

    public String getAirportBookingFlightNumber() {
        return airportBookingFlightNumber;
    }

    public void setAirportBookingFlightNumber(String airportBookingFlightNumber) {
        this.airportBookingFlightNumber = airportBookingFlightNumber;
    }

    public long getAirportWaitingTime() {
        return airportWaitingTime;
    }

    public void setAirportWaitingTime(long airportWaitingTime) {
        this.airportWaitingTime = airportWaitingTime;
    }

    public double getAirportFees() {
        return airportFees;
    }

    public void setAirportFees(double airportFees) {
        this.airportFees = airportFees;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getUserTourId() {
        return userTourId;
    }

    public void setUserTourId(int userTourId) {
        this.userTourId = userTourId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The accessor name differs from the field sLongitude, so renaming the field would change the
     * JSON key but not this method's name.
     */
    public double getSourceLongitude() {
        return sLongitude;
    }

    public void setSourceLongitude(double sLongitude) {
        this.sLongitude = sLongitude;
    }

    public double getSourceLatitude() {
        return sLatitude;
    }

    public void setSourceLatitude(double sLatitude) {
        this.sLatitude = sLatitude;
    }

    public double getDestinationLatitude() {
        return dLatitude;
    }

    public void setDestinationLatitude(double dLatitude) {
        this.dLatitude = dLatitude;
    }

    public double getDestinationLongitude() {
        return dLongitude;
    }

    public void setDestinationLongitude(double dLongitude) {
        this.dLongitude = dLongitude;
    }

    public double getWaitingCharges() {
        return waitingCharges;
    }

    public void setWaitingCharges(double waitingCharges) {
        this.waitingCharges = waitingCharges;
    }

    public double getAmountCollected() {
        return amountCollected;
    }

    public void setAmountCollected(double amountCollected) {
        this.amountCollected = amountCollected;
    }

    public FavouriteLocationModel getPickupFavouriteLocationsModel() {
        return pickupFavouriteLocationsModel;
    }

    public void setPickupFavouriteLocationsModel(FavouriteLocationModel pickupFavouriteLocationsModel) {
        this.pickupFavouriteLocationsModel = pickupFavouriteLocationsModel;
    }

    public FavouriteLocationModel getDestinationFavouriteLocationsModel() {
        return destinationFavouriteLocationsModel;
    }

    public void setDestinationFavouriteLocationsModel(FavouriteLocationModel destinationFavouriteLocationsModel) {
        this.destinationFavouriteLocationsModel = destinationFavouriteLocationsModel;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public double getUsedCredits() {
        return usedCredits;
    }

    public void setUsedCredits(double usedCredits) {
        this.usedCredits = usedCredits;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public double getMinimumFare() {
        return minimumFare;
    }

    public void setMinimumFare(double minimumFare) {
        this.minimumFare = minimumFare;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public double getDistanceFare() {
        return distanceFare;
    }

    public void setDistanceFare(double distanceFare) {
        this.distanceFare = distanceFare;
    }

    public double getTimeFare() {
        return timeFare;
    }

    public void setTimeFare(double timeFare) {
        this.timeFare = timeFare;
    }

    public double getFine() {
        return fine;
    }

    public void setFine(double fine) {
        this.fine = fine;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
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

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getAdditionalCharges() {
        return additionalCharges;
    }

    public void setAdditionalCharges(double additionalCharges) {
        this.additionalCharges = additionalCharges;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getPerMileFare() {
        return perMileFare;
    }

    public void setPerMileFare(double perMileFare) {
        this.perMileFare = perMileFare;
    }

    public double getPerMinuteFare() {
        return perMinuteFare;
    }

    public void setPerMinuteFare(double perMinuteFare) {
        this.perMinuteFare = perMinuteFare;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    //database functions
    public static boolean updateInvoice(String tourId, String invoiceJson) {
        // Stays false when any exception is caught; otherwise it holds whatever
        // TalleRenDAO.updateInvoice returns, so a caller sees the same false for a thrown error
        // and for a refused write.
        boolean result = false;
        // Opened before the try, so an exception from openDatabase is not caught here and reaches
        // the caller without the matching closeDatabase call.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            TalleRenDAO talleRenDAO = new TalleRenDAO(database);
            // The single-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into plus signs and quotes and braces into percent escapes. For example,
            // {"a":1} is stored as %7B%22a%22%3A1%7D.
            result = talleRenDAO.updateInvoice(tourId, URLEncoder.encode(invoiceJson));
        } catch (Exception e) {
            // The exception is printed and swallowed, leaving result false.
            e.printStackTrace();
        } finally {
            // Runs after success or after a caught exception, pairing this close with the open
            // above.
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Reads the stored invoice for tourId and reverses the encoding applied by updateInvoice; it
     * returns null when the DAO call throws.
     */
    public static String getInvoiceJson(String tourId) {
        String invoice = null;
        // As in updateInvoice, this open sits outside the try, so a failure here propagates to the
        // caller instead of returning null.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            TalleRenDAO talleRenDAO = new TalleRenDAO(database);
            // Assigned before decoding, so if decoding throws, the catch leaves the still-encoded
            // text in invoice, and that text is what gets returned.
            invoice = talleRenDAO.getInvoice(tourId);
            // Turns %7B%22a%22%3A1%7D back into {"a":1}. A malformed percent sequence makes
            // URLDecoder throw IllegalArgumentException, which the catch below swallows.
            invoice = URLDecoder.decode(invoice);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the shared database on every path once the open has succeeded, matching
            // updateInvoice.
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return invoice;
    }

    /**
     * Not derived from total, amountCollected or usedCredits; it holds only what was set or
     * parsed.
     */
    public double getCashToBeCollected() {
        return cashToBeCollected;
    }

    public void setCashToBeCollected(double cashToBeCollected) {
        this.cashToBeCollected = cashToBeCollected;
    }

    /**
     * The rental flag gates nothing in this class: the rental String fields are returned whether
     * it is true or false.
     */
    public boolean isRental() {
        return rental;
    }

    public void setRental(boolean rental) {
        this.rental = rental;
    }

    public String getRentalAdditionalMinuteCharges() {
        return rentalAdditionalMinuteCharges;
    }

    public void setRentalAdditionalMinuteCharges(String rentalAdditionalMinuteCharges) {
        this.rentalAdditionalMinuteCharges = rentalAdditionalMinuteCharges;
    }

    public String getRentalAdditionalKilometerCharges() {
        return rentalAdditionalKilometerCharges;
    }

    public void setRentalAdditionalKilometerCharges(String rentalAdditionalKilometerCharges) {
        this.rentalAdditionalKilometerCharges = rentalAdditionalKilometerCharges;
    }

    public String getRentalCharges() {
        return rentalCharges;
    }

    public void setRentalCharges(String rentalCharges) {
        this.rentalCharges = rentalCharges;
    }

    public String getRentalHours() {
        return rentalHours;
    }

    public void setRentalHours(String rentalHours) {
        this.rentalHours = rentalHours;
    }

    public String getRentalKilometer() {
        return rentalKilometer;
    }

    public void setRentalKilometer(String rentalKilometer) {
        this.rentalKilometer = rentalKilometer;
    }

    public double getAdditionalMinuteCharges() {
        return additionalMinuteCharges;
    }

    public void setAdditionalMinuteCharges(double additionalMinuteCharges) {
        this.additionalMinuteCharges = additionalMinuteCharges;
    }

    public double getAdditionalKilometerCharges() {
        return additionalKilometerCharges;
    }

    public void setAdditionalKilometerCharges(double additionalKilometerCharges) {
        this.additionalKilometerCharges = additionalKilometerCharges;
    }

    public boolean isRideLater() {
        return isRideLater;
    }

    /**
     * Uses the same unqualified assignment as setCallCenterBooking, because the parameter name
     * drops the is prefix.
     */
    public void setRideLater(boolean rideLater) {
        isRideLater = rideLater;
    }

    public double getRideLaterFare() {
        return rideLaterFare;
    }

    public void setRideLaterFare(double rideLaterFare) {
        this.rideLaterFare = rideLaterFare;
    }

    public boolean isSourceChanged() {
        return isSourceChanged;
    }

    /**
     * Nothing in this class resets this flag or isDestinationChanged, so each keeps its value
     * until it is set again or the object is rebuilt from JSON.
     */
    public void setSourceChanged(boolean sourceChanged) {
        isSourceChanged = sourceChanged;
    }

    public boolean isDestinationChanged() {
        return isDestinationChanged;
    }

    public void setDestinationChanged(boolean destinationChanged) {
        isDestinationChanged = destinationChanged;
    }
}
