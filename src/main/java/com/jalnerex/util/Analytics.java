/*
 * Forwards a named event, with its context, to Umeng's MobclickAgent analytics.
 */
package com.jalnerex.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class Analytics {

	public static void onEvent(Context context, String event) {
		MobclickAgent.onEvent(context, event);
	}
}
