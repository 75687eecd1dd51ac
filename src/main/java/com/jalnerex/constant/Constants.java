/*
 * Holds shared settings as static fields: database table names, screen size, storage paths, the
 * server address, book categories, recharge tiers and analytics event names. The managers read
 * them directly. The recharge arrays are read by index, so the two arrays must stay the same
 * length and order.
 */
package com.jalnerex.constant;

import android.os.Environment;

public class Constants {
	
	/**
	 * Table names used by BookDbHelper's schema and by every BookDao call that names a table.
	 */
	public static String LOCAL_BOOK_TABLE = "localbook";
	public static String MARK_HELPER_TABLE = "markhelper";
	public static String LIBRARY_TABLE = "library";
	public static String RESOURCE_BOOK_TABLE = "resoursebook";
	public static String DOWNLOAD_BOOK_TABLE = "downloadbook";
	
	/**
	 * Used by PayManager to size dialogs; with 480 the trial dialog is 384 pixels wide.
	 */
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	
	/**
	 * All app files sit under one folder on external storage; LocalBookScanner skips any directory
	 * whose name contains "astReader", so its own files are not picked up as books.
	 */
	public static String ROOT_DIR = Environment.getExternalStorageDirectory().getPath()+"/astReader/";
	public static String BOOK_DIR = ROOT_DIR+"books/";
	public static String IMG_DIR = ROOT_DIR+"img/";
	public static String DOWNLOAD_DIR = ROOT_DIR+"download/";
	
	public static String TXT_SUFFIX = ".txt";

	// the book server: update info, book lists and texts, web library and payment
	public static String SERVER_URL = "https://books.example/";
	
	/**
	 * The names array has seven entries and the ids array has six, so an index into one does not
	 * always exist in the other.
	 */
	public static String[] CATEGORY_NAMES = {"玄幻","奇幻","科幻","都市","仙侠","游戏","历史"};
	public static int[] CATEGORY_IDS = {380,381,382,394,383,391};
	
	/**
	 * PayManager.rechargeCoins uses one index into both arrays, so index 3 charges a price of 8
	 * and credits 90 coins.
	 */
	public static int[] RECHARGE_PRICES = {2,4,6,8,10,20};
	public static int[] RECHARGE_COINS = {20,40,60,90,120,260};
	
	/**
	 * The number of coins a full book costs after its trial ends.
	 */
	public static int TRIAL_PRICE = 60;
	
	//*******************统计事件名称*******************************************
	public static String EVENT_SJ = "sj";
	public static String EVENT_DRSJ = "drsj";
	public static String EVENT_SJGL = "sjgl";
	public static String EVENT_GY = "gy";
	public static String EVENT_SZ = "sz";
	public static String EVENT_SZ_1 = "sz_1";
	public static String EVENT_SZ_2 = "sz_2";
	public static String EVENT_SZ_3 = "sz_3";
	public static String EVENT_SZ_4 = "sz_4";
	public static String EVENT_SZ_5 = "sz_5";
	public static String EVENT_SK_1 = "sk_1";
	public static String EVENT_SK_2 = "sk_2";
	public static String EVENT_SK_3 = "sk_3";
	public static String EVENT_SK_4 = "sk_4";
	public static String EVENT_SK_5 = "sk_5";
	public static String EVENT_SK_6 = "sk_6";
	public static String EVENT_SK_7 = "sk_7";
	/**
	 * For recharge tier i, the odd name 2i+1 marks a started recharge and the even name 2i+2 a
	 * paid one; tier 0 gives cz_1 and cz_2.
	 */
	public static String EVENT_CZ_1 = "cz_1";//充值--2元
	public static String EVENT_CZ_2 = "cz_2";//付款--2元
	public static String EVENT_CZ_3 = "cz_3";//充值--4元
	public static String EVENT_CZ_4 = "cz_4";//付款--4元
	public static String EVENT_CZ_5 = "cz_5";//充值--6元
	public static String EVENT_CZ_6 = "cz_6";//付款--6元
	public static String EVENT_CZ_7 = "cz_7";//充值--8元
	public static String EVENT_CZ_8 = "cz_8";//付款--8元
	public static String EVENT_CZ_9 = "cz_9";//充值--10元
	public static String EVENT_CZ_10 = "cz_10";//付款--10元
	public static String EVENT_CZ_11 = "cz_11";//充值--20元
	public static String EVENT_CZ_12 = "cz_12";//付款--20元
	public static String EVENT_SJXQ_1 = "sjxq_1";
	public static String EVENT_SJXQ_2 = "sjxq_2";
	/**
	 * yd_1 to yd_3 are sent when the trial-end dialog opens, when its buy button is pressed and
	 * when it is cancelled.
	 */
	public static String EVENT_YD_1 = "yd_1";//购买弹窗
	public static String EVENT_YD_2 = "yd_2";//购买
	public static String EVENT_YD_3 = "yd_3";//取消
	public static String EVENT_YD_4 = "yd_4";
	public static String EVENT_YD_5 = "yd_5";
	public static String EVENT_YD_6 = "yd_6";
	public static String EVENT_YD_7 = "yd_7";
	public static String EVENT_YD_8 = "yd_8";
	public static String EVENT_YD_9 = "yd_9";
	public static String EVENT_YD_10 = "yd_10";
	public static String EVENT_YD_11 = "yd_11";
	public static String EVENT_YD_12 = "yd_12";
	public static String EVENT_YD_13 = "yd_13";

}
