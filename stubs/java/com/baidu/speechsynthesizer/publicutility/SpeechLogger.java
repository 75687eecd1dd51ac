/*
 * Stand-in for the Baidu speech SDK's logger (the SDK itself is not available here).
 */
package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

public class SpeechLogger {

	public static void logD(String text) {
		Log.d("SpeechLogger", text);
	}
}
