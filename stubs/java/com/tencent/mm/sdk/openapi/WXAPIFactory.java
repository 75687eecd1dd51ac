// Stand-in for the WeChat SDK (com.tencent.mm.sdk). No WeChat app is installed here, so no intent
// ever carries a WeChat message: handleIntent finds none and calls nothing. Payment itself goes
// through the book server (readtxt/wxapi/WXPayEntryActivity).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
