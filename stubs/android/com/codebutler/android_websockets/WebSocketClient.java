package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for codebutler's android-websockets WebSocketClient, handing on to Java-WebSocket. The
 * listener is called on the socket's own thread: onConnect once open, onMessage for each text or
 * binary frame, onError when connecting or the connection fails (no onDisconnect follows it), and
 * onDisconnect(code, reason) when it closes otherwise: with the close frame's code, or 0 when the
 * connection was lost without one.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Socket socket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Connects in the background; does nothing while a connection is open or being made.
     */
    public synchronized void connect() {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        socket = new Socket();
        socket.setDaemon(true);
        socket.connect();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Sends a text frame; without an open connection the listener gets onError instead.
     */
    public void send(String message) {
        Socket open = socket;
        if (open == null || !open.isOpen()) {
            listener.onError(new IllegalStateException("WebSocket is not connected"));
            return;
        }
        open.send(message);
    }

    private final class Socket extends org.java_websocket.client.WebSocketClient {

        private volatile boolean failed;

        Socket() {
            super(WebSocketClient.this.uri, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (!failed) {
                listener.onDisconnect(code == CloseFrame.ABNORMAL_CLOSE ? 0 : code, reason);
            }
        }

        @Override
        public void onError(Exception error) {
            failed = true;
            listener.onError(error);
        }
    }
}
