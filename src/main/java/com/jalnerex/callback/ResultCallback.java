/*
 * Listener that receives a numeric result code and message, such as a payment outcome.
 */
package com.jalnerex.callback;

public interface ResultCallback {
	
	void onResult(int code, String message);
	
}
