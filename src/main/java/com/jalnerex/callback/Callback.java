/*
 * Single-method listener run once an operation such as a purchase or guide step completes.
 */
package com.jalnerex.callback;

public interface Callback {
	
	void onComplete();
}
