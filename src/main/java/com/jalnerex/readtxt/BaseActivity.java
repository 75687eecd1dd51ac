/*
 * Lifecycle hooks shared by subclasses, which must call super.onResume and super.onPause for them
 * to run.
 */
package com.jalnerex.readtxt;

import android.app.Activity;

import com.jalnerex.settings.AppSettings;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's secondary screens: reports each screen's visit to the analytics agent and
 * saves the settings on pause, as MainActivity does for itself.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Saving on every pause keeps setting changes made on this screen even if the process is
		// later ended in the background.
		AppSettings.getInstance().save();
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
