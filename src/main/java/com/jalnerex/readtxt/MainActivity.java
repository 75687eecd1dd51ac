/*
 * Starts the app and hosts the three-page home screen. onCreate shows a cover layout and prepares
 * the database helper, settings, storage folders and download manager, then posts msgInit one
 * second later. The handler then builds the real screen with initContent: it loads native
 * libraries, records the screen size in Constants, runs the first-run load or the update check,
 * and builds the pager. On first run, the loader's completion posts msgLoaded, which fills both
 * book lists and starts the guide. TabClickListener and TabPageChangeListener keep the pager, tab
 * icons, title image and sliding underline in step; the listener also handles the popup menu
 * items.
 */
package com.jalnerex.readtxt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalnerex.booklist.FragmentListPagerAdapter;
import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.b.CompletionListener;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.manager.BookListLoader;
import com.jalnerex.manager.GuideManager;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.BookDbHelper;
import com.jalnerex.model.UpdateInfo;
import com.jalnerex.myview.MorePopupWindow;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.shelf.LocalBookFragment;
import com.jalnerex.shelf.NetBookFragment;
import com.jalnerex.shelf.UserInfoFragment;
import com.jalnerex.util.Analytics;
import com.jalnerex.util.NetworkUtil;
import com.jalnerex.util.WelcomeBookLoader;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.mx.book.qsmx.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements UserInfoFragment.Host {
	private ViewPager viewPager;
	private FragmentListPagerAdapter pagerAdapter;
	private LocalBookFragment localFragment;
	private NetBookFragment netFragment;
	private UserInfoFragment userFragment;
	private LinearLayout localTab, netTab, userTab;
	private ImageView localTabIcon, netTabIcon, userTabIcon, titleText, tabLine;
	private int tabWidth;
	private MorePopupWindow morePopup;
	private TabClickListener menuClickListener;
	private LoadingDialog loadingDialog;
	/**
	 * Ids from the update info. Offline they come from parseUpdateInfo with an empty path; online
	 * they come from the downloaded updatainfo.xml, but only when parsing returned non-null.
	 */
	private int[] remoteVersions = null;
	private final int msgInit = 1, msgLoaded = 2;

	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread; the
	 * first-run callback reaches the views by posting msgLoaded here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgInit:
				initContent();
				break;
			case msgLoaded:
				// The guide's step 1 ends by moving to page 1. That fires onPageSelected(1), which
				// starts guide step 2, whose completion returns to page 0.
				viewPager.setCurrentItem(0, true);
				localFragment.loadBookList();
				netFragment.loadBooks();
				GuideManager.getInstance().setContext(MainActivity.this);
				GuideManager.getInstance().showGuide(new com.jalnerex.callback.Callback() {

					@Override
					public void onComplete() {
						viewPager.setCurrentItem(1, true);
					}
				}, 1);
				break;
			}
		}
	};

	/**
	 * Order matters. setContentView must come before any findViewById, and loadNativeLibs sets
	 * SCREEN_HEIGHT and SCREEN_WIDTH for later screens. checkInitData runs before initViews
	 * creates the fragments; its callback touches localFragment only when the asynchronous load
	 * finishes. initTabLineWidth needs tabLine from initViews.
	 */
	private void initContent() {
		setContentView(R.layout.activity_main);
		loadNativeLibs();
		checkInitData();
		initViews();
		initTabLineWidth();
		initClickListeners();
	}

	private void loadNativeLibs() {
		System.loadLibrary("gnustl_shared");
		try {
			// Only this decoder library may fail to load: the error is logged and startup goes on.
			// The other loadLibrary calls let UnsatisfiedLinkError propagate.
			System.loadLibrary("BDSpeechDecoder_V1");
		} catch (UnsatisfiedLinkError e) {
			SpeechLogger
					.logD("load BDSpeechDecoder_V1 failed, ignore");
		}

		System.loadLibrary("bd_etts");

		System.loadLibrary("bds");
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		// The stored height excludes the status bar; a 1920 px display with a 75 px bar gives
		// 1845.
		Constants.SCREEN_HEIGHT = dm.heightPixels
				- ReadFragment.getStatusBarHeight(this);
		Constants.SCREEN_WIDTH = dm.widthPixels;
	}

	private void initTabLineWidth() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dpMetrics = new DisplayMetrics();
		display.getMetrics(dpMetrics);
		// One underline segment per page, so a third of the width; 1080 px gives 360.
		tabWidth = dpMetrics.widthPixels / 3;
		ViewGroup.LayoutParams lp = tabLine.getLayoutParams();
		lp.width = tabWidth;
		tabLine.setLayoutParams(lp);
	}

	private void initClickListeners() {
		menuClickListener = new TabClickListener();
		localTab.setOnClickListener(menuClickListener);
		netTab.setOnClickListener(menuClickListener);
		userTab.setOnClickListener(menuClickListener);
		findViewById(R.id.title_set).setOnClickListener(menuClickListener);
	}

	private void initViews() {
		Analytics.onEvent(this, Constants.EVENT_SJ);
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		localTabIcon = (ImageView) findViewById(R.id.iv_local);
		netTabIcon = (ImageView) findViewById(R.id.iv_netres);
		userTabIcon = (ImageView) findViewById(R.id.iv_user);
		titleText = (ImageView) findViewById(R.id.title_text);
		tabLine = (ImageView) findViewById(R.id.iv_tabline);
		List<Fragment> fragments = new ArrayList<Fragment>();
		localFragment = new LocalBookFragment();
		netFragment = new NetBookFragment();
		userFragment = new UserInfoFragment();
		fragments.add(localFragment);
		fragments.add(netFragment);
		fragments.add(userFragment);
		pagerAdapter = new FragmentListPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		localTab = (LinearLayout) findViewById(R.id.ll_local);
		netTab = (LinearLayout) findViewById(R.id.ll_netres);
		userTab = (LinearLayout) findViewById(R.id.ll_user);
	}

	/**
	 * On first run, a loading dialog covers the WelcomeBookLoader task. Its callback loads the ids
	 * parsed from an empty update-info path into the local list, marks settings initialized, posts
	 * msgLoaded and closes the dialog. Later runs check for updates and restore saved download
	 * tasks instead.
	 */
	private void checkInitData() {
		if (!AppSettings.getInstance().isInitialized()) {
			showLoading("正在初始化,请稍后...");
			new WelcomeBookLoader(MainActivity.this, new Callback() {

				@Override
				public void onComplete() {
					UpdateInfo updateInfo = BookListLoader.getInstance()
							.parseUpdateInfo("",
									MainActivity.this);
					localFragment.loadBooksByIds(updateInfo.getIds());
					AppSettings.getInstance().markInitialized();
					handler.sendEmptyMessage(msgLoaded);
					dismissLoading();
				}
			}).execute("");
		} else {
			updateData();
			DownloadManager.getInstance().restoreState();
		}
	}

	/**
	 * Offline, only a toast is shown and the ids come from parseUpdateInfo with an empty path; no
	 * dialog opens. Online, the steps chain through callbacks. loadUpdateInfo leads to parsing
	 * ROOT_DIR/updatainfo.xml. If that reports an update, loadBookList follows, then parsing
	 * book.xml, then saveNewBooks into the DAO. Every end of the chain closes the dialog.
	 */
	private void updateData() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT)
					.show();
			remoteVersions = BookListLoader.getInstance()
					.parseUpdateInfo("",
							this).getIds();
		} else {
			showLoading("数据更新中,请稍后...");
			DownloadManager.getInstance().loadUpdateInfo(new CompletionListener() {

				@Override
				public void onComplete() {
					UpdateInfo updateInfo = BookListLoader.getInstance()
							.parseUpdateInfo(Constants.ROOT_DIR
									+ "updatainfo.xml",
									MainActivity.this);
					if (updateInfo != null)
						remoteVersions = updateInfo.getIds();

					if (updateInfo != null && updateInfo.getHasUpdate()) {
						DownloadManager.getInstance().loadBookList(
								new CompletionListener() {

									@Override
									public void onComplete() {
										BookListLoader.getInstance()
												.parseBookList(
														Constants.ROOT_DIR
																+ "book.xml",
														MainActivity.this);
										BookDao bookDao = new BookDao(
												MainActivity.this);
										BookListLoader.getInstance()
												.saveNewBooks(bookDao);
										bookDao.close();
										dismissLoading();
									}
								});
					} else {
						dismissLoading();
					}
				}
			});
		}
	}

	/**
	 * Sets ROOT_DIR and its books/ and img/ subfolders on external storage. mkdir creates one
	 * level only, so the root is made before its children. DOWNLOAD_DIR comes from Constants as it
	 * stands. updateData builds its file paths from ROOT_DIR, so this runs early in onCreate.
	 */
	private void createStorageDirs() {
		Constants.ROOT_DIR = Environment.getExternalStorageDirectory().getPath()
				+ "/astReader/";
		File tempFile = new File(Constants.ROOT_DIR);
		if (!tempFile.exists())
			tempFile.mkdir();
		Constants.BOOK_DIR = Constants.ROOT_DIR + "books/";
		tempFile = new File(Constants.BOOK_DIR);
		if (!tempFile.exists())
			tempFile.mkdir();
		Constants.IMG_DIR = Constants.ROOT_DIR + "img/";
		tempFile = new File(Constants.IMG_DIR);
		if (!tempFile.exists())
			tempFile.mkdir();
		tempFile = new File(Constants.DOWNLOAD_DIR);
		if (!tempFile.exists())
			tempFile.mkdir();
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void showLoading(String text) {
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setLoadingText(text);
		loadingDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.covor);
		new BookDbHelper(this);
		AppSettings.init(this);
		createStorageDirs();
		DownloadManager.getInstance().init(this);
		// show the cover layout for a second before building the main screen
		handler.sendEmptyMessageDelayed(msgInit, 1000);
	}

	@Override
	protected void onDestroy() {
		// Dropping a pending msgInit stops initContent from running on an activity closed during
		// the one-second cover.
		handler.removeMessages(msgInit);
		// Download state is saved here and restored by checkInitData on the next non-first launch.
		DownloadManager.getInstance().saveState();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The local list gets Back first; when it reports true, the key is consumed and the
			// activity stays.
			if (localFragment != null && localFragment.consumeBack()) {
				return true;
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Settings are saved on every pause, not only on exit.
		AppSettings.getInstance().save();
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Shared by the three tabs, the title settings button and the popup menu, which receives this
	 * listener, so pop_* clicks arrive here too. The intent field is reused for each launch.
	 */
	class TabClickListener implements View.OnClickListener {
		Intent intent;

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ll_local:
				viewPager.setCurrentItem(0, true);
				Analytics.onEvent(MainActivity.this, Constants.EVENT_SJ);
				break;
			case R.id.ll_netres:
				viewPager.setCurrentItem(1, true);
				break;
			case R.id.ll_user:
				viewPager.setCurrentItem(2, true);
				break;
			case R.id.title_set:
				// The local fragment's Back handling runs before the popup opens.
				localFragment.consumeBack();
				morePopup = new MorePopupWindow(MainActivity.this,
						this);
				int height = findViewById(R.id.include_actionbar).getHeight();
				// The popup sits at the top right, 20 px below the action bar's height.
				morePopup.showAtLocation(findViewById(R.id.include_actionbar),
						Gravity.TOP | Gravity.RIGHT, 0, height + 20);
				break;
			case R.id.pop_set:
				Analytics.onEvent(MainActivity.this, Constants.EVENT_SZ);
				morePopup.dismiss();
				intent = new Intent();
				intent.setClass(MainActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.pop_about:
				Analytics.onEvent(MainActivity.this, Constants.EVENT_GY);
				morePopup.dismiss();
				intent = new Intent();
				intent.setClass(MainActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.pop_putin:
				morePopup.dismiss();
				Analytics.onEvent(MainActivity.this, Constants.EVENT_DRSJ);
				intent = new Intent();
				intent.setClass(MainActivity.this, FileListActivity.class);
				startActivity(intent);
				break;
			case R.id.pop_library:
				morePopup.dismiss();
				intent = new Intent();
				intent.setClass(MainActivity.this, WebRead.class);
				startActivity(intent);
				break;
			case R.id.pop_manager:
				Analytics.onEvent(MainActivity.this, Constants.EVENT_SJGL);
				// The manager item switches to the local page before toggling its selection mode.
				viewPager.setCurrentItem(0, true);
				morePopup.dismiss();
				localFragment.toggleSelectionMode();
				break;
			}
		}
	}

	class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
			// The underline follows the swipe; at position 0 with offset 0.5 and a 360 px tab, it
			// sits at 180 px.
			lp.leftMargin = (int) ((position + positionOffset) * tabWidth);
			tabLine.setLayoutParams(lp);
		}

		@Override
		public void onPageSelected(int index) {
			// All icons go back to unselected before the chosen page's icon and title are set.
			resetTabIcons();
			switch (index) {
			case 0:
				localFragment.refreshAdapter();
				localTabIcon.setImageResource(R.drawable.tab_loc_s);
				titleText.setImageResource(R.drawable.text_loc);
				Analytics.onEvent(MainActivity.this, Constants.EVENT_SJ);
				break;
			case 1:
				localFragment.consumeBack();
				netTabIcon.setImageResource(R.drawable.tab_net_s);
				titleText.setImageResource(R.drawable.text_net);
				GuideManager.getInstance().showGuide(new Callback() {

					@Override
					public void onComplete() {
						viewPager.setCurrentItem(0, true);
					}
				}, 2);
				break;
			case 2:
				userFragment.refreshInfo();
				userTabIcon.setImageResource(R.drawable.tab_user_s);
				titleText.setImageResource(R.drawable.text_user);
				break;
			}
		}

		private void resetTabIcons() {
			localTabIcon.setImageResource(R.drawable.tab_loc);
			netTabIcon.setImageResource(R.drawable.tab_net);
			userTabIcon.setImageResource(R.drawable.tab_user);
		}
	}

}
