package com.talleren.networking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.talleren.R;
import com.talleren.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends one request described by an AbstractApiModel over HttpURLConnection and returns the
 * response body as text. The body is returned for every HTTP status, an error status included,
 * because the app reads errors from the JSON. Only when no answer arrives at all is an error JSON
 * built locally, like the one ApiCallAsyncTask builds when offline.
 */
public class APICall {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public String jsonFromUrlGetRequest(AbstractApiModel model, Activity activity, Context context) {
		return request("GET", model, activity, context);
	}

	public String jsonFromUrlPostRequest(AbstractApiModel model, Activity activity, Context context) {
		return request("POST", model, activity, context);
	}

	public String jsonFromUrlPutRequest(AbstractApiModel model, Activity activity, Context context) {
		return request("PUT", model, activity, context);
	}

	public String jsonFromUrlDeleteRequest(AbstractApiModel model, Activity activity, Context context) {
		return request("DELETE", model, activity, context);
	}

	/**
	 * The parameters follow the URL after "?", or after "&" when the URL already has a query.
	 * A parameter whose value is null is left out.
	 */
	static String buildUrl(AbstractApiModel model) {
		StringBuilder url = new StringBuilder(model.getRequestUrl());
		for (Map.Entry<String, Object> param : model.getParams().entrySet()) {
			if (param.getValue() == null) {
				continue;
			}
			url.append(url.indexOf("?") == -1 ? '?' : '&');
			url.append(param.getKey()).append('=').append(param.getValue());
		}
		return url.toString();
	}

	private String request(String method, AbstractApiModel model, Activity activity, Context context) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(buildUrl(model)).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (model.getHeader() != null) {
				for (HeaderData headerData : model.getHeader()) {
					if (headerData.getHeaderKey() != null && headerData.getHeaderValue() != null) {
						connection.setRequestProperty(headerData.getHeaderKey(), headerData.getHeaderValue());
					}
				}
			}
			// The version check (and the server) read the app's version from this header.
			Context versionContext = context != null ? context : activity;
			if (versionContext != null) {
				connection.setRequestProperty(ApiCallAsyncTask.X_API_VERSION, versionContext.getPackageManager()
						.getPackageInfo(versionContext.getPackageName(), 0).versionName);
			}
			// POST and PUT always carry a body, empty when none was set, so the server always
			// sees a length. A DELETE carries one only when set.
			String body = model.getPostJsonString();
			if (body == null && (method.equals("POST") || method.equals("PUT"))) {
				body = "";
			}
			if (body != null && !method.equals("GET")) {
				// Not streamed: a streamed request cannot be read back after a 401 answer.
				connection.setDoOutput(true);
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(body.getBytes("UTF-8"));
				outputStream.close();
			}
			int status = connection.getResponseCode();
			InputStream inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// Not logged: a login answer carries the session key.
			return readAll(inputStream);
		} catch (IOException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Context resourceContext = context != null ? context : activity;
			String message = resourceContext != null
					? resourceContext.getResources().getString(R.string.internet_connection_slow) : String.valueOf(e.getMessage());
			return CommonUtils.getInstance().getErrorJson(message);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return "";
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} finally {
			inputStream.close();
		}
		return outputStream.toString("UTF-8");
	}
}
