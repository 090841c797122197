package com.talleren.networking;

/**
 * Called on the UI thread with the raw response: server JSON, error JSON, an empty string or null.
 */
public interface ApiCallAsyncTaskDelegate {

	/** callback of webservice */
	public void apiCallResult(String result);
}
