/*
 * Starts a JDK HttpServer on a free loopback port. It records the method, raw query, x-api-key
 * header and body of each request. Paths ending in expired.json get a 401 with an error JSON, and
 * all other paths get a 200 with a success JSON. Each test builds an AbstractApiModel through
 * model(), calls one of APICall's GET, PUT or POST methods and checks the recorded fields and the
 * returned string. The server is stopped after every test; the no-answer test stops it before its
 * call.
 */
package com.talleren.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talleren.model.MessageModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transport every API job goes through: the request as the server sees it, and what comes
 * back for an error status or no answer.
 */
@RunWith(RobolectricTestRunner.class)
public class APICallTest {

	private HttpServer server;
	private String baseUrl;
	/**
	 * Written on the server's handler thread, then read by the test after the call has returned.
	 */
	private String seenMethod, seenQuery, seenApiKey, seenBody;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			seenMethod = exchange.getRequestMethod();
			// The raw query keeps its percent-encoding as sent, which shows whether APICall
			// encoded the values a second time.
			seenQuery = exchange.getRequestURI().getRawQuery();
			seenApiKey = exchange.getRequestHeaders().getFirst("x-api-key");
			seenBody = read(exchange.getRequestBody());
			boolean expired = exchange.getRequestURI().getPath().endsWith("expired.json");
			byte[] answer = (expired ? "{\"type\":\"ERROR\",\"statusCode\":401,\"messages\":[\"Session expired\"]}"
					: "{\"type\":\"SUCCESS\"}").getBytes("UTF-8");
			// The exact body length is declared before the body is written.
			exchange.sendResponseHeaders(expired ? 401 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			// Closing the response body ends the exchange.
			out.close();
		});
		server.start();
		// The base URL is built after start so that it carries the port the system chose.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/talleren/api/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Sets the URL and one header, X_API_KEY, holding the given session key.
	 */
	private static AbstractApiModel model(String url, String sessionKey) {
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(url);
		HeaderData header = new HeaderData();
		header.setHeaderKey(AbstractApiModel.X_API_KEY);
		header.setHeaderValue(sessionKey);
		ArrayList<HeaderData> headers = new ArrayList<HeaderData>();
		headers.add(header);
		model.setHeader(headers);
		return model;
	}

	@Test
	public void paramsFollowTheUrlsOwnQueryInOrderAndAreNotEncodedAgain() throws Exception {
		AbstractApiModel model = model(baseUrl + "favourites/0/10.json?searchText=", "key-1");
		// Already URL-encoded by the test: "Rue 12 +A" becomes Rue+12+%2BA.
		model.setParam("input", URLEncoder.encode("Rue 12 +A", "UTF-8"));
		model.setParam("afterTime", null);
		model.setParam("pageNo", 1);

		String result = new APICall().jsonFromUrlGetRequest(model, null, RuntimeEnvironment.getApplication());

		assertEquals("{\"type\":\"SUCCESS\"}", result);
		assertEquals("GET", seenMethod);
		// The URL's own "searchText=" stays first, then input exactly as given, the null afterTime
		// is left out, and pageNo is sent as 1, all joined with &.
		assertEquals("searchText=&input=Rue+12+%2BA&pageNo=1", seenQuery);
		assertEquals("key-1", seenApiKey);
	}

	@Test
	public void errorStatusStillHandsBackTheBodyAndPutSendsItsJson() {
		AbstractApiModel model = model(baseUrl + "expired.json", "old-key");
		// This JSON string is what the server should receive as the PUT body.
		model.setPostJsonString("{\"mileage\":\"12\"}");

		String result = new APICall().jsonFromUrlPutRequest(model, null, RuntimeEnvironment.getApplication());

		assertEquals("PUT", seenMethod);
		assertEquals("{\"mileage\":\"12\"}", seenBody);
		// The 401 body still comes back as the result, so it parses to statusCode 401.
		assertEquals(401, new Gson().fromJson(result, MessageModel.class).getStatusCode());
	}

	@Test
	public void noAnswerGivesTheAppsErrorJson() {
		// Stopping the server before the call means nothing answers at that address.
		server.stop(0);
		String result = new APICall().jsonFromUrlPostRequest(model(baseUrl + "user/login.json", ""), null,
				RuntimeEnvironment.getApplication());

		MessageModel error = new Gson().fromJson(result, MessageModel.class);
		assertEquals("ERROR", error.getType());
		// The error JSON must carry exactly one non-empty message.
		assertTrue(error.getMessages().length == 1 && !error.getMessages()[0].isEmpty());
	}

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, then decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
