/*
 * Tests the WebRead library screen against the local BookServer by deciding which links the app
 * takes over from the web view. Robolectric's WebView renders nothing, so the test fetches the
 * same library page over real HTTP, pulls links out of it with regular expressions, and hands them
 * to the WebViewClient one at a time. A category link stays in the web view and Back walks the
 * history. A justRead link with an unknown id only shows a toast. A known id makes the app fetch
 * the book info, store the book and open the reader, which downloads the text. The server's
 * request log shows what the app asked for.
 */
package com.jalnerex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnerex.TestSupport;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.readtxt.BookPageFactory;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.readtxt.WebRead;
import com.jalnerex.stub.BookServer;
import com.mx.book.qsmx.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The web library (WebRead) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WebLibraryTest {

	private BookServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// The server is kept so the test can read its request log.
		server = TestSupport.startServer();
		main = TestSupport.launchMain().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void libraryLinksOpenServerBooksUnknownIdsSayNoneAndBackWalksTheHistory() throws Exception {
		WebRead web = open();
		WebView view = webView(web);
		String library = server.url() + "bookManage/Jsp/library.jsp";
		assertEquals(library, shadowOf(view).getLastLoadedUrl());
		// The page is fetched directly because the shadow WebView only records the URL it was told
		// to load.
		String page = fetch(library);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// a category link is an ordinary page: the web view loads it, and Back walks back, then leaves
		Matcher category = Pattern.compile("href=\"([^\"]*library\\.jsp\\?type=3)\"").matcher(page);
		assertTrue(page, category.find());
		// False means the app lets the web view load the category page itself.
		assertFalse(client.shouldOverrideUrlLoading(view, category.group(1)));
		// The shadow has no real navigation, so the test pushes two history entries by hand; with
		// an earlier entry present, Back calls goBack once instead of finishing.
		shadowOf(view).pushEntryToHistory(library);
		shadowOf(view).pushEntryToHistory(category.group(1));
		// The closing quote makes bookId=4 match only book 4, not 40 or 41.
		assertTrue(fetch(category.group(1)).contains("bookId=4\""));
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());

		// an id the server doesn't know
		assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "bookManage/justRead?bookId=99"));
		// The lookup finishes asynchronously, so the test polls for the toast for up to 10 s.
		TestSupport.waitFor(() -> "没有资源".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(shadowOf(web).getNextStartedActivity());
		assertFalse(web.isFinishing());
		// After the one goBack there is no earlier entry left, so this Back finishes the activity.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());

		// a book link: its info from the server, the book stored (still on trial) and opened in the reader
		web = open();
		Matcher link = Pattern.compile("href=\"([^\"]*justRead[^\"]*bookId=10)\"").matcher(page);
		assertTrue(page, link.find());
		assertTrue(shadowOf(webView(web)).getWebViewClient().shouldOverrideUrlLoading(webView(web), link.group(1)));
		final WebRead w = web;
		TestSupport.waitFor(() -> shadowOf(w).peekNextStartedActivity() != null, 10000);
		// The request log covers the whole test, so index 0 is the earlier bookId=99 lookup and
		// index 1 is this one.
		assertEquals("bookId=10", server.requests("/bookManage/getBookInfo").get(1).query);
		Intent read = shadowOf(web).getNextStartedActivity();
		assertEquals(ReadFragment.class.getName(), read.getComponent().getClassName());
		assertEquals(10, ((PurchasableBook) read.getSerializableExtra("book")).getId());
		assertTrue(web.isFinishing());
		PurchasableBook stored = new BookDao(web).findPurchasableBook(10);
		assertEquals("第七颗卫星", stored.getName());
		assertEquals(1, stored.getHasPay());

		// The reader is built from the intent WebRead started, carrying the PurchasableBook extra.
		final ReadFragment reader = Robolectric.buildActivity(ReadFragment.class, read).setup().get();
		final BookPageFactory engine = ReflectionHelpers.getField(reader, "pageEngine");
		// A file length above zero shows the text has arrived, and exactly one request for 10.txt
		// shows it was fetched once.
		TestSupport.waitFor(() -> engine.getFileLength() > 0, 10000);
		assertEquals(1, server.requests("/reader/books/10.txt").size());
		assertTrue(engine.getFirstLine(), engine.getFirstLine().contains("第七颗卫星"));
	}

	@Test
	public void otherKeysThanBackLeaveTheLibraryOpen() {
		WebRead web = open();
		// This goes through dispatchKeyEvent, the path a real key takes, rather than calling
		// onKeyDown directly.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(web.isFinishing());
	}

	/** Opens the web library from the title bar's more menu, as a user does. */
	private WebRead open() {
		main.findViewById(R.id.title_set).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_library).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebRead.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebRead.class, intent).setup().get();
	}

	private static WebView webView(WebRead web) {
		// The cast assumes WebRead's content view is the WebView itself.
		return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// With the \A delimiter, next() returns the whole stream at once; an empty body makes
		// next() throw.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		in.close();
		return text;
	}
}
