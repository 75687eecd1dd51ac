/*
 * Sends asynchronous HTTP GET requests through the app's shared OkHttp client and parses each
 * response body as a JSON object. Results are posted to the main thread through a Handler, so
 * callers can touch views in the callbacks. A network failure arrives through onError with the
 * exception message, and a parsed body arrives through onSuccess. A body that does not parse is
 * only printed, and neither callback runs.
 */
package com.jalnerex.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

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

	private static final MediaType FORM_MEDIA_TYPE = MediaType
			.parse("application/x-www-form-urlencoded; charset=utf-8");
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread instead of OkHttp's
	 * worker thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Http Get.
	 * @param url			目标url
	 * @param callback		响应回调
	 */
	public static void fetchJson(String url, final JsonCallback callback) {
		Request request = new Request.Builder()
                .url(url)
                .build();

		Call call = MyApplication.getOkHttpClient().newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null callback is allowed; the result is then simply dropped.
						if (callback != null)
							callback.onError(e.getMessage());
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// The body is read and parsed on OkHttp's background thread, so only the
					// finished object crosses to the main thread.
					final JSONObject object = new JSONObject(response.body().string());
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
