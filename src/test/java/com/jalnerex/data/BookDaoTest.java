/*
 * Robolectric tests of BookDao against the app's real database. Each test opens a fresh dao on the
 * application context and closes it afterwards. storeBook and shelfBook build store and shelf rows
 * whose ids and paths come from their arguments. The tests show haspay moving from 1 (unbought) to
 * 2 (paid) to 3 (downloaded), a category map keyed 1 to 7, shelf order by readTime through
 * BookDateComparator, and bookmarks tied to their book's id.
 */
package com.jalnerex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.jalnerex.constant.Constants;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.Bookmark;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.util.BookDateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database rules the first run, the store, the shelf and the reader rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookDaoTest {

	private BookDao dao;

	@Before
	public void setUp() {
		dao = new BookDao(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		dao.close();
	}

	private static PurchasableBook storeBook(int id, int category) {
		// The path is the server-relative one, reader/books/<id>.txt. saveBook gives the shelf
		// copy a path in the download folder, while the store row keeps this one.
		return new PurchasableBook(id, "book" + id, "author", "reader/books/" + id + ".txt", id + ".png", 3000,
				category, "intro", 60);
	}

	private static Book shelfBook(int id, String readTime) {
		// Only the id and readTime vary. The remaining fields describe a local file at
		// /sdcard/<id>.txt.
		return new Book(id, "book" + id, "author", "/sdcard/" + id + ".txt", 1, "", 1, 0, "", readTime);
	}

	@Test
	public void haspayGoesFromUnpaidToPaidToDownloaded() {
		dao.insertBook(storeBook(1, 1));
		dao.insertBook(storeBook(2, 1));
		// A store book that has just been inserted is unbought (haspay 1), so findPurchasedBook
		// finds nothing.
		assertNull(dao.findPurchasedBook(1));
		dao.updatePurchasedBook(dao.findPurchasedBook(1)); // not bought: null, nothing written

		ContentValues paid = new ContentValues();
		paid.put("haspay", 2);
		// A purchase is recorded as a plain update that sets the store table's haspay column to 2.
		dao.update(Constants.RESOURCE_BOOK_TABLE, paid, "id=?", new String[] { "1" });
		assertEquals(2, dao.findPurchasedBook(1).getHasPay());
		// the store list inserted again (update, web library) keeps the purchase
		dao.insertBook(storeBook(1, 1));
		assertEquals(2, dao.findPurchasableBook(1).getHasPay());

		dao.saveBook(dao.findPurchasableBook(1)); // a download ended
		// saveBook raises haspay to 3 and also adds a shelf row of type 1 whose path is
		// DOWNLOAD_DIR plus 1.txt, as the next checks show.
		assertEquals(3, dao.findPurchasedBook(1).getHasPay());
		PurchasableBook onShelf = dao.findBook(1);
		assertEquals(1, onShelf.getType());
		assertEquals(Constants.DOWNLOAD_DIR + "1.txt", onShelf.getPath());
		assertEquals(3, onShelf.getHasPay());
		assertEquals("reader/books/1.txt", dao.findPurchasableBook(1).getPath());

		// Only book 1 counts as purchased. Book 2 is still at haspay 1.
		assertEquals(1, dao.getPurchasedBooks().size());
		assertEquals(1, dao.findPurchasableBook(2).getHasPay());
	}

	@Test
	public void everyCategoryFrom1To7HasItsList() {
		// Each pair is {id, category}, so category 1 gets one book, category 3 gets two and
		// category 7 gets one.
		for (int[] b : new int[][] { { 1, 1 }, { 2, 3 }, { 3, 3 }, { 4, 7 } })
			dao.insertBook(storeBook(b[0], b[1]));
		HashMap<Integer, ArrayList<PurchasableBook>> byCategory = dao.getPurchasedBooksByCategory();
		// There is a key for every category from 1 to 7, empty lists included, so get(key) never
		// returns null for those keys.
		assertEquals(7, byCategory.size());
		int[] sizes = { 1, 0, 2, 0, 0, 0, 1 };
		for (int key = 1; key <= 7; key++)
			assertEquals(sizes[key - 1], byCategory.get(key).size());
		assertEquals(4, byCategory.get(7).get(0).getId());
	}

	@Test
	public void theLatestReadBookComesFirstAndSavingThePositionKeepsIt() {
		// The readTime strings sort as times, so the expected latest-first order is -2 (2021), -3
		// (2020), -1 (2019).
		dao.addBook(shelfBook(-1, "2019-05-01 10:00:00"));
		dao.addBook(shelfBook(-2, "2021-05-01 10:00:00"));
		Book third = shelfBook(-3, "2020-05-01 10:00:00");
		dao.addBook(third);
		assertEquals("-2 -3 -1", order());

		// Saving the read record makes -3 the latest book. The updateBook call that follows writes
		// the position from the same object and must not restore the earlier readTime, so -3 stays
		// first.
		dao.saveReadRecord(third);
		third.setTime(345); // the reader leaves the book: its position is saved from the old object
		dao.updateBook(third);
		assertEquals("-3 -2 -1", order());
		assertEquals(345, dao.findBook(-3).getTime());
	}

	private String order() {
		// Renders the sorted ids as a string separated by spaces, for example "-2 -3 -1".
		ArrayList<Book> books = dao.getLocalBooks();
		Collections.sort(books, new BookDateComparator());
		StringBuilder ids = new StringBuilder();
		for (Book b : books)
			ids.append(ids.length() == 0 ? "" : " ").append(b.getId());
		return ids.toString();
	}

	@Test
	public void bookmarksBelongToTheirBook() {
		// The arguments are book id, position, content and time. The time goes in empty, yet it
		// comes back in yyyy-MM-dd HH:mm:ss form, as checked below.
		dao.insertBookmark(new Bookmark(1, 100, "first words", ""));
		dao.insertBookmark(new Bookmark(1, 200, "later words", ""));
		dao.insertBookmark(new Bookmark(2, 100, "other book", ""));

		// Bookmarks are looked up by the given book's id alone, so a store book object works as
		// the key.
		ArrayList<Bookmark> marks = dao.getBookmarks(storeBook(1, 1));
		assertEquals(2, marks.size());
		assertEquals(100, marks.get(0).getPosition());
		assertEquals("first words", marks.get(0).getContent());
		// The assertion message is the time itself, so a failure shows the value that was stored.
		assertTrue(marks.get(0).getTime(), marks.get(0).getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		dao.deleteMark(marks.get(0));
		marks = dao.getBookmarks(storeBook(1, 1));
		assertEquals(1, marks.size());
		assertEquals(200, marks.get(0).getPosition());
		assertEquals("other book", dao.getBookmarks(storeBook(2, 1)).get(0).getContent());

		dao.insertBookmark(new Bookmark(2, 100, "other book", "")); // the same page marked twice
		// There are two identical marks for book 2, and deleting one leaves the other, so
		// deleteMark removes a single row.
		dao.deleteMark(dao.getBookmarks(storeBook(2, 1)).get(0));
		assertEquals(1, dao.getBookmarks(storeBook(2, 1)).size());
	}
}
