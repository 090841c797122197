package com.talleren.networking;

/**
 * One request header: the name and the value that APICall sets on the connection.
 */
public class HeaderData {

	private String headerKey;
	private String headerValue;

	public String getHeaderKey() {
		return headerKey;
	}

	public void setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
	}

	public String getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(String headerValue) {
		this.headerValue = headerValue;
	}
}
