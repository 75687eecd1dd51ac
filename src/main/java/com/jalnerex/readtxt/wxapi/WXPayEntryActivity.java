/*
 * Runs one WeChat or Alipay payment inside a blank activity. startPay stores the product, price,
 * channel and callback in static fields, then launches the activity, and onCreate runs
 * CreateOrderTask. Its order request saves the server JSON in payInfo and, when infoState is "0",
 * posts message 1000 so PayHandler calls launchWeChatPay or launchAlipay on the main thread. Both
 * launchers open the payment app plus a confirm dialog, whose completion button runs
 * PayStatusTask; that task reports 1 or 0 to the callback and finishes the activity.
 */
package com.jalnerex.readtxt.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.jalnerex.callback.ResultCallback;
import com.jalnerex.http.HttpJsonClient;
import com.jalnerex.http.JsonCallback;
import com.jalnerex.readtxt.MyApplication;
import com.jalnerex.util.PayUrlBuilder;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * These are static so startPay can pass values to the activity it starts without intent
	 * extras; a later startPay overwrites them.
	 */
	private static String productName;
	private static double amount;
	private static ResultCallback payCallback;
	private static String orderId;
	public static boolean isWeChat = true;
	
	/**
	 * The most recently created activity, used as the dialog context and by PayHandler to open the
	 * WeChat link.
	 */
	private static WXPayEntryActivity instance;

	private IWXAPI api;
	private PayHandler handler = null;
	/**
	 * Order JSON from createOrder, read by both launchers and by PayStatusTask for payStatusUrl.
	 */
	private JSONObject payInfo;
	private JSONObject payResult;

	/**
	 * 启动支付页面
	 */
	public static void startPay(Context context, String productName, double price, boolean isWeChat,
			ResultCallback payCallback) {
		WXPayEntryActivity.productName = productName;
		amount = price;
		WXPayEntryActivity.isWeChat = isWeChat;
		WXPayEntryActivity.payCallback = payCallback;
		Intent it = new Intent(context, WXPayEntryActivity.class);
		context.startActivity(it);
	}

	private void createOrder() throws UnsupportedEncodingException {
		// The charge id is MyApplication.cid followed by a 12-digit local timestamp running from a
		// two-digit year down to seconds.
		String chargeId = MyApplication.cid
				+ new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		String p = URLEncoder.encode(productName, "UTF-8");
		// The price is sent as an int of price times 100, truncated: 6.5 becomes 650.
		String url = PayUrlBuilder.buildPayUrl(this, (int)(amount*100), chargeId, p, isWeChat);
		HttpJsonClient.fetchJson(url, new JsonCallback() {
			
			@Override
			public void onSuccess(JSONObject result) {
				// The response is kept in payInfo before posting so the launchers can read it;
				// going through handler runs the launch on the main thread that created
				// PayHandler.
				payInfo = result;

				// optString defaults to "-1", so a missing infoState counts as not placed. Only
				// "0" goes on; every other result, like onError, does nothing here.
				if (payInfo != null && payInfo.optString("infoState", "-1").equals("0")) {
					// 下单成功
					handler.sendEmptyMessage(1000);
				}
			}
			
			@Override
			public void onError(String string) {
				
				
			}
		});
	}

	/**
	 * <pre>
	 * 启动微信支付，流程为：
	 * 
	 * 1) 获取响应内容中的信息
	 * </pre>
	 */
	private void launchWeChatPay() {
		// getString throws on a missing key, and any exception in this method ends in the
		// install-WeChat toast and finish.
		try {
			//infoState 为 -88 时直接退出
			if (payInfo.getString("infoState").equals("-88")) {
				this.finish();
				return;
			}
			
			orderId = payInfo.getString("payStatusUrl");
			// Keeps the last 9 characters: a payStatusUrl ending in id=123456789 gives 123456789,
			// and a URL shorter than 9 throws and falls to the catch below.
			orderId = orderId.substring(orderId.length() - 9, orderId.length());
			showConfirmDialog();

			// The payment page is fetched off the main thread, where Android forbids network
			// calls; the request carries the referer given in payInfo.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = null;

					String payUrl = null;
					String referer = null;
					try {
						payUrl = payInfo.getString("payUrl");
						referer = payInfo.getString("referer");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					HttpGet getMsg = new HttpGet(payUrl);
					getMsg.setHeader("referer", referer);

					HttpResponse response = null;
					try {
						response = new DefaultHttpClient().execute(getMsg);
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						if (response.getStatusLine().getStatusCode() == 200) {
							try {
								result = EntityUtils.toString(response.getEntity());
							} catch (IOException e) {
								e.printStackTrace();
							}

							// 拆出微信支付连接
							String target = "var url=\"weixin:";

							int startIndex = result.indexOf(target);
							int endIndex = result.indexOf("\";", startIndex);

							if (startIndex > -1 && endIndex > -1) {
								String realUrl = result.substring(startIndex, endIndex).replace("var url=\"", "");

								Message msg = new Message();
								msg.what = 10;
								msg.obj = realUrl.toString();
								handler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}

			}).start();
		} catch (Exception e) {
			Toast.makeText(this, "请安装微信后再试！", Toast.LENGTH_SHORT).show();
			this.finish();
			e.printStackTrace();
		}
	}

	private void launchAlipay() {
		try {
			// The order JSON carries a ready-made URL under the key android, which is opened with
			// ACTION_VIEW and request code 1001.
			String url = payInfo.getString("android");
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			intent.setData(Uri.parse(url));
			startActivityForResult(intent, 1001);
			showConfirmDialog();
		} catch (Exception e) {
			// A missing key, or no app to open the URL (ActivityNotFoundException), lands here and
			// ends with the install-Alipay toast.
			e.printStackTrace();
			Toast.makeText(this, "请安装支付宝后再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	/**
	 * 检查支付结果
	 */
	private class PayStatusTask extends AsyncTask<Void, Void, JSONObject> {
		private ProgressDialog progressDialog;

		/**
		 * Runs in doInBackground. Status DELIVRD, in any letter case, reports 1 to payCallback;
		 * any other status, a null result or onError reports 0, and each path finishes the
		 * activity.
		 */
		protected JSONObject queryStatus(final Void... params) {
			String payStatusUrl = "";

			try {
				payStatusUrl = payInfo.getString("payStatusUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpJsonClient.fetchJson(payStatusUrl, new JsonCallback() {
				
				@Override
				public void onSuccess(JSONObject result) {
					if (result != null) {
						System.out.println("GetPayResultTask~~~" + result);

						String status = result.optString("status", "-1");

						if (!status.equalsIgnoreCase("DELIVRD")) {
							//未支付成功
							payCallback.onResult(0, "支付失败");
							WXPayEntryActivity.this.finish();
						} else {
							//支付成功
							payCallback.onResult(1, "支付成功");
							WXPayEntryActivity.this.finish();
						}
					} else {
						payCallback.onResult(0, "支付失败");
						WXPayEntryActivity.this.finish();
					}
				}
				
				@Override
				public void onError(String string) {
					payCallback.onResult(0, "支付失败");
					WXPayEntryActivity.this.finish();
					
				}
			});
			
			return payResult;
		}

		protected void dismissProgress(final JSONObject result) {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected JSONObject doInBackground(final Void... params) {
			return queryStatus(params);
		}

		@Override
		protected void onPostExecute(final JSONObject restResp) {
			dismissProgress(restResp);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(WXPayEntryActivity.this, "查询支付结果", "请稍候...");
		}
	}

	private void showConfirmDialog() {
		// Cancel finishes the activity without calling payCallback. The completion button starts
		// PayStatusTask, so the result is checked only when the user says payment is done.
		new AlertDialog.Builder(WXPayEntryActivity.instance)
				.setTitle("支付确认")
				.setMessage("即将打开" + (isWeChat ? "微信" : "支付宝") + "进行支付。" + "\n" + "如果支付完成，请点“支付完成”！")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
						
					}
				})
				.setPositiveButton("支付完成", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						new PayStatusTask().execute();
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A plain white full-screen layout is the only content; the work happens in dialogs and in
		// other apps.
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setContentView(layout);

		// instance and handler are set before CreateOrderTask starts, because the order callback
		// posts to handler and the dialogs use instance.
		instance = this;
		handler = new PayHandler(this);

		// The SDK is created with no app id; handleIntent hands the intent to this handler, whose
		// onReq and onResp do nothing.
		api = WXAPIFactory.createWXAPI(this, null);
		api.handleIntent(getIntent(), this);
		 
		new CreateOrderTask().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {

	}

	
	/**
	 * Static, and holding the activity through a WeakReference, so queued messages do not keep a
	 * finished activity in memory.
	 */
	private static class PayHandler extends Handler {
		WeakReference<WXPayEntryActivity> activityRef;
		
		PayHandler (WXPayEntryActivity activity) {
			activityRef = new WeakReference<WXPayEntryActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final WXPayEntryActivity activity = activityRef.get();
			
			switch (msg.what) {
				// 下单成功
				case 1000:
					if (WXPayEntryActivity.isWeChat)
						activity.launchWeChatPay();
					else
						activity.launchAlipay();
					break;
					
				// 打开微信支付链接
				case 10:
					// Message 10 carries the extracted weixin link and opens it with request code
					// 1001.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(msg.obj.toString()));
					WXPayEntryActivity.instance.startActivityForResult(intent, 1001);
					break;
			}
		}
	}

	/**
	 * onPreExecute shows a progress dialog titled by channel, and doInBackground calls createOrder
	 * off the main thread.
	 */
	class CreateOrderTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		
		protected Void requestOrder(final Void... params) {
			try {
				WXPayEntryActivity.this.createOrder();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onOrderDone(final Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return requestOrder(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onOrderDone(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String title = WXPayEntryActivity.isWeChat ? "微信支付" : "支付宝支付";
			progressDialog = ProgressDialog.show(WXPayEntryActivity.this, title, "请稍候...");
		}
		
	}

}
