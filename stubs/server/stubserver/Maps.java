/*
 * Answers Google's Maps web-service requests from the seed place list alone and never checks an
 * API key. Google uses roads, traffic and its own map data, but here distances are great-circle
 * and times follow from them at one fixed speed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.J.arr;
import static stubserver.J.obj;

/**
 * Stand-in for the Google web services the app calls over HTTP (/maps/api/...): directions,
 * distance matrix, geocoding and places autocomplete/details, with Google's documented JSON shapes.
 * Distances are great-circle, times come from them at the seed speed, routes are straight lines,
 * and addresses come from the seed place list.
 */
final class Maps {

	private final Store store;

	Maps(Store store) {
		this.store = store;
	}

	/** Great-circle distance in kilometres. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Driving time in seconds for a distance, at the seed speed. */
	long seconds(double km) {
		return Math.round(km / store.seed.settings.speedKmh * 3600);
	}

	/** Google's encoded polyline of the given points (lat, lng pairs). */
	static String encode(double... latLng) {
		StringBuilder sb = new StringBuilder();
		long prevLat = 0, prevLng = 0;
		for (int i = 0; i + 1 < latLng.length; i += 2) {
			long lat = Math.round(latLng[i] * 1e5), lng = Math.round(latLng[i + 1] * 1e5);
			encodeValue(lat - prevLat, sb);
			encodeValue(lng - prevLng, sb);
			prevLat = lat;
			prevLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	Store.Place nearest(double lat, double lng) {
		Store.Place best = null;
		for (Store.Place p : store.seed.places) {
			if (best == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng)) {
				best = p;
			}
		}
		return best;
	}

	String address(double lat, double lng) {
		Store.Place p = nearest(lat, lng);
		return p == null ? lat + "," + lng : p.address;
	}

	private Store.Place byId(String id) {
		for (Store.Place p : store.seed.places) {
			if (p.placeId.equals(id)) {
				return p;
			}
		}
		return null;
	}

	private List<Store.Place> matching(String text) {
		List<Store.Place> found = new ArrayList<>();
		String t = text == null ? "" : text.trim().toLowerCase();
		for (Store.Place p : store.seed.places) {
			if (!t.isEmpty() && (p.name.toLowerCase().contains(t) || p.address.toLowerCase().contains(t))) {
				found.add(p);
			}
		}
		return found;
	}

	/** "lat,lng" (or a place name) to a point; null when it names nothing known. */
	private double[] point(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.split(",");
		if (parts.length == 2) {
			double lat = J.toDouble(parts[0], Double.NaN), lng = J.toDouble(parts[1], Double.NaN);
			if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
				return new double[] {lat, lng};
			}
		}
		List<Store.Place> m = matching(s);
		return m.isEmpty() ? null : new double[] {m.get(0).lat, m.get(0).lng};
	}

	private static JsonObject latLng(double lat, double lng) {
		return obj("lat", lat, "lng", lng);
	}

	/**
	 * Durations are always written in whole minutes with at least 1, such as "1 mins" or "95
	 * mins", whereas Google writes "1 min" and adds hours, as in "1 hour 35 mins".
	 */
	private static JsonObject textValue(double km, long seconds, boolean distance) {
		return distance ? obj("text", String.format(java.util.Locale.US, "%.1f km", km), "value", Math.round(km * 1000))
				: obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
	}

	private JsonObject result(Store.Place p) {
		JsonArray types = new JsonArray();
		types.add("point_of_interest");
		return obj("place_id", p.placeId, "name", p.name, "formatted_address", p.address,
				"geometry", obj("location", latLng(p.lat, p.lng), "location_type", "APPROXIMATE"), "types", types);
	}

	/** Answers a /maps/api/... request; path is what follows /maps/api/. */
	JsonObject handle(String path, Map<String, String> q) {
		switch (path) {
			case "directions/json":
				return directions(point(q.get("origin")), point(q.get("destination")));
			case "distancematrix/json":
				return matrix(q.get("origins"), q.get("destinations"));
			case "geocode/json":
				return geocode(q);
			case "place/autocomplete/json": {
				List<JsonObject> predictions = new ArrayList<>();
				for (Store.Place p : matching(spaces(q.get("input")))) {
					predictions.add(obj("description", p.address.startsWith(p.name) ? p.address : p.name + ", " + p.address, "place_id", p.placeId,
							"structured_formatting", obj("main_text", p.name, "secondary_text", p.address)));
				}
				return obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", arr(predictions));
			}
			case "place/details/json": {
				Store.Place p = byId(q.get("place_id"));
				return p == null ? obj("status", "NOT_FOUND") : obj("status", "OK", "result", result(p));
			}
			default:
				return obj("status", "INVALID_REQUEST", "error_message", "Unknown service " + path);
		}
	}

	private static String spaces(String s) {
		return s == null ? null : s.replace('+', ' ');
	}

	/**
	 * There is always one route with one leg and a single straight step from origin to
	 * destination, unlike Google's road route with a step per manoeuvre. When both points are
	 * unknown the answer is INVALID_REQUEST, where Google answers NOT_FOUND.
	 */
	private JsonObject directions(double[] from, double[] to) {
		if (from == null || to == null) {
			return obj("status", from == null && to == null ? "INVALID_REQUEST" : "NOT_FOUND", "routes", new JsonArray());
		}
		double km = km(from[0], from[1], to[0], to[1]);
		long s = seconds(km);
		String line = encode(from[0], from[1], to[0], to[1]);
		JsonObject step = obj("distance", textValue(km, s, true), "duration", textValue(km, s, false),
				"start_location", latLng(from[0], from[1]), "end_location", latLng(to[0], to[1]),
				"polyline", obj("points", line), "html_instructions", "Drive to the destination", "travel_mode", "DRIVING");
		JsonArray steps = new JsonArray();
		steps.add(step);
		JsonObject leg = obj("distance", textValue(km, s, true), "duration", textValue(km, s, false),
				"start_address", address(from[0], from[1]), "end_address", address(to[0], to[1]),
				"start_location", latLng(from[0], from[1]), "end_location", latLng(to[0], to[1]), "steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject bounds = obj("northeast", latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
				"southwest", latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
		JsonArray routes = new JsonArray();
		routes.add(obj("summary", "", "bounds", bounds, "legs", legs, "overview_polyline", obj("points", line)));
		return obj("status", "OK", "routes", routes);
	}

	private JsonObject matrix(String origins, String destinations) {
		if (origins == null || destinations == null) {
			return obj("status", "INVALID_REQUEST", "rows", new JsonArray());
		}
		JsonArray rows = new JsonArray(), originNames = new JsonArray(), destNames = new JsonArray();
		String[] os = origins.split("\\|"), ds = destinations.split("\\|");
		for (String d : ds) {
			double[] to = point(d);
			destNames.add(to == null ? "" : address(to[0], to[1]));
		}
		for (String o : os) {
			double[] from = point(o);
			originNames.add(from == null ? "" : address(from[0], from[1]));
			JsonArray elements = new JsonArray();
			for (String d : ds) {
				double[] to = point(d);
				if (from == null || to == null) {
					elements.add(obj("status", "NOT_FOUND"));
				} else {
					double km = km(from[0], from[1], to[0], to[1]);
					long s = seconds(km);
					elements.add(obj("status", "OK", "distance", textValue(km, s, true), "duration", textValue(km, s, false)));
				}
			}
			rows.add(obj("elements", elements));
		}
		return obj("status", "OK", "origin_addresses", originNames, "destination_addresses", destNames, "rows", rows);
	}

	private JsonObject geocode(Map<String, String> q) {
		List<Store.Place> found = new ArrayList<>();
		if (q.get("place_id") != null) {
			Store.Place p = byId(q.get("place_id"));
			if (p != null) {
				found.add(p);
			}
		} else if (q.get("latlng") != null) {
			double[] at = point(q.get("latlng"));
			// Reverse geocoding gives only the nearest seed place, however far away it is, where
			// Google gives the addresses found at the point itself.
			Store.Place p = at == null ? null : nearest(at[0], at[1]);
			if (p != null) {
				found.add(p);
			}
		} else {
			found.addAll(matching(spaces(q.get("address"))));
		}
		List<JsonObject> results = new ArrayList<>();
		for (Store.Place p : found) {
			results.add(result(p));
		}
		return obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", arr(results));
	}
}
