/*
 * Stand-in for the Umeng analytics SDK (an outside analytics service that is not run here).
 * Only the members the app calls; events and page visits are written to the local log instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static boolean debugMode;

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void openActivityDurationTrack(boolean enabled) {
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	/**
	 * The flag is ignored, so no uncaught-exception handler is installed; in the Umeng SDK, true
	 * makes it catch crashes for reporting.
	 */
	public static void setCatchUncaughtExceptions(boolean enabled) {
	}

	public static void setDebugMode(boolean enabled) {
		debugMode = enabled;
	}

	public static void onResume(Context context) {
		log("resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		log("event " + eventId);
	}

	private static void log(String text) {
		if (debugMode)
			Log.d(TAG, text);
	}
}
