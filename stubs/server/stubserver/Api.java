/*
 * Maps each request to a handler by HTTP method and path. The constructor fills an ordered route
 * table, and add turns each {} in a path into a group that captures one path segment. handle tries
 * the routes in that order, so the first route whose method and whole path match gives the answer.
 * Before an on route runs, handle looks up the request key in the store's sessions and then in its
 * users, and sets Req.user; open routes run without a user. Handlers read and change the shared
 * in-memory Store (users, sessions, transactions, favourites and notifications) and pass trip work
 * to Trips. A J.Fail thrown by a handler becomes an error answer with its code and message, and a
 * request that no route matches gets 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.J.arr;
import static stubserver.J.bool;
import static stubserver.J.fail;
import static stubserver.J.num;
import static stubserver.J.obj;
import static stubserver.J.ok;
import static stubserver.J.str;

/**
 * Stand-in server (test/launcher only): routes the REST API under /talleren/api/ (paths as in the
 * app's AbstractApiModel) and answers the account, settings, payment, favourite and notification
 * requests; trip requests go to {@link Trips}. A missing or unknown x-api-key answers statusCode 401.
 */
final class Api {

	/** One API request. */
	static final class Req {
		final String method, path, key, appVersion;
		final Map<String, String> query;
		final JsonObject body;
		Store.User user;

		Req(String method, String path, Map<String, String> query, JsonObject body, String key, String appVersion) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.key = key;
			this.appVersion = appVersion;
		}

		String q(String k) {
			String v = query.get(k);
			return v == null || v.isEmpty() || "null".equals(v) ? null : v;
		}
	}

	interface Handler {
		JsonElement handle(Req r, String[] args);
	}

	private static final class Route {
		final String method;
		final Pattern pattern;
		final boolean auth;
		final Handler handler;

		Route(String method, Pattern pattern, boolean auth, Handler handler) {
			this.method = method;
			this.pattern = pattern;
			this.auth = auth;
			this.handler = handler;
		}
	}

	static final String[] BON_PLAN_TYPES = {"", "Events", "Shopping centers", "Restaurants", "Bars", "Lounges", "Hotels", "Pharmacies"};

	private final StubServer server;
	private final Store store;
	private final Trips trips;
	private final List<Route> routes = new ArrayList<>();
	private final Random random = new Random();

	Api(StubServer server) {
		this.server = server;
		this.store = server.store;
		this.trips = server.trips;
		// account and profile
		open("POST", "user/login.json", this::login);
		open("POST", "user/signup.json", (r, a) -> signUp(r, "passenger"));
		open("POST", "driver/signup.json", (r, a) -> signUp(r, "driver"));
		open("POST", "user/forgotPassword.json", this::forgotPassword);
		open("GET", "app/version/{}.json", this::version);
		open("GET", "states/{}.json", (r, a) -> listBy(store.seed.states, "countryId", a[0]));
		open("GET", "cities/{}.json", (r, a) -> listBy(store.seed.cities, "stateId", a[0]));
		on("DELETE", "user/logout.json", this::logout);
		on("POST", "user/changePassword.json", this::changePassword);
		on("PUT", "user/profile.json", this::editProfile);
		on("PUT", "driver/profile.json", this::editDriverProfile);
		on("GET", "user/details.json", (r, a) -> userJson(r.user, null));
		on("PUT", "user/phone.json", this::updatePhone);
		on("PUT", "user/verify.json", this::verify);
		on("POST", "user/verify/resend.json", (r, a) -> {
			sendCode(r.user);
			return ok("A new verification code has been sent to " + r.user.phoneNo);
		});
		on("PUT", "user/card.json", this::saveCard);
		// device and settings
		on("POST", "device/register.json", this::registerDevice);
		on("POST", "user/pushNotification/{}.json", (r, a) -> {
			r.user.notificationStatus = String.valueOf(Boolean.parseBoolean(a[0]));
			return ok("Push notifications turned " + (Boolean.parseBoolean(a[0]) ? "on" : "off"));
		});
		on("PUT", "user/tip.json", (r, a) -> {
			int tip = (int) num(r.body, "tip");
			if (tip < 0 || tip > 100) {
				throw fail(400, "The tip must be between 0 and 100%");
			}
			r.user.tip = String.valueOf(tip);
			return ok("Your default tip is now " + tip + "%");
		});
		on("PUT", "passenger/location.json", this::location);
		on("PUT", "driver/location.json", this::location);
		on("GET", "settings/rideLaterWindow.json", (r, a) -> obj("minBookingTime", store.seed.settings.rideLaterMinMinutes,
				"maxBookingTime", store.seed.settings.rideLaterMaxMinutes));
		on("GET", "fares/carTypes.json", (r, a) -> {
			List<JsonObject> l = new ArrayList<>();
			for (Store.CarType c : store.seed.carTypes) {
				l.add(Trips.rates(new JsonObject(), c));
			}
			return arr(l);
		});
		on("GET", "airport/fee.json", (r, a) -> obj("airportFees", store.seed.airports.isEmpty() ? 0 : store.seed.airports.get(0).fee));
		on("GET", "rental/packages/{}/{}.json", this::rentalPackages);
		on("GET", "rental/packageDetails/{}/{}.json", this::rentalPackageDetails);
		on("POST", "bonplans/{}/{}.json", this::bonPlans);
		on("POST", "geofence/pickup.json", (r, a) -> zone(num(r.body, "sLatitude"), num(r.body, "sLongitude"), null));
		on("POST", "geofence/destination.json", (r, a) -> zone(num(r.body, "sLatitude"), num(r.body, "sLongitude"), r.body));
		// wallet
		on("GET", "wallet/credit.json", (r, a) -> obj("tallerenCredits", r.user.credits, "referralCode", r.user.referralCode,
				"senderBenefit", store.seed.settings.senderBenefit, "receiverBenefit", store.seed.settings.receiverBenefit));
		on("POST", "wallet/evoucher.json", this::voucher);
		on("POST", "promo/validate.json", (r, a) -> {
			Store.Promo p = store.promo(str(r.body, "promoCode"));
			if (p == null) {
				throw fail(400, "This promo code is not valid");
			}
			return obj("type", "SUCCESS", "promoCodeId", p.promoCodeId, "promoCode", p.promoCode, "discount", p.discount, "mode", p.mode);
		});
		on("GET", "wallet/transactionStatus.json", (r, a) -> pending(r.user) == null ? ok("No pending transaction")
				: J.put(J.put(ok("You have a pending transaction"), "statusCode", 201), "transactionId", pending(r.user).transactionId));
		on("POST", "wallet/moov/request.json", (r, a) -> moneyRequest(r.user, "Moov Money", str(r.body, "amount"), str(r.body, "destMsisdn"), "Pending"));
		on("POST", "wallet/mtn/request.json", (r, a) -> moneyRequest(r.user, "MTN", str(r.body, "balance"), str(r.body, "subscriptionId"), "Pending"));
		on("POST", "wallet/moov/confirm.json", this::moovConfirm);
		on("GET", "wallet/mtn/confirm/{}.json", this::mtnConfirm);
		on("GET", "wallet/transactions/{}/{}.json", this::transactions);
		// notifications
		on("GET", "notifications.json", this::notifications);
		on("DELETE", "notifications.json", (r, a) -> {
			store.notes.removeIf(n -> n.userId.equals(r.user.userId) && n.id.equals(r.q("apnsNotificationMessageId")));
			return ok("Notification deleted");
		});
		on("POST", "notifications/resetCount.json", (r, a) -> {
			r.user.badgeCount = 0;
			return ok("Notification count reset");
		});
		on("GET", "notifications/badgeCount.json", (r, a) -> obj("badgeCount", r.user.badgeCount));
		// favourites
		on("POST", "favourites.json", this::saveFavourite);
		on("PUT", "favourites.json", this::saveFavourite);
		on("DELETE", "favourites/{}.json", (r, a) -> {
			Store.Fav f = store.favs.get(a[0]);
			if (f == null || !f.userId.equals(r.user.userId)) {
				throw fail(404, "Location not found");
			}
			store.favs.remove(a[0]);
			return ok("Location removed from your favourites");
		});
		on("GET", "favourites/{}/{}.json", this::favourites);
		// driver shift
		on("PUT", "driver/duty/{}.json", (r, a) -> trips.duty(driver(r), Boolean.parseBoolean(a[0])));
		on("PUT", "driver/arrived.json", (r, a) -> mileage(driver(r), r.body, "Arrival recorded"));
		on("PUT", "driver/jobOptionEvent.json", (r, a) -> {
			driver(r).lastEvent = str(r.body, "eventId");
			return mileage(r.user, r.body, "Event recorded");
		});
		on("GET", "driver/mileage.json", (r, a) -> obj("mileage", driver(r).mileage));
		on("PUT", "driver/mileage.json", (r, a) -> mileage(driver(r), r.body, "Mileage saved"));
		on("POST", "driver/reportAndLogout.json", (r, a) -> {
			store.reports.add(obj("userId", r.user.userId, "reportId", str(r.body, "reportId"), "reportText", str(r.body, "reportText")));
			endSession(r);
			return ok("Your report was sent. You have been logged out.");
		});
		// trips
		on("GET", "cars/nearby.json", (r, a) -> trips.nearby(r));
		on("GET", "cars/nearbyRental.json", (r, a) -> trips.nearby(r));
		on("POST", "fares/estimate.json", (r, a) -> trips.estimate(r));
		on("POST", "tours/book.json", (r, a) -> trips.book(r));
		on("GET", "tours/requestStatus.json", (r, a) -> trips.requestStatus(r));
		on("GET", "tours/current/driverLocation.json", (r, a) -> trips.driverLocation(r));
		on("PUT", "tours/expire/{}.json", (r, a) -> trips.expire(r, a[0]));
		on("GET", "tours/cancellationCharges.json", (r, a) -> trips.cancellationCharges(r, null));
		on("GET", "airport/cancellationCharges/{}.json", (r, a) -> trips.cancellationCharges(r, a[0]));
		on("GET", "rental/cancellationCharges/{}.json", (r, a) -> trips.cancellationCharges(r, a[0]));
		on("PUT", "tours/cancelByPassenger/{}.json", (r, a) -> trips.cancelByPassenger(r, a[0]));
		on("POST", "ratings/byPassenger.json", (r, a) -> trips.rate(r, true));
		on("POST", "ratings/byDriver.json", (r, a) -> trips.rate(r, false));
		on("GET", "tours/history/{}/{}.json", (r, a) -> trips.history(r, a[0], a[1], "history"));
		on("GET", "tours/advance/{}/{}.json", (r, a) -> trips.history(r, a[0], a[1], "advance"));
		on("GET", "operator/history/{}/{}/{}.json", (r, a) -> trips.history(r, a[1], a[2], "operator"));
		on("GET", "driver/upcomingJobs/{}/{}.json", (r, a) -> trips.history(r, a[0], a[1], driver(r) != null ? "upcoming" : ""));
		on("GET", "tours/invoice/{}.json", (r, a) -> trips.invoice(r, a[0]));
		on("GET", "tours/changeRequest/{}.json", (r, a) -> trips.changeRequest(r, a[0]));
		on("GET", "tours/pickupDestination/{}/{}.json", (r, a) -> trips.pickupDestination(r, a[0], Boolean.parseBoolean(a[1])));
		on("POST", "rental/extend.json", (r, a) -> trips.extendRental(r));
		on("GET", "driver/currentJob.json", (r, a) -> trips.currentJob(driver(r)));
		on("PUT", "driver/tours/{}/{}.json", (r, a) -> trips.driverAction(r, a[0], a[1]));
		on("PUT", "driver/rideLater/{}/{}.json", (r, a) -> trips.driverAction(r, "rideLater-" + a[0], a[1]));
		on("POST", "driver/tours/end.json", (r, a) -> trips.end(r));
		on("PUT", "driver/tours/changePickupDestination.json", (r, a) -> trips.changePickupDestination(r));
		on("GET", "driver/tours/changePickupDestination/{}/{}.json", (r, a) -> trips.answerChange(r, a[0], a[1]));
	}

	private void on(String method, String path, Handler h) {
		add(method, path, true, h);
	}

	private void open(String method, String path, Handler h) {
		add(method, path, false, h);
	}

	private void add(String method, String path, boolean auth, Handler h) {
		String regex = Pattern.quote(path).replace("{}", "\\E([^/]*)\\Q");
		routes.add(new Route(method, Pattern.compile(regex), auth, h));
	}

	JsonElement handle(Req r) {
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(r.path);
			if (!route.method.equals(r.method) || !m.matches()) {
				continue;
			}
			if (route.auth) {
				String uid = r.key == null ? null : store.sessions.get(r.key);
				r.user = uid == null ? null : store.users.get(uid);
				if (r.user == null) {
					return J.err(401, "Your session has expired. Please log in again.");
				}
			}
			String[] args = new String[m.groupCount()];
			for (int i = 0; i < args.length; i++) {
				args[i] = m.group(i + 1);
			}
			try {
				return route.handler.handle(r, args);
			} catch (J.Fail f) {
				return J.err(f.code, f.getMessage());
			}
		}
		return J.err(404, "Unknown request " + r.method + " " + r.path);
	}

	static Store.User driver(Req r) {
		if (!r.user.is("driver")) {
			throw fail(403, "Only a driver can do this");
		}
		return r.user;
	}

	// ---- account ----

	JsonObject userJson(Store.User u, String key) {
		JsonObject o = obj("apiSessionKey", key, "userRole", u.userRole, "userId", u.userId, "firstName", u.firstName,
				"lastName", u.lastName, "fullName", u.fullName(), "email", u.email, "phoneNo", u.phoneNo, "phoneNoCode", u.phoneNoCode,
				"badgeCount", u.badgeCount, "notificationStatus", u.notificationStatus, "tip", u.tip, "creditCardDetails", u.card,
				"onDuty", u.onDuty, "verified", u.verified, "status", trips.openRequest(u) != null ? "inprogress" : null,
				"photoUrl", u.photoUrl, "referralCode", u.referralCode, "driverBankDetails", u.bankDetails,
				"carModel", u.carTypeId == null ? null : obj("carTpeId", u.carTypeId, "make", u.make, "modelName", u.modelName,
						"carColor", u.carColor, "carPlateNo", u.carPlateNo));
		for (String k : new String[] {"mailAddressLineOne", "mailAddressLineTwo", "mailCityId", "mailCountryId",
				"billAddressLineOne", "billAddressLineTwo", "billCityId", "billCountryId"}) {
			o.addProperty(k, k.endsWith("Id") ? "1" : "");
		}
		return o;
	}

	private JsonElement login(Req r, String[] a) {
		String email = str(r.body, "email") == null ? "" : str(r.body, "email").trim();
		String password = str(r.body, "password");
		Store.User u = store.userByEmail(email);
		if (u == null || password == null || !(password.equals(u.password) || password.equals(u.tempPassword))) {
			throw fail(400, "Invalid email or password");
		}
		if (password.equals(u.tempPassword)) {
			u.password = u.tempPassword;
		}
		u.tempPassword = null;
		if (Boolean.FALSE.equals(u.verified) && u.verificationCode == null) {
			sendCode(u);
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		store.sessions.put(key, u.userId);
		return userJson(u, key);
	}

	private JsonElement signUp(Req r, String role) {
		String email = str(r.body, "email");
		if (email == null || str(r.body, "password") == null || str(r.body, "firstName") == null) {
			throw fail(400, "Email, password and first name are required");
		}
		if (store.userByEmail(email.trim()) != null) {
			throw fail(400, "An account with this email already exists");
		}
		Store.User u = new Store.User();
		u.userId = store.newId();
		u.userRole = role;
		u.email = email.trim();
		u.password = str(r.body, "password");
		u.firstName = str(r.body, "firstName");
		u.lastName = str(r.body, "lastName");
		u.phoneNoCode = str(r.body, "phoneNoCode");
		u.phoneNo = str(r.body, "phoneNo");
		u.referralCode = "REF" + u.userId;
		u.verified = false;
		Store.User referrer = null;
		for (Store.User o : store.users.values()) {
			if (o.referralCode != null && o.referralCode.equalsIgnoreCase(str(r.body, "referralCode"))) {
				referrer = o;
			}
		}
		store.users.put(u.userId, u);
		if (referrer != null) {
			credit(referrer, store.seed.settings.senderBenefit, "Referred", u);
			credit(u, store.seed.settings.receiverBenefit, "Joining", referrer);
		}
		sendCode(u);
		String key = UUID.randomUUID().toString().replace("-", "");
		store.sessions.put(key, u.userId);
		return userJson(u, key);
	}

	private JsonElement forgotPassword(Req r, String[] a) {
		Store.User u = store.userByEmail(str(r.body, "email") == null ? "" : str(r.body, "email").trim());
		if (u == null) {
			throw fail(400, "No account was found for this email");
		}
		u.tempPassword = "T" + (100000 + random.nextInt(900000));
		server.mail(u.email, u.tempPassword);
		return ok("A temporary password has been sent to " + u.email);
	}

	/** Answers from the version the app sends (x-api-version) against the seed thresholds. */
	private JsonElement version(Req r, String[] a) {
		Store.AppVersion v = store.seed.appVersions.get(a[0]);
		String have = r.appVersion != null ? r.appVersion : r.q("appVersion");
		if (v == null || have == null) {
			return obj("resultCode", "NO_NEW_RELEASE", "message", "");
		}
		if (compare(have, v.minimum) < 0) {
			return obj("resultCode", "MANDATORY_RELEASE", "message", "Version " + v.latest + " is required. Please update the app.");
		}
		if (compare(have, v.latest) < 0) {
			return obj("resultCode", "OPTIONAL_RELEASE_AVAILABLE", "message", "Version " + v.latest + " is available.");
		}
		return obj("resultCode", "NO_NEW_RELEASE", "message", "");
	}

	static int compare(String x, String y) {
		String[] a = x.trim().split("\\."), b = y.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Double.compare(i < a.length ? J.toDouble(a[i].replaceAll("\\D", ""), 0) : 0, i < b.length ? J.toDouble(b[i].replaceAll("\\D", ""), 0) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private JsonElement listBy(List<JsonObject> list, String key, String value) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject o : list) {
			if (value.equals(str(o, key))) {
				l.add(o);
			}
		}
		return arr(l);
	}

	private JsonElement logout(Req r, String[] a) {
		if (r.user.is("driver")) {
			Store.Tour t = trips.currentTour(r.user);
			if (t != null && !"assigned".equals(t.status)) {
				throw fail(409, "You cannot sign out during a trip");
			}
			if (r.q("mileage") != null) {
				r.user.mileage = r.q("mileage");
			}
		}
		endSession(r);
		return ok("Logout successful");
	}

	/** Ends the request's session; a driver goes off duty (unless a trip is under way). */
	private void endSession(Req r) {
		store.sessions.remove(r.key);
		if (r.user.is("driver")) {
			try {
				trips.duty(r.user, false);
			} catch (J.Fail inTrip) {
				// the trip goes on; the driver stays on duty until it ends
			}
		}
		server.closeSession(r.key);
	}

	private JsonElement changePassword(Req r, String[] a) {
		String old = str(r.body, "oldPassword"), pw = str(r.body, "newPassword");
		if (old == null || !old.equals(r.user.password)) {
			throw fail(400, "Your old password is not correct");
		}
		if (pw == null || pw.length() < 6) {
			throw fail(400, "The new password must have at least 6 characters");
		}
		r.user.password = pw;
		return ok("Your password has been changed");
	}

	private JsonElement editProfile(Req r, String[] a) {
		Store.User u = r.user;
		if (str(r.body, "firstName") != null) {
			u.firstName = str(r.body, "firstName");
		}
		if (str(r.body, "lastName") != null) {
			u.lastName = str(r.body, "lastName");
		}
		return phone(u, str(r.body, "phoneNo"), str(r.body, "phoneNoCode"), "Your profile has been updated");
	}

	private JsonElement phone(Store.User u, String phoneNo, String code, String message) {
		if (phoneNo != null && !phoneNo.equals(u.phoneNo)) {
			if (phoneNo.replaceAll("\\D", "").length() < 7) {
				throw fail(400, "This phone number is not valid");
			}
			u.phoneNo = phoneNo;
			u.phoneNoCode = code != null ? code : u.phoneNoCode;
			u.verified = false;
			sendCode(u);
			return ok(message + ". Please verify your new phone number.");
		}
		return ok(message);
	}

	private JsonElement updatePhone(Req r, String[] a) {
		String phone = r.q("phoneNo");
		if (phone == null) {
			throw fail(400, "Please enter a phone number");
		}
		phone = phone.startsWith(" ") ? "+" + phone.trim() : phone.trim();
		JsonElement answer = phone(r.user, phone, r.q("phoneNoCode"), "Your phone number has been updated");
		if (!Boolean.FALSE.equals(r.user.verified)) {
			sendCode(r.user);
		}
		return answer;
	}

	private void sendCode(Store.User u) {
		u.verificationCode = String.valueOf(1000 + random.nextInt(9000));
		StubServer.log("SMS to " + u.phoneNo + " (" + u.email + "): your verification code is " + u.verificationCode);
	}

	private JsonElement verify(Req r, String[] a) {
		String code = r.q("verificationCode");
		if (code == null || !code.trim().equals(r.user.verificationCode)) {
			throw fail(400, "The verification code is not correct");
		}
		r.user.verified = true;
		r.user.verificationCode = null;
		return ok("Your phone number has been verified");
	}

	private JsonElement editDriverProfile(Req r, String[] a) {
		Store.User u = driver(r);
		if (str(r.body, "firstName") != null) {
			u.firstName = str(r.body, "firstName");
		}
		if (str(r.body, "lastName") != null) {
			u.lastName = str(r.body, "lastName");
		}
		if (str(r.body, "photoUrl") != null) {
			u.photoUrl = str(r.body, "photoUrl");
		}
		if (r.body.has("driverBankDetails") && r.body.get("driverBankDetails").isJsonObject()) {
			u.bankDetails = r.body.getAsJsonObject("driverBankDetails");
		}
		return ok("Your profile has been updated");
	}

	private JsonElement saveCard(Req r, String[] a) {
		String number = str(r.body, "cardNumber");
		if (number == null || number.replaceAll("\\D", "").length() < 12) {
			throw fail(400, "This card number is not valid");
		}
		String digits = number.replaceAll("\\D", "");
		r.user.card = obj("cardNumber", "XXXX XXXX XXXX " + digits.substring(digits.length() - 4),
				"validTillMonth", str(r.body, "validTillMonth"), "validTillYear", str(r.body, "validTillYear"));
		return ok("Your card has been saved");
	}

	private JsonElement registerDevice(Req r, String[] a) {
		String token = str(r.body, "deviceToken");
		if (token != null && !token.isEmpty()) {
			for (Store.User u : store.users.values()) {
				u.deviceTokens.remove(token);
			}
			r.user.deviceTokens.add(token);
		}
		store.devices.removeIf(d -> str(d, "deviceUid") != null && str(d, "deviceUid").equals(str(r.body, "deviceUid")));
		JsonObject d = r.body.deepCopy();
		d.addProperty("userId", r.user.userId);
		store.devices.add(d);
		return ok("Device registered");
	}

	private JsonElement location(Req r, String[] a) {
		r.user.latitude = num(r.body, "latitude");
		r.user.longitude = num(r.body, "longitude");
		return ok("Location updated");
	}

	private JsonElement mileage(Store.User u, JsonObject body, String message) {
		String m = str(body, "mileage");
		if (m != null && !m.isEmpty()) {
			u.mileage = m;
		}
		return ok(message);
	}

	private JsonElement zone(double lat, double lng, JsonObject dest) {
		Store.Settings s = store.seed.settings;
		if (Maps.km(lat, lng, s.serviceLat, s.serviceLng) > s.serviceRadiusKm) {
			throw fail(400, "Sorry, we do not serve this pickup location yet");
		}
		if (dest != null) {
			double dLat = num(dest, "dLatitude"), dLng = num(dest, "dLongitude");
			if (Maps.km(dLat, dLng, s.serviceLat, s.serviceLng) > s.serviceRadiusKm) {
				throw fail(400, "Sorry, we do not serve this destination yet");
			}
			if (Maps.km(lat, lng, dLat, dLng) < 0.05) {
				throw fail(400, "The destination must differ from the pickup location");
			}
		}
		return ok("We serve this location");
	}

	// ---- rental packages and bons plans ----

	/** Packages; the key rentalHours carries minutes, as the app reads it (DateUtils.calculateRentalDuration). */
	private JsonElement rentalPackages(Req r, String[] a) {
		List<JsonObject> l = new ArrayList<>();
		for (Store.RentalPackage p : page(store.seed.rentalPackages, a[0], a[1])) {
			l.add(obj("rentalFareId", p.rentalFareId, "rentalHours", String.valueOf(p.rentalHours * 60), "rentalKilometer", String.valueOf(p.rentalKilometer)));
		}
		return obj("rentalFareLists", arr(l));
	}

	private JsonElement rentalPackageDetails(Req r, String[] a) {
		Store.RentalPackage p = store.rentalPackage(a[0]);
		double[] rate = p == null ? null : p.rates.get(a[1]);
		if (rate == null) {
			throw fail(404, "This rental package is not offered for this car");
		}
		return obj("rentalFareDetails", obj("rentalFareId", p.rentalFareId, "rentalHours", String.valueOf(p.rentalHours * 60),
				"rentalKilometer", String.valueOf(p.rentalKilometer), "rentalFareBreakdownId", p.rentalFareId + "-" + a[1], "carTypeId", a[1],
				"rentalCharges", String.valueOf(J.round(rate[0])), "rentalAdditionalKilometerCharges", String.valueOf(J.round(rate[1])),
				"rentalAdditionalMinuteCharges", String.valueOf(J.round(rate[2]))));
	}

	static <T> List<T> page(List<T> all, String start, String size) {
		int from = (int) Math.max(0, J.toDouble(start, 0)), n = (int) Math.max(1, J.toDouble(size, 10));
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
	}

	private static final long OPEN_AM = 8 * 3600000L, CLOSE_AM = 12 * 3600000L, OPEN_PM = 14 * 3600000L, CLOSE_PM = 22 * 3600000L;

	private JsonElement bonPlans(Req r, String[] a) {
		String type = str(r.body, "bonPlanTypeId"), name = str(r.body, "bonPlanName");
		double lat = num(r.body, "latitude"), lng = num(r.body, "longitude");
		List<Store.BonPlan> found = new ArrayList<>();
		for (Store.BonPlan b : store.seed.bonPlans) {
			if ((type == null || type.isEmpty() || type.equals(String.valueOf(b.bonPlanTypeId)))
					&& (name == null || b.bonPlanName.toLowerCase().contains(name.toLowerCase().trim()))) {
				found.add(b);
			}
		}
		found.sort((x, y) -> Double.compare(Maps.km(lat, lng, x.latitude, x.longitude), Maps.km(lat, lng, y.latitude, y.longitude)));
		Calendar now = Calendar.getInstance();
		long ms = ((now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)) * 60 + now.get(Calendar.SECOND)) * 1000;
		boolean open = (ms >= OPEN_AM && ms < CLOSE_AM) || (ms >= OPEN_PM && ms < CLOSE_PM);
		List<JsonObject> l = new ArrayList<>();
		for (Store.BonPlan b : page(found, a[0], a[1])) {
			JsonArray days = new JsonArray();
			for (int d = 0; d < 7; d++) {
				days.add(obj("day", d, "openingMorningHours", OPEN_AM, "closingMorningHours", CLOSE_AM, "openingEveningHours", OPEN_PM,
						"closingEveningHours", CLOSE_PM));
			}
			String pic = "/images/bonplans/" + b.bonPlanId;
			l.add(obj("bonPlanId", b.bonPlanId, "bonPlanName", b.bonPlanName, "bonPlanTypeId", b.bonPlanTypeId,
					"typeName", BON_PLAN_TYPES[Math.min(b.bonPlanTypeId, BON_PLAN_TYPES.length - 1)], "address", b.address,
					"neighbourHood", b.neighbourHood, "latitude", b.latitude, "longitude", b.longitude,
					"distance", Math.round(Maps.km(lat, lng, b.latitude, b.longitude) * 100) / 100.0, "currentStatus", open ? 1 : 0,
					"bonDiscount", b.bonDiscount, "description", b.description, "website", b.website, "phoneNo", b.phoneNo,
					"phoneNoCode", b.phoneNoCode, "ranking", b.ranking, "profilePic", pic + "-0.png", "picOne", pic + "-1.png",
					"picTwo", pic + "-2.png", "picThree", pic + "-3.png", "picFour", pic + "-4.png", "picFive", pic + "-5.png",
					"dateType", 1, "bonPlansDateList", days));
		}
		return obj("bonPlansList", arr(l));
	}

	// ---- wallet ----

	/** Adds to a wallet, records the transaction and tells the user by push. */
	Store.Txn credit(Store.User u, double amount, String paymentType, Store.User other) {
		u.credits += amount;
		Store.Txn t = txn(u, amount, paymentType, "Successful");
		if (other != null) {
			t.email = other.email;
			t.fullName = other.fullName();
		}
		server.push(u, String.format(Locale.US, "%d FCFA were added to your account, your current credits are %d FCFA.",
				J.round(amount), J.round(u.credits)), null);
		return t;
	}

	private Store.Txn txn(Store.User u, double amount, String paymentType, String status) {
		Store.Txn t = new Store.Txn();
		t.transactionId = store.newId();
		t.orderId = "ORD" + t.transactionId;
		t.userId = u.userId;
		t.amount = String.valueOf(J.round(amount));
		t.status = status;
		t.paymentType = paymentType;
		t.email = u.email;
		t.fullName = u.fullName();
		t.createdAt = System.currentTimeMillis();
		store.txns.add(t);
		return t;
	}

	private Store.Txn pending(Store.User u) {
		for (Store.Txn t : store.txns) {
			if (t.userId.equals(u.userId) && "Pending".equals(t.status)) {
				return t;
			}
		}
		return null;
	}

	private JsonElement moneyRequest(Store.User u, String type, String amount, String phone, String status) {
		double value = J.toDouble(amount, 0);
		if (value <= 0) {
			throw fail(400, "Please choose an amount");
		}
		if (phone == null || phone.replaceAll("\\D", "").length() < 7) {
			throw fail(400, "This phone number is not valid");
		}
		if (pending(u) != null) {
			throw fail(409, "You already have a pending transaction");
		}
		txn(u, value, type, status);
		return ok("Your " + type + " payment request of " + J.round(value) + " FCFA was sent to " + phone
				+ ". Approve it on your phone, then confirm it in your transaction history.");
	}

	private Store.Txn ownTxn(Store.User u, String id) {
		for (Store.Txn t : store.txns) {
			if (t.transactionId.equals(id) && t.userId.equals(u.userId)) {
				return t;
			}
		}
		throw fail(404, "Transaction not found");
	}

	private JsonElement moovConfirm(Req r, String[] a) {
		Store.Txn t = ownTxn(r.user, str(r.body, "transactionId"));
		if (!"Pending".equals(t.status)) {
			throw fail(409, "This transaction is already " + t.status);
		}
		t.status = "success";
		r.user.credits += J.toDouble(t.amount, 0);
		server.push(r.user, "Your Moov Money payment of " + t.amount + " FCFA was received, your current credits are "
				+ J.round(r.user.credits) + " FCFA.", null);
		return ok("Payment confirmed. " + t.amount + " FCFA were added to your credits.");
	}

	private JsonElement mtnConfirm(Req r, String[] a) {
		Store.Txn t = ownTxn(r.user, a[0]);
		if ("Pending".equals(t.status)) {
			t.status = "Successful";
			r.user.credits += J.toDouble(t.amount, 0);
			server.push(r.user, "Your MTN payment of " + t.amount + " FCFA was received, your current credits are "
					+ J.round(r.user.credits) + " FCFA.", null);
		}
		return obj("type", "SUCCESS", "status", "Successfully processed transaction", "messages", arr(List.of(J.p("Successfully processed transaction"))));
	}

	private JsonElement transactions(Req r, String[] a) {
		List<Store.Txn> mine = new ArrayList<>();
		for (int i = store.txns.size() - 1; i >= 0; i--) {
			if (store.txns.get(i).userId.equals(r.user.userId)) {
				mine.add(store.txns.get(i));
			}
		}
		List<JsonObject> l = new ArrayList<>();
		for (Store.Txn t : page(mine, a[0], a[1])) {
			l.add(obj("transactionId", t.transactionId, "orderId", t.orderId, "amount", t.amount, "createdAt", String.valueOf(t.createdAt),
					"status", t.status, "paymentType", t.paymentType, "email", t.email, "fullName", t.fullName));
		}
		return arr(l);
	}

	private JsonElement voucher(Req r, String[] a) {
		String code = str(r.body, "voucher"), pin = str(r.body, "voucherPin");
		for (Store.Voucher v : store.seed.vouchers) {
			if (v.voucher.equalsIgnoreCase(code == null ? "" : code.trim()) && v.voucherPin.equals(pin)) {
				if (v.used) {
					throw fail(409, "This voucher has already been used");
				}
				v.used = true;
				credit(r.user, v.value, "eVoucher", null);
				return J.put(J.put(ok("Your voucher of " + v.value + " FCFA has been added to your credits"), "voucherValue", v.value),
						"userTotalCredits", J.round(r.user.credits));
			}
		}
		throw fail(400, "This voucher number or PIN is not valid");
	}

	// ---- notifications and favourites ----

	private JsonElement notifications(Req r, String[] a) {
		long after = (long) J.toDouble(r.q("afterTime"), 0);
		List<JsonObject> l = new ArrayList<>();
		for (int i = store.notes.size() - 1; i >= 0; i--) {
			Store.Note n = store.notes.get(i);
			if (n.userId.equals(r.user.userId) && n.createdAt > after) {
				l.add(obj("message", n.message, "createdAt", n.createdAt, "apnsNotificationMessageId", n.id));
			}
		}
		return obj("badgeCount", r.user.badgeCount, "notificationMap", arr(l), "totalPages", 1);
	}

	private JsonElement saveFavourite(Req r, String[] a) {
		Store.Fav f;
		String id = str(r.body, "favouriteLocationsId");
		if ("PUT".equals(r.method)) {
			f = store.favs.get(id == null ? "" : id);
			if (f == null || !f.userId.equals(r.user.userId)) {
				throw fail(404, "Location not found");
			}
		} else {
			f = new Store.Fav();
			f.favouriteLocationsId = store.newId();
			f.userId = r.user.userId;
		}
		f.favouriteNickname = str(r.body, "favouriteNickname") != null ? str(r.body, "favouriteNickname") : f.favouriteNickname;
		f.favouriteAddress = str(r.body, "favouriteAddress") != null ? str(r.body, "favouriteAddress") : f.favouriteAddress;
		f.favouritePlaceId = str(r.body, "favouritePlaceId");
		if (r.body.has("favouriteLatitude")) {
			f.favouriteLatitude = num(r.body, "favouriteLatitude");
			f.favouriteLongitude = num(r.body, "favouriteLongitude");
		}
		Store.Tour t = str(r.body, "tourId") == null ? null : store.tours.get(str(r.body, "tourId"));
		if (t != null) {
			boolean source = bool(r.body, "source");
			f.favouriteAddress = source ? t.sourceAddress : t.destinationAddress;
			f.favouriteLatitude = source ? t.sLat : t.dLat;
			f.favouriteLongitude = source ? t.sLng : t.dLng;
			if (source) {
				t.pickupFavouriteLocationsId = f.favouriteLocationsId;
			} else {
				t.destinationFavouriteLocationsId = f.favouriteLocationsId;
			}
		}
		if (f.favouriteNickname == null || f.favouriteNickname.trim().isEmpty() || f.favouriteAddress == null) {
			throw fail(400, "Please give the location a name");
		}
		store.favs.put(f.favouriteLocationsId, f);
		return J.put(ok(f.favouriteNickname + " saved to your favourite locations"), "favouriteLocationsId", f.favouriteLocationsId);
	}

	static JsonObject favJson(Store.Fav f) {
		return f == null ? null : obj("favouriteLocationsId", f.favouriteLocationsId, "favouriteNickname", f.favouriteNickname,
				"favouriteAddress", f.favouriteAddress, "favouriteLatitude", f.favouriteLatitude, "favouriteLongitude", f.favouriteLongitude,
				"favouritePlaceId", f.favouritePlaceId);
	}

	private JsonElement favourites(Req r, String[] a) {
		String text = r.q("searchText") == null ? "" : r.q("searchText").replace('+', ' ').trim().toLowerCase();
		List<Store.Fav> mine = new ArrayList<>();
		for (Store.Fav f : store.favs.values()) {
			if (f.userId.equals(r.user.userId) && (f.favouriteNickname.toLowerCase().contains(text) || f.favouriteAddress.toLowerCase().contains(text))) {
				mine.add(f);
			}
		}
		List<JsonObject> l = new ArrayList<>();
		for (Store.Fav f : page(mine, a[0], a[1])) {
			l.add(favJson(f));
		}
		return arr(l);
	}
}
