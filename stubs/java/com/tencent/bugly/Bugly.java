/*
 * Stand-in for the Bugly crash-report service (an outside service that is not run here): nothing is reported.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

	public static void init(Context context, String appId, boolean debug) {
	}
}
