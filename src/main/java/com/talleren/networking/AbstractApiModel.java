/*
 * Holds the server, map and websocket addresses as constants built from one host. It also
 * describes a single request as a mutable object: a URL, an optional body, ordered query
 * parameters and a header list. A caller fills in a model, then APICall turns its URL and
 * parameters into the final address, sets the headers and writes the body. Paths come in three
 * shapes: complete paths, prefixes ending in a slash that take an appended value, and bare names
 * that take a slash and a value.
 */
package com.talleren.networking;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Describes one request: its full URL, the JSON body, the query parameters and the headers.
 * APICall reads it to build the connection. The constants below are the server's addresses and
 * paths; every address follows the one setting talleren.server.host.
 */
public class AbstractApiModel {

	/** Host of the app's server, the Google web-service stand-in and the websocket. */
	public static final String SERVER_HOST = System.getProperty("talleren.server.host", "127.0.0.1");
	/** Scheme, host and port, with no trailing slash. */
	public static final String SERVER_BASE_IP = "http://" + SERVER_HOST + ":8080";
	/**
	 * SERVER_BASE_API_URL uses this, but the file paths below repeat the same segment in their own
	 * text, so a change here does not reach them.
	 */
	public static final String SERVER_BASE_PROJECT_NAME = "/talleren";
	/** Every REST path below is appended to this. */
	public static final String SERVER_BASE_API_URL = SERVER_BASE_IP + SERVER_BASE_PROJECT_NAME + "/api/";
	/**
	 * Map calls use the same scheme, host and port as the REST server but sit outside the project
	 * path, for example SERVER_BASE_IP + "/maps/api/geocode/json".
	 */
	public static final String GOOGLE_API_BASE_URL = SERVER_BASE_IP + "/maps/api/";
	/**
	 * The websocket has its own scheme and port on the same host. Like every constant here it is
	 * fixed when the class loads, so a later change to talleren.server.host is not seen.
	 */
	public static final String WEB_SOCKET_URL = "ws://" + SERVER_HOST + ":9092/websocket";

	/* Header names and the content type */
	public static final String X_API_KEY = "x-api-key";
	/**
	 * These are header names for HeaderData entries; APICall sends an entry only when both its key
	 * and its value are non-null.
	 */
	public static final String X_LANGUAGE_CODE = "x-language-code";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json";

	/* Google web services */
	public static final String PLACE_API_KEY = "local";
	/** The place id is appended. */
	public static final String MAP_GEOCODE_PLACEID_API_URL = GOOGLE_API_BASE_URL + "geocode/json?place_id=";
	/**
	 * This URL already holds a query, so buildUrl joins each parameter with an ampersand, giving
	 * for example geocode/json?key=<PLACE_API_KEY>&latlng=1,2; the suggestion URL below works the
	 * same way.
	 */
	public static final String MAP_GEOCODE_API_URL = GOOGLE_API_BASE_URL + "geocode/json?key=" + PLACE_API_KEY;
	public static final String MAP_PLACE_SUGGESSION_API = GOOGLE_API_BASE_URL + "place/autocomplete/json?key=" + PLACE_API_KEY;

	/* Files, appended to SERVER_BASE_IP */
	public static final String CSV_UPLOAD_URL = "/talleren/upload/csv";
	/** The file name "<tourId>.csv" is appended. */
	public static final String CSV_DOWNLOAD_URL = "/talleren/csv/";
	/**
	 * Like the CSV paths, this starts with a slash and carries the project segment itself, so it
	 * joins SERVER_BASE_IP directly; for example, CSV_DOWNLOAD_URL plus "42.csv" gives
	 * SERVER_BASE_IP + "/talleren/csv/42.csv".
	 */
	public static final String USER_IMAGE_UPLOAD = "/talleren/upload/profileImage";

	/* Complete paths */
	public static final String LOGIN_URL = "user/login.json";
	/** The code appends "?mileage=...&flagEndShift=...". */
	public static final String LOGOUT_URL = "user/logout.json";
	/**
	 * A complete path takes no further segment, so SIGNUP_URL becomes SERVER_BASE_API_URL +
	 * "user/signup.json", and buildUrl adds any parameters after a question mark.
	 */
	public static final String SIGNUP_URL = "user/signup.json";
	public static final String DRIVER_SIGNUP_URL = "driver/signup.json";
	public static final String FORGOT_PASSWORD_URL = "user/forgotPassword.json";
	public static final String CHANGE_PASSWORD_URL = "user/changePassword.json";
	public static final String USER_DETAILS_URL = "user/details.json";
	public static final String UPDATE_USER_DETAILS_URL_1 = "user/profile.json";
	public static final String UPDATE_DRIVER_DETAILS_URL = "driver/profile.json";
	public static final String UPDATE_CARD_URL = "user/card.json";
	/** Ends with an open query value: the phone number is appended. */
	public static final String UPDATE_PHONE_NUMBER = "user/phone.json?phoneNo=";
	public static final String NUMBER_VERIFICATION_URL = "user/verify.json";
	public static final String RESEND_VERIFICATION_CODE_URL = "user/verify/resend.json";
	public static final String DEVICE_REGISTRATION_URL = "device/register.json";
	public static final String VERSION_API_URL = "app/version/passenger.json";
	public static final String DRIVER_VERSION_API_URL = "app/version/driver.json";
	public static final String SET_TIP_URL = "user/tip.json";
	public static final String PASSENGER_LOCATION_UPDATE_URL = "passenger/location.json";
	public static final String CAR_FARE_URL = "fares/carTypes.json";
	public static final String ESTIMATE_FARE_API_URL = "fares/estimate.json";
	public static final String PICKUP_LOCATION_VALIDATE_URL = "geofence/pickup.json";
	public static final String DESTINATION_LOCATION_VALIDATE_URL = "geofence/destination.json";
	public static final String NEARBY_CARS_URL = "cars/nearby.json";
	public static final String NEARBY_RENTAL_CARS_URL = "cars/nearbyRental.json";
	public static final String BOOK_A_CAR_URL = "tours/book.json";
	public static final String PASSENGER_BOOKING_STATUS_URL = "tours/requestStatus.json";
	public static final String DRIVER_CURRENT_LOCATION = "tours/current/driverLocation.json";
	public static final String CANCELLAION_CHARGES_PASSENGER_URL = "tours/cancellationCharges.json";
	public static final String MIN_MAX_TIME_URL = "settings/rideLaterWindow.json";
	public static final String PASSENGER_RATING_URL = "ratings/byPassenger.json";
	public static final String RENTAL_EXTENDED_PACKAGE_URL = "rental/extend.json";
	public static final String AIRPORT_FEE_URL = "airport/fee.json";
	public static final String CREDIT_BALANCE_URL = "wallet/credit.json";
	public static final String EVOUCHER_URL = "wallet/evoucher.json";
	public static final String PROMO_CODE_URL = "promo/validate.json";
	public static final String TRANSACTION_STATUS_URL = "wallet/transactionStatus.json";
	public static final String MOOV_MONEY_REQUEST_URL = "wallet/moov/request.json";
	public static final String MOOV_MONEY_CONFIRM_URL = "wallet/moov/confirm.json";
	public static final String MTN_REQUEST_URL = "wallet/mtn/request.json";
	public static final String CURRENT_JOBS_URL = "driver/currentJob.json";
	public static final String END_TOUR_URL = "driver/tours/end.json";
	public static final String CHANGE_PICKUP_DESTINATION_URL = "driver/tours/changePickupDestination.json";
	public static final String DRIVER_ARRIVED_URL = "driver/arrived.json";
	public static final String DRIVER_JOB_OPTIONS_EVENT_URL = "driver/jobOptionEvent.json";
	public static final String CAR_MILEAGE_URL = "driver/mileage.json";
	public static final String REPORT_AND_LOGOUT_URL = "driver/reportAndLogout.json";
	public static final String DRIVER_LOCATION_UPDATE_URL = "driver/location.json";
	public static final String DRIVER_RATING_URL = "ratings/byDriver.json";
	public static final String NOTIFICATION_HISTORY_URL = "notifications.json";
	public static final String RESET_NOTIFICATION_COUNT_URL = "notifications/resetCount.json";
	public static final String BADGE_COUNT_URL = "notifications/badgeCount.json";
	public static final String ADD_FAVOURITE_LOCATION = "favourites.json";

	/* Prefixes: an id, a status or "<start>/10.json" is appended */
	public static final String UPCOMING_JOBS_URL = "driver/upcomingJobs/";
	/**
	 * A prefix takes its value with no separator, so USER_HISTORY_URL + "0/10.json" gives
	 * "tours/history/0/10.json"; a value that already starts with a slash would double it.
	 */
	public static final String USER_HISTORY_URL = "tours/history/";
	public static final String OPERATOR_HISTORY_URL = "operator/history/";
	public static final String ADVANCE_BOOKING_HISTORY_URL = "tours/advance/";
	public static final String TRASACTION_HISTORY_URL = "wallet/transactions/";
	public static final String GET_FAV_LOCATIONS_URL = "favourites/";
	public static final String GET_LES_BON_PLANS_URL = "bonplans/";
	public static final String PUSH_NOTIFICATION_URL = "user/pushNotification/";
	public static final String DRIVER_DUTY_STATUS = "driver/duty/";
	public static final String AIRPORT_CANCELLAION_CHARGES_PASSENGER_URL = "airport/cancellationCharges/";
	public static final String RENTAL_CANCELLATION_CHARGES_PASSENGER_URL = "rental/cancellationCharges/";
	public static final String CANCEL_TRIP_PASSENGER_URL = "tours/cancelByPassenger/";
	public static final String EXPIRE_TRIP_PASSENGER_URL = "tours/expire/";
	public static final String GET_TRIP_INVOICE_URL = "tours/invoice/";
	public static final String GET_CHANGE_PICKUP_DESTINATION_URL = "tours/changeRequest/";
	public static final String GET_PICKUP_DESTINATION_URL = "tours/pickupDestination/";
	public static final String ACCEPT_REJECT_CHANGE_PICKUP_DEST_URL = "driver/tours/changePickupDestination/";
	public static final String MTN_CONFIRM_URL = "wallet/mtn/confirm/";
	/**
	 * The tour id follows the slash directly, for example ACCEPT_TOUR_URL + "42" gives
	 * "driver/tours/accept/42".
	 */
	public static final String ACCEPT_TOUR_URL = "driver/tours/accept/";
	public static final String CANCEL_TOUR_URL = "driver/tours/reject/";
	public static final String ON_THE_WAY_TOUR_URL = "driver/tours/onTheWay/";
	public static final String WAITING_TOUR_URL = "driver/tours/waiting/";
	public static final String START_TOUR_URL = "driver/tours/start/";
	public static final String CANCEL_TOUR_WITH_REASON_URL = "driver/tours/cancelWithReason/";
	public static final String CANCEL_TRIP_DRIVER_URL = "driver/tours/cancel/";
	public static final String PASSENGER_UNAVAILABLE_URL = "driver/tours/passengerUnavailable/";
	public static final String RIDE_LATER_ACCEPT_TOUR_URL = "driver/rideLater/accept/";
	public static final String RIDE_LATER_CANCEL_TRIP_DRIVER_URL = "driver/rideLater/cancel/";

	/* No trailing slash: the code appends "/" + ... */
	public static final String STATES_URL = "states";
	/**
	 * The caller adds "/" and the value, so CITIES_URL + "/" + "7" gives "cities/7".
	 */
	public static final String CITIES_URL = "cities";
	public static final String RENTAL_PACKAGE_URL = "rental/packages";
	public static final String RENTAL_PACKAGE_DETAILS_URL = "rental/packageDetails";

	/**
	 * This must hold a full URL before APICall runs, because buildUrl starts its StringBuilder
	 * from this text, and a null value fails there.
	 */
	private String requestUrl;
	private String postJsonString;
	/** Query parameters in the order they were set. */
	private LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
	/**
	 * A fresh model starts with an empty list, so it has no headers; APICall also skips the header
	 * loop when setHeader has stored null.
	 */
	private ArrayList<HeaderData> header = new ArrayList<HeaderData>();

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/** The request body, sent as it is; null sends no body. */
	public String getPostJsonString() {
		return postJsonString;
	}

	/**
	 * APICall writes the text as UTF-8 bytes and never for GET; a null body still becomes an empty
	 * one for POST and PUT, so only GET and DELETE go without a body.
	 */
	public void setPostJsonString(String postJsonString) {
		this.postJsonString = postJsonString;
	}

	/**
	 * Adds a query parameter. The value is sent as its String.valueOf text, without encoding, so a
	 * caller that needs encoding encodes it first.
	 */
	public void setParam(String key, Object value) {
		// Setting a key again replaces its value but keeps its first position, and a null value
		// makes buildUrl leave the key out; for example, setParam("a",1), setParam("b",null),
		// setParam("a",3) gives ?a=3.
		params.put(key, value);
	}

	/**
	 * Returns the live map, so changes a caller makes through it also reach the URL.
	 */
	public LinkedHashMap<String, Object> getParams() {
		return params;
	}

	public ArrayList<HeaderData> getHeader() {
		return header;
	}

	public void setHeader(ArrayList<HeaderData> header) {
		// Keeps the caller's list itself, not a copy, so later edits to that list change this
		// request's headers.
		this.header = header;
	}
}
