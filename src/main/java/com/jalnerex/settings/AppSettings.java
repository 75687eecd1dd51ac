/*
 * Holds the app's reading and account preferences in the private "mark" SharedPreferences file and
 * mirrors them into public fields. The constructor fills every field through load. Callers change
 * the fields and call save to write them all back in one commit. init stores the activity and
 * replaces the instance, and it must run before the first getInstance, because the constructor
 * reads appActivity. The guide and initialized flags skip the fields and are read and written
 * straight in prefs.
 */
package com.jalnerex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class AppSettings {
	
	private static AppSettings instance;
	
	/**
	 * Builds the single instance lazily. init also replaces it, so references taken earlier keep
	 * the old fields.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private static Activity appActivity;
	private SharedPreferences prefs;

	public static void init(Activity activity) {
		appActivity = activity;
		instance = new AppSettings();
	}

	private AppSettings() {		
		prefs = appActivity.getSharedPreferences("mark", Context.MODE_PRIVATE);
		load();		
	}

	/**
	 * Unset flags default to true, so feature toggles start enabled on a fresh install.
	 */
	public boolean readFlag(String name) {
		return prefs.getBoolean(name, true);
	}

	public boolean shouldShowGuide() {
		return prefs.getBoolean("guid", true);
	}

	public void dismissGuide() {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("guid", false);
			editor.commit();
		}

	/**
	 * Overwrites the field initializers, because it runs from the constructor after them. With
	 * empty prefs, fontSize ends at 25, not 30, and light ends at 70.
	 */
	public void load(){
		localCount = prefs.getInt("locolCount", 0);

		progressEnabled = readFlag("progress");

		systemEnabled = readFlag("system");
		topMsgEnabled = readFlag("topmsg");

		flipAnimEnabled = readFlag("aflip");
		powerEnabled = readFlag("power");
		flipKeyEnabled = readFlag("filpkey");
		portraitEnabled = readFlag("isPortrait");
		
		nightMode = prefs.getBoolean("isNight", false);
		fontSize = prefs.getInt("fontSize", 25);
		lineSize = prefs.getInt("lineSize", 15);
		fontColor = prefs.getInt("fontColor", Color.rgb(28, 28, 28));
		bgColor = prefs.getInt("bgColor", 1);
		light = prefs.getInt("light", 70);
		autoTime = prefs.getInt("autoTime", 10);

		goldNum = prefs.getInt("goldNum", 0);
		
		animType = prefs.getInt("animType", 2);

	}
	
	/**
	 * Keys must match the ones in load exactly as written, or values will not round-trip.
	 */
	public void save(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("progress", progressEnabled);
		editor.putBoolean("system", systemEnabled);
		editor.putBoolean("topmsg", topMsgEnabled);
		editor.putBoolean("aflip", flipAnimEnabled);
		editor.putBoolean("power", powerEnabled);
		editor.putBoolean("filpkey", flipKeyEnabled);
		editor.putBoolean("isPortrait", portraitEnabled);

		editor.putBoolean("isNight", nightMode);
		editor.putInt("fontSize", fontSize);
		editor.putInt("lineSize", lineSize);
		editor.putInt("fontColor", fontColor);
		editor.putInt("bgColor", bgColor);
		editor.putInt("light", light);
		editor.putInt("autoTime", autoTime);

		editor.putInt("goldNum", goldNum);

		editor.putInt("animType", animType);
		editor.putInt("locolCount", localCount);
		editor.commit();
	}
	
	public boolean isInitialized() {		
		return prefs.getBoolean("isInit", false);
	}
	
	/**
	 * Only this method sets isInit, and both book fragments skip loading until it is set.
	 */
	public void markInitialized() {		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isInit", true);
		editor.commit();
	}
	
	public int localCount = 0;

	//阅读设置
	public boolean nightMode = false;
	public int animType = 2;
	public int fontSize = 30;
	public int lineSize;
	public int fontColor;
	public int bgColor;
	public int light = 30;
	public int autoTime = 10;
	
	public boolean progressEnabled ;
	public boolean systemEnabled;
	public boolean topMsgEnabled;
	public boolean flipAnimEnabled;
	public boolean powerEnabled;
	public boolean flipKeyEnabled;
	public boolean portraitEnabled;
	
	public int goldNum = 0;
}
