package com.talleren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talleren.networking.AbstractApiModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The other party of a job, played as its own device would play it: a second user (a driver, say)
 * logs in over HTTP to the server and sends the requests that its app sends, at the app's paths
 * (AbstractApiModel) with the session key header. Used by the job tests and LaunchApp's
 * "driver:" steps, e.g. a driver accepting the passenger's booking.
 */
public class OtherDevice {

	/** Mileage the driver app sends with the trip steps (at least six digits). */
	private static final String MILEAGE = "012400";

	private final String key;

	private OtherDevice(String key) {
		this.key = key;
	}

	/** Logs in as the driver app does (role id "6"); fails unless the server gives a session. */
	public static OtherDevice login(String email, String password) {
		return login(email, password, "6");
	}

	private static OtherDevice login(String email, String password, String roleId) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("password", password);
		body.addProperty("roleId", roleId);
		JsonObject user = call(null, "POST", AbstractApiModel.LOGIN_URL, body.toString()).getAsJsonObject();
		if (!user.has("apiSessionKey") || user.get("apiSessionKey").isJsonNull()) {
			throw new AssertionError("login of " + email + " failed: " + user);
		}
		return new OtherDevice(user.get("apiSessionKey").getAsString());
	}

	/** The seeded on-duty Taxi driver (driver@talleren.test). */
	public static OtherDevice driver() {
		return login("driver@talleren.test", "driver123");
	}

	/** The seeded passenger (passenger@talleren.test), logged in as the passenger app does (role id "5"). */
	public static OtherDevice passenger() {
		return login("passenger@talleren.test", "passenger123", "5");
	}

	/**
	 * Books a Taxi ride now from Plateau to Cocody as the passenger app's booking screen sends it
	 * (POST tours/book.json), paid in cash or from the credits; returns the tour id.
	 */
	public String bookTaxi(boolean cash) {
		JsonObject body = taxiRide(cash ? 1 : 0);
		body.addProperty("total", 2500);
		body.addProperty("distance", "6.70");
		return book(body);
	}

	/** Books a Taxi from Plateau to Cocody for two hours from now, as the book-later screen sends it; returns the tour id. */
	public String bookTaxiLater() {
		JsonObject body = taxiRide(1);
		body.addProperty("rideLater", true);
		body.addProperty("rideLaterPickupTimeLogs", inMinutes(120));
		return book(body);
	}

	/**
	 * Books a Taxi for minutes from now as the rental screen sends it (package 1, from Plateau) or the
	 * airport pickup screen (from the airport to Plateau, flight AF702); returns the tour id.
	 */
	public String bookAhead(boolean rental, long minutes) {
		String at = inMinutes(minutes);
		JsonObject body = new JsonObject();
		body.addProperty("carTypeId", "1");
		body.addProperty("sourceAddress", rental ? "Plateau, Abidjan, Côte d'Ivoire" : "Abidjan Airport");
		body.addProperty("sLatitude", rental ? "5.3197" : "5.255633");
		body.addProperty("sLongitude", rental ? "-4.0167" : "-3.93077");
		body.addProperty("paymentType", 1);
		body.addProperty("charges", 12000);
		if (rental) {
			body.addProperty("rental", true);
			body.addProperty("rentalFareId", "1");
			body.addProperty("rentalTimeLogs", at);
		} else {
			body.addProperty("destinationAddress", "Plateau, Abidjan, Côte d'Ivoire");
			body.addProperty("dLatitude", "5.3197");
			body.addProperty("dLongitude", "-4.0167");
			body.addProperty("airportBooking", true);
			body.addProperty("airportBookingFlightNumber", "AF702");
			body.addProperty("airportBookingTimeLogs", at);
		}
		return book(body);
	}

	/** The Taxi ride from Plateau to Cocody that the booking screens send, paid in cash (1) or from the credits (0). */
	private static JsonObject taxiRide(int paymentType) {
		JsonObject body = new JsonObject();
		body.addProperty("carTypeId", "1");
		body.addProperty("sourceAddress", "Plateau, Abidjan, Côte d'Ivoire");
		body.addProperty("sLatitude", "5.3197");
		body.addProperty("sLongitude", "-4.0167");
		body.addProperty("destinationAddress", "Cocody, Abidjan, Côte d'Ivoire");
		body.addProperty("dLatitude", "5.36");
		body.addProperty("dLongitude", "-3.97");
		body.addProperty("paymentType", paymentType);
		body.addProperty("charges", 2500);
		return body;
	}

	/** A pickup time so many minutes from now, written as the booking screens write it. */
	private static String inMinutes(long minutes) {
		return new java.text.SimpleDateFormat("MM-dd-yyyy HH:mm:ss", java.util.Locale.US).format(System.currentTimeMillis() + minutes * 60000);
	}

	/** Sends the booking (POST tours/book.json) and returns its tour id. */
	private String book(JsonObject body) {
		JsonObject answer = post(AbstractApiModel.BOOK_A_CAR_URL, body.toString());
		if (!answer.has("tourId")) {
			throw new AssertionError("booking failed: " + answer);
		}
		return answer.get("tourId").getAsString();
	}

	/** The driver accepts the first of its upcoming jobs (a booking for later), as its upcoming-jobs screen does. */
	public JsonObject acceptUpcoming() {
		JsonObject jobs = request("GET", AbstractApiModel.UPCOMING_JOBS_URL + "0/10.json", null).getAsJsonObject();
		String tourId = jobs.getAsJsonArray("tourList").get(0).getAsJsonObject().get("tourId").getAsString();
		return put(AbstractApiModel.RIDE_LATER_ACCEPT_TOUR_URL + tourId + ".json", null);
	}

	/** Saves a favourite location, as the star of a booking screen does (POST ADD_FAVOURITE_LOCATION). */
	public JsonObject saveFavourite(String nickname, String address, double latitude, double longitude) {
		JsonObject body = new JsonObject();
		body.addProperty("favouriteNickname", nickname);
		body.addProperty("favouriteAddress", address);
		body.addProperty("favouriteLatitude", latitude);
		body.addProperty("favouriteLongitude", longitude);
		return post(AbstractApiModel.ADD_FAVOURITE_LOCATION, body.toString());
	}

	/**
	 * The driver proposes a new pickup (source) or destination for the current trip, as the
	 * current-jobs screen sends it (PUT CHANGE_PICKUP_DESTINATION_URL); returns the change request
	 * (what the passenger is asked).
	 */
	public JsonObject changePickupDestination(boolean source, String address, double latitude, double longitude) {
		JsonObject body = new JsonObject();
		body.addProperty("tourId", currentTourId());
		body.addProperty("source", source);
		body.addProperty("apiAddress", address);
		body.addProperty("apiLatitude", latitude);
		body.addProperty("apiLongitude", longitude);
		JsonObject answer = put(AbstractApiModel.CHANGE_PICKUP_DESTINATION_URL, body.toString());
		if (!answer.has("changePickupDestinationId")) {
			throw new AssertionError("change request failed: " + answer);
		}
		return answer;
	}

	/** The passenger cancels its latest booking, as the booking screen's Cancel does (PUT CANCEL_TRIP_PASSENGER_URL). */
	public JsonObject cancelTrip() {
		String tourId = request("GET", AbstractApiModel.PASSENGER_BOOKING_STATUS_URL, null).getAsJsonObject().get("tourId").getAsString();
		return put(AbstractApiModel.CANCEL_TRIP_PASSENGER_URL + tourId + ".json", null);
	}

	/** Goes on or off duty (the header switch of the driver app). */
	public JsonObject duty(boolean on) {
		return put(AbstractApiModel.DRIVER_DUTY_STATUS + on + ".json", null);
	}

	/** The job in the driver's hands (an offer or a live trip), as the current-jobs screen reads it. */
	public JsonObject currentJob() {
		return request("GET", AbstractApiModel.CURRENT_JOBS_URL, null).getAsJsonObject();
	}

	/** The current job's tour id; fails when the driver has none. */
	public String currentTourId() {
		JsonObject job = currentJob();
		if (!job.has("tourId")) {
			throw new AssertionError("the driver has no current job: " + job);
		}
		return job.get("tourId").getAsString();
	}

	/**
	 * Does a trip step on the current job: accept, reject, onTheWay, waiting, start, cancel,
	 * cancelWithReason, passengerUnavailable (PUT driver/tours/{step}/{tourId}.json, with the
	 * mileage the app adds); "end" ends the trip; "collect" ends it and then collects the cash due
	 * (the amount the end asked for). Fails unless the server answers SUCCESS.
	 */
	public JsonObject step(String step) {
		String tourId = currentTourId();
		JsonObject answer;
		if ("end".equals(step) || "collect".equals(step)) {
			JsonObject body = new JsonObject();
			body.addProperty("tourId", tourId);
			body.addProperty("mileage", MILEAGE);
			answer = post(AbstractApiModel.END_TOUR_URL, body.toString());
			if ("collect".equals(step) && answer.has("paymentStatusCode") && answer.get("paymentStatusCode").getAsInt() != 200) {
				body.addProperty("cashReceived", true);
				body.add("cashCollected", answer.get("amountToCollect"));
				answer = post(AbstractApiModel.END_TOUR_URL, body.toString());
			}
		} else {
			answer = put("driver/tours/" + step + "/" + tourId + ".json?mileage=" + MILEAGE, null);
		}
		if (!"SUCCESS".equals(answer.has("type") ? answer.get("type").getAsString() : null)) {
			throw new AssertionError("driver " + step + " failed: " + answer);
		}
		return answer;
	}

	/**
	 * Uploads the trip's GPS track (lines "time,lat,lng") as the driver app does at the trip end:
	 * a multipart POST of the file "<tourId>.csv" to CSV_UPLOAD_URL.
	 */
	public void uploadCsv(String tourId, String csv) {
		String boundary = "----track" + tourId;
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"; filename=\"" + tourId + ".csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_UPLOAD_URL).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty(AbstractApiModel.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
			c.setRequestProperty(AbstractApiModel.X_API_KEY, key);
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200) {
				throw new AssertionError("upload of " + tourId + ".csv failed: HTTP " + c.getResponseCode());
			}
		} catch (IOException e) {
			throw new IllegalStateException("upload " + tourId + ".csv", e);
		}
	}

	public JsonObject put(String path, String body) {
		return request("PUT", path, body).getAsJsonObject();
	}

	public JsonObject post(String path, String body) {
		return request("POST", path, body).getAsJsonObject();
	}

	/** Any request of this user's app: path relative to the API base, body JSON or null. */
	public JsonElement request(String method, String path, String body) {
		return call(key, method, path, body);
	}

	private static JsonElement call(String key, String method, String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AbstractApiModel.SERVER_BASE_API_URL + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty(AbstractApiModel.CONTENT_TYPE, AbstractApiModel.APPLICATION_JSON);
			c.setRequestProperty(AbstractApiModel.X_LANGUAGE_CODE, "en");
			if (key != null) {
				c.setRequestProperty(AbstractApiModel.X_API_KEY, key);
			}
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			try (InputStream stream = in) {
				return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(method + " " + path, e);
		}
	}
}
