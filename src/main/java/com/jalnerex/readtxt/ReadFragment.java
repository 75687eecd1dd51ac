/*
 * Activity that shows a plain-text book one page at a time. BookPageFactory lays out and draws
 * pages into two off-screen bitmaps, and PageView shows and animates the flip between them. Taps,
 * drags, volume keys, popup-panel buttons and seek bars all become either page moves or setting
 * changes. Most moves follow one pattern: anchor the engine's begin and end positions at
 * currentPage, refresh or step the engine, read getBeginPos back into currentPage, then redraw
 * both canvases and invalidate. layoutPages runs on every resume and rebuilds the bitmaps, the
 * view and the engine, so pageEngine and pageView are null until the first onResume.
 */
package com.jalnerex.readtxt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.BookmarkDialog;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.b.BookDownloadTask;
import com.jalnerex.b.CompletionListener;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.manager.GuideManager;
import com.jalnerex.manager.PayManager;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.Bookmark;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.Analytics;
import com.jalnerex.util.NetworkUtil;
import com.jalnerex.util.SpeechManager;
import com.jalnerex.myview.MenuLayer;
import com.jalnerex.myview.PopRelativeLayer;
import com.jalnerex.readtxt.popup.ActionCallback;
import com.jalnerex.readtxt.popup.AutoReadFragment;
import com.jalnerex.readtxt.popup.BottomMenuFragment;
import com.jalnerex.readtxt.popup.BrightnessFragment;
import com.jalnerex.readtxt.popup.ProgressFragment;
import com.jalnerex.readtxt.popup.SettingFragment;
import com.jalnerex.readtxt.popup.TopBarFragment;
import com.mx.book.qsmx.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Also serves as the click, seek-bar and touch listener, dispatching on view id. It is passed to
 * each popup panel it creates.
 */
public class ReadFragment extends FragmentActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener, RecoverySystem.ProgressListener {
	/**
	 * Reading position in the engine's own offset units, the same units as getFileLength, not a
	 * page count. It is seeded from book.getTime() and written back by saveProgress.
	 */
	public int currentPage = 0;

	/**
	 * Both bitmaps are screenWidth by pageHeight and are recreated on every layoutPages call.
	 */
	private Bitmap mCurrentPageBitmap, mNextPageBitmap;
	/**
	 * These canvases draw into the two bitmaps above and are replaced whenever the bitmaps are
	 * rebuilt.
	 */
	public static Canvas mCurrentPageCanvas, mNextPageCanvas;
	public PageView pageView;
	private BookPageFactory pageEngine;

	private com.jalnerex.model.Book book;
	private String bookTitle; // 文件名
	/**
	 * Refreshed from getFirstLine after each page move; addBookmark stores it as the bookmark's
	 * text.
	 */
	private static String pageText = ""; // 每页第一行文字
	private Toast toast;

	private BroadcastReceiver batteryReceiver;
	private IntentFilter batteryFilter;

	int screenWidth;
	int screenHeight;
	int pageHeight;

	SpeechManager ttsPlayer;
	private MenuLayer menuLayer;
	private LoadingDialog loadingDialog; // 进度条对话框

	private WindowManager.LayoutParams windowParams;

	/*************** 声明控制对象 *****************/
	private PopRelativeLayer popLayer;
	/**
	 * Assigned in initViews and used by the show*Fragment helpers to swap panel content.
	 */
	public static FragmentManager fragmentManager;

	/**
	 * Together with the next three bounds, this marks the central tap zone that computeZones sets
	 * to the middle half of each dimension.
	 */
	private int topBound;
	private int bottomBound;
	private int leftBound;
	private int rightBound;

	/************** 速度检测器 ***************/
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;

	private BookmarkDialog mBookmarkDialog = null;

	// 状态
	boolean centerPressed = false;
	/**
	 * Once a drag flip has started, every later event goes straight to pageView.handleTouch until
	 * ACTION_UP clears this.
	 */
	boolean dragging = false;
	/**
	 * Time of an ACTION_DOWN inside the central zone. A release within 500 ms of it opens the
	 * reading menu instead of flipping.
	 */
	long pressTime = 0;

	// 到达最后一页后忽略下一次触摸
	boolean pageReady = true;

	// 菜单是否展开
	boolean popVisible = false;

	/**
	 * 更新界面的消息处理
	 */
	private Handler handler = new Handler() {
		// This handler is handed to the engine in open, to the speech manager in initialize and to
		// the bookmark dialog. The codes are: 0 redraws at currentPage, 1 jumps to the offset in
		// arg1, 2 flips forward and reads aloud, 3 shows the end toast, 4 runs the guide.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新页面请求
			case 0:
				refreshUI();
				break;
			// 更新页面到指定位置
			case 1:
				// Setting both begin and end to the target makes refreshPage lay out a page that
				// starts at that offset.
				currentPage = msg.arg1;
				pageEngine.setBeginPos(currentPage);
				pageEngine.setEndPos(currentPage);
				refreshPage();
				break;

			case 2:
				// The flip comes first so that startTts reads the text of the page just turned to.
				startForwardFlip();
				startTts();
				break;

			case 3:
				showLastPageToast();
				break;

			case 4:
				GuideManager.getInstance().setContext(ReadFragment.this);
				// When guide step 3 completes, the reading menu opens.
				GuideManager.getInstance().showGuide(new com.jalnerex.callback.Callback() {
					public void onComplete() {
						showPopMenu();
					}
				}, 3);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// 设置屏幕方向
		toggleOrientation();
		
		setContentView(R.layout.read);

		windowParams = getWindow().getAttributes();

		// 注册电量监听器
		registerBatteryReceiver();

		// Depending on systemEnabled, this either keeps or clears the FLAG_FULLSCREEN set just
		// above. It must agree with layoutPages, which subtracts the status-bar height only when
		// the bar is shown.
		applyFullscreen();

		// 获取传递的参数
		book = (com.jalnerex.model.Book) getIntent().getSerializableExtra("book");
		bookTitle = book.getPath();
		currentPage = (int) book.getTime();

		// 初始化界面
		initViews();

		// 初始化亮度
		setBrightness(AppSettings.getInstance().light);

		menuLayer = new MenuLayer(this);
	}

	/**
	 * 注册广播接收者，监听电池电量用
	 */

	private void registerBatteryReceiver() {
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder sb = new StringBuilder();

				// Converts the raw battery reading to a percentage: level 45 of scale 100 gives
				// 45, and 1 of 2 gives 50. A missing extra or a scale of 0 leaves -1.
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}

				pageEngine.setLevel(level);
				// 手机电量
				sb.append("The phone").append(' ');
			}
		};
		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, batteryFilter);
	}

	/**
	 * Looks up the status_bar_height field of the internal dimen class by reflection, treats its
	 * value as a resource id and resolves it to pixels. Any failure is logged and returns 0, so
	 * the page then keeps the full display height.
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null;
		java.lang.reflect.Field field = null;
		int x = 0, statusBarHeight = 0;

		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * 开启自动阅读
	 */
	private void startAutoRead(int duration) {
		// Hides the menu and puts PageView in auto mode. Each onLoaded callback advances one page
		// through updatePage, and the direct call below advances the first page at once.
		hidePopMenu();
		pageView.startAuto(duration, new LoadCallback() {
			@Override
			public void onLoaded() {
				updatePage();
			}

		});

		updatePage();
	}

	/**
	 * 调整页面的字体大小和间距
	 */
	private void applySettings(int fontSize, int lineSpace) {
		// Clamps the font size to 20..80 and the line spacing to 0..45. Pressing font_add at 80
		// asks for 81 and stores 80 again, so the panel text read afterwards by updateFontText
		// shows the clamped value.
		if (fontSize > 80)
			fontSize = 80;
		if (fontSize < 20)
			fontSize = 20;

		if (lineSpace > 45)
			lineSpace = 45;
		if (lineSpace < 0)
			lineSpace = 0;

		AppSettings.getInstance().fontSize = fontSize;
		AppSettings.getInstance().lineSize = lineSpace;
		pageEngine.setFontAndSpacing(fontSize, lineSpace);

		// Re-anchoring at currentPage lets the engine re-lay out the page from the same offset
		// with the new metrics.
		pageEngine.setBeginPos(currentPage);
		pageEngine.setEndPos(currentPage);

		try {
			pageEngine.refreshPage();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Both canvases are redrawn so that the next flip does not reveal a page laid out with the
		// old metrics.
		pageEngine.drawPage(mCurrentPageCanvas);
		pageEngine.drawPage(mNextPageCanvas);
		pageView.postInvalidate();
	}

	/**
	 * 弹出上方Fragment
	 * 
	 * @param f
	 */
	private void showUpFragment(Fragment f) {
		// Swaps in the top bar content, then animates the upper view in.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.up_frame, f);
		ft.commit();

		popLayer.shakeUpView(null);
		popVisible = true;
	}

	/**
	 * Maps the speed back to the seek bar as autoTime - 3, the inverse of onProgressChanged's
	 * progress + 3; for example, autoTime 10 gives progress 7. The bar is found through the
	 * clicked button's parent, so both must share that parent.
	 */
	private void syncAutoSeekBar(View view) {
		View parent = (View) view.getParent();
		SeekBar seekBar = (SeekBar) parent.findViewById(R.id.auto_progress);
		seekBar.setProgress(AppSettings.getInstance().autoTime - 3);
	}

	/**
	 * Steps the progress bar by delta, in hundredths of a percent (so ±10 is 0.1%), then seeks to
	 * whatever value the SeekBar accepted after its own range clamping.
	 */
	private void adjustProgress(View view, int delta) {
		View parent = (View) view.getParent();
		SeekBar seekBar = (SeekBar) parent.findViewById(R.id.read_progress);
		seekBar.setProgress(seekBar.getProgress() + delta);
		seekToProgress(seekBar.getProgress());
	}

	/**
	 * Keeps the middle half of each dimension as the menu zone; for example, a width of 1080 gives
	 * a left bound of 270 and a right bound of 810.
	 */
	private void computeZones(boolean isLand) {
		topBound = screenHeight / 2 - screenHeight / 4;
		bottomBound = screenHeight / 2 + screenHeight / 4;
		leftBound = screenWidth / 2 - screenWidth / 4;
		rightBound = screenWidth / 2 + screenWidth / 4;
	}

	private void seekToProgress(int p) {
		// p is in hundredths of a percent, so 2550 is shown as 25.5%.
		showToast(p / (float) 100 + "%");

		// Turns the fraction into a file offset: a length of 200000 at p 2500 gives 50000.
		currentPage = (int) (pageEngine.getFileLength() * p / 10000);
		pageEngine.setBeginPos(currentPage);
		pageEngine.setEndPos(currentPage);

		try {
			// Stepping back one page and then forward again lets the engine settle on a laid-out
			// page. That page's begin position becomes the new currentPage.
			pageEngine.prevPage(new StartListener() {
				@Override
				public void onReachStart() {
					Toast.makeText(ReadFragment.this, "当前是第一页", Toast.LENGTH_SHORT)
							.show();
				}
			});
			pageEngine.nextPage();

			currentPage = pageEngine.getBeginPos();
			pageEngine.setBeginPos(currentPage);
			pageEngine.setEndPos(currentPage);
		} catch (IOException e) {
			Log.e("Read", "onTouch->prePage error", e);
		}

		if (p == 10000) {
			try {
				pageEngine.prevPage(new StartListener() {
					@Override
					public void onReachStart() {
						showLastPageToast();
					}
				});

				currentPage = pageEngine.getBeginPos();
				currentPage = pageEngine.getEndPos();

				pageEngine.setBeginPos(currentPage);
				pageEngine.setBeginPos(currentPage);
			} catch (IOException e) {
				Log.e("Read", "onProgressChanged seekBar4-> IOException error",
						e);
			}
		}

		refreshPage();
	}

	/**
	 * 弹出下方Fragment
	 * 
	 * @param f
	 */
	private void showDownFragment(Fragment f) {
		// Swaps in the bottom panel and animates it up. Guide step 4 runs once that animation
		// completes.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.down_frame, f);
		ft.commit();

		popLayer.showDownView(new ActionCallback() {
			@Override
			public void onAction() {
				GuideManager.getInstance().showGuide(null, 4);
			}
		});
		popVisible = true;
	}

	private void updateFontText(View view) {
		View parent = (View) view.getParent();
		TextView textView = (TextView) parent.findViewById(R.id.font_text);
		textView.setText(AppSettings.getInstance().fontSize + "");
	}

	/**
	 * Maps the 0..255 setting onto the window's screenBrightness range of 0..1; 128 gives about
	 * 0.502. Only this window is affected.
	 */
	private void setBrightness(final int brightness) {
		AppSettings.getInstance().light = brightness;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = (brightness / 255f);
		getWindow().setAttributes(params);
	}

	/**
	 * 弹出中间Fragment
	 * 
	 * @param f
	 */
	private void showMiddleFragment(Fragment f) {
		// This swap has no animation; callers such as showPopupFragment animate the middle view
		// themselves.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.middle_frame, f);
		ft.commit(); 
	}
	

	private void updateDisText(View view) {
		View parent = (View) view.getParent();
		TextView textView = (TextView) parent.findViewById(R.id.dis_text);
		textView.setText(AppSettings.getInstance().lineSize + "");
	}

	/**
	 * Stores the colour, hides the menu and redraws both canvases at the current offset.
	 */
	private void setFontColor(final int color) {
		pageEngine.setTextColor(color);
		AppSettings.getInstance().fontColor = color;

		pageEngine.setBeginPos(currentPage);
		pageEngine.setEndPos(currentPage);
		hidePopMenu();

		try {
			pageEngine.refreshPage();
		} catch (IOException e) {
			e.printStackTrace();
		}

		pageEngine.drawPage(mCurrentPageCanvas);
		pageEngine.drawPage(mNextPageCanvas);
		pageView.postInvalidate();
	}

	/**
	 * Stops auto reading, then swaps the new panel in only after the old middle view has finished
	 * animating out, and shows the new one.
	 */
	private void showPopupFragment(final Fragment f) {
		pageView.stopAuto();

		popLayer.dismissMiddleView(new ActionCallback() {
			@Override
			public void onAction() {
				showMiddleFragment(f);
				popLayer.showMiddleView(null);
			}
		});

	}

	/**
	 * Maps choices 1 to 6 onto background drawables. Any other number is still stored, but the
	 * engine keeps its previous image.
	 */
	private void setBackground(int number) {
		AppSettings.getInstance().bgColor = number;
		switch (number) {
		case 1:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg4));
			break;

		case 2:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg2));
			break;

		case 3:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg3));
			break;

		case 4:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg1));
			break;

		case 5:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg5));
			break;

		case 6:
			pageEngine
					.setBackgroundImage(BitmapFactory.decodeResource(
							getResources(), R.drawable.bg6));
			break;
		}

		// Picking a background always leaves night mode.
		AppSettings.getInstance().nightMode = false;
		pageEngine.setBeginPos(currentPage);
		pageEngine.setEndPos(currentPage);

		try {
			pageEngine.refreshPage();
		} catch (IOException e) {
			e.printStackTrace();
		}

		pageEngine.drawPage(mCurrentPageCanvas);
		pageEngine.drawPage(mNextPageCanvas);
		pageView.postInvalidate();
		hidePopMenu();
	}

	/**
	 * The toast shows the requested speed before clamping. The stored autoTime is kept within
	 * 3..20.
	 */
	private void setSpeed(int speed) {
		showToast("速度:" + speed);
		if (speed > 20)
			speed = 20;
		else if (speed < 3)
			speed = 3;

		AppSettings.getInstance().autoTime = speed;
	}

	/**
	 * 初始化阅读屏幕
	 */
	private void layoutPages() {
		// The status-bar height is only taken off the page when the bar is visible, which is when
		// systemEnabled is true.
		int systemBar = 0;
		

		//判断是否全屏
		if (AppSettings.getInstance().systemEnabled){
			systemBar = getStatusBarHeight(this);
		}
		
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.readlayout);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) // 横屏
		{
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels - systemBar;
			computeZones(true);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) // 竖屏
		{
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels - systemBar;
			computeZones(false);
		}

		pageHeight = screenHeight;

		// Each ARGB_8888 bitmap costs width × height × 4 bytes; at 1080 by 1920 that is about 8.3
		// MB, or roughly 16.6 MB for the pair.
		mCurrentPageBitmap = Bitmap.createBitmap(screenWidth, pageHeight,
				Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(screenWidth, pageHeight,
				Bitmap.Config.ARGB_8888);

		mCurrentPageCanvas = new Canvas(mCurrentPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		pageView = new PageView(this, screenWidth, pageHeight);

		// Removes the previous PageView from an earlier layout before adding the new one.
		layout.removeAllViews();
		layout.addView(pageView); // 将绘图区域添加到主view中

		pageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		pageView.setOnTouchListener(this);

		// After every flip animation, the current canvas is redrawn with the engine's page. If
		// speech is running, it continues with the new page.
		pageView.setAnimOver(new LoadCallback() {
			@Override
			public void onLoaded() {
				pageEngine.drawPage(mCurrentPageCanvas);
				if (ttsPlayer != null && ttsPlayer.isSpeaking()) {
					startTts();
				}
			}
		});

		// The old engine is released before it is replaced, because layoutPages runs on every
		// resume and on configuration changes.
		if (pageEngine != null)
			pageEngine.release();
		pageEngine = new BookPageFactory(screenWidth, pageHeight);

		applyPageMode();
		applyPadding();
		applyBookTitle();

		applySettings(AppSettings.getInstance().fontSize,
				AppSettings.getInstance().lineSize);

		pageEngine.setFontAndSpacing(AppSettings.getInstance().fontSize,
				AppSettings.getInstance().lineSize);
		applyColorMode();

		// Type 1 books open directly. With a network, type 2 books open the cached file once it
		// exceeds 10000 in size, and otherwise are fetched first by loadBookContent. Without a
		// network, the cached file is opened as is and the user is asked to connect.
		switch (book.getType()) {
		case 1:
			loadChapter();
			break;

		case 2:

			if (NetworkUtil.isNetworkAvailable(this)) {
				File bookDirectory = new File(Constants.BOOK_DIR + book.getId() + Constants.TXT_SUFFIX);

				try {
					long fileSize = BookDownloadTask.fileSize(bookDirectory);
					if (fileSize > 10000) {
						loadChapter();
					} else {
						loadBookContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				loadChapter();
				Toast.makeText(this, "请打开网络", 1000).show();
			}

			break;
		}
	}

	/**
	 * Opens the book into the engine, passing the handler, then draws both canvases. An
	 * IOException is logged and drawing still goes ahead.
	 */
	private void loadChapter() {
		if (pageEngine != null) {

			try {
				pageEngine.open(book, this, handler);
			} catch (IOException e) {
				e.printStackTrace();
			}

			pageEngine.drawPage(mNextPageCanvas);
			pageEngine.drawPage(mCurrentPageCanvas);
			pageView.postInvalidate();

		}
	}

	/**
	 * 阅读模式改变
	 */
	private void applyPageMode() {
		// Passes the progress-percentage toggle to the engine.
		pageEngine.setShowPercent(AppSettings.getInstance().progressEnabled);
	}

	private void applyBookTitle() {
		// The header text is the book name, shown only when topMsgEnabled is set.
		pageEngine.setHeader(AppSettings.getInstance().topMsgEnabled,
				book.getName());
	}

	private void applyPadding() {
		// Passes the battery display toggle to the engine; the engine's level comes from the
		// battery receiver.
		pageEngine.setShowBattery(AppSettings.getInstance().powerEnabled);
	}

	/**
	 * 开启文字转语音服务
	 */
	private void startTts() {
		// The speech manager singleton is initialized only once, with this handler. Each later
		// call speaks the current page's text again, which is how reading continues after a flip.
		if (ttsPlayer == null) {
			ttsPlayer = SpeechManager.getInstance();
			ttsPlayer.initialize(this, handler);
		}
		ttsPlayer.speak(pageEngine.getPageText());
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// Inflates the three panel shells into popLayer; fragments are later swapped into their
		// frames.
		popLayer = (PopRelativeLayer) findViewById(R.id.read_poplayer);
		popLayer.setUpView(getLayoutInflater().inflate(R.layout.up_fragment,
				null));
		popLayer.setDownView(getLayoutInflater().inflate(R.layout.down_fragment,
				null));
		popLayer.setMiddleView(getLayoutInflater().inflate(
				R.layout.middle_fragment, null));

		fragmentManager = getSupportFragmentManager();
	}

	/**
	 * 初始化速度检测器
	 */
	private void initVelocityTracker() {
		// The tracker is obtained once and then reused for all later move events.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
			ViewConfiguration.get(this);
			minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
		}
	}

	/**
	 * 添加书签
	 */
	private void addBookmark() {
		// The bookmark records the book id, the currentPage offset and the page's first line. An
		// SQLException is reported as a duplicate bookmark; the DAO is closed and the menu hidden
		// in every case.
		BookDao dao = new BookDao(this);

		try {
			pageText = pageEngine.getFirstLine();
			dao.insertBookmark(new Bookmark(book.getId(), currentPage, pageText, ""));
			Toast.makeText(this, "书签添加成功", Toast.LENGTH_SHORT).show();
		} catch (SQLException e) {
			Toast.makeText(this, "该书签已存在", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "添加书签失败", Toast.LENGTH_SHORT).show();
		} finally {
			dao.close();
		}
		hidePopMenu();
	}

	// 展示书签
	private void showBookmarks() {
		// Loads the bookmarks for this book. The dialog receives the handler, whose message 1
		// jumps to the offset in arg1.
		BookDao dao = new BookDao(this);
		ArrayList<Bookmark> list = dao.getBookmarks(book);
		dao.close();

		if (list.size() == 0) {
			Toast.makeText(this, "还未添加书签", Toast.LENGTH_SHORT).show();
		} else {
			mBookmarkDialog = new BookmarkDialog(this, list, handler,
					R.style.FullHeightDialog);
			mBookmarkDialog.setCancelable(false);
			mBookmarkDialog.setTitle("我的书签");
			mBookmarkDialog.show();

			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
			android.view.WindowManager.LayoutParams p = mBookmarkDialog
					.getWindow().getAttributes(); // 获取对话框当前的参数值
			// The width is set after show() so that it overrides the dialog's default size with
			// the full screen width.
			p.width = (int) (d.getWidth()); // 宽度为屏幕宽度
			mBookmarkDialog.getWindow().setAttributes(p); // 设置生效
			hidePopMenu();
		}
	}

	/**
	 * 重新加载书籍，用于购买书籍后重新获取
	 */
	public void reloadBook() {
		// Asks the engine to update its read status after a purchase completes.
		pageEngine.updateReadStatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.top_back:
			finish();
			break;

		// 下载
		case R.id.top_down: {
			BookDao dao = new BookDao(this);
			// Only books with a positive id go through the purchase state. getHasPay 1 opens the
			// trial-end payment dialog and reloads afterwards, 2 queues a download, and 3 only
			// reports that the book is already downloaded.
			if (book.getId() > 0) {
				PurchasableBook pBook = dao.findPurchasableBook(book.getId());
				dao.close();

				switch (pBook.getHasPay()) {
				case 1:
					// 书籍尚未购买
					PayManager.getInstance().showTrialEndDialog(this, pBook,
							new Callback() {
								@Override
								public void onComplete() {
									reloadBook();
								}
							});

					break;
				case 2:
					// 书籍尚未下载
					DownloadManager.getInstance().addTask(book);

					break;
				case 3:
					// 书籍已经下载
					Toast.makeText(this, "书籍已下载", Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				Toast.makeText(this, "本地书籍，无需下载", Toast.LENGTH_SHORT).show();
			}
		}
			break;

		// 听书
		case R.id.top_listen:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_5);

			// Speech needs a network connection. Tapping toggles between stopping current speech
			// and starting it on the current page.
			if (NetworkUtil.isNetworkAvailable(this)) {

				if (ttsPlayer != null && ttsPlayer.isSpeaking()) {
					ttsPlayer.stop();
					Toast.makeText(this, "朗读结束", Toast.LENGTH_SHORT).show();
				} else {
					startTts();
					Toast.makeText(this, "朗读开始", Toast.LENGTH_SHORT).show();
				}

				hidePopMenu();

			} else {
				Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			}

			break;

		// 添加书签
		case R.id.top_mark:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_4);
			addBookmark();
			break;

		// 自动阅读
		case R.id.read_auto:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_10);
			showPopupFragment(new AutoReadFragment(this));
			break;

		// 设置
		case R.id.read_set:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_11);
			showPopupFragment(new SettingFragment(this));
			break;

		// 亮度
		case R.id.read_bright:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_12);
			showPopupFragment(new BrightnessFragment(this));
			break;

		// 进度
		case R.id.read_progress:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_7);
			showPopupFragment(new ProgressFragment(this, pageEngine
					.getPercent()));
			break;

		// 自动阅读速度条调节
		case R.id.auto_add:
			setSpeed(AppSettings.getInstance().autoTime + 1);
			syncAutoSeekBar(v);
			break;

		case R.id.auto_sub:
			setSpeed(AppSettings.getInstance().autoTime - 1);
			syncAutoSeekBar(v);
			break;

		case R.id.auto_stop:
			// Toggles auto reading. The icon is chosen afterwards from the new state, so it always
			// matches what PageView reports.
			if (!pageView.getAutoState()) {
				startAutoRead(AppSettings.getInstance().autoTime);
			} else {
				pageView.stopAuto();
				hideMenu();
				refreshPage();
			}

			if (pageView.getAutoState()) {
				((ImageButton) v).setImageResource(R.drawable.stop);
			} else {
				((ImageButton) v).setImageResource(R.drawable.play);
			}
			break;

		// 字体调节
		case R.id.dis_add:
			// The ±1 steps for spacing and font size below all go through applySettings, which
			// clamps them; the panel text is then read back from the stored setting.
			applySettings(AppSettings.getInstance().fontSize,
					AppSettings.getInstance().lineSize + 1);
			updateDisText(v);
			break;

		case R.id.dis_sub:
			applySettings(AppSettings.getInstance().fontSize,
					AppSettings.getInstance().lineSize - 1);
			updateDisText(v);
			break;

		case R.id.font_add:
			applySettings(AppSettings.getInstance().fontSize + 1,
					AppSettings.getInstance().lineSize);
			updateFontText(v);
			break;

		case R.id.font_sub:
			applySettings(AppSettings.getInstance().fontSize - 1,
					AppSettings.getInstance().lineSize);
			updateFontText(v);
			break;

		case R.id.light:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_6);
			// Flips night mode, swaps the button icon to match, then reapplies the colour scheme.
			AppSettings.getInstance().nightMode = !AppSettings.getInstance().nightMode;
			if (AppSettings.getInstance().nightMode) {
				((ImageButton) v).setImageResource(R.drawable.day_light);
			} else {
				((ImageButton) v).setImageResource(R.drawable.light);
			}

			applyColorMode();
			break;

		// 进度条
		case R.id.progress_left:
			// -10 and +10 move the position by 0.1% of the file.
			adjustProgress(v, -10);
			break;

		case R.id.progress_right:
			adjustProgress(v, 10);
			break;

		case R.id.read_mark:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_9);
			pageView.stopAuto();
			showBookmarks();
			break;

		case R.id.read_turn:
			Analytics.onEvent(getApplicationContext(), Constants.EVENT_YD_13);
			pageView.stopAuto();
			// Flips the stored orientation preference and requests the new orientation.
			AppSettings.getInstance().portraitEnabled = !AppSettings.getInstance().portraitEnabled;
			toggleOrientation();
			break;

		case R.id.font_color1:
			setFontColor(Color.WHITE);
			break;

		case R.id.font_color2:
			setFontColor(0xffffe0db);
			break;

		case R.id.font_color3:
			setFontColor(0xffc6ffff);
			break;

		case R.id.font_color4:
			setFontColor(0xffb1cbff);
			break;

		case R.id.font_color5:
			setFontColor(0xff3a3c57);
			break;

		case R.id.font_color6:
			setFontColor(Color.rgb(0x1c, 0x1c, 0x1c));
			break;

		case R.id.font_bgcolor1:
			setBackground(1);
			break;

		case R.id.font_bgcolor2:
			setBackground(2);
			break;

		case R.id.font_bgcolor3:
			setBackground(3);
			break;

		case R.id.font_bgcolor4:
			setBackground(4);
			break;

		case R.id.font_bgcolor5:
			setBackground(5);
			break;

		case R.id.font_bgcolor6:
			setBackground(6);
			break;

		case R.id.page_anim1:
			// Stores the chosen page animation type, then refreshes the four icons in the panel.
			AppSettings.getInstance().animType = 1;
			reloadSelect((View) v.getParent());
			break;

		case R.id.page_anim2:
			AppSettings.getInstance().animType = 2;
			reloadSelect((View) v.getParent());
			break;

		case R.id.page_anim3:
			AppSettings.getInstance().animType = 3;
			reloadSelect((View) v.getParent());
			break;

		case R.id.page_anim4:
			AppSettings.getInstance().animType = 4;
			reloadSelect((View) v.getParent());
			break;

		}
	}

	/**
	 * Night mode uses grey text on black with no image. Day mode reapplies the stored background
	 * and font colour, each of which redraws. Both paths end by refreshing at currentPage.
	 */
	private void applyColorMode() {
		if (AppSettings.getInstance().nightMode) {
			pageEngine.setTextColor(Color.rgb(128, 128, 128));
			pageEngine.setBackgroundImage(null);
			pageEngine.setBgColor(0xff000000);
		} else {
			setBackground(AppSettings.getInstance().bgColor);
			setFontColor(AppSettings.getInstance().fontColor);
		}

		hidePopMenu();

		pageEngine.setBeginPos(currentPage);
		pageEngine.setEndPos(currentPage);
		refreshPage();

	}

	/**
	 * With the status bar off, the window is made fullscreen and allowed to extend past the screen
	 * limits; with it on, both flags are cleared.
	 */
	private void applyFullscreen() {
		if (!AppSettings.getInstance().systemEnabled) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			final WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();

			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);

			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		}
	}

	/**
	 * Used while auto reading: shows only the bottom menu and the auto panel, without the top bar,
	 * and pauses the page animation.
	 */
	private void showMenu() {
		if (!popLayer.downViewVisible) {
			popLayer.setVisibility(View.VISIBLE);
			showDownFragment(new BottomMenuFragment(this));
			showMiddleFragment(new AutoReadFragment(this));
			pageView.pauseAnim();
		}
	}

	/**
	 * The hide animations are chained so that the layer becomes invisible only after the middle
	 * and bottom views have finished hiding.
	 */
	private void hideMenu() {
		if (popLayer.downViewVisible) {
			popLayer.hideMiddleView(new ActionCallback() {
				@Override
				public void onAction() {
					popLayer.hideDownView(new ActionCallback() {
						@Override
						public void onAction() {
							popLayer.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			popVisible = false;
		}
	}

	/**
	 * 显示阅读菜单
	 */
	private void showPopMenu() {
		// Refreshes first so the bitmaps match currentPage, then shows the top, bottom and
		// progress panels. PageView touch is disabled until hidePopMenu turns it back on.
		if (!popLayer.downViewVisible) {
			refreshPage();

			popLayer.setVisibility(View.VISIBLE);
			showUpFragment(new TopBarFragment(this));
			showDownFragment(new BottomMenuFragment(this));
			showMiddleFragment(new ProgressFragment(this, pageEngine
					.getPercent()));

			pageView.touchEnabled = false;
		}
	}

	/**
	 * 隐藏阅读菜单
	 */
	private void hidePopMenu() {
		if (popLayer.downViewVisible) {

			popLayer.hideMiddleView(new ActionCallback() {
				@Override
				public void onAction() {
					popLayer.hideUpView(new ActionCallback() {
						@Override
						public void onAction() {
							popLayer.setVisibility(View.INVISIBLE);
						}
					});

					popLayer.hideDownView(null);
				}
			});

			popVisible = false;
			pageView.touchEnabled = true;
		}
	}

	public void toggleOrientation() {
		if (AppSettings.getInstance().portraitEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Draws the current page, then steps the engine back one page when PageView reports isAtStart,
	 * and forward otherwise. It returns false only when a forward step reaches the end; pageReady
	 * is then cleared so that the next touch is swallowed.
	 */
	private boolean prepareFlip() {
		boolean next = true;

		pageEngine.drawPage(mCurrentPageCanvas);

		if (pageView.isAtStart()) {

			try {
				pageEngine.prevPage(new StartListener() {
					public void onReachStart() {
						Toast.makeText(ReadFragment.this, "当前是第一页",
								Toast.LENGTH_SHORT).show();
					}
				});
				currentPage = pageEngine.getBeginPos();
				pageText = pageEngine.getFirstLine();
			} catch (IOException e) {
			}

			pageEngine.drawPage(mNextPageCanvas);
		} else {
			try {
				pageEngine.nextPage();
				currentPage = pageEngine.getBeginPos();
				pageText = pageEngine.getFirstLine();
			} catch (IOException e) {
			}

			if (pageEngine.isEnd()) {
				pageReady = false;
				next = false;
				showLastPageToast();
				return next;
			}

			pageEngine.drawPage(mNextPageCanvas);
		}

		pageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		return next;
	}

	private void showLastPageToast() {
		// Type 2 books may still be loading more text, so they show a buffering message rather
		// than the last-page message.
		if (book.getType() == 2) {
			Toast.makeText(ReadFragment.this, "努力缓冲中...", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(ReadFragment.this, "已经是最后一页了", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Simulates a drag from near the bottom-right corner: on a 1080 by 1920 page it starts at
	 * (1030, 1820) and animates to (1030, 1900).
	 */
	private void startForwardFlip() {
		pageView.reset();
		pageView.setTouchPoint(screenWidth - 50, pageHeight - 100);

		if (prepareFlip()) {
			pageView.flipTo(screenWidth - 50, pageHeight - 20);
		}
	}

	/**
	 * Starts the simulated touch at 50 px from the left edge, 20 px above the bottom, and targets
	 * the same point.
	 */
	private void startBackFlip() {
		pageView.reset();
		pageView.setTouchPoint(50, pageHeight - 20);

		if (prepareFlip()) {
			pageView.flipTo(50, pageHeight - 20);
		}
	}

	/**
	 * The reading offset is stored in the book's time field, which onCreate reads back as
	 * currentPage.
	 */
	private void saveProgress() {
		BookDao dao = new BookDao(this);
		book.setTime(currentPage);
		dao.updateBook(book);
		dao.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The offset is stored before rebuilding, so layoutPages reopens the book at the same
		// position.
		book.setTime(currentPage);
		layoutPages();
	}

	protected void onDestroy() {

		// Reports the exit to PayManager as message 4, with the book name and offset.
		PayManager.getInstance().onMessage(
				4,
				book.getName() + " 退出阅读," + currentPage);

		pageView = null;
		pageEngine.release();
		pageEngine = null;
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(batteryReceiver);

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys flip pages only when flipping by key is enabled and nothing is being read
		// aloud; in that case the key is consumed.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if ((ttsPlayer == null || !ttsPlayer.isSpeaking())
					&& AppSettings.getInstance().flipKeyEnabled) {
				startBackFlip();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if ((ttsPlayer == null || !ttsPlayer.isSpeaking())
					&& AppSettings.getInstance().flipKeyEnabled) {
				startForwardFlip();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_BACK:
			// With the menu open, Back only hides it and returns without closing the activity.
			if (popLayer.downViewVisible) {
				hidePopMenu();
				return false;
			}

			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Consumes the volume key releases under the same conditions as onKeyDown, so that both halves
	 * of the key press are handled here; otherwise they fall through to super.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (ttsPlayer != null && ttsPlayer.isSpeaking()) {

			} else {
				if (AppSettings.getInstance().flipKeyEnabled) {
					return true;
				}

			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			if (ttsPlayer != null && ttsPlayer.isSpeaking()) {

			} else {
				if (AppSettings.getInstance().flipKeyEnabled) {
					return true;
				}
			}
			break;

		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Checks run in priority order: auto reading, open menu, the end-of-book block, a drag already
	 * in progress, and finally a new gesture.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		// 如果正在自动阅读
		if (pageView.getAutoState()) {
			// During auto reading, a tap either opens the small menu or closes it and resumes at
			// the stored speed.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				if (popVisible) {
					hideMenu();
					pageView.resumeAuto(AppSettings.getInstance().autoTime);
				} else {
					showMenu();
				}
			}

			return true;
		}

		// 如果弹出菜单已经弹出
		if (popLayer.downViewVisible) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				hidePopMenu();
			}
			return true;
		}

		if (!pageReady) {
			// After the last page, one touch sequence is swallowed until its release.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				pageReady = true;
			}
			return true;
		}

		if (dragging) {
			boolean result = pageView.handleTouch(e);

			if (e.getAction() == MotionEvent.ACTION_UP) {
				dragging = false;
			}
			return result;
		}

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Marks a press that falls strictly inside the central zone.
			if (e.getY() > topBound && e.getY() < bottomBound) {
				if (e.getX() < rightBound && e.getX() > leftBound) {
					pressTime = System.currentTimeMillis();
					centerPressed = true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			initVelocityTracker();
			velocityTracker.addMovement(e);
			// Velocities are in pixels per second, because 1000 is passed as the time unit.
			velocityTracker.computeCurrentVelocity(1000, minFlingVelocity);
			float velocityX = velocityTracker.getXVelocity();
			float velocityY = velocityTracker.getYVelocity();

			if (velocityX == 50) {
				pageView.reset();
				pageView.setTouchPoint(screenWidth / 4, e.getY());

				if (prepareFlip()) {
					dragging = true;
					pageView.handleTouch(e);
				} else {
					return false;
				}
			}

			if (velocityX == -50) {
				pageView.reset();
				pageView.setTouchPoint(screenWidth / 2 + screenWidth / 4,
						e.getY());

				if (prepareFlip()) {
					dragging = true;
					pageView.handleTouch(e);
				} else {
					return false;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A central tap released within 500 ms opens the menu. Any other release flips from
			// the release point.
			if (centerPressed && System.currentTimeMillis() - pressTime < 500) {
				showPopMenu();
				centerPressed = false;
			} else {
				pageView.reset();
				pageView.setTouchPoint(e.getX(), e.getY());

				if (prepareFlip()) {
					return pageView.handleTouch(e);
				}
			}
			break;
		}

		return true;
	}

	@Override
	public void onProgress(int progress) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user-made changes are acted on, so progress set from code does not trigger a seek
		// again.
		if (fromUser) {

			switch (seekBar.getId()) {
			case R.id.auto_progress:
				// The bar starts at 0, which corresponds to the minimum speed of 3.
				setSpeed(progress + 3);
				break;

			case R.id.light_progress:
				// Shows brightness as a percentage of 255: a progress of 200 displays 78%.
				int per = (int) ((progress / 255f) * 100);
				showToast("亮度:" + per + "%");
				setBrightness(progress);
				break;

			case R.id.read_progress:
				seekToProgress(progress);
				break;
			}
		}

	}

	public void showToast(String str) {
		// One Toast is reused, so rapid seek-bar updates replace the text instead of queuing new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/**
	 * False before onResume has laid the pages out, as when a panel is restored with the activity.
	 */
	public boolean isAutoReading() {
		return pageView != null && pageView.getAutoState();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.read_progress:
			// After a seek, speech that was running restarts on the page at the new position.
			if (ttsPlayer != null && ttsPlayer.isSpeaking()) {
				startTts();
			}

			break;
		}
	}

	protected void onResume() {
		// The pages are rebuilt on every resume from currentPage, so the position survives pauses.
		layoutPages();
		super.onResume();
	}

	protected void onPause() {
		// Progress and settings are saved here and again in onStop. Auto reading does not continue
		// in the background.
		saveProgress();
		AppSettings.getInstance().save();

		if (pageView.getAutoState())
			pageView.stopAuto();

		super.onPause();
	}

	protected void onStop() {
		saveProgress();
		AppSettings.getInstance().save();

		if (ttsPlayer != null) {
			// Speech is stopped whenever the activity is no longer visible.
			ttsPlayer.stop();
		}

		super.onStop();
	}

	public void showLoading(String msg) {
		// Each call creates a new dialog and keeps it in loadingDialog, which the download
		// completion dismisses.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setLoadingText(msg);
		loadingDialog.show();
	}

	public void loadBookContent() {
		showLoading("加载中...");
		// After the download finishes, the dialog is closed and the book is opened from the
		// fetched file.
		BookDownloadTask task = new BookDownloadTask(book,
				new CompletionListener() {
					@Override
					public void onComplete() {
						loadingDialog.dismiss();
						loadChapter();

					}
				}, true);

		task.execute("0", book.getPath());
	}

	/**
	 * Advances one page for auto reading. The old page is drawn onto the next canvas before
	 * stepping, and the new page onto the current canvas afterwards.
	 */
	public void updatePage() {
		pageEngine.drawPage(mNextPageCanvas);

		try {
			pageEngine.nextPage();
			currentPage = pageEngine.getBeginPos();
			pageText = pageEngine.getFirstLine();
		} catch (IOException e) {
		}

		// At the end, auto reading stops, the next touch is blocked and the end toast is posted
		// through the handler as message 3.
		if (pageEngine.isEnd()) {
			pageReady = false;
			pageView.stopAuto();
			handler.sendEmptyMessage(3);
		} else {
			pageEngine.drawPage(mCurrentPageCanvas);
			pageView.postInvalidate();
		}

	}

	/**
	 * Re-lays out the page at currentPage and redraws both canvases. It differs from refreshUI
	 * only in first resetting any flip state in PageView.
	 */
	public void refreshPage() {
		pageView.reset();

		try {
			pageEngine.setBeginPos(currentPage);
			pageEngine.setEndPos(currentPage);
			pageEngine.refreshPage();
			currentPage = pageEngine.getBeginPos();
			pageText = pageEngine.getFirstLine();
		} catch (IOException e) {
			Log.e("Read", "postInvalidateUI->IOException error", e);
		}

		pageEngine.drawPage(mCurrentPageCanvas);
		pageEngine.drawPage(mNextPageCanvas);
		pageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		pageView.postInvalidate();
	}

	public void refreshUI() {
		try {
			pageEngine.setBeginPos(currentPage);
			pageEngine.setEndPos(currentPage);
			pageEngine.refreshPage();
			currentPage = pageEngine.getBeginPos();
			pageText = pageEngine.getFirstLine();
		} catch (IOException e) {
			Log.e("Read", "postInvalidateUI->IOException error", e);
		}

		pageEngine.drawPage(mCurrentPageCanvas);
		pageEngine.drawPage(mNextPageCanvas);
		pageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		pageView.postInvalidate();
	}

	/**
	 * Resets all four animation icons, then highlights the stored type. A value outside 1..4
	 * leaves none highlighted.
	 */
	public void reloadSelect(View view) {
		ImageButton btn1 = (ImageButton) view.findViewById(R.id.page_anim1);
		btn1.setImageResource(R.drawable.page_anim1);

		ImageButton btn2 = (ImageButton) view.findViewById(R.id.page_anim2);
		btn2.setImageResource(R.drawable.page_anim2);

		ImageButton btn3 = (ImageButton) view.findViewById(R.id.page_anim3);
		btn3.setImageResource(R.drawable.page_anim3);

		ImageButton btn4 = (ImageButton) view.findViewById(R.id.page_anim4);
		btn4.setImageResource(R.drawable.page_anim4);

		switch (AppSettings.getInstance().animType) {
		case 1:
			btn1.setImageResource(R.drawable.page_anim1s);
			break;
		case 2:
			btn2.setImageResource(R.drawable.page_anim2s);
			break;
		case 3:
			btn3.setImageResource(R.drawable.page_anim3s);
			break;
		case 4:
			btn4.setImageResource(R.drawable.page_anim4s);
			break;
		}
	}

}
