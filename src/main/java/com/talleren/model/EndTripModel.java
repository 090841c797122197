package com.talleren.model;

/**
 * End-of-trip fare summary. Primitive fields read 0, 0.0 or false when unset. Boxed Double and
 * Integer fields stay null, so null-check them before unboxing.
 */
public class EndTripModel {
	private double distanceFare;

	/**
	 * distance, charges and mileage are Strings while the other amounts are doubles, so parse them
	 * before arithmetic.
	 */
	private String distance;

	private String charges;

	private double minimumFare;

	private double perKmFare;

	private double additionalCharges;

	private double discount;

	private String tourId;

	private double total;

	private double duration;

	private double avgSpeed;

	/**
	 * Starts with fixed non-null text. Reads before setDestiAddess return that text rather than
	 * null.
	 */
	private String destiAddess = "abc";

	private String mileage;

	/**
	 * long here, but int in BookingStatusResponseModel and DriverLocationModel.
	 */
	private long waitingTime;

	private double usedCredits;

	/**
	 * Double, unlike AirportFeeModel's double, so null means not set. Unboxing a null into a
	 * double throws NullPointerException.
	 */
	private Double airportFee;

	private Integer paymentStatusCode;

	private boolean cashReceived;

	/**
	 * These Integer amounts can't hold fractions. Compare them with equals, not ==, because ==
	 * compares references outside the small cached range.
	 */
	private Integer promoCodeDiscount;

	private Integer cashCollected;

	private Integer cashToBeCollected;

	private Integer amountCollected;

	/**
	 * Null unless set, and stored by reference.
	 */
	private ChangePickUpDestinationRequestModel tourChangePickupDestinationModel;

	/**
	 * False unless set.
	 */
	private boolean destinationChanged;
	
	/**
	 * @return the airportFee
	 */
	public Double getAirportFee() {
		return airportFee;
	}

	/**
	 * @param airportFee
	 *            the airportFee to set
	 */
	public void setAirportFee(Double airportFee) {
		this.airportFee = airportFee;
	}

	/**
	 * @return the cashCollected
	 */
	public Integer getCashCollected() {
		return cashCollected;
	}

	/**
	 * @param cashCollected
	 *            the cashCollected to set
	 */
	public void setCashCollected(Integer cashCollected) {
		this.cashCollected = cashCollected;
	}

	/**
	 * @return the cashToBeCollected
	 */
	public Integer getCashToBeCollected() {
		return cashToBeCollected;
	}

	/**
	 * @param cashToBeCollected
	 *            the cashToBeCollected to set
	 */
	public void setCashToBeCollected(Integer cashToBeCollected) {
		this.cashToBeCollected = cashToBeCollected;
	}

	/**
	 * @return the amountCollected
	 */
	public Integer getAmountCollected() {
		return amountCollected;
	}

	/**
	 * @param amountCollected
	 *            the amountCollected to set
	 */
	public void setAmountCollected(Integer amountCollected) {
		this.amountCollected = amountCollected;
	}

	/**
	 * @return the usedCredits
	 */
	public double getUsedCredits() {
		return usedCredits;
	}

	/**
	 * @param usedCredits
	 *            the usedCredits to set
	 */
	public void setUsedCredits(double usedCredits) {
		this.usedCredits = usedCredits;
	}

	/**
	 * @param minimumFare
	 *            the minimumFare to set
	 */
	public void setMinimumFare(double minimumFare) {
		// A primitive double argument binds to this overload; a Double argument binds to the boxed
		// one below.
		this.minimumFare = minimumFare;
	}

	/**
	 * @return the paymentStatusCode
	 */
	public Integer getPaymentStatusCode() {
		return paymentStatusCode;
	}

	/**
	 * @param paymentStatusCode
	 *            the paymentStatusCode to set
	 */
	public void setPaymentStatusCode(Integer paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}

	/**
	 * @return the cashReceived
	 */
	public boolean isCashReceived() {
		return cashReceived;
	}

	/**
	 * @param cashReceived
	 *            the cashReceived to set
	 */
	public void setCashReceived(boolean cashReceived) {
		this.cashReceived = cashReceived;
	}

	/**
	 * @return the promoCodeDiscount
	 */
	public Integer getPromoCodeDiscount() {
		return promoCodeDiscount;
	}

	/**
	 * @param promoCodeDiscount
	 *            the promoCodeDiscount to set
	 */
	public void setPromoCodeDiscount(Integer promoCodeDiscount) {
		this.promoCodeDiscount = promoCodeDiscount;
	}

	/**
	 * @return the waitingTime
	 */
	public long getWaitingTime() {
		return waitingTime;
	}

	/**
	 * @param waitingTime
	 *            the waitingTime to set
	 */
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

	/**
	 * @return the distanceFare
	 */
	public double getDistanceFare() {
		return distanceFare;
	}

	/**
	 * @param distanceFare
	 *            the distanceFare to set
	 */
	public void setDistanceFare(double distanceFare) {
		this.distanceFare = distanceFare;
	}

	/**
	 * @return the distance
	 */
	public String getDistance() {
		return distance;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @return the charges
	 */
	public String getCharges() {
		return charges;
	}

	/**
	 * @param charges
	 *            the charges to set
	 */
	public void setCharges(String charges) {
		this.charges = charges;
	}

	/**
	 * @return the minimumFare
	 */
	public double getMinimumFare() {
		return minimumFare;
	}

	/**
	 * @param minimumFare
	 *            the minimumFare to set
	 */
	public void setMinimumFare(Double minimumFare) {
		// Unboxes into a primitive field, so passing null throws NullPointerException.
		this.minimumFare = minimumFare;
	}

	/**
	 * @return the perKmFare
	 */
	public double getPerKmFare() {
		return perKmFare;
	}

	/**
	 * @param perKmFare
	 *            the perKmFare to set
	 */
	public void setPerKmFare(double perKmFare) {
		this.perKmFare = perKmFare;
	}

	/**
	 * @return the additionalCharges
	 */
	public double getAdditionalCharges() {
		return additionalCharges;
	}

	/**
	 * @param additionalCharges
	 *            the additionalCharges to set
	 */
	public void setAdditionalCharges(double additionalCharges) {
		this.additionalCharges = additionalCharges;
	}

	/**
	 * @return the discount
	 */
	public double getDiscount() {
		return discount;
	}

	/**
	 * @param discount
	 *            the discount to set
	 */
	public void setDiscount(double discount) {
		this.discount = discount;
	}

	/**
	 * @return the tourId
	 */
	public String getTourId() {
		return tourId;
	}

	/**
	 * @param tourId
	 *            the tourId to set
	 */
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * @param total
	 *            the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * @return the duration
	 */
	public double getDuration() {
		return duration;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(double duration) {
		this.duration = duration;
	}

	/**
	 * @return the avgSpeed
	 */
	public double getAvgSpeed() {
		return avgSpeed;
	}

	/**
	 * @param avgSpeed
	 *            the avgSpeed to set
	 */
	public void setAvgSpeed(double avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	/**
	 * @return the destiAddess
	 */
	public String getDestiAddess() {
		return destiAddess;
	}

	/**
	 * @param destiAddess
	 *            the destiAddess to set
	 */
	public void setDestiAddess(String destiAddess) {
		this.destiAddess = destiAddess;
	}

	/**
	 * @return the mileage
	 */
	public String getMileage() {
		return mileage;
	}

	/**
	 * @param mileage
	 *            the mileage to set
	 */
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public ChangePickUpDestinationRequestModel getTourChangePickupDestinationModel() {
		return tourChangePickupDestinationModel;
	}

	public void setTourChangePickupDestinationModel(
			ChangePickUpDestinationRequestModel tourChangePickupDestinationModel) {
		this.tourChangePickupDestinationModel = tourChangePickupDestinationModel;
	}

	public boolean isDestinationChanged() {
		return destinationChanged;
	}

	public void setDestinationChanged(boolean destinationChanged) {
		this.destinationChanged = destinationChanged;
	}

}
