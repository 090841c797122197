package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's back end (test/launcher only): the server's state. It starts from the
 * seed data in stubs/server/seed.json and is changed by the requests while the server runs; nothing
 * is written back.
 */
final class Store {

	/** Numbers that tune the service (seed "settings"). */
	static final class Settings {
		double speedKmh = 30, serviceLat, serviceLng, serviceRadiusKm = 60, nearbyRadiusKm = 15;
		int jobExpireTime = 60, freeWaitingMinutes = 5, freeCancelMinutes = 2;
		int rideLaterMinMinutes = 30, rideLaterMaxMinutes = 10080, rideLaterActivateMinutes = 15;
		double senderBenefit, receiverBenefit;
	}

	static final class AppVersion {
		String latest, minimum;
	}

	static final class CarType {
		String carTypeId, name;
		double baseFare, perKmFare, perMinuteFare, minimumFare, cancellationCharges, additionalCharges, minimumCashCharge, discount;
	}

	/** A rental package; rates per car type id: [package charges, per extra km, per extra minute]. */
	static final class RentalPackage {
		String rentalFareId;
		int rentalHours, rentalKilometer;
		Map<String, double[]> rates;
	}

	static final class Airport {
		String airportId, name;
		double latitude, longitude, fee, radiusKm;
	}

	static final class Place {
		String placeId, name, address;
		double lat, lng;
	}

	static final class BonPlan {
		String bonPlanId, bonPlanName, address, neighbourHood, description, website, phoneNo, phoneNoCode, profilePic;
		int bonPlanTypeId, bonDiscount;
		double latitude, longitude, ranking;
	}

	static final class Promo {
		String promoCodeId, promoCode;
		double discount;
		int mode;
	}

	static final class Voucher {
		String voucher, voucherPin;
		int value;
		boolean used;
	}

	static final class User {
		String userId, email, password, userRole, firstName, lastName, phoneNoCode, phoneNo, referralCode, photoUrl;
		String carTypeId, make, modelName, carColor, carPlateNo, carYear, mileage = "000000";
		String tip = "0", notificationStatus = "true";
		Boolean verified = true;
		boolean onDuty;
		double credits, latitude, longitude;
		// run time
		String verificationCode, tempPassword, lastEvent;
		int badgeCount;
		double ratingSum;
		int ratingCount;
		JsonObject card, bankDetails;
		final Set<String> deviceTokens = new HashSet<>();

		String fullName() {
			return (firstName + " " + (lastName == null ? "" : lastName)).trim();
		}

		boolean is(String role) {
			return role.equalsIgnoreCase(userRole);
		}
	}

	/** A booking from request to invoice. Times are epoch milliseconds, 0 = not yet. */
	static final class Tour {
		String tourId, passengerId, driverId, bookedById, status, carTypeId;
		int userTourId, paymentType;
		boolean rideLater, airportBooking, rental, bonPlanTour, isQueued, sourceChanged, destinationChanged;
		String sourceAddress, destinationAddress, pickupFavouriteLocationsId, destinationFavouriteLocationsId;
		double sLat, sLng, dLat, dLng;
		double estCharges, estTotal, estDistance;
		String promoCodeId, bonPlanId, airportBookingFlightNumber, airportId, rentalFareId, reasonId;
		String pFirstName, pLastName, pEmail, pPhone;
		double bonDiscount, airportFee, rentalCharges, rentalAddKm, rentalAddMin;
		int rentalHours, rentalKilometer, extendedMinutes;
		long createdAt, updatedAt, pickupTime, offerAt, acceptedAt, arrivedAt, startAt, endAt, activatedAt;
		boolean offerDelivered, endNotified, awaitingCash, invoice;
		final Set<String> refusedBy = new HashSet<>();
		// fare at the end of the trip
		double distance, duration, baseFare, distanceFare, timeFare, waitingCharges, subTotal, additional, discount;
		double promoDiscount, total, charges, usedCredits, amountToCollect, amountCollected, fine;
		float passengerRating = -1, driverRating = -1;
		String endMileage;
	}

	static final class Txn {
		String transactionId, orderId, userId, amount, status, paymentType, email, fullName;
		long createdAt;
	}

	static final class Note {
		String id, userId, message;
		long createdAt;
	}

	static final class Fav {
		String favouriteLocationsId, userId, favouriteNickname, favouriteAddress, favouritePlaceId;
		double favouriteLatitude, favouriteLongitude;
	}

	/** A change of pickup (source) or destination asked by the driver during a trip. */
	static final class Change {
		String id, tourId, address, state = "pending";
		boolean source;
		double lat, lng, charges, distance;
		long expiresAt;
	}

	/** Everything seed.json holds. */
	static final class Seed {
		Settings settings = new Settings();
		Map<String, AppVersion> appVersions = new LinkedHashMap<>();
		List<CarType> carTypes = new ArrayList<>();
		List<RentalPackage> rentalPackages = new ArrayList<>();
		List<Airport> airports = new ArrayList<>();
		List<Place> places = new ArrayList<>();
		List<BonPlan> bonPlans = new ArrayList<>();
		List<Promo> promoCodes = new ArrayList<>();
		List<Voucher> vouchers = new ArrayList<>();
		List<User> users = new ArrayList<>();
		List<JsonObject> states = new ArrayList<>(), cities = new ArrayList<>();
	}

	Seed seed;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new LinkedHashMap<>();
	final Map<String, Tour> tours = new LinkedHashMap<>();
	final List<Txn> txns = new ArrayList<>();
	final List<Note> notes = new ArrayList<>();
	final Map<String, Fav> favs = new LinkedHashMap<>();
	final Map<String, Change> changes = new LinkedHashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	final List<JsonObject> reports = new ArrayList<>(), devices = new ArrayList<>();
	private int nextId = 1000;

	Store(Seed seed) {
		reset(seed);
	}

	/** Forgets everything that happened and starts again from the seed. */
	void reset(Seed fresh) {
		seed = fresh;
		for (Map<?, ?> m : Arrays.asList(users, sessions, tours, favs, changes, files)) {
			m.clear();
		}
		for (List<?> l : Arrays.asList(txns, notes, reports, devices)) {
			l.clear();
		}
		for (User u : seed.users) {
			users.put(u.userId, u);
		}
	}

	String newId() {
		return String.valueOf(++nextId);
	}

	User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	CarType carType(String id) {
		for (CarType c : seed.carTypes) {
			if (c.carTypeId.equals(id)) {
				return c;
			}
		}
		return seed.carTypes.get(0);
	}

	Promo promo(String code) {
		for (Promo p : seed.promoCodes) {
			if (code != null && (p.promoCode.equalsIgnoreCase(code.trim()) || p.promoCodeId.equals(code))) {
				return p;
			}
		}
		return null;
	}

	BonPlan bonPlan(String id) {
		for (BonPlan b : seed.bonPlans) {
			if (b.bonPlanId.equals(id)) {
				return b;
			}
		}
		return null;
	}

	RentalPackage rentalPackage(String id) {
		for (RentalPackage p : seed.rentalPackages) {
			if (p.rentalFareId.equals(id)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Reads the seed: the file named by the system property talleren.seed, else
	 * stubs/server/seed.json under the working directory (the project directory).
	 */
	static Seed loadSeed() {
		Path path = Paths.get(System.getProperty("talleren.seed", "stubs/server/seed.json"));
		try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(r, Seed.class);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot read the seed data " + path.toAbsolutePath(), e);
		}
	}
}
