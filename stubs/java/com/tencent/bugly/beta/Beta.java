/*
 * Stand-in for Bugly's hot-fix module (Tinker), which patches the installed app from a server: not run here.
 */
package com.tencent.bugly.beta;

public class Beta {

	public static void installTinker() {
	}
}
