/*
 * Receives HttpJsonClient results on the main thread: parsed JSON or an error message.
 */
package com.jalnerex.http;

import org.json.JSONObject;

public interface JsonCallback {
	public void onSuccess(JSONObject response);

	public void onError(String errorMsg);
}
