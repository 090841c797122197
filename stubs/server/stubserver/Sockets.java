package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server's websocket (test/launcher only), path /websocket. The app sends one frame,
 * REG`userId`gcmToken`sessionKey; the server answers SRE (or SEP for an unknown session) and then
 * pushes the text frames of the trip protocol (NGB, PCB, CGB_, QNEW, RLNJ, CBD, CLOSE).
 */
final class Sockets extends WebSocketServer {

	private static final Pattern REG = Pattern.compile("REG`([^`]*)`([^`]*)`([0-9a-fA-F]+)");
	private final StubServer server;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception failure;

	Sockets(StubServer server, int port) {
		super(new InetSocketAddress(port));
		this.server = server;
		setReuseAddr(true);
		setDaemon(true);
	}

	void startAndWait() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
			throw failure != null ? failure : new IllegalStateException("websocket did not start");
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String path = handshake.getResourceDescriptor();
		if (!path.split("\\?")[0].equals("/websocket")) {
			conn.close(1008, "unknown path");
			return;
		}
		String cookie = handshake.getFieldValue("Cookie");
		Matcher m = Pattern.compile("session=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		conn.setAttachment(m.find() ? m.group(1) : null);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Matcher m = REG.matcher(message);
		if (m.find()) {
			server.register(conn, m.group(1), m.group(2), m.group(3));
		} else if (message.contains("REG`")) {
			String[] p = message.substring(message.indexOf("REG`")).split("`");
			server.register(conn, p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null, conn.getAttachment());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		server.unregister(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			failure = ex;
			started.countDown();
		}
	}
}
