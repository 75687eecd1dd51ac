/*
 * Checks BookPageFactory on its own, with no activity around it. Each test writes a temp text file
 * and opens it on a 480 by 800 page with font size 20 and spacing 10. It then walks the pages with
 * nextPage and prevPage while reading byte positions, the first line and the private lines vector.
 */
package com.jalnerex.readtxt;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.jalnerex.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** BookPageFactory's paging: forward and back across line breaks, end and start flags, charsets. */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {
	/**
	 * Set only by atStart, which prevPage calls on reaching the start of the book.
	 */
	boolean started;
	StartListener atStart = new StartListener() {
		public void onReachStart() {
			started = true;
		}
	};

	/**
	 * Writes the given bytes first and then the text encoded in cs, so a byte order mark can
	 * precede the content.
	 */
	static File file(String text, String cs, int... bom) throws Exception {
		File f = File.createTempFile("page", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		for (int b : bom)
			out.write(b);
		out.write(text.getBytes(cs));
		out.close();
		return f;
	}

	static BookPageFactory open(File f) throws Exception {
		BookPageFactory e = new BookPageFactory(480, 800);
		e.setFontAndSpacing(20, 10);
		e.open(new Book(-1, "p", f.getPath()), RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		// refreshPage lays out the first page, so lines holds it before a test reads it.
		e.refreshPage();
		return e;
	}

	/**
	 * The number of lines on the current page, read from the private field.
	 */
	static int perPage(BookPageFactory e) {
		return ((Vector<?>) ReflectionHelpers.getField(e, "lines")).size();
	}

	/**
	 * Every fifth line is empty, so pages cross blank lines. The start listener fires only on a
	 * prevPage from offset 0, and isEnd turns true only on a nextPage past the last page, which
	 * leaves that page in place.
	 */
	@Test
	public void pagesForwardAndBackAcrossLineBreaksWithEndAndStartFlags() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 80; i++)
			sb.append(i % 5 == 4 ? "" : "行" + i).append("\r\n");
		BookPageFactory e = open(file(sb.toString(), "GBK"));
		int n = perPage(e);
		assertTrue(n > 5 && n < 40);
		e.nextPage();
		assertEquals(sb.toString().split("\r\n", -1)[n], e.getFirstLine());
		int bytes = 0;
		for (int i = 0; i < n; i++)
			bytes += (sb.toString().split("\r\n", -1)[i] + "\r\n").getBytes("GBK").length;
		assertEquals(bytes, e.getBeginPos());
		int second = e.getBeginPos();
		e.nextPage();
		e.prevPage(atStart);
		assertEquals(second, e.getBeginPos());
		assertEquals(n, perPage(e));
		e.prevPage(atStart);
		assertEquals(0, e.getBeginPos());
		assertEquals("行0", e.getFirstLine());
		assertFalse(started);
		e.prevPage(atStart);
		assertTrue(started);
		assertEquals(0, e.getBeginPos());

		// Pages until the page end reaches the file length; isEnd is still false at that point.
		while (e.getEndPos() < e.getFileLength())
			e.nextPage();
		assertFalse(e.isEnd());
		int last = e.getBeginPos();
		e.nextPage();
		assertTrue(e.isEnd());
		assertEquals(last, e.getBeginPos());
		e.prevPage(atStart);
		e.nextPage();
		assertFalse(e.isEnd());
	}

	@Test
	public void detectsEachCharsetAndPagesItAlike() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 80; i++)
			sb.append("第" + i + "行文字\n");
		String[] cs = { "GBK", "UTF-8", "UTF-16LE", "UTF-16BE" };
		int[][] boms = { {}, { 0xEF, 0xBB, 0xBF }, { 0xFF, 0xFE }, { 0xFE, 0xFF } };
		for (int i = 0; i < cs.length; i++) {
			File f = file(sb.toString(), cs[i], boms[i]);
			assertEquals(cs[i], BookPageFactory.detectCharset(f));
			BookPageFactory e = open(f);
			int n = perPage(e);
			// The mark may remain as U+FEFF at the start of the first line, so it is removed
			// before comparing.
			assertEquals(cs[i], "第0行文字", e.getFirstLine().replace("\uFEFF", ""));
			e.nextPage();
			e.nextPage();
			assertEquals(cs[i], "第" + 2 * n + "行文字", e.getFirstLine());
			e.prevPage(atStart);
			assertEquals(cs[i], "第" + n + "行文字", e.getFirstLine());
			e.prevPage(atStart);
			assertEquals(cs[i], 0, e.getBeginPos());
			assertEquals(cs[i], "第0行文字", e.getFirstLine().replace("\uFEFF", ""));
		}
	}
}
