/*
 * Robolectric tests of MainActivity, from the cover screen through the three tabs, the shelf and
 * its edit bar, the more menu, the first-run guide and the store's book page, followed by the
 * rules those views keep. setUp resets the app, starts the test server and launches main. Data
 * reaches the shelf through shelve, which writes books with BookDao and then pauses and resumes
 * the activity. titles and checks turn the grid's children into short strings that tests compare
 * against. openBookPage walks from the store tab to a category's first book and builds
 * IntroActivity from the started intent, so the store must be reachable before the page can be
 * checked.
 */
package com.jalnerex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnerex.TestSupport;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.RechargeDialog;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.readtxt.AboutActivity;
import com.jalnerex.readtxt.FileListActivity;
import com.jalnerex.readtxt.IntroActivity;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.readtxt.SettingActivity;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs from the app's start, through the views, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * controller drives main's lifecycle. A pause followed by a resume is how tests make the shelf
	 * reload.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.startServer();
		controller = TestSupport.launchMain();
		main = controller.get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	static int resId(View view) {
		// Reads, through the Robolectric shadow, the resource id a drawable was created from. The
		// view must be an ImageView whose drawable came from a resource.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** About a second of screen frames: drawing drives the pager's scrolling. */
	static void frames(Activity activity) {
		// A 1x1 bitmap serves only as a draw target. 15 idles of 50 plus a final 100 give 850 of
		// idle time.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 15; i++) {
			TestSupport.idle(50);
			activity.getWindow().getDecorView().draw(canvas);
		}
		TestSupport.idle(100);
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A finger's tap: down and up at the child's centre. */
	static void tap(View parent, View child) {
		long t = SystemClock.uptimeMillis();
		// getLeft and getTop are in the parent's coordinates, so the point is the child's centre
		// as the parent sees it.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 later at the same point, so the gallery reads a tap rather than a
		// fling.
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(500);
	}

	/** Books on the shelf as earlier reading left them; then the user comes back to the main screen. */
	void shelve(Book... books) {
		BookDao dao = new BookDao(main);
		for (Book book : books)
			dao.addBook(book);
		dao.close();
		// Without the pause and resume, the grid would keep the list it loaded at launch.
		controller.pause().resume();
		TestSupport.idle(500);
	}

	static Book local(int id, String name, String text, String readTime) throws Exception {
		// An empty text gives an empty file, which the shelf refuses to open with a toast.
		File file = new File(Constants.ROOT_DIR, name + ".txt");
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		// The fifth argument is 1 here and 2 in store. The last argument is the read time, and the
		// shelf orders books by it.
		return new Book(id, name, "", file.getPath(), 1, "", 1, 0, "", readTime);
	}

	static Book store(int id, String readTime) {
		// The id also names the book's text file and cover, which the offline test relies on when
		// it caches 4.txt in BOOK_DIR.
		return new Book(id, "store" + id, "", "reader/books/" + id + ".txt", 2, id + ".png", 1, 0, "", readTime);
	}

	GridView shelf() {
		return (GridView) main.findViewById(R.id.local_gridview);
	}

	void clickItem(int position) {
		// The grid child at that index is passed as the view, so this works only for books that
		// are laid out as children.
		shelf().performItemClick(shelf().getChildAt(position), position, 0);
		TestSupport.idle(300);
	}

	String titles() {
		String s = "";
		for (int i = 0; i < shelf().getChildCount(); i++)
			s += ((TextView) shelf().getChildAt(i).findViewById(R.id.ItemTitle1)).getText() + " ";
		return s.trim();
	}

	String checks() {
		String s = "";
		for (int i = 0; i < shelf().getChildCount(); i++)
			s += ((CheckBox) shelf().getChildAt(i).findViewById(R.id.item_check)).isChecked() ? "x" : "-";
		return s;
	}

	/** Long press on the first book; returns the edit bar. */
	View editBar() {
		// A long press on the first book enters edit mode, and the popup it shows must be the edit
		// bar.
		shelf().getChildAt(0).performLongClick();
		TestSupport.idle(300);
		assertTrue(latestPopup().isShowing());
		return latestPopup().getContentView();
	}

	void press(View bar, int id) {
		bar.findViewById(id).performClick();
		TestSupport.idle(300);
	}

	static boolean hasText(View view, String text) {
		// A TextView must match exactly. Any other view that is not a ViewGroup returns false, and
		// a ViewGroup is searched depth-first.
		if (view instanceof TextView)
			return text.equals(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (hasText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Store tab, the category's toggle (unless open), a tap on its first book: the book page. */
	IntroActivity openBookPage(int category) {
		main.findViewById(R.id.ll_netres).performClick();
		TestSupport.idle(1000);
		// category is the child index in the store list, which works only while that row is laid
		// out.
		View item = ((ListView) main.findViewById(R.id.net_readlist)).getChildAt(category);
		// The toggle is pressed only when the row is closed, because pressing it on an open row
		// would collapse it.
		if (item.findViewById(R.id.expandable).getVisibility() != View.VISIBLE)
			item.findViewById(R.id.expandable_toggle_button).performClick();
		TestSupport.idle(500);
		Gallery gallery = (Gallery) item.findViewById(R.id.booklist_gl);
		tap(gallery, gallery.getSelectedView());
		return Robolectric.buildActivity(IntroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Visibility of try-read, buy, read, download: "v" or "-". */
	static String buttons(IntroActivity page) {
		String s = "";
		for (int id : new int[] { R.id.intro_try_read, R.id.intro_buy, R.id.intro_read, R.id.intro_down })
			s += page.findViewById(id).getVisibility() == View.VISIBLE ? "v" : "-";
		return s;
	}

	void offline() {
		// A null active network makes the connectivity service report that the device is offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	String startedScreen(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Strips the package, so "com.jalnerex.readtxt.ReadFragment" becomes "ReadFragment".
		// Returns null when nothing was started.
		return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void backDuringTheCoverLeavesWithoutBuildingTheMainScreen() {
		// A fresh activity is built instead of using launchMain, so back is pressed while the
		// cover is still up.
		ActivityController<MainActivity> cover = Robolectric.buildActivity(MainActivity.class).setup();
		cover.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		cover.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(cover.get().isFinishing());
		cover.pause().stop().destroy();
		// Idling past the cover's time must not build the pager, because the activity already
		// finished.
		TestSupport.idle(1100);
		assertNull(cover.get().findViewById(R.id.id_viewpager));
	}

	@Test
	public void tabsAndSwipeSwitchPageIconsTitleAndLine() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		ImageView line = (ImageView) main.findViewById(R.id.iv_tabline);
		// The tab line is one third of the screen wide, and its left edge moves by that step:
		// third on page 1 and 0 on page 0.
		int third = main.getResources().getDisplayMetrics().widthPixels / 3;
		assertEquals(third, line.getLayoutParams().width);

		main.findViewById(R.id.ll_netres).performClick();
		frames(main);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tab_net_s, resId(main.findViewById(R.id.iv_netres)));
		assertEquals(R.drawable.tab_loc, resId(main.findViewById(R.id.iv_local)));
		assertEquals(R.drawable.text_net, resId(main.findViewById(R.id.title_text)));
		assertEquals(third, line.getLeft());

		main.findViewById(R.id.ll_user).performClick();
		frames(main);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.tab_user_s, resId(main.findViewById(R.id.iv_user)));
		assertEquals(R.drawable.text_user, resId(main.findViewById(R.id.title_text)));

		// a swipe to the right goes back one page
		assertTrue(pager.beginFakeDrag());
		for (int i = 0; i < 10; i++)
			pager.fakeDragBy(pager.getWidth() / 15f);
		pager.endFakeDrag();
		frames(main);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tab_net_s, resId(main.findViewById(R.id.iv_netres)));
		assertEquals(R.drawable.tab_user, resId(main.findViewById(R.id.iv_user)));

		main.findViewById(R.id.ll_local).performClick();
		frames(main);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.tab_loc_s, resId(main.findViewById(R.id.iv_local)));
		assertEquals(R.drawable.text_loc, resId(main.findViewById(R.id.title_text)));
		assertEquals(0, line.getLeft());
	}

	@Test
	public void shelfOpensBooksAndEditsThemWithThePopup() throws Exception {
		// Latest read first: the text book, then the empty one, then store3, which has the oldest
		// read time.
		shelve(local(101, "empty", "", "2020-01-01 10:00:00"), local(102, "text", "第一章", "2021-01-01 10:00:00"),
				store(3, "2019-01-01 10:00:00"));
		assertEquals("text empty store3", titles());
		// A local book shows the book0 placeholder cover, while a store book gets some cover
		// drawable.
		assertEquals(R.drawable.book0, resId(shelf().getChildAt(0).findViewById(R.id.ItemImage9)));
		assertNotNull(((ImageView) shelf().getChildAt(2).findViewById(R.id.ItemImage9)).getDrawable());

		// The empty file at position 1 only toasts. The other two start ReadFragment with their
		// own Book.
		clickItem(1);
		assertEquals("该文件为空文件", ShadowToast.getTextOfLatestToast());
		assertNull(startedScreen(main));
		clickItem(0);
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadFragment.class.getName(), read.getComponent().getClassName());
		assertEquals(102, ((Book) read.getSerializableExtra("book")).getId());
		clickItem(2);
		assertEquals(3, ((Book) shadowOf(main).getNextStartedActivity().getSerializableExtra("book")).getId());

		View bar = editBar();
		assertEquals(View.VISIBLE, shelf().getChildAt(1).findViewById(R.id.item_check).getVisibility());
		press(bar, R.id.locol_pop_sele);
		// The first press of locol_pop_sele checks all three books, and the second clears them. In
		// edit mode, clicking a book only checks it, so deleting then removes just the empty book.
		assertEquals("xxx", checks());
		press(bar, R.id.locol_pop_sele);
		clickItem(1);
		press(bar, R.id.locol_pop_dele);
		assertFalse(latestPopup().isShowing());
		assertEquals("text store3", titles());
		// Deleting also leaves edit mode and hides the checkboxes.
		assertEquals(View.INVISIBLE, shelf().getChildAt(0).findViewById(R.id.item_check).getVisibility());

		editBar();
		PopupWindow before = latestPopup();
		// After the activity is resumed, the old edit bar is gone and only a new one shows.
		controller.pause().resume(); // back from another app: one edit bar, the new one
		TestSupport.idle(400);
		assertFalse(before.isShowing());
		assertTrue(latestPopup().isShowing());
		// Back is consumed while editing: it closes the bar and hides the checks instead of
		// finishing main.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		TestSupport.idle(300);
		assertFalse(latestPopup().isShowing());
		assertEquals(View.INVISIBLE, shelf().getChildAt(0).findViewById(R.id.item_check).getVisibility());
		assertFalse(main.isFinishing());
	}

	@Test
	public void moreMenuOpensSettingsAboutImportAndManage() {
		shelve(store(3, ""));
		// items and screens are paired by index: settings, about, import.
		int[] items = { R.id.pop_set, R.id.pop_about, R.id.pop_putin };
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] { SettingActivity.class, AboutActivity.class,
				FileListActivity.class };
		for (int i = 0; i < items.length; i++) {
			main.findViewById(R.id.title_set).performClick();
			PopupWindow menu = latestPopup();
			assertTrue(menu.isShowing());
			menu.getContentView().findViewById(items[i]).performClick();
			assertFalse(menu.isShowing());
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i], intent).setup().get();
			if (screen instanceof AboutActivity) {
				assertTrue(hasText(screen.getWindow().getDecorView(), main.getString(R.string.app_name)));
				screen.findViewById(R.id.about_back).performClick();
				assertTrue(screen.isFinishing());
			}
		}
		// pop_manager, chosen from the user tab, jumps to shelf page 0 and enters edit mode with
		// checkboxes and the edit bar.
		main.findViewById(R.id.ll_user).performClick();
		main.findViewById(R.id.title_set).performClick();
		latestPopup().getContentView().findViewById(R.id.pop_manager).performClick();
		TestSupport.idle(1000);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.id_viewpager)).getCurrentItem());
		assertEquals(View.VISIBLE, shelf().getChildAt(0).findViewById(R.id.item_check).getVisibility());
		assertNotNull(latestPopup().getContentView().findViewById(R.id.locol_pop_dele));
	}

	@Test
	public void guideShowsTwoStepsOnMainThenTwoInReaderThenNeverAgain() throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		// On a first run the guide popup is already up when the test starts: guid1 moves the pager
		// to page 1 with guid2, and tapping guid2 moves it back to 0.
		PopupWindow guide = latestPopup();
		assertTrue(guide.isShowing());
		assertEquals(R.drawable.guid1, resId(guide.getContentView()));
		guide.getContentView().performClick();
		TestSupport.idle(1000);
		assertFalse(guide.isShowing());
		assertEquals(1, pager.getCurrentItem());
		guide = latestPopup();
		assertEquals(R.drawable.guid2, resId(guide.getContentView()));
		guide.getContentView().performClick();
		TestSupport.idle(1000);
		assertEquals(0, pager.getCurrentItem());

		// About 2000 characters of text give the reader pages to show, and its own two guide steps
		// follow.
		shelve(local(102, "text", "第一章 开始。" + new String(new char[2000]).replace('\0', '字'), ""));
		clickItem(0);
		ReadFragment reader = Robolectric.buildActivity(ReadFragment.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		TestSupport.idle(1000);
		guide = latestPopup();
		assertEquals(R.drawable.guid3, resId(guide.getContentView()));
		guide.getContentView().performClick();
		TestSupport.idle(1000);
		assertFalse(guide.isShowing());
		assertEquals(R.drawable.guid4, resId(latestPopup().getContentView()));
		latestPopup().getContentView().performClick();
		reader.finish();

		controller.pause().stop().destroy();
		TestSupport.resetApp();
		// The latest popup is captured before relaunch. It is still the latest afterwards, so the
		// new launch showed no guide.
		guide = latestPopup();
		TestSupport.launchMain();
		assertTrue(latestPopup() == guide);
		assertFalse(AppSettings.getInstance().shouldShowGuide());
	}

	@Test
	public void storeShowsSevenCategoriesExpandsOneAndOpensItsBook() {
		main.findViewById(R.id.ll_netres).performClick();
		TestSupport.idle(1000);
		ListView list = (ListView) main.findViewById(R.id.net_readlist);
		// One row per name in Constants.CATEGORY_NAMES, and every row starts collapsed.
		assertEquals(Constants.CATEGORY_NAMES.length, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertEquals(Constants.CATEGORY_NAMES[i],
					((TextView) row.findViewById(R.id.expandable_toggle_button)).getText());
			assertEquals(View.GONE, row.findViewById(R.id.expandable).getVisibility());
		}
		// Row 6 is the seventh category, and expanding it logs "event sk_7" under the tag read
		// below.
		View row = list.getChildAt(6);
		row.findViewById(R.id.expandable_toggle_button).performClick();
		TestSupport.idle(500);
		assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
		assertEquals("event sk_7", events.get(events.size() - 1).msg);
		Gallery gallery = (Gallery) row.findViewById(R.id.booklist_gl);
		View cell = gallery.getSelectedView();
		assertEquals("大唐驿站", ((TextView) cell.findViewById(R.id.n_item_text)).getText());
		assertNotNull(((ImageView) cell.findViewById(R.id.n_item_img)).getDrawable());

		tap(gallery, cell);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the PurchasableBook under the key "resourse", and its id is 8.
		assertEquals(8, ((PurchasableBook) intent.getSerializableExtra("resourse")).getId());
	}

	@Test
	public void bookPageTryReadsBuysReadsAndDownloads() {
		IntroActivity page = openBookPage(3);
		assertEquals("霓虹街的夏天", ((TextView) page.findViewById(R.id.intro_bookname)).getText());
		assertEquals("苏小棠", ((TextView) page.findViewById(R.id.intro_author)).getText());
		assertEquals("都市", ((TextView) page.findViewById(R.id.intro_booktype)).getText());
		assertTrue(((TextView) page.findViewById(R.id.intro_tv)).getText().toString().startsWith("大学毕业"));
		assertNotNull(((ImageView) page.findViewById(R.id.intro_bookcover)).getDrawable());

		page.findViewById(R.id.intro_try_read).performClick();
		assertEquals("ReadFragment", startedScreen(page));
		// Try-reading puts the book on the shelf, which the resume then shows as its only title.
		controller.pause().resume();
		TestSupport.idle(500);
		assertEquals("霓虹街的夏天", titles());

		page = openBookPage(3);
		page.findViewById(R.id.intro_buy).performClick();
		// With too little gold, buying opens RechargeDialog, and try and buy stay the only
		// buttons.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("vv--", buttons(page));
		AppSettings.getInstance().goldNum = 100;
		page.findViewById(R.id.intro_buy).performClick();
		// Buying with 100 gold leaves 40, so this book costs 60. The page then shows read and
		// download.
		assertEquals(40, AppSettings.getInstance().goldNum);
		assertEquals("--vv", buttons(page));

		page.findViewById(R.id.intro_read).performClick();
		assertEquals("ReadFragment", startedScreen(page));
		page = openBookPage(3);
		page.findViewById(R.id.intro_down).performClick();
		// Starting a download hides the download button, both now and when the page is opened
		// again.
		assertEquals("--v-", buttons(page));
		assertTrue(DownloadManager.getInstance().isDownloading(5) || new File(Constants.DOWNLOAD_DIR + "5.txt").exists());
		assertEquals("--v-", buttons(openBookPage(3)));
	}

	// ---- rules ----

	@Test
	public void selectAllChecksAllUnlessAllAreCheckedAndDeleteTakesOnlyTheChecked() throws Exception {
		shelve(local(101, "a", "x", "2020-01-03 00:00:00"), store(3, "2020-01-02 00:00:00"),
				store(4, "2020-01-01 00:00:00"));
		View bar = editBar();
		press(bar, R.id.locol_pop_dele);
		// With nothing checked, delete only toasts and every book stays.
		assertEquals("选择要删除的书籍", ShadowToast.getTextOfLatestToast());
		assertEquals("a store3 store4", titles());
		clickItem(1);
		assertNull(startedScreen(main));
		assertEquals("-x-", checks());
		press(bar, R.id.locol_pop_sele);
		assertEquals("xxx", checks());
		clickItem(2);
		press(bar, R.id.locol_pop_sele);
		// Select-all checks everything unless all books are already checked. From "xx-" it gives
		// "xxx", and only a press on "xxx" clears to "---".
		assertEquals("xxx", checks());
		press(bar, R.id.locol_pop_sele);
		assertEquals("---", checks());
		clickItem(0);
		clickItem(2);
		press(bar, R.id.locol_pop_dele);
		assertEquals("store3", titles());
		// Only the checked books are removed, leaving store3 as the one row in the local table.
		assertEquals(1, new BookDao(main).getLocalBooks().size());
	}

	@Test
	public void shelfPutsLatestReadFirstAndAnOpenedBookMovesToTheFront() throws Exception {
		// The book with no read time sorts last.
		shelve(store(3, ""), local(101, "old", "x", "2019-05-01 08:00:00"), local(102, "new", "x", "2021-05-01 08:00:00"),
				local(103, "mid", "x", "2020-05-01 08:00:00"));
		assertEquals("new mid old store3", titles());
		// Opening "old" refreshes its read time, which moves it to the front after the resume.
		clickItem(2);
		controller.pause().resume();
		TestSupport.idle(500);
		assertEquals("old new mid store3", titles());
	}

	@Test
	public void offlineAStoreBookOpensOnlyWhenCachedAndTheBookPageRefuses() throws Exception {
		// store3 has no text on disk, while store4's file is cached in BOOK_DIR. Offline, only the
		// cached one opens.
		shelve(store(3, ""), store(4, ""));
		new File(Constants.BOOK_DIR).mkdirs();
		new FileWriter(Constants.BOOK_DIR + "4.txt").append("cached").close();
		offline();
		clickItem(0);
		assertEquals("请检查您的网络！！！", ShadowToast.getTextOfLatestToast());
		assertNull(startedScreen(main));
		clickItem(1);
		assertEquals("ReadFragment", startedScreen(main));

		IntroActivity page = openBookPage(3);
		page.findViewById(R.id.intro_try_read).performClick();
		assertNull(startedScreen(page));
		assertEquals("请检查您的网络！！！", ShadowToast.getTextOfLatestToast());
		AppSettings.getInstance().goldNum = 60;
		// Buying still works offline with exactly 60 gold, but the download is refused and both
		// read and download stay visible.
		page.findViewById(R.id.intro_buy).performClick();
		page.findViewById(R.id.intro_down).performClick();
		assertEquals("请打开网络", ShadowToast.getTextOfLatestToast());
		assertEquals("--vv", buttons(page));
	}

	@Test
	public void bookPageShowsTryAndBuyUnpaidAndDownloadOnlyForAPaidBookNotYetLocal() {
		assertEquals("vv--", buttons(openBookPage(4)));
		BookDao dao = new BookDao(main);
		ContentValues paid = new ContentValues();
		paid.put("haspay", 2);
		// haspay 2 marks a book as paid. Book 7 is also saved locally, so its page hides download.
		dao.update(Constants.RESOURCE_BOOK_TABLE, paid, "id=?", new String[] { "6" });
		dao.update(Constants.RESOURCE_BOOK_TABLE, paid, "id=?", new String[] { "7" });
		dao.saveBook(dao.findPurchasableBook(7));
		controller.pause().resume();
		// The category 4 book now shows read and download, while the category 5 book, paid and
		// local, shows read only.
		assertEquals("--vv", buttons(openBookPage(4)));
		assertEquals("--v-", buttons(openBookPage(5)));
	}
}
