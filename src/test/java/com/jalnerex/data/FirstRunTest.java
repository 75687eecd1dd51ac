/*
 * Robolectric tests of MainActivity's start-up against the stub BookServer. On the first run the
 * store is filled from the bundled list with no server request. A later start fetches the update
 * files, and the new book shows only after one more start. Being offline, or having no server
 * answering, keeps the bundled list. Helpers read the store tab's per-category map through
 * reflection and treat the latest dialog that is showing as the loading indicator.
 */
package com.jalnerex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalnerex.TestSupport;
import com.jalnerex.booklist.CategoryAdapter;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.shelf.NetBookFragment;
import com.jalnerex.stub.BookServer;
import com.mx.book.qsmx.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first run's bundled books, and the update from the server at a later start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * These are the bundled books' ids, in the form storeIds prints them.
	 */
	private static final String BUNDLED = "[1, 2, 3, 4, 5, 6, 7, 8, 9]";
	private BookServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/** A new process: singletons dropped, MainActivity started past its cover. */
	private static ActivityController<MainActivity> restart() {
		// Dropping the singletons makes the new MainActivity start as a fresh process would. The
		// database and files written earlier in the test stay in place.
		TestSupport.resetApp();
		return TestSupport.passCover(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** The store tab's books by category, as its adapter holds them. */
	@SuppressWarnings("unchecked")
	private static Map<Integer, ArrayList<PurchasableBook>> store(MainActivity activity) throws Exception {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof NetBookFragment) {
				// The adapter's categories field is read by reflection, with access checks turned
				// off.
				Field categories = CategoryAdapter.class.getDeclaredField("categories");
				categories.setAccessible(true);
				return (Map<Integer, ArrayList<PurchasableBook>>) categories.get(((NetBookFragment) f).adapter);
			}
		}
		throw new AssertionError("no store tab");
	}

	private static String storeIds(MainActivity activity) throws Exception {
		// A TreeSet sorts the ids and keeps each one once, even if a book is listed under two
		// categories.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (ArrayList<PurchasableBook> books : store(activity).values())
			for (PurchasableBook b : books)
				ids.add(b.getId());
		return ids.toString();
	}

	private static boolean loading() {
		// Loading counts as in progress while the latest dialog is showing. A null result means no
		// dialog has been shown yet.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void firstRunLoadsTheBundledBooksIntoTheStore() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// After 1100 ms of looper time the cover is gone and the first-run loading dialog is up.
		TestSupport.idle(1100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertEquals("正在初始化,请稍后...", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());

		MainActivity activity = TestSupport.passCover(controller).get();
		// The same dialog object is dismissed once loading ends.
		assertFalse(dialog.isShowing());
		assertTrue(AppSettings.getInstance().isInitialized());
		assertEquals(BUNDLED, storeIds(activity));
		// Category 7 holds two of the nine bundled books.
		assertEquals(2, store(activity).get(7).size());
		// The message prints the requests on failure. An empty list shows that the first run uses
		// only the bundled list.
		assertTrue(server.requests().toString(), server.requests().isEmpty());
	}

	@Test
	public void laterStartFetchesTheUpdateAndTheNewBookShowsAfterTheNextStart() throws Exception {
		// A full first run followed by tearing down the activity, so the next start counts as a
		// later one.
		TestSupport.launchMain().pause().stop().destroy();

		final ActivityController<MainActivity> second = restart();
		// Book 10 appears only once the server's list has been saved. Waiting for it, and for the
		// dialog to close, covers the whole background update.
		TestSupport.waitFor(() -> new BookDao(second.get()).findPurchasableBook(10) != null && !loading(), 10000);
		// Each update file is fetched exactly once per start.
		assertEquals(1, server.requests("/reader/updatainfo.xml").size());
		assertEquals(1, server.requests("/reader/book.xml").size());
		// The fetched update info is kept as a file under ROOT_DIR.
		assertTrue(new File(Constants.ROOT_DIR + "updatainfo.xml").isFile());
		second.pause().stop().destroy();

		// The store shows book 10 only after one more start, as the second entry of category 3.
		MainActivity third = restart().get();
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", storeIds(third));
		assertEquals(10, store(third).get(3).get(1).getId());
	}

	@Test
	public void withoutNetworkOrServerTheAppKeepsWhatItHad() throws Exception {
		TestSupport.launchMain().pause().stop().destroy();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be put back for the second half of the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the start is expected to show the 请连接网络 toast and no loading
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);

		ActivityController<MainActivity> offline = restart();
		assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
		assertFalse(loading());
		assertEquals(BUNDLED, storeIds(offline.get()));
		offline.pause().stop().destroy();

		shadowOf(cm).setActiveNetworkInfo(online);
		// The URL is read before stopping the server, because stopServer drops the server object.
		String url = server.url();
		TestSupport.stopServer();
		Constants.SERVER_URL = url; // the server's address, nobody answering there
		final ActivityController<MainActivity> down = restart();
		// The dialog closing shows that the failed fetch ends the loading instead of hanging.
		TestSupport.waitFor(() -> !loading(), 10000);
		// The activity is not finishing, so the failed fetch leaves the app running.
		assertFalse(down.get().isFinishing());
		assertEquals(BUNDLED, storeIds(down.get()));
	}
}
