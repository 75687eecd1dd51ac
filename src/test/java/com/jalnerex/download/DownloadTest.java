/*
 * End-to-end download tests. A local HttpServer serves the stub text for every book path, and each
 * test launches MainActivity against it. Downloads are started from the book page, from the
 * shelf's progress bar, or directly through DownloadManager. The gate semaphore holds each
 * response at its midpoint until the test releases a permit, so the 50% state, pausing and queued
 * waiting can all be observed. downloading() looks for a live DownloadTask.run frame on any
 * thread. Teardown releases many permits and waits until no task runs, so no worker thread is
 * still writing when the server stops.
 */
package com.jalnerex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalnerex.TestSupport;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.booklist.DownloadGridAdapter;
import com.jalnerex.constant.Constants;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.progress.RoundProgressBar;
import com.jalnerex.readtxt.BookPageFactory;
import com.jalnerex.readtxt.IntroActivity;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.shelf.LocalBookFragment;
import com.mx.book.qsmx.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Downloads through the app, against a book server that sends the first half of a text and holds
 * the rest until the test opens its gate (so running downloads can be seen); a Range request is
 * answered whole once the gate opens, or like a first request while wholeOnRange is set. Book 9's
 * text is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The single text served for every book. Downloaded files are compared against it byte for
	 * byte.
	 */
	private byte[] text;
	private HttpServer http;
	/**
	 * The semaphore starts with no permits, so every held response blocks at the gate until the
	 * test releases one.
	 */
	private final Semaphore gate = new Semaphore(0);
	/**
	 * Each entry is the request's path followed by its Range header, or "null" when there is none.
	 * Entries are added from server threads, hence the synchronized list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<MainActivity> main;
	private DownloadManager manager;
	/**
	 * volatile because server threads read it while the test thread sets it.
	 */
	private volatile boolean wholeOnRange;

	@Before
	public void setUp() throws Exception {
		text = Files.readAllBytes(Paths.get("stubs/server/data/books/1.txt"));
		// Port 0 lets the system pick a free port, which is then read back into SERVER_URL.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets several responses sit at the gate at once. On a single thread one
		// held response would stall all the others.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		http.start();
		// SERVER_URL is set before the app starts, so every download goes to this server.
		Constants.SERVER_URL = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		TestSupport.resetApp();
		main = TestSupport.launchMain();
		manager = DownloadManager.getInstance();
		// Files left in the download folder by earlier tests are deleted, so file lengths start
		// from nothing.
		File[] old = new File(Constants.DOWNLOAD_DIR).listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
	}

	@After
	public void tearDown() {
		// 100 permits unblock every held response, whatever the test left waiting.
		gate.release(100);
		TestSupport.waitFor(() -> !downloading(), 10000);
		http.stop(0);
		Constants.SERVER_URL = "https://books.example/";
	}

	private void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(path + " " + range);
		OutputStream out = ex.getResponseBody();
		// half is where first responses pause. For example, a 10,001-byte text is cut after 5,000
		// bytes.
		int half = text.length / 2;
		// Any path outside /reader/books/, and book 9's text, gets a 404 with no body.
		if (!path.startsWith("/reader/books/") || path.endsWith("/9.txt")) {
			ex.sendResponseHeaders(404, -1);
		} else if (range != null && !wholeOnRange) {
			gate.acquireUninterruptibly();
			// Stripping the non-digits from "bytes=N-" leaves N, the offset to resume from. For
			// example, bytes=5000- gives 5000.
			int from = Integer.parseInt(range.replaceAll("\\D", ""));
			// The reply is a 206 carrying only the rest of the text from that offset, which the
			// client appends to what is already on disk.
			ex.sendResponseHeaders(206, text.length - from);
			out.write(text, from, text.length - from);
		} else {
			// The full length is declared up front, so once the first half arrives the client can
			// report 50%.
			ex.sendResponseHeaders(200, text.length);
			out.write(text, 0, half);
			out.flush();
			gate.acquireUninterruptibly();
			// After the gate, 1000 more bytes arrive and then a 300 ms pause. That gives a pause
			// request time to stop the task with more than half, but not all, of the text on disk.
			out.write(text, half, 1000);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write(text, half + 1000, text.length - half - 1000);
		}
		ex.close();
	}

	/**
	 * Scans every live thread's stack for a frame of DownloadTask.run.
	 */
	private static boolean downloading() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("com.jalnerex.b.DownloadTask") && frame.getMethodName().equals("run"))
					return true;
		return false;
	}

	/**
	 * Marks a store book as bought (haspay 2), as a purchase would, and returns the row as it is
	 * then stored.
	 */
	private PurchasableBook paid(int id) {
		BookDao dao = new BookDao(main.get());
		ContentValues values = new ContentValues();
		values.put("haspay", 2);
		dao.update(Constants.RESOURCE_BOOK_TABLE, values, "id=?", new String[] { id + "" });
		PurchasableBook book = dao.findPurchasableBook(id);
		dao.close();
		return book;
	}

	/** Opens the paid book's page and taps download; gives the book's notification right after. */
	private String downloadFromBookPage(int id) {
		// The book is passed to IntroActivity under the extra key resourse.
		Intent intent = new Intent(main.get(), IntroActivity.class).putExtra("resourse", paid(id));
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, intent).setup();
		View down = intro.get().findViewById(R.id.intro_down);
		assertEquals(View.VISIBLE, down.getVisibility());
		down.performClick();
		assertEquals(View.GONE, down.getVisibility());
		String note = note(id);
		intro.pause().stop().destroy();
		return note;
	}

	/** "title|text" of the book's notification, or null. */
	private String note(int id) {
		NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are keyed by book id.
		Notification n = shadowOf(nm).getNotification(id);
		return n == null ? null
				: n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private String name(int id) {
		return new BookDao(main.get()).findPurchasableBook(id).getName();
	}

	private int done() {
		int n = 0;
		// String.valueOf turns a missing notification into "null", which never ends with 下载完成.
		for (int id = 1; id <= 9; id++)
			if (String.valueOf(note(id)).endsWith("下载完成"))
				n++;
		return n;
	}

	/** Opens the gate for held downloads one after another, each seen to end before the next. */
	private void finishOneByOne(int count) {
		for (int i = 0; i < count; i++) {
			// Counting before each release ensures each permit has ended exactly one more download
			// before the next permit is given out.
			final int before = done();
			gate.release(1);
			TestSupport.waitFor(() -> done() > before, 5000);
		}
	}

	private File file(int id) {
		return new File(Constants.DOWNLOAD_DIR + id + ".txt");
	}

	private LocalBookFragment shelf() {
		for (Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof LocalBookFragment)
				return (LocalBookFragment) f;
		throw new AssertionError("no shelf");
	}

	@Test
	public void bookPageDownloadsRunThreeAtOnceWithTheirNotifications() {
		for (int id = 1; id <= 3; id++)
			assertEquals(name(id) + "|等待中", downloadFromBookPage(id));
		// The fourth book has no notification yet and waits in pendingTasks, because at most three
		// downloads run at once.
		assertNull(downloadFromBookPage(4));
		assertEquals(3, manager.activeTasks.size());
		assertEquals(1, manager.pendingTasks.size());
		// 50% appears once each held response has delivered its first half.
		TestSupport.waitFor(() -> (name(3) + " 正在下载|50%").equals(note(3)) && (name(1) + " 正在下载|50%").equals(note(1)), 5000);

		finishOneByOne(1); // one ends, the waiting one takes its slot
		// Book 4 leaves the queue and takes the freed slot.
		TestSupport.waitFor(() -> manager.findTask(4) != null && manager.pendingTasks.size() == 0, 5000);
		assertEquals(3, manager.activeTasks.size());

		downloadFromBookPage(9); // refused by the server
		// Three permits end the remaining held downloads. As slots free up, book 9 starts and
		// fails with a 404 without reaching the gate.
		finishOneByOne(3);
		TestSupport.waitFor(() -> (name(9) + "|下载失败").equals(note(9)) && manager.activeTasks.size() == 0, 10000);
		for (int id = 1; id <= 4; id++)
			assertEquals(name(id) + "|下载完成", note(id));
	}

	@Test
	public void finishedDownloadStandsOnTheShelfAndOpensItsFile() throws Exception {
		// One permit is enough here, because book 2 is the only held download.
		downloadFromBookPage(2);
		gate.release(1);
		TestSupport.waitFor(() -> (name(2) + "|下载完成").equals(note(2)) && !downloading(), 5000);
		BookDao dao = new BookDao(main.get());
		assertEquals(3, dao.findPurchasableBook(2).getHasPay());
		assertArrayEquals(text, Files.readAllBytes(file(2).toPath()));

		// The shelf is expected to list the downloaded book after MainActivity resumes. Its first
		// cell is tapped next.
		main.pause().resume();
		TestSupport.idle(500);
		shelf().gridView.performItemClick(null, 0, 0);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		Book book = (Book) open.getSerializableExtra("book");
		assertEquals(2, book.getId());
		assertEquals(file(2).getPath(), book.getPath());
		// The request count is recorded so it can be checked after the book opens in the reader.
		// No new request may follow, because the reader works from the local file.
		int asked = requests.size();

		ReadFragment reader = Robolectric.buildActivity(ReadFragment.class, open).setup().get();
		TestSupport.idle(1000);
		// pageEngine is read by reflection to check that the reader loaded the whole file's
		// length.
		Field engine = ReadFragment.class.getDeclaredField("pageEngine");
		engine.setAccessible(true);
		assertEquals(text.length, ((BookPageFactory) engine.get(reader)).getFileLength());
		assertEquals(asked, requests.size());
	}

	@Test
	public void shelfProgressBarPausesAndResumesFromTheBytesOnDisk() throws Exception {
		// The paid book is put on the shelf first, so that its cell carries the progress bar.
		new BookDao(main.get()).addBook(paid(1));
		downloadFromBookPage(1);
		main.pause().resume();
		// Half the text on disk means the held response has reached the gate.
		TestSupport.waitFor(() -> file(1).length() == text.length / 2 && shelf().gridView.getChildCount() == 1, 5000);
		TestSupport.idle(500);
		RoundProgressBar bar = (RoundProgressBar) shelf().gridView.getChildAt(0).findViewById(R.id.item_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Going by the clicks below, state 0 marks a running download and 1 a paused one.
		assertEquals(0, bar.getState());

		bar.performClick();
		TestSupport.idle(100);
		assertEquals(1, bar.getState());
		assertEquals(name(1) + "|停止下载", note(1));
		assertTrue(manager.hasTask(1));
		// This permit lets the held response send 1000 more bytes, so the paused task stops with
		// more than half of the text written.
		gate.release(1);
		TestSupport.waitFor(() -> !downloading(), 5000);
		long onDisk = file(1).length();
		assertTrue(onDisk > text.length / 2 && onDisk < text.length);

		// The second tap resumes the download with a Range request from the bytes on disk, as the
		// last recorded request shows.
		bar.performClick();
		TestSupport.idle(100);
		assertEquals(0, bar.getState());
		assertEquals(name(1) + "|继续下载", note(1));
		// This permit releases the Range answer held at the gate.
		gate.release(1);
		TestSupport.waitFor(() -> (name(1) + "|下载完成").equals(note(1)) && !downloading(), 5000);
		assertEquals("/reader/books/1.txt bytes=" + onDisk + "-", requests.get(requests.size() - 1));
		assertArrayEquals(text, Files.readAllBytes(file(1).toPath()));
		assertEquals(3, new BookDao(main.get()).findPurchasableBook(1).getHasPay());
	}

	@Test
	public void leavingSavesUnfinishedDownloadsAndTheNextStartRestoresThemPausedOnce() {
		downloadFromBookPage(3);
		// Waiting for 50% makes sure half of the file is on disk before the activity is destroyed.
		TestSupport.waitFor(() -> (name(3) + " 正在下载|50%").equals(note(3)), 5000);
		// Destroying MainActivity while book 3 is still held is the point at which the unfinished
		// task gets saved.
		main.pause().stop().destroy();
		// Releasing the gate lets the old worker thread end before the restart.
		gate.release(1);
		TestSupport.waitFor(() -> !downloading(), 5000);

		// Resetting the singletons makes the restart rebuild DownloadManager from what was saved.
		TestSupport.resetApp();
		main = TestSupport.passCover(Robolectric.buildActivity(MainActivity.class).setup());
		DownloadManager restored = DownloadManager.getInstance();
		assertTrue(restored.hasTask(3));
		assertTrue(restored.tasks.get(3).isPaused());
		// The restored task comes back paused with the saved 50% and is neither running nor
		// queued.
		assertEquals(50, restored.tasks.get(3).progress);
		assertEquals(0, restored.activeTasks.size() + restored.pendingTasks.size());
		// The saved records are used up by the restore, so the table is empty afterwards.
		assertTrue(new BookDao(main.get()).getRecords().isEmpty());
	}

	@Test
	public void aWaitingTaskPausedStaysOutOfTheQueueUntilResumed() {
		// Five adds leave three downloads running and two waiting.
		for (int id = 1; id <= 5; id++)
			manager.addTask(paid(id));
		manager.addTask(paid(1)); // already queued: ignored
		assertEquals(3, manager.activeTasks.size());
		assertEquals(2, manager.pendingTasks.size());

		Book fourth = manager.findTask(4).getItem();
		manager.pauseTask(fourth);
		TestSupport.idle(100);
		assertEquals(name(4) + "|停止下载", note(4));
		assertTrue(manager.hasTask(4));
		assertFalse(manager.isDownloading(4));

		finishOneByOne(1); // the freed slot goes to book 5, not to the paused book 4
		TestSupport.waitFor(() -> manager.findTask(5) != null && manager.pendingTasks.size() == 0, 5000);
		assertEquals(3, manager.activeTasks.size());
		assertTrue(manager.hasTask(4));

		manager.addTask(paid(4)); // asked again while paused: the paused task goes on, no second one
		// After the add, the paused task is back in the queue and hasTask turns false. In these
		// tests hasTask is true only while a task is held paused.
		assertFalse(manager.hasTask(4));
		assertEquals(1, manager.pendingTasks.size()); // all three slots are taken: it waits
		// Four permits cover the two earlier downloads still running, then book 5, then book 4.
		// Each one that ends frees a slot.
		finishOneByOne(4);
		TestSupport.waitFor(() -> !downloading(), 5000);
		assertEquals(name(4) + "|下载完成", note(4));
		assertEquals(text.length, file(4).length());
	}

	@Test
	public void aResumeAnsweredWithTheWholeTextWritesTheFileAnew() throws Exception {
		// With this flag set, Range requests are answered like first ones: status 200 and the
		// whole text from the start, held at the half.
		wholeOnRange = true;
		manager.addTask(paid(1));
		TestSupport.waitFor(() -> file(1).length() == text.length / 2, 5000);
		manager.pauseTask(manager.findTask(1).getItem());
		gate.release(1);
		TestSupport.waitFor(() -> !downloading(), 5000);
		assertTrue(file(1).length() < text.length); // part of the text is on disk

		// The resume receives the whole text with status 200, so the task has to start the file
		// over. A byte-equal file at the end shows nothing was appended twice.
		manager.resumeTask(manager.tasks.get(1).getItem());
		// One permit releases the resumed request, which is held at its half like a first request.
		gate.release(1);
		TestSupport.waitFor(() -> (name(1) + "|下载完成").equals(note(1)) && !downloading(), 5000);
		assertArrayEquals(text, Files.readAllBytes(file(1).toPath()));
	}

	@Test
	public void aRecycledShelfCellShowsTheProgressOfTheBookItNowHolds() {
		BookDao dao = new BookDao(main.get());
		dao.addBook(paid(1));
		dao.addBook(paid(2));
		// Only book 2 downloads, so only book 2's cell should show progress.
		manager.addTask(paid(2));
		main.pause().resume();
		TestSupport.waitFor(() -> shelf().gridView.getChildCount() == 2, 5000);
		DownloadGridAdapter adapter = (DownloadGridAdapter) shelf().gridView.getAdapter();
		View cell = adapter.getView(1, null, shelf().gridView); // book 2's cell, then reused for book 1
		adapter.getView(0, cell, shelf().gridView);
		// The cell now holds book 1, so refreshing must leave its progress bar hidden instead of
		// drawing book 2's progress.
		adapter.refreshProgress();
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.item_progress).getVisibility());
	}
}
