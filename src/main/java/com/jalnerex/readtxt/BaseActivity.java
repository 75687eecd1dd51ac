package com.jalnerex.readtxt;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's secondary screens: reports each screen's visit to the analytics agent, as
 * MainActivity does for itself.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
