/*
 * Callback that a download calls with a whole percentage whenever it changes.
 */
package com.jalnerex.b;

public interface ProgressListener {

	public void onProgress(int progress);
	
}
