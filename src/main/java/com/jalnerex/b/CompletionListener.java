/*
 * Callback with no arguments that a download calls once it has finished.
 */
package com.jalnerex.b;

public interface CompletionListener {

	public void onComplete();
	
}
