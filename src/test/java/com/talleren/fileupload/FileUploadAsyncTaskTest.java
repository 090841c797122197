/*
 * Runs FileUploadAsyncTask against a local HTTP server and checks both the multipart request and
 * the answer handed back. The server records the Content-Type header and the whole body, then
 * replies with a fixed JSON. The test calls doInBackground and onPostExecute directly on its own
 * thread, so the delegate's fields are already set when the asserts run.
 */
package com.talleren.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The end-of-trip CSV upload: one multipart part named "fileName" carrying the file, and the
 * server's answer handed to the delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadAsyncTaskTest {

	/**
	 * These are filled in by the server handler and the delegate, and error stays null unless
	 * onError is called.
	 */
	private String received, contentType, result, error;

	@Test
	public void csvGoesUpAsFileNamePartAndTheAnswerComesBack() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress() reads back when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/talleren/upload/csv", exchange -> {
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			received = bytes.toString("UTF-8");
			byte[] answer = "{\"type\":\"SUCCESS\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "42.csv");
		FileWriter writer = new FileWriter(csv);
		writer.write("1700000000000,5.3,-4.0\n");
		writer.close();

		FileUploadAsyncTask task = new FileUploadAsyncTask();
		task.setDelegate(new FileUploadApiDelegate() {
			public void publishProgress(Integer[] values) {
			}

			public void onError(String errorMsg) {
				error = errorMsg;
			}

			public void postExecute(String json) {
				result = json;
			}

			public void preExecute() {
			}
		});
		task.addFilePart("fileName", csv.getPath());
		task.setFileUploadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/talleren/upload/csv");
		try {
			task.onPostExecute(task.doInBackground());
		} finally {
			server.stop(0);
		}

		assertNull(error);
		assertEquals("{\"type\":\"SUCCESS\"}", result);
		// The boundary is whatever follows boundary= in the header. For example,
		// multipart/form-data; boundary=XYZ gives XYZ, which is used to find the closing marker.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		assertTrue(contentType.startsWith("multipart/form-data"));
		assertTrue(received.contains("Content-Disposition: form-data; name=\"fileName\"; filename=\"42.csv\""));
		// After the part headers and a blank line comes the file content unchanged, then CRLF and
		// the boundary with two trailing dashes.
		assertTrue(received.contains("\r\n\r\n1700000000000,5.3,-4.0\n\r\n--" + boundary + "--"));
	}
}
