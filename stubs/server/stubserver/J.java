package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in server (test/launcher only): small JSON helpers and the app's response envelope
 * (type/messages/statusCode; errors use the app's spelling "ERROR-BUSSINESS").
 */
final class J {

	private J() {
	}

	/** An object from key/value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JsonObject put(JsonObject o, String key, Object v) {
		if (v instanceof JsonElement) {
			o.add(key, (JsonElement) v);
		} else if (v instanceof Number) {
			o.addProperty(key, (Number) v);
		} else if (v instanceof Boolean) {
			o.addProperty(key, (Boolean) v);
		} else if (v != null) {
			o.addProperty(key, v.toString());
		}
		return o;
	}

	static JsonArray arr(Iterable<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) {
			a.add(e);
		}
		return a;
	}

	static JsonObject ok(String message) {
		JsonArray m = new JsonArray();
		m.add(message);
		return obj("type", "SUCCESS", "statusCode", 200, "messages", m, "message", message);
	}

	static JsonObject err(int statusCode, String message) {
		JsonArray m = new JsonArray();
		m.add(message);
		return obj("type", "ERROR-BUSSINESS", "statusCode", statusCode, "messages", m);
	}

	/** Thrown by a handler to answer with an error envelope. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Fail fail(int code, String message) {
		return new Fail(code, message);
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double num(JsonObject o, String key) {
		return toDouble(str(o, key), 0);
	}

	static boolean bool(JsonObject o, String key) {
		return "true".equalsIgnoreCase(str(o, key));
	}

	static double toDouble(String s, double dflt) {
		try {
			return s == null || s.trim().isEmpty() ? dflt : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static JsonPrimitive p(String s) {
		return new JsonPrimitive(s);
	}

	/** Money is kept in whole FCFA. */
	static long round(double v) {
		return Math.round(v);
	}
}
