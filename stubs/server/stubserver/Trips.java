/*
 * Keeps each booking as a Store.Tour in the shared store.tours map and moves it between status
 * strings; the LIVE, DRIVING and FINAL sets decide which lookups and pushes see it. A booking goes
 * to dispatch when it is for now, or to offerAdvance when it has a pickup time. Refusals, lapsed
 * offers and going off duty pass through refuse, which adds the driver to refusedBy and offers the
 * booking again. tick has to run for offers to lapse and for timed bookings to turn live or
 * expire. After each status change, pcb marks a final state as reported only when the socket send
 * succeeds, and finish or a cancel promotes any job queued behind the driver's trip.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static stubserver.J.arr;
import static stubserver.J.bool;
import static stubserver.J.fail;
import static stubserver.J.num;
import static stubserver.J.obj;
import static stubserver.J.ok;
import static stubserver.J.str;

/**
 * Stand-in server (test/launcher only): bookings and the trip state machine. Ride now: new, then
 * an offer to the nearest free on-duty driver of the car type (assigned, websocket NGB), or queued
 * behind a busy driver's trip (QNEW), or pending when no driver is on duty; then accepted, on the
 * way, arrived & waiting, started and ended as the driver asks, each pushed to the passenger as PCB.
 * Ride later, airport and rental bookings with a time go rl-new, rl-assigned (RLNJ), rl-accepted and
 * turn live shortly before their pickup time. Fares come from the car type's rates, the distance and
 * the time; the trip end uses the uploaded GPS CSV.
 */
final class Trips {

	static final Set<String> LIVE = Set.of("new", "assigned", "accepted", "on the way", "arrived & waiting", "started");
	private static final Set<String> DRIVING = Set.of("assigned", "accepted", "on the way", "arrived & waiting", "started");
	private static final Set<String> FINAL = Set.of("ended", "cancelled by passenger", "cancelled by driver", "passenger unavailable",
			"expired", "pending", "rl-expired");

	private final StubServer server;
	private final Store store;
	private final Maps maps;

	Trips(StubServer server) {
		this.server = server;
		this.store = server.store;
		this.maps = server.maps;
	}

	private Store.Settings settings() {
		return store.seed.settings;
	}

	private Store.User user(String id) {
		return id == null ? null : store.users.get(id);
	}

	private static String money(double v) {
		return String.valueOf(J.round(v));
	}

	private static String km(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private void touch(Store.Tour t, String status) {
		t.status = status;
		t.updatedAt = System.currentTimeMillis();
	}

	// ---- lookups ----

	/** The driver's job in hand (an offer or a live trip), queued jobs aside. */
	Store.Tour currentTour(Store.User d) {
		Store.Tour found = null;
		for (Store.Tour t : store.tours.values()) {
			if (d.userId.equals(t.driverId) && DRIVING.contains(t.status) && !t.isQueued && (found == null || !"assigned".equals(t.status))) {
				found = t;
			}
		}
		return found;
	}

	/** A passenger's booking that still waits for a driver (login answers status "inprogress"). */
	Store.Tour openRequest(Store.User u) {
		for (Store.Tour t : store.tours.values()) {
			if (u.userId.equals(t.passengerId) && ("new".equals(t.status) || "assigned".equals(t.status)) && !t.isQueued) {
				return t;
			}
		}
		return null;
	}

	private Store.Tour liveTour(Store.User u) {
		Store.Tour found = null;
		for (Store.Tour t : store.tours.values()) {
			if (u.userId.equals(t.passengerId) && LIVE.contains(t.status)) {
				found = t;
			}
		}
		return found;
	}

	/** The passenger's live trip, or one that ended (or a driver cancelled) and was not yet reported. */
	private Store.Tour passengerCurrent(Store.User u) {
		Store.Tour live = liveTour(u);
		if (live != null) {
			return live;
		}
		for (Store.Tour t : store.tours.values()) {
			if (u.userId.equals(t.passengerId) && !t.endNotified && t.acceptedAt > 0
					&& ("ended".equals(t.status) || "cancelled by driver".equals(t.status) || "passenger unavailable".equals(t.status))) {
				return t;
			}
		}
		return null;
	}

	private Store.Tour own(Store.User u, String id) {
		Store.Tour t = id == null ? null : store.tours.get(id);
		if (t == null || !(u.userId.equals(t.passengerId) || u.userId.equals(t.driverId) || u.userId.equals(t.bookedById))) {
			throw fail(404, "This trip was not found");
		}
		return t;
	}

	private List<Store.User> drivers(String carTypeId, boolean onDutyOnly) {
		List<Store.User> l = new ArrayList<>();
		for (Store.User u : store.users.values()) {
			if (u.is("driver") && (!onDutyOnly || u.onDuty) && (carTypeId == null || carTypeId.equals(u.carTypeId))) {
				l.add(u);
			}
		}
		return l;
	}

	private Comparator<Store.User> nearTo(double lat, double lng) {
		return Comparator.comparingDouble(u -> Maps.km(lat, lng, u.latitude, u.longitude));
	}

	// ---- fares ----

	/** Puts the car type's rates (FareDetailModel keys). */
	static JsonObject rates(JsonObject o, Store.CarType c) {
		return J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(o, "carTypeId", c.carTypeId), "baseFare", c.baseFare),
				"perKmFare", c.perKmFare), "perMinuteFare", c.perMinuteFare), "minimumFare", c.minimumFare),
				"cancellationCharges", c.cancellationCharges), "additionalCharges", c.additionalCharges),
				"minimumCashCharge", J.round(c.minimumCashCharge)), "discount", c.discount);
	}

	/** {distance fare, time fare, sub total, additional charges, discount, total} for km and minutes. */
	static double[] fare(Store.CarType c, double km, double minutes, double waitingCharges) {
		double distanceFare = km * c.perKmFare, timeFare = minutes * c.perMinuteFare;
		double sub = Math.max(c.baseFare + distanceFare + timeFare + waitingCharges, c.minimumFare);
		double additional = sub * c.additionalCharges / 100, discount = (sub + additional) * c.discount / 100;
		return new double[] {distanceFare, timeFare, sub, additional, discount, J.round(sub + additional - discount)};
	}

	static double promoDiscount(Store.Promo p, double amount) {
		return p == null ? 0 : Math.min(amount, J.round(p.mode == 2 ? p.discount : amount * p.discount / 100));
	}

	private static JsonObject promoJson(Store.Promo p) {
		return obj("promoCodeId", p.promoCodeId, "promoCode", p.promoCode, "discount", p.discount, "mode", p.mode);
	}

	private Store.Airport airport(double lat, double lng, double lat2, double lng2) {
		Store.Airport best = null;
		for (Store.Airport a : store.seed.airports) {
			double d = Math.min(Maps.km(lat, lng, a.latitude, a.longitude), Maps.km(lat2, lng2, a.latitude, a.longitude));
			if (best == null || d < Math.min(Maps.km(lat, lng, best.latitude, best.longitude), Maps.km(lat2, lng2, best.latitude, best.longitude))) {
				best = a;
			}
		}
		return best;
	}

	JsonElement estimate(Api.Req r) {
		JsonObject b = r.body;
		double sLat = num(b, "sLatitude"), sLng = num(b, "sLongitude"), dLat = num(b, "dLatitude"), dLng = num(b, "dLongitude");
		Store.CarType c = store.carType(str(b, "carTypeId"));
		double km = Maps.km(sLat, sLng, dLat, dLng);
		long seconds = maps.seconds(km);
		double[] f = fare(c, km, seconds / 60.0, 0);
		double total = f[5];
		Store.BonPlan bon = bool(b, "bonPlan") ? store.bonPlan(str(b, "bonPlanId")) : null;
		if (bon != null) {
			total = J.round(total * (100 - bon.bonDiscount) / 100);
		}
		JsonObject o = obj("type", "SUCCESS", "distanceFare", J.round(f[0]), "timeFare", J.round(f[1]), "distance", Math.round(km * 100) / 100.0,
				"pickupDestinationTime", seconds * 1000, "returnFare", 0, "returnFareTime", 0, "returnFareDistance", 0);
		if ("3".equals(str(b, "bookingType"))) {
			Store.Airport a = airport(sLat, sLng, dLat, dLng);
			if (a != null) {
				double toAirport = Maps.km(sLat, sLng, a.latitude, a.longitude);
				total += a.fee;
				J.put(J.put(J.put(J.put(o, "isPointOfReference", toAirport <= a.radiusKm), "pointOfReferenceId", a.airportId),
						"distanceToPointOfReference", Math.round(toAirport * 100) / 100.0), "pointOfReferenceRadius", Math.round(a.radiusKm * 1000));
			}
		}
		J.put(J.put(o, "charges", total), "total", total);
		Store.Promo p = str(b, "promoCode") == null ? null : store.promo(str(b, "promoCode"));
		J.put(J.put(o, "promoCodeApplied", p != null), "promoCodeModel", p == null ? null : promoJson(p));
		List<Store.User> ds = drivers(c.carTypeId, true);
		ds.sort(nearTo(sLat, sLng));
		if (!ds.isEmpty()) {
			double toPickup = Maps.km(ds.get(0).latitude, ds.get(0).longitude, sLat, sLng);
			J.put(J.put(o, "driverToPickupDistance", Math.round(toPickup * 100) / 100.0), "driverPickupTime", maps.seconds(toPickup) * 1000);
		}
		return o;
	}

	// ---- booking and dispatch ----

	private static long parseTime(String s) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		try {
			return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).parse(s.trim()).getTime();
		} catch (ParseException e) {
			throw fail(400, "The pickup time is not valid");
		}
	}

	JsonElement book(Api.Req r) {
		Store.User u = r.user;
		JsonObject b = r.body;
		if (u.is("driver")) {
			throw fail(403, "A driver cannot book a trip");
		}
		boolean operator = u.is("operator") || u.is("business owner");
		Store.User p = operator ? store.userByEmail(str(b, "pEmail") == null ? "" : str(b, "pEmail")) : u;
		if (p != null && !p.is("passenger")) {
			p = null;
		}
		Store.Tour t = new Store.Tour();
		t.carTypeId = store.carType(str(b, "carTypeId")).carTypeId;
		t.sourceAddress = str(b, "sourceAddress");
		t.destinationAddress = str(b, "destinationAddress");
		t.sLat = num(b, "sLatitude");
		t.sLng = num(b, "sLongitude");
		t.dLat = num(b, "dLatitude");
		t.dLng = num(b, "dLongitude");
		if (t.sLat == 0 && t.sLng == 0) {
			throw fail(400, "Please choose a pickup location");
		}
		if (t.sourceAddress == null) {
			t.sourceAddress = maps.address(t.sLat, t.sLng);
		}
		if (t.destinationAddress == null) {
			// a tour with no destination (a rental) has an empty address, as the apps' models expect
			t.destinationAddress = t.dLat != 0 || t.dLng != 0 ? maps.address(t.dLat, t.dLng) : "";
		}
		Store.Settings s = settings();
		if (Maps.km(t.sLat, t.sLng, s.serviceLat, s.serviceLng) > s.serviceRadiusKm) {
			throw fail(400, "Sorry, we do not serve this pickup location yet");
		}
		t.paymentType = (int) num(b, "paymentType");
		t.pickupFavouriteLocationsId = str(b, "pickupFavouriteLocationsId");
		t.destinationFavouriteLocationsId = str(b, "destinationFavouriteLocationsId");
		t.estCharges = num(b, "charges");
		t.estTotal = b.has("total") ? num(b, "total") : t.estCharges;
		t.estDistance = J.toDouble(str(b, "distance"), straightKm(t));
		t.promoCodeId = bool(b, "promoCodeApplied") && store.promo(str(b, "promoCodeId")) != null ? str(b, "promoCodeId") : null;
		t.rideLater = bool(b, "rideLater");
		t.airportBooking = bool(b, "airportBooking");
		t.rental = bool(b, "rental");
		t.bonPlanTour = bool(b, "bonPlanTour");
		t.airportBookingFlightNumber = str(b, "airportBookingFlightNumber");
		t.pFirstName = str(b, "pFirstName");
		t.pLastName = str(b, "pLastName");
		t.pEmail = str(b, "pEmail");
		t.pPhone = str(b, "pPhone");
		t.pickupTime = parseTime(str(b, t.rental ? "rentalTimeLogs" : t.airportBooking ? "airportBookingTimeLogs" : "rideLaterPickupTimeLogs"));
		long now = System.currentTimeMillis();
		if (t.rideLater && t.pickupTime == 0) {
			throw fail(400, "Please choose a pickup time");
		}
		if (t.pickupTime > 0 && (t.pickupTime < now - 60000 || t.pickupTime > now + s.rideLaterMaxMinutes * 60000L)) {
			throw fail(400, "Please choose a pickup time within the next " + s.rideLaterMaxMinutes / 1440 + " days");
		}
		if (t.rideLater && t.pickupTime < now + (s.rideLaterMinMinutes - 5) * 60000L) {
			throw fail(400, "Please choose a pickup time at least " + s.rideLaterMinMinutes + " minutes from now");
		}
		if (t.pickupTime == 0 && p != null && liveTour(p) != null) {
			throw fail(409, "You already have a booking in progress");
		}
		if (t.paymentType == 0 && p != null && p.credits < t.estCharges) {
			throw fail(400, "You do not have enough credits for this trip. Please recharge or pay cash.");
		}
		if (t.rental) {
			Store.RentalPackage pkg = store.rentalPackage(str(b, "rentalFareId"));
			double[] rate = pkg == null ? null : pkg.rates.get(t.carTypeId);
			if (rate == null) {
				throw fail(400, "Please choose a rental package");
			}
			t.rentalFareId = pkg.rentalFareId;
			t.rentalHours = pkg.rentalHours;
			t.rentalKilometer = pkg.rentalKilometer;
			t.rentalCharges = rate[0];
			t.rentalAddKm = rate[1];
			t.rentalAddMin = rate[2];
		}
		if (t.airportBooking) {
			Store.Airport a = airport(t.sLat, t.sLng, t.dLat, t.dLng);
			if (a != null) {
				t.airportId = a.airportId;
				t.airportFee = a.fee;
			}
		}
		if (t.bonPlanTour || bool(b, "bonPlan")) {
			Store.BonPlan bon = store.bonPlan(str(b, "bonPlanId"));
			t.bonPlanId = str(b, "bonPlanId");
			t.bonDiscount = bon != null && bool(b, "bonPlan") ? bon.bonDiscount : 0;
		}
		t.tourId = store.newId();
		t.passengerId = p == null ? null : p.userId;
		t.bookedById = u.userId;
		for (Store.Tour o : store.tours.values()) {
			t.userTourId += u.userId.equals(o.bookedById) ? 1 : 0;
		}
		t.userTourId++;
		t.createdAt = now;
		store.tours.put(t.tourId, t);
		String message;
		if (t.pickupTime > 0) {
			touch(t, "rl-new");
			offerAdvance(t);
			message = "Your booking for " + new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(t.pickupTime)
					+ " is confirmed. You will be told when a driver accepts it.";
		} else {
			touch(t, "new");
			dispatch(t);
			message = operator ? "The booking was made for " + (t.pFirstName == null ? "the customer" : t.pFirstName) : "Your request has been received";
		}
		return J.put(J.put(ok(message), "tourId", t.tourId), "status", t.status);
	}

	/** Offers a ride-now booking: nearest free on-duty driver, else queued behind a busy one, else pending. */
	private void dispatch(Store.Tour t) {
		List<Store.User> ds = drivers(t.carTypeId, true);
		ds.removeIf(d -> t.refusedBy.contains(d.userId));
		ds.sort(nearTo(t.sLat, t.sLng));
		for (Store.User d : ds) {
			if (currentTour(d) == null) {
				offer(t, d, false);
				return;
			}
		}
		for (Store.User d : ds) {
			Store.Tour busy = currentTour(d);
			if ("started".equals(busy.status) && queuedTour(d) == null) {
				offer(t, d, true);
				return;
			}
		}
		t.driverId = null;
		t.isQueued = false;
		touch(t, "pending");
		push(t, "Sorry, no car is available right now. Please try again later.");
	}

	private Store.Tour queuedTour(Store.User d) {
		for (Store.Tour t : store.tours.values()) {
			if (d.userId.equals(t.driverId) && t.isQueued && DRIVING.contains(t.status)) {
				return t;
			}
		}
		return null;
	}

	private void offer(Store.Tour t, Store.User d, boolean queued) {
		t.driverId = d.userId;
		t.isQueued = queued;
		t.offerAt = System.currentTimeMillis();
		touch(t, "assigned");
		t.offerDelivered = server.send(d.userId, queued ? "QNEW" : "NGB," + tourJson(t, d));
		server.push(d, queued ? "A new job was queued for you after your current trip" : "You have a new job request", queued ? null : "new_job");
	}

	/** Offers a booking with a pickup time to the nearest driver of its car type (on duty or not). */
	private void offerAdvance(Store.Tour t) {
		List<Store.User> ds = drivers(t.carTypeId, false);
		ds.removeIf(d -> t.refusedBy.contains(d.userId));
		ds.sort(nearTo(t.sLat, t.sLng));
		if (ds.isEmpty()) {
			return;
		}
		Store.User d = ds.get(0);
		t.driverId = d.userId;
		t.offerAt = System.currentTimeMillis();
		touch(t, "rl-assigned");
		t.offerDelivered = server.send(d.userId, "RLNJ");
		server.push(d, "You have a new ride later job", null);
	}

	/** The driver refused (or let expire) an offer: offer it to the next driver. */
	private void refuse(Store.Tour t) {
		if (t.driverId != null) {
			t.refusedBy.add(t.driverId);
		}
		t.driverId = null;
		t.isQueued = false;
		if (t.pickupTime > 0 && t.activatedAt == 0) {
			touch(t, "rl-reassigned");
			offerAdvance(t);
		} else {
			dispatch(t);
			pcb(t);
		}
	}

	/**
	 * Sends the passenger the booking's state (PCB) over the websocket; not while a driver is only
	 * offered it (assigned): the passenger app takes that state as the end of the trip and closes its socket.
	 */
	private void pcb(Store.Tour t) {
		if (t.passengerId != null && !"assigned".equals(t.status)
				&& server.send(t.passengerId, "PCB," + statusJson(t)) && FINAL.contains(t.status)) {
			t.endNotified = true;
		}
	}

	private void push(Store.Tour t, String message) {
		server.push(user(t.passengerId), message, null);
	}

	/** After a REG: the passenger's current booking, the driver's offers not yet delivered. */
	void afterRegister(Store.User u) {
		if (!u.is("driver")) {
			Store.Tour t = passengerCurrent(u);
			if (t != null) {
				pcb(t);
			}
			return;
		}
		for (Store.Tour t : store.tours.values()) {
			if (u.userId.equals(t.driverId) && !t.offerDelivered && ("assigned".equals(t.status) || "rl-assigned".equals(t.status))) {
				t.offerDelivered = server.send(u.userId, "rl-assigned".equals(t.status) ? "RLNJ" : t.isQueued ? "QNEW" : "NGB," + tourJson(t, u));
				t.offerAt = System.currentTimeMillis();
			}
		}
	}

	/** Timers: offers expire, ride-later bookings turn live or expire, change requests lapse. */
	void tick(long now) {
		for (Store.Tour t : new ArrayList<>(store.tours.values())) {
			if ("assigned".equals(t.status) && now - t.offerAt > settings().jobExpireTime * 1000L) {
				refuse(t);
			} else if (Set.of("rl-new", "rl-assigned", "rl-reassigned").contains(t.status) && now > t.pickupTime) {
				touch(t, "rl-expired");
				push(t, "Sorry, no driver accepted your booking for " + new SimpleDateFormat("dd MMM HH:mm", Locale.US).format(t.pickupTime));
			} else if ("rl-accepted".equals(t.status) && now >= t.pickupTime - settings().rideLaterActivateMinutes * 60000L) {
				Store.User d = user(t.driverId);
				if (d != null && currentTour(d) == null) {
					t.activatedAt = now;
					t.acceptedAt = now;
					touch(t, "accepted");
					pcb(t);
					push(t, d.fullName() + " is your driver for your booking at " + new SimpleDateFormat("HH:mm", Locale.US).format(t.pickupTime));
					server.send(d.userId, "NGB," + tourJson(t, d));
					server.push(d, "Your ride later job starts now: pick up at " + t.sourceAddress, "new_job");
				}
			}
		}
		for (Store.Change c : store.changes.values()) {
			if ("pending".equals(c.state) && now > c.expiresAt) {
				c.state = "expired";
			}
		}
	}

	// ---- passenger side ----

	JsonElement nearby(Api.Req r) {
		double lat = J.toDouble(r.q("lati"), 0), lng = J.toDouble(r.q("longi"), 0);
		List<Store.User> ds = drivers(r.q("carTypeId"), true);
		ds.removeIf(d -> Maps.km(lat, lng, d.latitude, d.longitude) > settings().nearbyRadiusKm);
		ds.sort(nearTo(lat, lng));
		List<JsonObject> l = new ArrayList<>();
		for (Store.User d : ds) {
			Store.Tour busy = currentTour(d);
			boolean free = busy == null || "assigned".equals(busy.status);
			JsonObject o = obj("latitude", String.valueOf(d.latitude), "longitude", String.valueOf(d.longitude), "carTypeId", d.carTypeId,
					"driverStatus", free ? "free" : "busy", "eta", 0);
			if (!free) {
				J.put(J.put(J.put(o, "eta", maps.seconds(Maps.km(d.latitude, d.longitude, busy.dLat, busy.dLng)) * 1000),
						"destinationLatitude", busy.dLat), "destinationLongitude", busy.dLng);
			}
			l.add(o);
		}
		return arr(l);
	}

	/** The booking's state for the passenger: PCB payload, status poll and driver location. */
	JsonObject statusJson(Store.Tour t) {
		Store.User d = user(t.driverId);
		Store.CarType c = store.carType(t.carTypeId);
		Store.Settings s = settings();
		long now = System.currentTimeMillis(), pkg = (t.rentalHours * 60L + t.extendedMinutes) * 60000;
		boolean driverKnown = d != null && !t.status.startsWith("rl-") && !"assigned".equals(t.status);
		JsonObject o = obj("tourId", t.tourId, "status", t.status, "carTypeId", t.carTypeId,
				"charges", "ended".equals(t.status) ? t.charges : t.estCharges, "perMinuteFare", c.perMinuteFare,
				"latitude", driverKnown ? d.latitude : -1, "longitude", driverKnown ? d.longitude : -1, "slatitude", t.sLat, "slongitude", t.sLng,
				"waitingTime", s.freeWaitingMinutes, "cancelTime", s.freeCancelMinutes, "isQueued", t.isQueued,
				"airportBooking", t.airportBooking, "airportBookingFlightNumber", t.airportBookingFlightNumber, "rental", t.rental,
				"reasonId", t.reasonId, "packageTimeInMillis", pkg,
				"remainingTime", t.rental && t.startAt > 0 ? pkg - (now - t.startAt) : pkg,
				"freeWaitingTime", "arrived & waiting".equals(t.status) ? Math.max(0, s.freeWaitingMinutes * 60000L - (now - t.arrivedAt)) : 0,
				"arrivedAndWaitingTime", t.arrivedAt > 0 && t.startAt == 0 ? now - t.arrivedAt : 0);
		if (t.rental) {
			J.put(J.put(J.put(J.put(J.put(o, "rentalHours", String.valueOf(t.rentalHours * 60)), "rentalKilometer", String.valueOf(t.rentalKilometer)),
					"rentalCharges", money(t.rentalCharges)), "rentalAdditionalKilometerCharges", money(t.rentalAddKm)),
					"rentalAdditionalMinuteCharges", money(t.rentalAddMin));
		}
		if (driverKnown) {
			J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(o, "fullName", d.fullName()), "photoUrl", d.photoUrl), "phoneNo", d.phoneNo),
					"driverPhoneNumber", d.phoneNo), "carColor", d.carColor), "modelName", d.modelName), "carPlateNo", d.carPlateNo),
					"carYear", d.carYear);
			if (d.ratingCount > 0) {
				J.put(o, "rating", String.format(Locale.US, "%.1f", d.ratingSum / d.ratingCount));
			}
			Store.Tour busy = currentTour(d);
			if (t.isQueued && busy != null) {
				J.put(J.put(o, "driverDestinationLatitude", busy.dLat), "driverDestinationLongitude", busy.dLng);
			}
		}
		return o;
	}

	JsonElement requestStatus(Api.Req r) {
		Store.Tour latest = null;
		for (Store.Tour t : store.tours.values()) {
			if ((r.user.userId.equals(t.passengerId) || r.user.userId.equals(t.bookedById)) && t.pickupTime == 0) {
				latest = t;
			}
		}
		if (latest == null) {
			throw fail(400, "No booking was found");
		}
		return J.put(statusJson(latest), "type", "SUCCESS");
	}

	JsonElement driverLocation(Api.Req r) {
		Store.Tour t = passengerCurrent(r.user);
		if (t == null) {
			return obj("tourId", "-1", "latitude", -1, "longitude", -1, "slatitude", -1, "slongitude", -1);
		}
		if (FINAL.contains(t.status)) {
			t.endNotified = true;
		}
		return statusJson(t);
	}

	JsonElement expire(Api.Req r, String id) {
		Store.Tour t = own(r.user, id);
		if (Set.of("new", "assigned", "pending").contains(t.status)) {
			if (t.driverId != null) {
				server.send(t.driverId, "CGB_" + t.tourId);
			}
			t.driverId = null;
			t.isQueued = false;
			touch(t, "expired");
			return J.put(ok("Sorry, no driver accepted your request"), "statusCode", 201);
		}
		return J.put(ok("Your request was already " + t.status), "statusCode", 200);
	}

	private double cancellationFee(Store.Tour t) {
		boolean late = Set.of("accepted", "on the way", "arrived & waiting").contains(t.status)
				&& System.currentTimeMillis() - t.acceptedAt > settings().freeCancelMinutes * 60000L;
		return late ? store.carType(t.carTypeId).cancellationCharges : 0;
	}

	/** The newest open booking that an operator or business owner made for a customer. */
	private Store.Tour bookedOpen(Store.User u) {
		Store.Tour found = null;
		for (Store.Tour t : store.tours.values()) {
			if (u.userId.equals(t.bookedById) && (LIVE.contains(t.status) || "pending".equals(t.status))
					&& (found == null || t.createdAt >= found.createdAt)) {
				found = t;
			}
		}
		return found;
	}

	JsonElement cancellationCharges(Api.Req r, String id) {
		Store.Tour t = id != null ? own(r.user, id) : r.user.is("passenger") ? passengerCurrent(r.user) : bookedOpen(r.user);
		if (t == null) {
			throw fail(400, "You have no trip to cancel");
		}
		double fee = cancellationFee(t);
		return obj("type", "SUCCESS", "message", fee > 0 ? "A cancellation fee of " + money(fee) + " FCFA will be charged. Do you want to cancel this trip?"
				: "Do you want to cancel this trip?");
	}

	JsonElement cancelByPassenger(Api.Req r, String id) {
		Store.Tour t = own(r.user, id);
		if ("started".equals(t.status)) {
			throw fail(409, "Sorry, a started trip cannot be cancelled");
		}
		if (!LIVE.contains(t.status) && !"pending".equals(t.status) && !t.status.startsWith("rl-") || "rl-expired".equals(t.status)) {
			throw fail(409, "Sorry, this trip is already " + t.status);
		}
		double fee = cancellationFee(t);
		Store.User p = user(t.passengerId);
		if (fee > 0 && p != null) {
			p.credits -= fee;
			t.fine = fee;
		}
		String driverId = t.driverId;
		t.endAt = System.currentTimeMillis();
		touch(t, "cancelled by passenger");
		if (driverId != null) {
			server.send(driverId, "CGB_" + t.tourId);
			server.push(user(driverId), "The passenger cancelled the trip from " + t.sourceAddress, "cancel_by_passenger");
			promoteQueued(user(driverId));
		}
		pcb(t);
		return ok("Your trip has been cancelled" + (fee > 0 ? ". A cancellation fee of " + money(fee) + " FCFA was charged." : ""));
	}

	JsonElement rate(Api.Req r, boolean byPassenger) {
		Store.Tour t = own(r.user, str(r.body, "tripId"));
		float rate = (float) J.toDouble(str(r.body, "rate"), 0);
		String note = str(r.body, "note");
		// a note alone (no stars, as the apps allow) is taken without a rating
		if (rate > 5 || rate < 1 && (rate != 0 || note == null || note.trim().isEmpty())) {
			throw fail(400, "Please give a rating from 1 to 5 stars");
		}
		Store.User rated = user(byPassenger ? t.driverId : t.passengerId);
		if (byPassenger) {
			t.passengerRating = rate;
		} else {
			t.driverRating = rate;
		}
		if (rated != null && rate >= 1) {
			rated.ratingSum += rate;
			rated.ratingCount++;
		}
		return ok("Thank you for your rating");
	}

	JsonElement extendRental(Api.Req r) {
		Store.Tour t = own(r.user, str(r.body, "tourId"));
		int minutes = (int) J.toDouble(str(r.body, "extendedTime"), 0);
		if (!t.rental || !DRIVING.contains(t.status)) {
			throw fail(409, "Only a rental in progress can be extended");
		}
		if (minutes < 30) {
			throw fail(400, "A rental is extended by at least 30 minutes");
		}
		t.extendedMinutes += minutes;
		pcb(t);
		server.push(user(r.user.userId.equals(t.driverId) ? t.passengerId : t.driverId), "The rental was extended by " + minutes + " minutes", null);
		JsonObject s = statusJson(t);
		String message = "The rental was extended by " + minutes + " minutes";
		return J.put(J.put(J.put(J.put(J.put(ok(message), "arrivedAndWaitingTime", s.get("arrivedAndWaitingTime")),
				"packageTimeInMillis", s.get("packageTimeInMillis")), "freeWaitingTime", s.get("freeWaitingTime")),
				"remainingTime", s.get("remainingTime")), "message", message);
	}

	// ---- lists and invoice ----

	/** A booking as a list row or current job (TourDetailModel keys), seen by the given user. */
	JsonObject tourJson(Store.Tour t, Store.User viewer) {
		Store.User p = user(t.passengerId), d = user(t.driverId);
		boolean forDriver = viewer != null && viewer.userId.equals(t.driverId);
		if (!forDriver && (t.status.startsWith("rl-") && !"rl-accepted".equals(t.status) || Set.of("new", "assigned", "pending", "expired").contains(t.status))) {
			d = null;
		}
		Store.User other = forDriver ? p : d;
		boolean done = "ended".equals(t.status);
		JsonObject s = statusJson(t);
		// The passenger and operator apps know an expired ride-later booking as "expired" only.
		JsonObject o = obj("tourId", t.tourId, "userTourId", String.valueOf(t.userTourId),
				"status", !forDriver && "rl-expired".equals(t.status) ? "expired" : t.status,
				"firstName", other != null ? other.firstName : forDriver ? t.pFirstName : null,
				"lastName", other != null ? other.lastName : forDriver ? t.pLastName : null,
				"phone", other != null ? other.phoneNo : forDriver ? t.pPhone : null, "email", other != null ? other.email : forDriver ? t.pEmail : null,
				"driverId", t.driverId, "passengerId", t.passengerId, "sourceAddress", t.sourceAddress, "sourceLatitude", t.sLat,
				"sourceLongitude", t.sLng, "destinationAddress", t.destinationAddress, "destinationLatitude", t.dLat, "destinationLongitude", t.dLng,
				"dateTime", String.valueOf(t.pickupTime > 0 ? t.pickupTime : t.createdAt), "updatedAt", t.updatedAt, "startTime", t.startAt,
				"charges", money(done ? t.charges : t.estCharges), "total", money(done ? t.total : t.estTotal),
				"distance", km(done ? t.distance : t.estDistance), "carTypeId", t.carTypeId, "paymentType", t.paymentType,
				"rating", forDriver ? t.driverRating : t.passengerRating, "jobExpireTime", settings().jobExpireTime,
				"invoice", t.invoice, "isInvoice", t.invoice, "rental", t.rental, "airportBooking", t.airportBooking,
				"airportBookingFlightNumber", t.airportBookingFlightNumber, "bonPlanTour", t.bonPlanTour, "isQueued", t.isQueued,
				"queued", t.isQueued, "isSourceChanged", t.sourceChanged, "sourceChanged", t.sourceChanged,
				"isDestinationChanged", t.destinationChanged, "destinationChanged", t.destinationChanged, "isRideLater", t.rideLater,
				"pFirstName", t.pFirstName != null ? t.pFirstName : p != null ? p.firstName : null, "pEmail", t.pEmail != null ? t.pEmail : p != null ? p.email : null,
				"pPhone", t.pPhone != null ? t.pPhone : p != null ? p.phoneNo : null, "reasonId", t.reasonId);
		for (String k : new String[] {"remainingTime", "freeWaitingTime", "packageTimeInMillis", "arrivedAndWaitingTime", "rentalHours",
				"rentalKilometer", "rentalCharges", "rentalAdditionalKilometerCharges", "rentalAdditionalMinuteCharges"}) {
			if (s.has(k)) {
				o.add(k, s.get(k));
			}
		}
		if (d != null) {
			J.put(J.put(J.put(J.put(o, "make", d.make), "modelName", d.modelName), "carColor", d.carColor), "carPlateNo", d.carPlateNo);
		}
		return rates(o, store.carType(t.carTypeId));
	}

	/** Lists: "history", "advance" (passenger's bookings with a time), "operator", "upcoming" (driver). */
	JsonElement history(Api.Req r, String start, String size, String kind) {
		Store.User u = r.user;
		long after = (long) J.toDouble(r.q("afterTime"), 0);
		List<Store.Tour> l = new ArrayList<>();
		for (Store.Tour t : store.tours.values()) {
			boolean mine = u.userId.equals(t.passengerId) || u.userId.equals(t.bookedById);
			boolean take;
			switch (kind) {
				case "advance":
					take = mine && t.pickupTime > 0 && t.activatedAt == 0;
					break;
				case "operator":
					take = u.userId.equals(t.bookedById);
					break;
				case "upcoming":
					take = u.userId.equals(t.driverId) && t.activatedAt == 0 && (t.status.startsWith("rl-") || t.isQueued && DRIVING.contains(t.status));
					break;
				default:
					take = u.is("driver") ? u.userId.equals(t.driverId) && !"assigned".equals(t.status) && !t.status.startsWith("rl-") : mine;
			}
			if (take && t.updatedAt > after) {
				l.add(t);
			}
		}
		l.sort("upcoming".equals(kind) ? Comparator.comparingLong((Store.Tour t) -> t.pickupTime)
				: Comparator.comparingLong((Store.Tour t) -> t.createdAt).reversed());
		List<JsonObject> rows = new ArrayList<>();
		for (Store.Tour t : Api.page(l, start, size)) {
			rows.add(tourJson(t, u));
		}
		return obj("afterTime", String.valueOf(System.currentTimeMillis()), "tourList", arr(rows));
	}

	JsonElement invoice(Api.Req r, String id) {
		Store.Tour t = own(r.user, id);
		if (!t.invoice) {
			throw fail(404, "The invoice of this trip is not ready");
		}
		Store.User other = user(r.user.userId.equals(t.driverId) ? t.passengerId : t.driverId);
		Store.CarType c = store.carType(t.carTypeId);
		Store.User booker = user(t.bookedById);
		JsonObject o = obj("type", "SUCCESS", "tourId", t.tourId, "total", t.total, "baseFare", t.baseFare, "perKmFare", c.perKmFare,
				"perMinuteFare", c.perMinuteFare, "timeFare", t.timeFare, "distanceFare", t.distanceFare, "discount", t.discount,
				"subTotal", t.subTotal, "duration", t.duration, "avgSpeed", t.duration > 0 ? Math.round(t.distance / (t.duration / 3600000.0) * 10) / 10.0 : 0,
				"fine", t.fine, "promoDiscount", t.promoDiscount, "usedCredits", t.usedCredits, "additionalCharges", t.additional,
				"callCenterSurcharge", 0, "isCallCenterBooking", booker != null && !booker.is("passenger"), "status", t.status,
				"firstName", other != null ? other.firstName : t.pFirstName, "lastName", other != null ? other.lastName : t.pLastName,
				"phoneNo", other != null ? other.phoneNo : t.pPhone, "photoUrl", other != null ? other.photoUrl : null,
				"distance", km(t.distance), "charges", money(t.charges), "waitingCharges", t.waitingCharges, "minimumFare", c.minimumFare,
				"carTypeId", t.carTypeId, "sourceAddress", t.sourceAddress, "destinationAddress", t.destinationAddress, "sLatitude", t.sLat,
				"sLongitude", t.sLng, "dLatitude", t.dLat, "dLongitude", t.dLng, "dateTime", t.startAt > 0 ? t.startAt : t.createdAt,
				"userTourId", t.userTourId, "amountCollected", t.amountCollected, "cashToBeCollected", t.amountToCollect,
				"paymentType", t.paymentType, "airportWaitingTime", t.airportBooking && t.startAt > 0 ? t.startAt - t.arrivedAt : 0,
				"airportBookingFlightNumber", t.airportBookingFlightNumber, "airportFees", t.airportFee,
				"pickupFavouriteLocationsModel", Api.favJson(store.favs.get(String.valueOf(t.pickupFavouriteLocationsId))),
				"destinationFavouriteLocationsModel", Api.favJson(store.favs.get(String.valueOf(t.destinationFavouriteLocationsId))),
				"rental", t.rental, "isRideLater", t.rideLater, "rideLaterFare", 0, "isSourceChanged", t.sourceChanged,
				"isDestinationChanged", t.destinationChanged, "returnFare", 0);
		if (t.rental) {
			JsonObject s = statusJson(t);
			for (String k : new String[] {"rentalHours", "rentalKilometer", "rentalCharges", "rentalAdditionalKilometerCharges", "rentalAdditionalMinuteCharges"}) {
				o.add(k, s.get(k));
			}
			J.put(J.put(o, "additionalKilometerCharges", t.distanceFare), "additionalMinuteCharges", t.timeFare);
		}
		return o;
	}

	// ---- driver side ----

	JsonElement duty(Store.User d, boolean on) {
		Store.Tour t = currentTour(d);
		if (!on && t != null && !"assigned".equals(t.status)) {
			throw fail(409, "You cannot go offline during a trip");
		}
		d.onDuty = on;
		if (!on && t != null) {
			refuse(t);
		}
		if (on) {
			for (Store.Tour o : new ArrayList<>(store.tours.values())) {
				if (o.driverId == null && ("rl-new".equals(o.status) || "rl-reassigned".equals(o.status))) {
					offerAdvance(o);
				}
			}
		}
		return ok(on ? "You are now online and can receive jobs" : "You are now offline");
	}

	JsonElement currentJob(Store.User d) {
		Store.Tour t = currentTour(d);
		if (t == null) {
			throw fail(400, "You have no current job");
		}
		return J.put(tourJson(t, d), "type", "SUCCESS");
	}

	/** PUT driver/tours/{action}/{id}.json and driver/rideLater/{accept|cancel}/{id}.json. */
	JsonElement driverAction(Api.Req r, String action, String id) {
		Store.User d = Api.driver(r);
		Store.Tour t = store.tours.get(id);
		if (t == null || !d.userId.equals(t.driverId)) {
			throw fail(404, "Sorry, this job is no longer yours");
		}
		String mileage = r.q("mileage");
		if (mileage != null && !mileage.isEmpty()) {
			d.mileage = mileage;
		}
		long now = System.currentTimeMillis();
		Store.User p = user(t.passengerId);
		switch (action) {
			case "accept":
				need(t, "assigned");
				if (t.isQueued) {
					throw fail(409, "Accept a queued job from your upcoming jobs");
				}
				t.acceptedAt = now;
				touch(t, "accepted");
				pcb(t);
				push(t, d.fullName() + " accepted your booking and will pick you up at " + t.sourceAddress);
				return fareAnswer(t, "You accepted the job");
			case "reject":
				need(t, "assigned");
				refuse(t);
				return ok("You refused the job");
			case "onTheWay":
				need(t, "accepted");
				touch(t, "on the way");
				pcb(t);
				push(t, d.fullName() + " is on the way to you");
				return fareAnswer(t, "You are on the way to the passenger");
			case "waiting":
				need(t, "accepted", "on the way");
				t.arrivedAt = now;
				d.latitude = t.sLat;
				d.longitude = t.sLng;
				touch(t, "arrived & waiting");
				pcb(t);
				push(t, d.fullName() + " has arrived and is waiting for you");
				return fareAnswer(t, "The passenger was told that you are waiting");
			case "start":
				need(t, "accepted", "on the way", "arrived & waiting");
				t.startAt = now;
				if (t.arrivedAt == 0) {
					t.arrivedAt = now;
				}
				d.latitude = t.sLat;
				d.longitude = t.sLng;
				touch(t, "started");
				pcb(t);
				push(t, "Your trip has started");
				return ok("The trip has started");
			case "cancelWithReason":
			case "cancel":
			case "passengerUnavailable":
				if (t.status.startsWith("rl-")) {
					return rideLaterCancel(t);
				}
				String reason = "cancelWithReason".equals(action) ? r.q("reasonId") : "cancel".equals(action) ? "1" : "2";
				return driverCancel(t, d, reason == null ? "1" : reason);
			case "rideLater-accept":
				if (t.isQueued && "assigned".equals(t.status)) {
					t.acceptedAt = now;
					touch(t, "accepted");
					pcb(t);
					push(t, d.fullName() + " accepted your booking and will come after the current trip");
				} else {
					need(t, "rl-assigned", "rl-reassigned");
					touch(t, "rl-accepted");
					push(t, d.fullName() + " accepted your booking for " + new SimpleDateFormat("dd MMM HH:mm", Locale.US).format(t.pickupTime));
				}
				return ok("You accepted the job");
			case "rideLater-cancel":
				return rideLaterCancel(t);
			default:
				throw fail(404, "Unknown action " + action);
		}
	}

	private static void need(Store.Tour t, String... statuses) {
		if (!Arrays.asList(statuses).contains(t.status)) {
			throw fail(409, "Sorry, this trip is " + t.status);
		}
	}

	private JsonElement fareAnswer(Store.Tour t, String message) {
		JsonObject o = rates(ok(message), store.carType(t.carTypeId));
		return J.put(J.put(J.put(J.put(o, "tourId", t.tourId), "charges", money(t.estCharges)), "total", t.estTotal), "distance", km(t.estDistance));
	}

	private JsonElement rideLaterCancel(Store.Tour t) {
		if (!t.isQueued && !t.status.startsWith("rl-")) {
			throw fail(409, "Sorry, this trip is " + t.status);
		}
		refuse(t);
		return ok("The job was given back and will be offered to another driver");
	}

	private JsonElement driverCancel(Store.Tour t, Store.User d, String reason) {
		need(t, "accepted", "on the way", "arrived & waiting", "started");
		Store.User p = user(t.passengerId);
		if ("2".equals(reason) && p != null) {
			t.fine = store.carType(t.carTypeId).cancellationCharges;
			p.credits -= t.fine;
		}
		t.reasonId = reason;
		t.endAt = System.currentTimeMillis();
		touch(t, "2".equals(reason) ? "passenger unavailable" : "cancelled by driver");
		pcb(t);
		if ("1".equals(reason) && t.passengerId != null) {
			server.send(t.passengerId, "CBD");
		}
		push(t, "2".equals(reason) ? "Your driver could not find you, the trip was cancelled" : "Your driver cancelled the trip");
		promoteQueued(d);
		return ok("The trip has been cancelled");
	}

	/** After the driver's trip: the job queued behind it becomes the current job. */
	private void promoteQueued(Store.User d) {
		Store.Tour q = d == null ? null : queuedTour(d);
		if (q == null) {
			return;
		}
		q.isQueued = false;
		q.offerAt = System.currentTimeMillis();
		q.offerDelivered = server.send(d.userId, "NGB," + tourJson(q, d));
		pcb(q);
	}

	/** The uploaded GPS CSV (time,lat,lng per line): {km, minutes}, or null without two fixes. */
	private double[] track(Store.Tour t) {
		byte[] csv = store.files.get("/csv/" + t.tourId + ".csv");
		if (csv == null) {
			return null;
		}
		List<double[]> fixes = new ArrayList<>();
		for (String line : new String(csv, StandardCharsets.UTF_8).split("\\r?\\n")) {
			String[] f = line.split(",");
			if (f.length >= 3 && !Double.isNaN(J.toDouble(f[0], Double.NaN)) && !Double.isNaN(J.toDouble(f[1], Double.NaN))
					&& !Double.isNaN(J.toDouble(f[2], Double.NaN))) {
				fixes.add(new double[] {J.toDouble(f[0], 0), J.toDouble(f[1], 0), J.toDouble(f[2], 0)});
			}
		}
		if (fixes.size() < 2) {
			return null;
		}
		double km = 0;
		for (int i = 1; i < fixes.size(); i++) {
			km += Maps.km(fixes.get(i - 1)[1], fixes.get(i - 1)[2], fixes.get(i)[1], fixes.get(i)[2]);
		}
		double span = fixes.get(fixes.size() - 1)[0] - fixes.get(0)[0];
		return new double[] {km, fixes.get(0)[0] > 1e11 ? span / 60000 : span / 60};
	}

	/** The straight line from the pickup to the destination; none for a tour without one (a rental). */
	private static double straightKm(Store.Tour t) {
		return t.dLat == 0 && t.dLng == 0 ? 0 : Maps.km(t.sLat, t.sLng, t.dLat, t.dLng);
	}

	private void computeFare(Store.Tour t, JsonObject b) {
		Store.CarType c = store.carType(t.carTypeId);
		double[] tr = track(t);
		double km = tr != null ? tr[0] : J.toDouble(str(b, "distance"), straightKm(t));
		double minutes = tr != null ? tr[1] : (System.currentTimeMillis() - t.startAt) / 60000.0;
		t.distance = km;
		t.duration = Math.round(minutes * 60000);
		double fareTotal;
		if (t.rental) {
			double extraKm = Math.max(0, km - t.rentalKilometer), extraMin = Math.max(t.extendedMinutes, minutes - t.rentalHours * 60);
			t.baseFare = t.rentalCharges;
			t.distanceFare = J.round(extraKm * t.rentalAddKm);
			t.timeFare = J.round(extraMin * t.rentalAddMin);
			t.subTotal = fareTotal = t.baseFare + t.distanceFare + t.timeFare;
		} else {
			double waitMinutes = (t.startAt - t.arrivedAt) / 60000.0 - settings().freeWaitingMinutes;
			t.waitingCharges = waitMinutes > 0 ? J.round(waitMinutes * c.perMinuteFare) : 0;
			double[] f = fare(c, km, minutes, t.waitingCharges);
			t.baseFare = c.baseFare;
			t.distanceFare = J.round(f[0]);
			t.timeFare = J.round(f[1]);
			t.subTotal = J.round(f[2]);
			t.additional = J.round(f[3]);
			t.discount = J.round(f[4]);
			fareTotal = f[5];
		}
		if (t.bonDiscount > 0) {
			t.discount += J.round(fareTotal * t.bonDiscount / 100);
			fareTotal -= J.round(fareTotal * t.bonDiscount / 100);
		}
		t.promoDiscount = promoDiscount(t.promoCodeId == null ? null : store.promo(t.promoCodeId), fareTotal);
		t.total = fareTotal + t.airportFee;
		t.charges = Math.max(0, t.total - t.promoDiscount);
	}

	JsonElement end(Api.Req r) {
		Store.User d = Api.driver(r);
		JsonObject b = r.body;
		Store.Tour t = store.tours.get(String.valueOf(str(b, "tourId")));
		if (t == null || !d.userId.equals(t.driverId)) {
			throw fail(404, "Sorry, this trip is not yours");
		}
		if (str(b, "mileage") != null && !str(b, "mileage").isEmpty()) {
			d.mileage = t.endMileage = str(b, "mileage");
		}
		if ("ended".equals(t.status)) {
			return endAnswer(t, 200, "The trip is closed");
		}
		need(t, "started");
		if (t.awaitingCash) {
			if (!bool(b, "cashReceived")) {
				return endAnswer(t, t.usedCredits > 0 ? 400 : 201, "Please collect " + money(t.amountToCollect) + " FCFA in cash");
			}
			double got = b.has("cashCollected") ? num(b, "cashCollected") : num(b, "amountCollected");
			if (got < t.amountToCollect) {
				throw fail(400, "Please collect at least " + money(t.amountToCollect) + " FCFA");
			}
			t.amountCollected = got;
			finish(t, d);
			Store.User p = user(t.passengerId);
			if (got > t.amountToCollect && p != null) {
				server.api.credit(p, got - t.amountToCollect, "Extra Credits", null);
			}
			return endAnswer(t, 200, "Cash collected, the trip is closed");
		}
		computeFare(t, b);
		d.latitude = t.dLat;
		d.longitude = t.dLng;
		Store.User p = user(t.passengerId);
		if (t.paymentType == 0 && p != null) {
			t.usedCredits = Math.min(Math.max(p.credits, 0), t.charges);
			p.credits -= t.usedCredits;
		}
		t.amountToCollect = t.charges - t.usedCredits;
		if (t.amountToCollect <= 0) {
			finish(t, d);
			return endAnswer(t, 200, "The trip is closed, " + money(t.usedCredits) + " FCFA were paid from the passenger's credits");
		}
		t.awaitingCash = true;
		return endAnswer(t, t.paymentType == 0 ? 400 : 201, "Please collect " + money(t.amountToCollect) + " FCFA in cash");
	}

	private JsonObject endAnswer(Store.Tour t, int paymentStatusCode, String message) {
		return J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(J.put(ok(message), "paymentStatusCode", paymentStatusCode),
				"amountCollected", J.round(t.amountToCollect)), "amountToCollect", J.round(t.amountToCollect)), "charges", J.round(t.charges)),
				"total", J.round(t.total)), "promoCodeDiscount", J.round(t.promoDiscount)), "usedCredits", J.round(t.usedCredits)),
				"airportFees", t.airportFee), "invoiceTotal", J.round(t.total)), "remainingPromoDiscount", 0),
				"walletNegative", 0), "cashReceived", t.amountCollected > 0), "cashCollected", J.round(t.amountCollected));
	}

	private void finish(Store.Tour t, Store.User d) {
		t.awaitingCash = false;
		t.invoice = true;
		t.endAt = System.currentTimeMillis();
		touch(t, "ended");
		pcb(t);
		push(t, "Your trip has ended. Amount: " + money(t.charges) + " FCFA. Thank you for riding with us.");
		promoteQueued(d);
	}

	JsonElement changePickupDestination(Api.Req r) {
		Store.User d = Api.driver(r);
		JsonObject b = r.body;
		Store.Tour t = own(d, str(b, "tourId"));
		boolean source = bool(b, "source");
		if (source ? !Set.of("accepted", "on the way", "arrived & waiting").contains(t.status) || t.rental || t.airportBooking
				: !"started".equals(t.status) || t.rental || t.bonPlanTour) {
			throw fail(409, source ? "The pickup location cannot be changed now" : "The destination cannot be changed now");
		}
		Store.Change c = new Store.Change();
		c.id = store.newId();
		c.tourId = t.tourId;
		c.source = source;
		c.lat = num(b, "apiLatitude");
		c.lng = num(b, "apiLongitude");
		c.address = str(b, "apiAddress") != null ? str(b, "apiAddress") : maps.address(c.lat, c.lng);
		c.distance = source ? Maps.km(c.lat, c.lng, t.dLat, t.dLng) : Maps.km(t.sLat, t.sLng, c.lat, c.lng);
		c.charges = fare(store.carType(t.carTypeId), c.distance, maps.seconds(c.distance) / 60.0, 0)[5] + t.airportFee;
		c.expiresAt = System.currentTimeMillis() + 40000;
		store.changes.put(c.id, c);
		return changeJson(c, t);
	}

	private JsonObject changeJson(Store.Change c, Store.Tour t) {
		return obj("type", "SUCCESS", "changePickupDestinationId", c.id, "tourId", t.tourId, "source", c.source,
				"sourceAddress", c.source ? c.address : t.sourceAddress, "destinationAddress", c.source ? t.destinationAddress : c.address,
				"charges", c.charges, "expireTime", Math.max(0, (int) ((c.expiresAt - System.currentTimeMillis()) / 1000)));
	}

	JsonElement answerChange(Api.Req r, String id, String answer) {
		Store.User d = Api.driver(r);
		Store.Change c = store.changes.get(id);
		Store.Tour t = c == null ? null : own(d, c.tourId);
		if (t == null || !"pending".equals(c.state)) {
			throw fail(409, "Sorry, this change request has " + (c == null ? "not been found" : c.state));
		}
		if (!"accept".equalsIgnoreCase(answer)) {
			c.state = "rejected";
			return ok("The change was cancelled");
		}
		c.state = "accepted";
		if (c.source) {
			t.sLat = c.lat;
			t.sLng = c.lng;
			t.sourceAddress = c.address;
			t.sourceChanged = true;
		} else {
			t.dLat = c.lat;
			t.dLng = c.lng;
			t.destinationAddress = c.address;
			t.destinationChanged = true;
		}
		t.estCharges = t.estTotal = c.charges;
		t.estDistance = c.distance;
		t.updatedAt = System.currentTimeMillis();
		pcb(t);
		push(t, (c.source ? "Your pickup location" : "Your destination") + " is now " + c.address);
		return ok(c.source ? "The pickup location has been changed" : "The destination has been changed");
	}

	JsonElement changeRequest(Api.Req r, String tourId) {
		Store.Tour t = own(r.user, tourId);
		Store.Change last = null;
		for (Store.Change c : store.changes.values()) {
			if (c.tourId.equals(t.tourId) && "pending".equals(c.state)) {
				last = c;
			}
		}
		if (last == null) {
			throw fail(404, "There is no change request for this trip");
		}
		return changeJson(last, t);
	}

	JsonElement pickupDestination(Api.Req r, String tourId, boolean source) {
		Store.Tour t = own(r.user, tourId);
		return obj("type", "SUCCESS", "tourId", t.tourId, "source", source, "address", source ? t.sourceAddress : t.destinationAddress,
				"latitude", source ? t.sLat : t.dLat, "longitude", source ? t.sLng : t.dLng);
	}
}
