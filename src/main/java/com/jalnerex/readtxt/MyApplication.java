/*
 * Keeps a static reference to the application and one shared OkHttpClient with 20-second connect,
 * write and read timeouts. At startup it reads the UMENG_CHANNEL manifest meta-data into cid and
 * configures Bugly crash reporting and Umeng analytics.
 */
package com.jalnerex.readtxt;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {

	private static MyApplication instance;
	public static String cid;
	private static OkHttpClient okHttpClient;

	public static MyApplication getApplication() {
		return instance;
	}

	public static OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// MultiDex is installed before onCreate so classes in secondary dex files can load; Tinker
		// is installed right after.
		MultiDex.install(context);
		Beta.installTinker();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before Bugly.init, which reads it through getApplication.
		instance = this;
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", true);
		builder.connectTimeout(20L, TimeUnit.SECONDS);
		builder.writeTimeout(20L, TimeUnit.SECONDS);
		builder.readTimeout(20L, TimeUnit.SECONDS);
		okHttpClient = builder.build();

		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// cid holds the channel from the manifest meta-data; a missing package is only logged.
			cid = appInfo.metaData.get("UMENG_CHANNEL").toString();
			System.out.println("appid~~~1981   " + cid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		UMConfigure.init(this, 1, null);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setScenarioType(instance,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.setCatchUncaughtExceptions(true);
		MobclickAgent.setDebugMode(true);

	}
}
