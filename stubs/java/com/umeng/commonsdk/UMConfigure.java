/*
 * Stand-in for the Umeng common SDK's configuration call (analytics service, not run here).
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static void init(Context context, int deviceType, String pushSecret) {
	}
}
