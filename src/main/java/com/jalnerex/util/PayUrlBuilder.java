/*
 * Builds the server's order URL from the payment type, the fee, the charge id, the name and the
 * app's package name.
 */
package com.jalnerex.util;

import android.content.Context;

import com.jalnerex.constant.Constants;

public class PayUrlBuilder {

	/**
	 * 下单地址：金额以分计，name 已经过 URL 编码
	 */
	public static String buildPayUrl(Context context, int fen, String chargeId, String name, boolean isWeChat) {
		// Values are concatenated exactly as given. Only name is described as encoded beforehand,
		// and chargeId is appended raw.
		return Constants.SERVER_URL + "pay/order?payType=" + (isWeChat ? "wechat" : "alipay")
				+ "&fee=" + fen + "&chargeId=" + chargeId + "&name=" + name
				+ "&app=" + context.getPackageName();
	}
}
