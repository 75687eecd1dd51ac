/*
 * Exercises the ReadFragment activity as a user would. Books reach it by tapping a shelf entry in
 * MainActivity's LocalBookFragment or the try-read button on IntroActivity. Each test then drives
 * it with synthetic touches, key events, clicks and seek-bar changes. Private state such as
 * pageEngine, its lines vector and mCurrentPageBitmap is read through ReflectionHelpers. The
 * fields rc and r always hold the reader opened last, so helpers like next, menu and engine act on
 * it. Store books come from the server started in setUp, whose recorded requests show which byte
 * ranges were fetched.
 */
package com.jalnerex.readtxt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.*;
import android.os.*;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;

import com.jalnerex.TestSupport;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.*;
import com.jalnerex.manager.GuideManager;
import com.jalnerex.model.*;
import com.jalnerex.myview.PopRelativeLayer;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.shelf.LocalBookFragment;
import com.jalnerex.util.SpeechManager;
import com.mx.book.qsmx.R;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The reader's jobs, from the shelf or the book page as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * Kept as a controller so tests can pause and resume the main screen.
	 */
	ActivityController<MainActivity> main;
	ActivityController<ReadFragment> rc;
	ReadFragment r;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.startServer();
		main = TestSupport.launchMain();
		// The guide is dismissed in settings and the GuideManager singleton cleared, so no test
		// starts with a guide instance an earlier one created.
		AppSettings.getInstance().dismissGuide();
		ReflectionHelpers.setStaticField(GuideManager.class, "instance", null);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Each call to local takes the next negative id, -1, -2 and so on; the counter is static and
	 * never reset between tests.
	 */
	static int ids;

	/** A .txt of n lines "第i行文字" in the charset, after the given mark bytes. */
	static Book local(String name, int n, String cs, int... bom) throws Exception {
		// The file goes to external storage, with n lines "第i行文字" written one by one after the
		// mark bytes.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		OutputStream out = new FileOutputStream(f);
		for (int b : bom)
			out.write(b);
		for (int i = 0; i < n; i++)
			out.write(("第" + i + "行文字\n").getBytes(cs));
		out.close();
		return new Book(-(++ids), name, f.getPath());
	}

	/** Puts the file on the shelf as an import does and opens it by tapping it there. */
	ReadFragment shelf(Book book, boolean add) {
		// add is false when reopening a book already on the shelf, so it is not inserted twice.
		if (add)
			new BookDao(main.get()).insert(book);
		// Pausing and resuming the main screen makes the shelf reload bookList, which then
		// includes the new row.
		main.pause().resume();
		TestSupport.idle(400);
		LocalBookFragment shelf = null;
		for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof LocalBookFragment)
				shelf = (LocalBookFragment) f;
		List<Book> list = ReflectionHelpers.getField(shelf, "bookList");
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getId() == book.getId())
				shelf.gridView.performItemClick(null, i, i);
		// The shelf click starts the reader through the main activity, so its recorded intent is
		// taken and built here.
		return open(shadowOf(main.get()).getNextStartedActivity());
	}

	ReadFragment open(Intent intent) {
		rc = Robolectric.buildActivity(ReadFragment.class, intent).setup();
		// Gives the reader time to lay out and load its first page.
		TestSupport.idle(700);
		return r = rc.get();
	}

	/** A store book opened with "try reading" on its book page. */
	ReadFragment store(int id) {
		PurchasableBook b = new BookDao(main.get()).findPurchasableBook(id);
		Intent i = new Intent(main.get(), IntroActivity.class).putExtra("resourse", b);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, i).setup().get();
		// The try-read button starts the reader; the text arrives in the background, so the wait
		// below holds until the engine sees a nonzero file length.
		intro.findViewById(R.id.intro_try_read).performClick();
		open(shadowOf(intro).getNextStartedActivity());
		TestSupport.waitFor(() -> engine().getFileLength() > 0, 10000);
		return r;
	}

	BookPageFactory engine() {
		return ReflectionHelpers.getField(r, "pageEngine");
	}

	String first() {
		// A leading U+FEFF left by a byte order mark is stripped.
		return engine().getFirstLine().replace("\uFEFF", "");
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event goes straight to the page view, with the same time used as down time and event
		// time.
		r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void tap(float x) {
		// Taps at mid height; the horizontal position picks the action, as the tests show: the
		// right edge turns forward, the left edge back and the centre opens the menu.
		touch(MotionEvent.ACTION_DOWN, x, r.pageHeight / 2);
		touch(MotionEvent.ACTION_UP, x, r.pageHeight / 2);
		TestSupport.idle(600);
	}

	void next() {
		tap(r.screenWidth - 20);
	}

	void menu() {
		// Taps the centre only while the lower panel is hidden, so calling it twice in a row never
		// closes a menu that is already open.
		if (!((PopRelativeLayer) r.findViewById(R.id.read_poplayer)).downViewVisible)
			tap(r.screenWidth / 2);
	}

	void click(int id) {
		r.findViewById(id).performClick();
		TestSupport.idle(600);
	}

	/** Drags the seek bar that sits beside the given view. */
	void seek(int beside, int id, int progress) {
		// setProgress alone is not reported as a user change, so the reader's onProgressChanged is
		// called directly with fromUser true.
		SeekBar bar = bar(beside, id);
		bar.setProgress(progress);
		r.onProgressChanged(bar, progress, true);
		TestSupport.idle(300);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	SeekBar bar(int beside, int id) {
		// Searches only within the parent of the given view, so the bar next to that view is the
		// one found.
		return (SeekBar) ((View) r.findViewById(beside).getParent()).findViewById(id);
	}

	void key(int code) {
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		TestSupport.idle(600);
	}

	static void clickIn(Dialog d, int id) {
		d.findViewById(id).performClick();
		TestSupport.idle(300);
	}

	/** Runs the main looper for the given real time, while background fetches go on. */
	static void run(long millis) throws InterruptedException {
		// Background fetches run in real time while the main looper moves only when idled, so this
		// sleeps and idles in 20 ms steps until the wall-clock time has passed.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			TestSupport.idle(20);
		}
	}

	static int trialDialogs() {
		// Counts every BuyBookDialog shown so far, so a rise by one means a single new trial
		// dialog.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			n += d instanceof BuyBookDialog ? 1 : 0;
		return n;
	}

	int perPage() {
		return ((Vector<?>) ReflectionHelpers.getField(engine(), "lines")).size();
	}

	/**
	 * Each local charset opens at its first line. Store book 1 is marked paid and opened: the
	 * first request fetches bytes 0 to 12287, 12288 bytes. Seeking to 6000, near the end of that
	 * part, fetches the rest from 12288 up to the full 14132 bytes.
	 */
	@Test
	public void opensLocalTextsInEachCharsetAndAStoreBookFromTheServer() throws Exception {
		String[] cs = { "GBK", "UTF-8", "UTF-16LE", "UTF-16BE" };
		int[][] boms = { {}, { 0xEF, 0xBB, 0xBF }, { 0xFF, 0xFE }, { 0xFE, 0xFF } };
		for (int i = 0; i < cs.length; i++) {
			shelf(local("c" + i + ".txt", 40, cs[i], boms[i]), true);
			assertEquals("第0行文字", first());
			// The reader is destroyed before the next book is opened, so only one is alive.
			rc.pause().stop().destroy();
		}

		ContentValues paid = new ContentValues();
		paid.put("haspay", 2);
		new BookDao(main.get()).update(Constants.RESOURCE_BOOK_TABLE, paid, "id=?", new String[] { "1" });
		store(1);
		File text = new File(Constants.BOOK_DIR + "1.txt");
		assertEquals(12288, text.length());
		assertEquals("bytes=0-12287", TestSupport.server.requests("/reader/books/1.txt").get(0).range);
		assertEquals("星河剑帝", first());
		// near the end of what is there, the rest is fetched after it
		menu();
		click(R.id.read_progress);
		seek(R.id.progress_left, R.id.read_progress, 6000);
		TestSupport.waitFor(() -> engine().getFileLength() == 14132, 10000);
		assertEquals("bytes=12288-", TestSupport.server.requests("/reader/books/1.txt").get(1).range);
		assertEquals(14132, text.length());
		seek(R.id.progress_left, R.id.read_progress, 9900);
		// At 9900 a few forward taps reach the end of the text, where the reader shows the
		// buffering toast; ten taps is the limit.
		for (int i = 0; i < 10 && !"努力缓冲中...".equals(toast()); i++)
			next();
		assertEquals("努力缓冲中...", toast());
		// idling on the last page asks the server for nothing more
		TestSupport.waitFor(() -> !engine().loading, 10000);
		int asked = TestSupport.server.requests("/reader/books/1.txt").size();
		run(2000);
		assertEquals(asked, TestSupport.server.requests("/reader/books/1.txt").size());
	}

	@Test
	public void turnsPagesByTapDragAndVolumeKeysAndKeepsThePlace() throws Exception {
		Book book = local("t.txt", 60, "GBK");
		shelf(book, true);
		int n = perPage();
		next();
		assertEquals("第" + n + "行文字", first());
		tap(20);
		assertEquals("第0行文字", first());
		tap(20);
		assertEquals("当前是第一页", toast());

		float y = r.pageHeight / 2;
		// A down at 250, three moves 40 px apart at rising times and an up at 90 form a leftward
		// drag, which turns forward like a tap.
		long t = SystemClock.uptimeMillis();
		r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		for (int i = 1; i <= 3; i++)
			r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 40 * i, y, 0));
		r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, y, 0));
		TestSupport.idle(600);
		assertEquals("第" + n + "行文字", first());

		// Volume down and up turn pages only while flipKeyEnabled is set.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("第" + 2 * n + "行文字", first());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("第" + n + "行文字", first());
		AppSettings.getInstance().flipKeyEnabled = false;
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("第" + n + "行文字", first());

		for (int i = 0; i < 10 && !engine().isEnd(); i++)
			next();
		assertEquals("已经是最后一页了", toast());
		int place = r.currentPage;
		rc.pause().stop().destroy();
		shelf(book, false);
		assertEquals(place, r.currentPage);
		assertEquals("第" + (60 - 60 % n) + "行文字", first());
	}

	/**
	 * Opening the menu disables page touches. The mark button stores one bookmark, download on a
	 * local book only shows a toast, and read-aloud speaks the current page once the TextToSpeech
	 * engine reports success.
	 */
	@Test
	public void menuTopBarBacksMarksSaysLocalAndReadsAloud() throws Exception {
		Book book = local("m.txt", 80, "GBK");
		shelf(book, true);
		menu();
		assertFalse(r.pageView.touchEnabled);
		click(R.id.top_mark);
		assertEquals("书签添加成功", toast());
		assertEquals(1, new BookDao(r).getBookmarks(book).size());
		menu();
		click(R.id.top_down);
		assertEquals("本地书籍，无需下载", toast());

		menu();
		click(R.id.top_listen);
		assertEquals("朗读开始", toast());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(engine().getPageText(), tts.getLastSpokenText());
		// a page spoken to its end turns the page and speaks the next one
		int page = r.currentPage;
		// The end of an utterance is handled by posted tasks, so main-looper tasks run one at a
		// time, up to 50, until the page has turned.
		for (int i = 0; i < 50 && r.currentPage == page; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(r.currentPage > page);
		assertEquals(engine().getPageText(), tts.getLastSpokenText());
		r.findViewById(R.id.top_listen).performClick();
		assertEquals("朗读结束", toast());
		assertFalse(SpeechManager.getInstance().isSpeaking());
		assertTrue(tts.isStopped());
		TestSupport.idle(600);

		// the system recreates the reader with its menu and the auto-read, then the settings panel shown
		for (int panel : new int[] { R.id.read_auto, R.id.read_set }) {
			// Each panel is opened before the activity is recreated; font_add must still work
			// afterwards and raise the size to 26, so the settings panel comes back with the new
			// instance.
			menu();
			click(panel);
			rc.recreate();
			r = rc.get();
			TestSupport.idle(600);
		}
		click(R.id.font_add);
		assertEquals(26, AppSettings.getInstance().fontSize);
		click(R.id.top_back);
		assertTrue(r.isFinishing());
	}

	/**
	 * Covers the lower menu in order: the empty bookmark list, auto reading, text settings,
	 * brightness and night mode, the progress bar and rotation.
	 */
	@Test
	public void bottomMenuAutoReadSettingsBrightnessProgressRotate() throws Exception {
		Book book = local("b.txt", 400, "GBK");
		shelf(book, true);
		AppSettings s = AppSettings.getInstance();
		menu();
		click(R.id.read_mark);
		assertEquals("还未添加书签", toast());

		menu();
		click(R.id.read_auto);
		// auto_stop starts auto reading when it is off and stops it when it is on; a page turns
		// after autoTime seconds.
		click(R.id.auto_stop);
		assertTrue(r.isAutoReading());
		int page = r.currentPage;
		TestSupport.idle(s.autoTime * 1000 + 100);
		assertTrue(r.currentPage > page);
		tap(r.screenWidth / 2); // the menu holds auto reading
		page = r.currentPage;
		// One auto_sub step lowers the time to 9, and dragging the bar to 0 gives the minimum of
		// 3; while the menu is open no page turns in 4 s, and once it closes a page turns within
		// 3.1 s.
		click(R.id.auto_sub);
		assertEquals(9, s.autoTime);
		seek(R.id.auto_add, R.id.auto_progress, 0);
		assertEquals(3, s.autoTime);
		TestSupport.idle(4000);
		assertEquals(page, r.currentPage);
		tap(r.screenWidth / 2);
		TestSupport.idle(3100);
		assertTrue(r.currentPage > page);
		tap(r.screenWidth / 2);
		click(R.id.auto_stop);
		assertFalse(r.isAutoReading());

		menu();
		click(R.id.read_set);
		click(R.id.font_add);
		assertEquals(26, s.fontSize);
		click(R.id.dis_sub);
		assertEquals(14, s.lineSize);
		click(R.id.page_anim3);
		assertEquals(3, s.animType);
		assertEquals(R.drawable.page_anim3s,
				shadowOf(((ImageButton) r.findViewById(R.id.page_anim3)).getDrawable()).getCreatedFromResId());
		click(R.id.font_bgcolor5);
		assertEquals(5, s.bgColor);
		menu();
		click(R.id.read_set);
		click(R.id.font_color3);
		// Background and font colour are separate settings: bgColor keeps its index, while
		// fontColor stores the ARGB value.
		assertEquals(0xffc6ffff, s.fontColor);

		menu();
		click(R.id.read_bright);
		// Progress 51 gives a screen brightness of 0.2, that is 51 / 255.
		seek(R.id.light_left, R.id.light_progress, 51);
		assertEquals(0.2f, r.getWindow().getAttributes().screenBrightness, 0.001f);
		click(R.id.light);
		assertTrue(s.nightMode);
		click(R.id.light);
		assertFalse(s.nightMode);

		menu();
		click(R.id.read_progress);
		// 5000 lands at about 50 percent of the book; each side button moves the bar by 10, giving
		// 5010, then 4990 after two backward steps, and the page never moves forward from where it
		// was.
		seek(R.id.progress_left, R.id.read_progress, 5000);
		assertEquals(50, engine().getPercent(), 5);
		int at = r.currentPage;
		click(R.id.progress_right);
		assertEquals(5010, bar(R.id.progress_left, R.id.read_progress).getProgress());
		click(R.id.progress_left);
		click(R.id.progress_left);
		assertEquals(4990, bar(R.id.progress_left, R.id.read_progress).getProgress());
		assertTrue(r.currentPage <= at);

		// read_turn clears portraitEnabled and requests landscape.
		click(R.id.read_turn);
		assertFalse(s.portraitEnabled);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
		// the screen turns: the same reader lays the page out again at the same place
		at = r.currentPage;
		// After the qualifier change, configurationChange keeps the same activity instance, which
		// lays the page out again in landscape at the same currentPage.
		RuntimeEnvironment.setQualifiers("+land");
		rc.configurationChange(r.getResources().getConfiguration());
		TestSupport.idle(600);
		assertSame(r, rc.get());
		assertTrue(r.screenWidth > r.pageHeight);
		assertEquals(at, r.currentPage);
		// each layout opens the book again and keeps none of its files open
		rc.pause().resume();
		String path = new File(book.getPath()).getCanonicalPath();
		// Each entry in /proc/self/fd links to a file this process has open; none may resolve to
		// the book, so opening it again on resume leaves no file handle behind.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds)
			assertNotEquals(path, fd.getCanonicalPath());
	}

	/**
	 * Values already at their limits stay there: font size 20 to 80, line spacing 0 to 45 and auto
	 * time 3 to 20 seconds.
	 */
	@Test
	public void readerClampsFontSpacingAndSpeed() throws Exception {
		shelf(local("k.txt", 50, "GBK"), true);
		AppSettings s = AppSettings.getInstance();
		menu();
		click(R.id.read_set);
		s.fontSize = 80;
		s.lineSize = 45;
		click(R.id.font_add);
		click(R.id.dis_add);
		assertEquals("80 45", s.fontSize + " " + s.lineSize);
		s.fontSize = 20;
		s.lineSize = 0;
		click(R.id.font_sub);
		click(R.id.dis_sub);
		assertEquals("20 0", s.fontSize + " " + s.lineSize);
		click(R.id.read_auto);
		s.autoTime = 20;
		click(R.id.auto_add);
		assertEquals(20, s.autoTime);
		s.autoTime = 3;
		click(R.id.auto_sub);
		assertEquals(3, s.autoTime);
	}

	@Test
	public void pageShowsPercentNameTimeAndBatteryAsSet() throws Exception {
		Book book = local("一本名字很长很长的小说", 50, "GBK");
		shelf(book, true);
		// Level 45 of scale 50 is 90 percent, which the page must draw.
		r.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		TestSupport.idle(100);
		String drawn = drawnText();
		assertTrue(drawn, drawn.contains("|0.0%|"));
		// The name has eleven characters and is drawn cut to its first ten.
		assertTrue(drawn, drawn.contains("|一本名字很长很长的小|"));
		assertTrue(drawn, drawn.matches("(?s).*\\|\\d\\d:\\d\\d\\|.*"));
		assertTrue(drawn, drawn.contains("|90%|"));
		rc.pause().stop().destroy();

		AppSettings s = AppSettings.getInstance();
		// With progress, top message and battery all turned off, no percent sign is drawn at all.
		s.progressEnabled = s.topMsgEnabled = s.powerEnabled = false;
		shelf(book, false);
		assertFalse(drawnText().contains("%"));
	}

	String drawnText() {
		// Draws one page into an off-screen canvas and puts "|" on both sides of each drawn text,
		// so tests can match a whole item such as "|90%|".
		Canvas c = new Canvas(Bitmap.createBitmap(r.screenWidth, r.pageHeight, Bitmap.Config.ARGB_8888));
		engine().drawPage(c);
		ShadowCanvas sc = shadowOf(c);
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < sc.getTextHistoryCount(); i++)
			sb.append(sc.getDrawnTextEvent(i).text).append('|');
		return sb.toString();
	}

	/**
	 * For each animation type, a completed tap is followed by a turn caught about 225 ms in; that
	 * frame must include the next page and differ from every earlier type, and once the turn ends
	 * only the current bitmap at 0,0 is drawn. With flipAnimEnabled off the turn is immediate.
	 */
	@Test
	public void eachPageAnimationTurnsThePageItsOwnWay() throws Exception {
		shelf(local("a.txt", 300, "GBK"), true);
		// animation frames run only as the clock moves on, so a turn can be seen midway
		ShadowChoreographer.setPaused(true);
		List<String> ways = new ArrayList<String>();
		for (int type = 1; type <= 4; type++) {
			AppSettings.getInstance().animType = type;
			tap(r.screenWidth - 20);
			int page = r.currentPage;
			touch(MotionEvent.ACTION_DOWN, r.screenWidth - 20, 100);
			touch(MotionEvent.ACTION_UP, r.screenWidth - 20, 100);
			for (int k = 0; k < 9; k++)
				TestSupport.idle(25);
			String way = drawn();
			assertTrue(way, way.contains("next") && !ways.contains(way));
			ways.add(way);
			TestSupport.idle(600);
			assertTrue(r.currentPage > page);
			assertEquals("cur@0,0/", drawn());
		}
		AppSettings.getInstance().flipAnimEnabled = false;
		int page = r.currentPage;
		touch(MotionEvent.ACTION_DOWN, r.screenWidth - 20, 100);
		touch(MotionEvent.ACTION_UP, r.screenWidth - 20, 100);
		assertTrue(r.currentPage > page);
		assertEquals("cur@0,0/", drawn());
	}

	/** What the page view draws: each bitmap with its place and alpha, and clips. */
	String drawn() {
		// Bitmaps are told apart by identity with the reader's current page bitmap; any other
		// bitmap is reported as next.
		final Bitmap cur = ReflectionHelpers.getField(r, "mCurrentPageBitmap");
		final StringBuilder sb = new StringBuilder();
		r.pageView.draw(new Canvas() {
			public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				// "~" marks a bitmap drawn with a paint that is not fully opaque.
				sb.append(b == cur ? "cur" : "next").append("@").append((int) x).append(",").append((int) y)
						.append(p == null || p.getAlpha() == 255 ? "" : "~").append("/");
			}

			// Records each path clip without applying it, so every draw after it is still
			// recorded.
			public boolean clipPath(Path path) {
				sb.append("clip/");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Store book 1, unpaid: download opens the trial dialog, and cancelling it closes the reader.
	 * Store book 2 is short: paging past byte 3000 ends the trial and the dialog appears once, not
	 * again within two seconds. Buying with no coins leads to RechargeDialog, and the trial dialog
	 * returns on reopening and on the next forward tap.
	 */
	@Test
	public void storeBookTrialAndDownloadButtonStayInForce() throws Exception {
		store(1);
		menu();
		click(R.id.top_down);
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof BuyBookDialog && trial.isShowing());
		clickIn(trial, R.id.buybook_cancal);
		assertTrue(r.isFinishing());
		rc.pause().stop().destroy();

		// a short book: the trial's end shows the dialog once, and again after buying with too few coins and going back
		AppSettings.getInstance().goldNum = 0;
		for (int open = 0; open < 2; open++) {
			int shown = trialDialogs();
			store(2);
			for (int i = 0; i < 30 && trialDialogs() == shown; i++)
				next();
			// Shows that the trial ended by paging through the text rather than by an early
			// dialog.
			assertTrue(engine().getBeginPos() > 3000);
			run(2000);
			assertEquals(shown + 1, trialDialogs());
			trial = ShadowDialog.getLatestDialog();
			clickIn(trial, R.id.buybook_sure);
			Dialog recharge = ShadowDialog.getLatestDialog();
			assertTrue(recharge instanceof RechargeDialog);
			recharge.dismiss();
			if (open == 0) {
				clickIn(trial, R.id.buybook_cancal);
				assertTrue(r.isFinishing());
				rc.pause().stop().destroy();
			}
		}
		next();
		trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof BuyBookDialog && trial.isShowing());
		// With 100 coins the purchase succeeds at 60, leaving 40, and a backward tap afterwards
		// shows no new dialog.
		AppSettings.getInstance().goldNum = 100;
		clickIn(trial, R.id.buybook_sure);
		assertEquals("购买成功", toast());
		assertEquals(40, AppSettings.getInstance().goldNum);
		assertEquals(2, new BookDao(r).findPurchasableBook(2).getHasPay());
		tap(20);
		assertSame(trial, ShadowDialog.getLatestDialog());

		final int asked = TestSupport.server.requests("/reader/books/2.txt").size();
		menu();
		click(R.id.top_down);
		TestSupport.waitFor(() -> TestSupport.server.requests("/reader/books/2.txt").size() > asked, 10000);
		// haspay 3 makes the download button report the book as already downloaded.
		ContentValues done = new ContentValues();
		done.put("haspay", 3);
		new BookDao(r).update(Constants.RESOURCE_BOOK_TABLE, done, "id=?", new String[] { "2" });
		menu();
		click(R.id.top_down);
		assertEquals("书籍已下载", toast());
	}

	/**
	 * Bookmarks go on the first three pages, then the reader steps back one page. The list shows
	 * each mark's first line and a "[index/total] date time" stamp, and tapping the third row
	 * jumps back to its page and closes the dialog.
	 */
	@Test
	public void bookmarksDialogJumpsSelectsAndDeletes() throws Exception {
		Book book = local("k.txt", 100, "GBK");
		shelf(book, true);
		for (int i = 0; i < 3; i++) {
			if (i > 0)
				next();
			menu();
			click(R.id.top_mark);
		}
		int marked = r.currentPage;
		tap(20);

		menu();
		click(R.id.read_mark);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.markid);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("第0行文字", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.markText1)).getText());
		assertTrue(((TextView) row.findViewById(R.id.markText2)).getText().toString()
				.matches("\\[3/3\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		list.performItemClick(row, 2, 2);
		TestSupport.idle(300);
		assertFalse(d.isShowing());
		assertEquals(marked, r.currentPage);

		menu();
		click(R.id.read_mark);
		d = ShadowDialog.getLatestDialog();
		list = (ListView) d.findViewById(R.id.markid);
		long t = SystemClock.uptimeMillis();
		// A press held for one second opens the edit layout and leaves the dialog open.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		TestSupport.idle(1000);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		TestSupport.idle(300);
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.findViewById(R.id.mark_layout).getVisibility());
		clickIn(d, R.id.mymark_cancal);
		assertEquals(View.GONE, d.findViewById(R.id.mark_layout).getVisibility());
		// Long-clicking row 0 selects it, so delete removes one mark; select all and delete then
		// remove the rest and close the dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		clickIn(d, R.id.mymark_delete);
		assertEquals(2, new BookDao(r).getBookmarks(book).size());
		assertTrue(d.isShowing());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		clickIn(d, R.id.mymark_selectall);
		clickIn(d, R.id.mymark_delete);
		assertEquals(0, new BookDao(r).getBookmarks(book).size());
		assertFalse(d.isShowing());
	}
}
