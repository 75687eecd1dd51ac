package com.jalnerex.http;

import a.e;
import a.f;
import a.t;
import a.x;
import a.z;

import android.os.Handler;
import android.os.Looper;

import com.jalnerex.readtxt.MyApplication;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Json工具类
 */
public class HttpJsonClient {

	private static final t FORM_MEDIA_TYPE = t
			.a("application/x-www-form-urlencoded; charset=utf-8");
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Http Get.
	 * @param url			目标url
	 * @param callback		响应回调
	 */
	public static void fetchJson(String url, final JsonCallback callback) {
		x request = new x.a_2()
                .a(url)
                .a();

		e call = MyApplication.getOkHttpClient().a(request);
		call.a(new f() {
			@Override
			public void a(e call, IOException e) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.onError(e.getMessage());
					}
				});
			}

			@Override
			public void a(e call, z response) throws IOException {
				try {
					final JSONObject object = new JSONObject(response.e().e());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null)
								callback.onSuccess(object);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
