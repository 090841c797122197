/*
 * Collects everything the book a car call sends: the car type, pickup and destination with their
 * coordinates, the payment type and the fare figures already worked out. It also holds optional
 * groups for an operator's passenger, a promo code, a point of reference, a return fare, and
 * airport, ride later and bon plan bookings. Each optional group is a boolean flag plus the fields
 * that go with it. Only four getters exist, for the two addresses, charges and distance, so the
 * other values are written but cannot be read back through this class.
 */
package com.talleren.model;

/**
 * Request body of the book a car call.
 */
public class BookACarModel {

	private String carTypeId;
	private String sourceAddress;
	/**
	 * Coordinates are Strings here, unlike the Double coordinates of the fare estimate and
	 * geofence requests.
	 */
	private String sLatitude;
	private String sLongitude;
	private String destinationAddress;
	private String dLatitude;
	private String dLongitude;

	// 0 wallet, 1 cash
	private int paymentType;
	/**
	 * Favourite ids for the pickup and the destination; any that is not set stays null.
	 */
	private String pickupFavouriteLocationsId;
	private String destinationFavouriteLocationsId;
	/**
	 * Plain doubles, so a fare that was never set reads as 0.0 rather than null.
	 */
	private double charges;
	private double total;
	/**
	 * Distances are Strings while the fare parts are doubles, so callers convert a number to text
	 * before setting it.
	 */
	private String distance;
	private String driverToPickupDistance;

	// Milliseconds
	private long driverPickupTime;
	/**
	 * Example: a 12 minute drive is 12 × 60,000 = 720,000.
	 */
	private long pickupDestinationTime;
	private double distanceFare;
	private double timeFare;

	// Passenger booked for by an operator
	private String pFirstName;
	private String pLastName;
	private String pEmail;
	private String pPhone;
	/**
	 * Goes with promoCodeId, which names the code this flag marks as applied.
	 */
	private boolean promoCodeApplied;
	private String promoCodeId;
	/**
	 * The point of reference group holds its id, the distance to it as a double and its radius as
	 * a long.
	 */
	private boolean pointOfReference;
	private String pointOfReferenceId;
	private double distanceToPointOfReference;
	private long pointOfReferenceRadius;
	/**
	 * The return fare, with the distance and time it was worked out from.
	 */
	private double returnFare;
	private double returnFareDistance;
	private double returnFareTime;
	private boolean airportBooking;
	private String airportBookingFlightNumber;

	// Local time "MM-dd-yyyy HH:mm:ss"
	private String airportBookingTimeLogs;
	/**
	 * The ride later pickup time is a formatted String like the airport time, not epoch
	 * milliseconds.
	 */
	private boolean rideLater;
	private String rideLaterPickupTimeLogs;
	/**
	 * bonPlan and bonPlanTour are separate flags, and bonPlanId names the bon plan place.
	 */
	private boolean bonPlan;
	private boolean bonPlanTour;
	private String bonPlanId;

	public void setCarTypeId(String carTypeId) {
		this.carTypeId = carTypeId;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public void setsLatitude(String sLatitude) {
		this.sLatitude = sLatitude;
	}

	public void setsLongitude(String sLongitude) {
		this.sLongitude = sLongitude;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public void setdLatitude(String dLatitude) {
		this.dLatitude = dLatitude;
	}

	public void setdLongitude(String dLongitude) {
		this.dLongitude = dLongitude;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setPickupFavouriteLocationsId(String pickupFavouriteLocationsId) {
		this.pickupFavouriteLocationsId = pickupFavouriteLocationsId;
	}

	public void setDestinationFavouriteLocationsId(String destinationFavouriteLocationsId) {
		this.destinationFavouriteLocationsId = destinationFavouriteLocationsId;
	}

	public void setCharges(double charges) {
		this.charges = charges;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setDriverToPickupDistance(String driverToPickupDistance) {
		this.driverToPickupDistance = driverToPickupDistance;
	}

	public void setDriverPickupTime(long driverPickupTime) {
		this.driverPickupTime = driverPickupTime;
	}

	public void setPickupDestinationTime(long pickupDestinationTime) {
		this.pickupDestinationTime = pickupDestinationTime;
	}

	public void setDistanceFare(double distanceFare) {
		this.distanceFare = distanceFare;
	}

	public void setTimeFare(double timeFare) {
		this.timeFare = timeFare;
	}

	public void setpFirstName(String pFirstName) {
		this.pFirstName = pFirstName;
	}

	public void setpLastName(String pLastName) {
		this.pLastName = pLastName;
	}

	public void setpEmail(String pEmail) {
		this.pEmail = pEmail;
	}

	public void setpPhone(String pPhone) {
		this.pPhone = pPhone;
	}

	public void setPromoCodeApplied(boolean promoCodeApplied) {
		this.promoCodeApplied = promoCodeApplied;
	}

	public void setPromoCodeId(String promoCodeId) {
		this.promoCodeId = promoCodeId;
	}

	public void setPointOfReference(boolean pointOfReference) {
		this.pointOfReference = pointOfReference;
	}

	public void setPointOfReferenceId(String pointOfReferenceId) {
		this.pointOfReferenceId = pointOfReferenceId;
	}

	public void setDistanceToPointOfReference(double distanceToPointOfReference) {
		this.distanceToPointOfReference = distanceToPointOfReference;
	}

	public void setPointOfReferenceRadius(long pointOfReferenceRadius) {
		this.pointOfReferenceRadius = pointOfReferenceRadius;
	}

	public void setReturnFare(double returnFare) {
		this.returnFare = returnFare;
	}

	public void setReturnFareDistance(double returnFareDistance) {
		this.returnFareDistance = returnFareDistance;
	}

	public void setReturnFareTime(double returnFareTime) {
		this.returnFareTime = returnFareTime;
	}

	public void setAirportBooking(boolean airportBooking) {
		this.airportBooking = airportBooking;
	}

	public void setAirportBookingFlightNumber(String airportBookingFlightNumber) {
		this.airportBookingFlightNumber = airportBookingFlightNumber;
	}

	public void setAirportBookingTimeLogs(String airportBookingTimeLogs) {
		this.airportBookingTimeLogs = airportBookingTimeLogs;
	}

	public void setRideLater(boolean rideLater) {
		this.rideLater = rideLater;
	}

	public void setRideLaterPickupTimeLogs(String rideLaterPickupTimeLogs) {
		this.rideLaterPickupTimeLogs = rideLaterPickupTimeLogs;
	}

	public void setBonPlan(boolean bonPlan) {
		this.bonPlan = bonPlan;
	}

	public void setBonPlanTour(boolean bonPlanTour) {
		this.bonPlanTour = bonPlanTour;
	}

	public void setBonPlanId(String bonPlanId) {
		this.bonPlanId = bonPlanId;
	}

	/**
	 * The only getters in the class; the other setters have no matching getter.
	 */
	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public double getCharges() {
		return charges;
	}

	public String getDistance() {
		return distance;
	}
}
