package com.talleren.model;

public class EstimateFareResponseModel {

	/**
	 * timeFare, charges, distance and distanceFare share one declaration, and all start at 0.0.
	 */
	private double timeFare, charges, distance, distanceFare;

	// Total fare
	private double total;

	// Driver pickup time
	private long driverPickupTime;

	// Distance between driver and pickup location
	private double driverToPickupDistance;

	// Pick up and destination distance time
	private long pickupDestinationTime;

	// Promo code model
	private PromoCodeResponseModel promoCodeModel;

	// Promo code applied flag
	private boolean promoCodeApplied;

	// Point of reference
	private boolean isPointOfReference;
	/**
	 * pointOfReferenceId stays null until set, even when isPointOfReference is true. No setter
	 * keeps the point-of-reference fields in step with each other.
	 */
	private String pointOfReferenceId;
	private double distanceToPointOfReference;
	/**
	 * The radius is a long while distanceToPointOfReference is a double, so comparing them widens
	 * the long to double.
	 */
	private long pointOfReferenceRadius;

	// Return Fare
	private double returnFare;
	private double returnFareTime;
	private double returnFareDistance;

	/**
	 * @return the isPointOfReference
	 */
	public boolean isPointOfReference() {
		// The field is named isPointOfReference but the accessors drop the prefix. A field-based
		// mapper sees the key "isPointOfReference", while a bean-based one sees
		// "pointOfReference".
		return isPointOfReference;
	}

	/**
	 * @param isPointOfReference the isPointOfReference to set
	 */
	public void setPointOfReference(boolean isPointOfReference) {
		this.isPointOfReference = isPointOfReference;
	}

	/**
	 * @return the pointOfReferenceId
	 */
	public String getPointOfReferenceId() {
		return pointOfReferenceId;
	}

	/**
	 * @param pointOfReferenceId the pointOfReferenceId to set
	 */
	public void setPointOfReferenceId(String pointOfReferenceId) {
		this.pointOfReferenceId = pointOfReferenceId;
	}

	/**
	 * @return the returnFareTime
	 */
	public double getReturnFareTime() {
		return returnFareTime;
	}

	/**
	 * @param returnFareTime the returnFareTime to set
	 */
	public void setReturnFareTime(double returnFareTime) {
		this.returnFareTime = returnFareTime;
	}

	/**
	 * @return the returnFareDistance
	 */
	public double getReturnFareDistance() {
		return returnFareDistance;
	}

	/**
	 * @param returnFareDistance the returnFareDistance to set
	 */
	public void setReturnFareDistance(double returnFareDistance) {
		this.returnFareDistance = returnFareDistance;
	}

	/**
	 * @return the returnFare
	 */
	public double getReturnFare() {
		return returnFare;
	}

	/**
	 * @param returnFare the returnFare to set
	 */
	public void setReturnFare(double returnFare) {
		this.returnFare = returnFare;
	}

	/**
	 * @return the distanceToPointOfReference
	 */
	public double getDistanceToPointOfReference() {
		return distanceToPointOfReference;
	}

	/**
	 * @param distanceToPointOfReference the distanceToPointOfReference to set
	 */
	public void setDistanceToPointOfReference(double distanceToPointOfReference) {
		this.distanceToPointOfReference = distanceToPointOfReference;
	}

	/**
	 * @return the pointOfReferenceRadius
	 */
	public long getPointOfReferenceRadius() {
		return pointOfReferenceRadius;
	}

	/**
	 * @param pointOfReferenceRadius the pointOfReferenceRadius to set
	 */
	public void setPointOfReferenceRadius(long pointOfReferenceRadius) {
		this.pointOfReferenceRadius = pointOfReferenceRadius;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		// total is set directly and is never derived from timeFare, distanceFare or charges inside
		// this class.
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * return time fare
	 *
	 * @return
	 */
	public double getTimeFare() {
		return timeFare;
	}

	/**
	 * set time fare
	 *
	 * @param timeFare
	 */
	public void setTimeFare(double timeFare) {
		this.timeFare = timeFare;
	}

	/**
	 * return charges
	 *
	 * @return
	 */
	public double getCharges() {
		return charges;
	}

	/**
	 * set charges
	 *
	 * @param charges
	 */
	public void setCharges(double charges) {
		this.charges = charges;
	}

	/**
	 * get distance
	 *
	 * @return
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * set distance
	 *
	 * @param distance
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * @return the driverPickupTime
	 */
	public long getDriverPickupTime() {
		// driverPickupTime and pickupDestinationTime are longs while returnFareTime is a double,
		// so mixing them needs a cast.
		return driverPickupTime;
	}

	/**
	 * @param driverPickupTime the driverPickupTime to set
	 */
	public void setDriverPickupTime(long driverPickupTime) {
		this.driverPickupTime = driverPickupTime;
	}

	/**
	 * @return the distanceFare
	 */
	public double getDistanceFare() {
		return distanceFare;
	}

	/**
	 * @param distanceFare the distanceFare to set
	 */
	public void setDistanceFare(double distanceFare) {
		this.distanceFare = distanceFare;
	}

	/**
	 * @return the driverToPickupDistance
	 */
	public double getDriverToPickupDistance() {
		return driverToPickupDistance;
	}

	/**
	 * @param driverToPickupDistance the driverToPickupDistance to set
	 */
	public void setDriverToPickupDistance(double driverToPickupDistance) {
		this.driverToPickupDistance = driverToPickupDistance;
	}

	/**
	 * @return the pickupDestinationTime
	 */
	public long getPickupDestinationTime() {
		return pickupDestinationTime;
	}

	/**
	 * @param pickupDestinationTime the pickupDestinationTime to set
	 */
	public void setPickupDestinationTime(long pickupDestinationTime) {
		this.pickupDestinationTime = pickupDestinationTime;
	}

	/**
	 * @return the promoCodeModel
	 */
	public PromoCodeResponseModel getPromoCodeModel() {
		// promoCodeModel can be null whatever promoCodeApplied says. The flag and the model are
		// set separately, so null-check the model even when the flag is true.
		return promoCodeModel;
	}

	/**
	 * @param promoCodeModel the promoCodeModel to set
	 */
	public void setPromoCodeModel(PromoCodeResponseModel promoCodeModel) {
		this.promoCodeModel = promoCodeModel;
	}

	/**
	 * @return the isPromoCodeApplied
	 */
	public boolean isPromoCodeApplied() {
		return promoCodeApplied;
	}

	/**
	 * @param isPromoCodeApplied the isPromoCodeApplied to set
	 */
	public void setPromoCodeApplied(boolean isPromoCodeApplied) {
		this.promoCodeApplied = isPromoCodeApplied;
	}
}
