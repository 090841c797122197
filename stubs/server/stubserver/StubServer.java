package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static stubserver.J.obj;

/**
 * Stand-in for the app's back end, which can't be had (test/launcher only). One process serves, on
 * this machine: the REST API under http://host:8080/talleren/api/, files under /talleren/, the
 * Google web-service stand-ins under /maps/api/, and the websocket at ws://host:9092/websocket.
 * State lives in memory, seeded from stubs/server/seed.json. Start it with
 * {@link #ensureStarted()}; the accessors below give a test what an SMS, a mail or Google's push
 * service would have delivered.
 */
public final class StubServer {

	public static final int HTTP_PORT = 8080;
	public static final int WS_PORT = 9092;

	/** JVM-wide key of the running server, seen by every class loader (Robolectric sandboxes). */
	private static final String RUNNING = "stubserver.running";
	private static StubServer instance;

	/** The server started by another class loader of this JVM, which this one forwards to; or null. */
	private final Object delegate;
	final Store store;
	final Maps maps;
	final Trips trips;
	final Api api;
	private final Map<WebSocket, String> sockets = new HashMap<>();
	private final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<>();
	private final Map<String, String> mails = new HashMap<>();
	private HttpServer http;
	private Sockets ws;
	private byte[] placeholderPng;

	private StubServer(Object delegate) {
		this.delegate = delegate;
		store = delegate != null ? null : new Store(Store.loadSeed());
		maps = delegate != null ? null : new Maps(store);
		trips = delegate != null ? null : new Trips(this);
		api = delegate != null ? null : new Api(this);
	}

	/**
	 * Starts the server once per JVM; later calls return the running one (from another class
	 * loader, such as a second Robolectric sandbox, a handle that forwards to it).
	 */
	public static StubServer ensureStarted() {
		synchronized (System.getProperties()) {
			if (instance == null) {
				Object running = System.getProperties().get(RUNNING);
				if (running != null) {
					instance = new StubServer(running);
				} else {
					StubServer s = new StubServer(null);
					try {
						s.start();
					} catch (Exception e) {
						throw new IllegalStateException("stub server could not start (ports " + HTTP_PORT + "/" + WS_PORT + " in use?)", e);
					}
					System.getProperties().put(RUNNING, s);
					instance = s;
				}
			}
			return instance;
		}
	}

	/** Calls an accessor of the server that another class loader started. */
	private Object forward(String name, Object... args) {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] instanceof Long ? long.class : args[i].getClass();
		}
		try {
			return delegate.getClass().getMethod(name, types).invoke(delegate, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the server standalone until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		log("running: http://127.0.0.1:" + HTTP_PORT + "/talleren/api/ and ws://127.0.0.1:" + WS_PORT + "/websocket");
		Thread.currentThread().join();
	}

	private void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stubserver-http")));
		ws = new Sockets(this, WS_PORT);
		ws.startAndWait();
		http.start();
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stubserver-timer"));
		timer.scheduleWithFixedDelay(() -> {
			try {
				synchronized (store) {
					trips.tick(System.currentTimeMillis());
				}
			} catch (RuntimeException e) {
				log("timer: " + e);
			}
		}, 2, 2, TimeUnit.SECONDS);
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	static void log(String s) {
		System.out.println("[stubserver] " + s);
	}

	// ---- accessors for tests and the launcher (not part of the app's API) ----

	/** The phone verification code last sent to the user with this e-mail (what the SMS would carry). */
	public String verificationCode(String email) {
		if (delegate != null) {
			return (String) forward("verificationCode", email);
		}
		synchronized (store) {
			Store.User u = store.userByEmail(email);
			return u == null ? null : u.verificationCode;
		}
	}

	/** The temporary password last mailed to this e-mail by "forgot password". */
	public String mailedPassword(String email) {
		if (delegate != null) {
			return (String) forward("mailedPassword", email);
		}
		synchronized (store) {
			return mails.get(email.toLowerCase());
		}
	}

	/**
	 * Takes the GCM messages queued for a device token (each with the data keys message, type,
	 * badgeCount), in the order sent, as Google's service would deliver them.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> takePushes(String deviceToken) {
		if (delegate != null) {
			return (List<Map<String, String>>) forward("takePushes", deviceToken);
		}
		synchronized (store) {
			List<Map<String, String>> l = outbox.remove(deviceToken);
			return l == null ? new ArrayList<>() : l;
		}
	}

	/** Starts again from the seed data, as a freshly started server (sockets stay connected). */
	public void reset() {
		if (delegate != null) {
			forward("reset");
			return;
		}
		synchronized (store) {
			store.reset(Store.loadSeed());
			outbox.clear();
			mails.clear();
		}
	}

	/** Sets the version thresholds of app "driver" or "passenger" (seed appVersions). */
	public void setAppVersion(String app, String latest, String minimum) {
		if (delegate != null) {
			forward("setAppVersion", app, latest, minimum);
			return;
		}
		synchronized (store) {
			Store.AppVersion v = new Store.AppVersion();
			v.latest = latest;
			v.minimum = minimum;
			store.seed.appVersions.put(app, v);
		}
	}

	/** Sets the wallet credits of the user with this e-mail (as top-ups and trips would have left them). */
	public void setCredits(String email, long credits) {
		if (delegate != null) {
			forward("setCredits", email, credits);
			return;
		}
		synchronized (store) {
			store.userByEmail(email).credits = credits;
		}
	}

	/** Runs the timers now (offer expiry, ride-later activation) with the given clock. */
	public void tick(long nowMillis) {
		if (delegate != null) {
			forward("tick", nowMillis);
			return;
		}
		synchronized (store) {
			trips.tick(nowMillis);
		}
	}

	/**
	 * Lets ms pass for a booking: its past moments (made, offered, accepted, arrived, started) move
	 * that much earlier, as a clock would have (e.g. past the free cancellation time).
	 */
	public void backdate(String tourId, long ms) {
		if (delegate != null) {
			forward("backdate", tourId, ms);
			return;
		}
		synchronized (store) {
			Store.Tour t = store.tours.get(tourId);
			t.createdAt -= ms;
			t.offerAt -= t.offerAt > 0 ? ms : 0;
			t.acceptedAt -= t.acceptedAt > 0 ? ms : 0;
			t.arrivedAt -= t.arrivedAt > 0 ? ms : 0;
			t.startAt -= t.startAt > 0 ? ms : 0;
		}
	}

	/** The GCM tokens that the apps of the user with this e-mail registered (DEVICE_REGISTRATION_URL). */
	@SuppressWarnings("unchecked")
	public List<String> registeredDevices(String email) {
		if (delegate != null) {
			return (List<String>) forward("registeredDevices", email);
		}
		synchronized (store) {
			Store.User u = store.userByEmail(email);
			List<String> tokens = new ArrayList<>();
			for (JsonObject d : store.devices) {
				if (u != null && u.userId.equals(J.str(d, "userId"))) {
					tokens.add(J.str(d, "deviceToken"));
				}
			}
			return tokens;
		}
	}

	/** Drops every websocket connection without a close frame, as a lost network does to a device's. */
	public void dropSockets() {
		if (delegate != null) {
			forward("dropSockets");
			return;
		}
		List<WebSocket> open;
		synchronized (store) {
			open = new ArrayList<>(sockets.keySet());
		}
		for (WebSocket conn : open) {
			conn.closeConnection(org.java_websocket.framing.CloseFrame.ABNORMAL_CLOSE, "connection lost");
		}
	}

	// ---- push, mail and socket delivery used by the API ----

	/** Stores a notification for the user and queues a GCM message to each of its devices. */
	void push(Store.User u, String message, String type) {
		if (u == null) {
			return;
		}
		Store.Note n = new Store.Note();
		n.id = store.newId();
		n.userId = u.userId;
		n.message = message;
		n.createdAt = System.currentTimeMillis();
		store.notes.add(n);
		u.badgeCount++;
		if (!"false".equalsIgnoreCase(u.notificationStatus)) {
			for (String token : u.deviceTokens) {
				Map<String, String> data = new LinkedHashMap<>();
				data.put("message", message);
				if (type != null) {
					data.put("type", type);
				}
				data.put("badgeCount", String.valueOf(u.badgeCount));
				outbox.computeIfAbsent(token, k -> new ArrayList<>()).add(data);
			}
		}
	}

	void mail(String email, String password) {
		mails.put(email.toLowerCase(), password);
		log("mail to " + email + ": your temporary password is " + password);
	}

	/** Sends a text frame to every open socket registered by the user; true if one took it. */
	boolean send(String userId, String frame) {
		boolean sent = false;
		for (Map.Entry<WebSocket, String> e : sockets.entrySet()) {
			if (userId != null && userId.equals(store.sessions.get(e.getValue())) && e.getKey().isOpen()) {
				e.getKey().send(frame);
				sent = true;
			}
		}
		return sent;
	}

	/** Sends CLOSE to the sockets registered with a session that has just ended. */
	void closeSession(String key) {
		for (Map.Entry<WebSocket, String> e : sockets.entrySet()) {
			if (key.equals(e.getValue()) && e.getKey().isOpen()) {
				e.getKey().send("CLOSE");
			}
		}
	}

	/** The REG frame: registers the connection for the session's user, or answers SEP. */
	void register(WebSocket conn, String userId, String token, String key) {
		synchronized (store) {
			String uid = store.sessions.get(key);
			if (uid == null || (userId != null && !userId.isEmpty() && !userId.equals(uid))) {
				conn.send("SEP");
				return;
			}
			sockets.put(conn, key);
			Store.User u = store.users.get(uid);
			if (token != null && !token.isEmpty() && !"null".equals(token)) {
				u.deviceTokens.add(token);
			}
			conn.send("SRE");
			trips.afterRegister(u);
		}
	}

	void unregister(WebSocket conn) {
		synchronized (store) {
			sockets.remove(conn);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String method = ex.getRequestMethod().toUpperCase();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/talleren/api/")) {
				Api.Req r = new Api.Req(method, path.substring("/talleren/api/".length()), query, json(body),
						ex.getRequestHeaders().getFirst("x-api-key"), ex.getRequestHeaders().getFirst("x-api-version"));
				com.google.gson.JsonElement answer;
				synchronized (store) {
					answer = api.handle(r);
				}
				reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/maps/api/")) {
				JsonObject answer;
				synchronized (store) {
					answer = maps.handle(path.substring("/maps/api/".length()), query);
				}
				reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(method) && path.startsWith("/talleren/upload/")) {
				upload(ex, path.substring("/talleren/upload/".length()), query, body);
			} else if ("GET".equals(method) && path.startsWith("/talleren/")) {
				file(ex, path.substring("/talleren".length()));
			} else {
				reply(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			log("error: " + e);
			reply(ex, 200, "application/json", J.err(500, "Server error: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static JsonObject json(byte[] body) {
		String s = new String(body, StandardCharsets.UTF_8).trim();
		try {
			return s.startsWith("{") ? JsonParser.parseString(s).getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	/**
	 * The query as sent. A '+' stays a '+' (the app joins phone numbers such as +225... unencoded);
	 * only %XX escapes are decoded.
	 */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(decode(k), decode(v));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Multipart upload (file part "fileName"): trip CSV (upload/csv) or driver photo (upload/profileImage). */
	private void upload(HttpExchange ex, String kind, Map<String, String> query, byte[] body) throws IOException {
		String[] part = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
		byte[] data = part == null ? body : part[1].getBytes(StandardCharsets.ISO_8859_1);
		String name = part != null && part[0] != null ? part[0] : query.getOrDefault("fileName", "upload.bin");
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		JsonObject answer;
		synchronized (store) {
			if (kind.startsWith("csv")) {
				store.files.put("/csv/" + name, data);
				answer = J.ok("File uploaded");
				J.put(answer, "fileName", name);
			} else {
				String uid = store.sessions.get(ex.getRequestHeaders().getFirst("x-api-key"));
				String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
				String path = "/uploads/profile/" + (uid == null ? "user" : uid) + "-" + store.newId() + ext;
				store.files.put(path, data);
				answer = obj("profileImageURL", path);
			}
		}
		reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Name and content (as ISO-8859-1 text, byte for byte) of the part named fileName, or the first file part. */
	private static String[] filePart(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String[] found = null;
		for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
			int head = chunk.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = chunk.substring(0, head);
			String content = chunk.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			java.util.regex.Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (fn.find() && (found == null || headers.contains("name=\"fileName\""))) {
				found = new String[] {fn.group(1), content};
			}
		}
		return found;
	}

	/** Uploaded files by path; any other image path gets a plain placeholder picture. */
	private void file(HttpExchange ex, String path) throws IOException {
		byte[] data;
		synchronized (store) {
			data = store.files.get(path);
		}
		if (data != null) {
			reply(ex, 200, path.endsWith(".csv") ? "text/csv" : "application/octet-stream", data);
		} else if (path.matches("(?i).*\\.(png|jpe?g|gif|webp)$") || path.startsWith("/images/")) {
			reply(ex, 200, "image/png", placeholder());
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	private synchronized byte[] placeholder() throws IOException {
		if (placeholderPng == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x9E9E9E));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			placeholderPng = out.toByteArray();
		}
		return placeholderPng;
	}
}
