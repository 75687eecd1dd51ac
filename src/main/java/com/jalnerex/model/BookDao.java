/*
 * Wraps one writable SQLite connection, opened in the constructor, behind methods grouped by
 * table. Readers run a query, turn each cursor row into a ChapterEntry, PurchasableBook, Bookmark
 * or DownloadRecord, and close the cursor before returning. Writers build their rows through
 * bookValues and resourceValues, so shelf and store rows share one column layout. Shelf reads join
 * the store table, so a shelf book also carries its price and purchase state. After close or
 * commit the connection is shut and this object can no longer be used.
 */
package com.jalnerex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerex.chapter.ChapterEntry;
import com.jalnerex.constant.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The app's database (BookDbHelper's tables): localbook (.txt files found on storage, type 1 once
 * imported), library (the shelf), resoursebook (the store's books; haspay 1 unpaid, 2 paid, 3
 * downloaded), markhelper (bookmarks) and downloadbook (unfinished downloads).
 */
public class BookDao {

	/**
	 * Every method uses this connection directly with no transaction, so each call is committed on
	 * its own.
	 */
	private SQLiteDatabase db;
	/**
	 * Formats the readTime and bookmark time stamps as text in the device's default time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Shelf rows with the store's purchase data of the same book, when there is one.
	 */
	private static final String LIBRARY_QUERY = "SELECT l.*, r.count, r.haspay, r.booktype, r.cost, r.introduction FROM "
			+ Constants.LIBRARY_TABLE + " l LEFT JOIN " + Constants.RESOURCE_BOOK_TABLE + " r ON l.id = r.id";

	public BookDao(Context context) {
		db = new BookDbHelper(context).getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	/**
	 * Each change is written when it is made; this ends the batch.
	 */
	public void commit() {
		// Closes the connection, so no further BookDao call may follow it.
		close();
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row.
		return db.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	// ---------------- localbook: .txt files on storage ----------------

	/**
	 * Every found file: its path and whether it is imported (ChapterEntry.FLAG_ON).
	 */
	public ArrayList<ChapterEntry> queryAll() {
		ArrayList<ChapterEntry> list = new ArrayList<ChapterEntry>();
		Cursor c = db.query(Constants.LOCAL_BOOK_TABLE, new String[] { "path", "type" }, null, null, null, null, null);
		while (c.moveToNext()) {
			list.add(new ChapterEntry(c.getString(0), c.getInt(1)));
		}
		c.close();
		return list;
	}

	/**
	 * Imports a local .txt file: the book goes on the shelf and its file is marked imported.
	 */
	public void insert(Book book) {
		// The shelf row is added first, and the localbook row is then found by path; a file
		// missing from localbook is still shelved, but nothing is marked.
		addBook(book);
		ContentValues values = new ContentValues();
		values.put("type", ChapterEntry.FLAG_ON);
		db.update(Constants.LOCAL_BOOK_TABLE, values, "path=?", new String[] { book.getPath() });
	}

	/**
	 * Takes the book with this path off the shelf.
	 */
	public void removeByPath(String path) {
		db.delete(Constants.LIBRARY_TABLE, "path=?", new String[] { path });
	}

	/**
	 * Forgets the found file with this path.
	 */
	public void deleteByPath(String path) {
		db.delete(Constants.LOCAL_BOOK_TABLE, "path=?", new String[] { path });
	}

	// ---------------- library: the shelf ----------------

	public void addBook(Book book) {
		db.insert(Constants.LIBRARY_TABLE, null, bookValues(book));
	}

	public boolean containsBook(Book book) {
		// Matches by id only, so a book counts as shelved whatever its path or type.
		Cursor c = db.query(Constants.LIBRARY_TABLE, new String[] { "id" }, "id=?",
				new String[] { book.getId() + "" }, null, null, null);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	/**
	 * The book as it stands on the shelf, with its purchase data; a book that is not on the shelf
	 * comes from the store; null if neither has it.
	 */
	public PurchasableBook findBook(int id) {
		Cursor c = db.rawQuery(LIBRARY_QUERY + " WHERE l.id=?", new String[] { id + "" });
		PurchasableBook book = null;
		if (c.moveToFirst())
			book = readBook(c);
		c.close();
		if (book == null)
			book = findPurchasableBook(id);
		return book;
	}

	/**
	 * Writes what can change on a shelf book: its path, type and reading position.
	 */
	public void updateBook(Book book) {
		ContentValues values = new ContentValues();
		values.put("path", book.getPath());
		values.put("type", book.getType());
		// The reading position is stored as text, in the same form bookValues writes.
		values.put("read", book.getTime() + "");
		db.update(Constants.LIBRARY_TABLE, values, "id=?", new String[] { book.getId() + "" });
	}

	/**
	 * A finished download: the book stands on the shelf as a local file in DOWNLOAD_DIR and the
	 * store marks it downloaded.
	 */
	public void saveBook(Book book) {
		ContentValues values = new ContentValues();
		values.put("type", 1);
		values.put("path", Constants.DOWNLOAD_DIR + book.getId() + Constants.TXT_SUFFIX);
		// update returns how many shelf rows matched. With 0, the book was never shelved, so a
		// full row is built and the type and path set above replace its own. For example, book 42
		// ends up with path DOWNLOAD_DIR + "42" + TXT_SUFFIX in both cases.
		if (db.update(Constants.LIBRARY_TABLE, values, "id=?", new String[] { book.getId() + "" }) == 0) {
			ContentValues row = bookValues(book);
			row.putAll(values);
			db.insert(Constants.LIBRARY_TABLE, null, row);
		}
		// A fresh ContentValues is used, so the shelf's type and path are not written into the
		// store row.
		values = new ContentValues();
		values.put("haspay", 3);
		db.update(Constants.RESOURCE_BOOK_TABLE, values, "id=?", new String[] { book.getId() + "" });
	}

	public void deleteBook(Book book) {
		db.delete(Constants.LIBRARY_TABLE, "id=?", new String[] { book.getId() + "" });
	}

	public ArrayList<Book> getLocalBooks() {
		ArrayList<Book> list = new ArrayList<Book>();
		Cursor c = db.rawQuery(LIBRARY_QUERY, null);
		while (c.moveToNext()) {
			list.add(readBook(c));
		}
		c.close();
		return list;
	}

	/**
	 * Stamps the book's last reading with the current time.
	 */
	public void saveReadRecord(Book book) {
		ContentValues values = new ContentValues();
		values.put("readTime", dateFormat.format(new Date()));
		db.update(Constants.LIBRARY_TABLE, values, "id=?", new String[] { book.getId() + "" });
	}

	// ---------------- resoursebook: the store ----------------

	/**
	 * Adds a store book (a PurchasableBook); one the store already has is left as it is.
	 */
	public void insertBook(Book book) {
		// The cast throws for a plain Book, so callers must pass a PurchasableBook.
		db.insert(Constants.RESOURCE_BOOK_TABLE, null, resourceValues((PurchasableBook) book));
	}

	public HashMap<Integer, PurchasableBook> loadAllBooks() {
		HashMap<Integer, PurchasableBook> map = new HashMap<Integer, PurchasableBook>();
		// Keyed by id; if two rows share an id, the one read later replaces the earlier one.
		for (PurchasableBook book : queryResources(null, null)) {
			map.put(book.getId(), book);
		}
		return map;
	}

	public PurchasableBook findPurchasableBook(int id) {
		ArrayList<PurchasableBook> list = queryResources("id=?", new String[] { id + "" });
		// Only the first matching row is used.
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * The store book if it is bought (haspay 2 or 3), otherwise null.
	 */
	public PurchasableBook findPurchasedBook(int id) {
		ArrayList<PurchasableBook> list = queryResources("id=? AND haspay>1", new String[] { id + "" });
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * Writes the given store book back; null (a book not bought) writes nothing.
	 */
	public void updatePurchasedBook(PurchasableBook book) {
		if (book == null)
			return;
		db.update(Constants.RESOURCE_BOOK_TABLE, resourceValues(book), "id=?", new String[] { book.getId() + "" });
	}

	/**
	 * The store's books by category (book type 1 to 7); every category has a list, maybe empty.
	 */
	public HashMap<Integer, ArrayList<PurchasableBook>> getPurchasedBooksByCategory() {
		HashMap<Integer, ArrayList<PurchasableBook>> map = new HashMap<Integer, ArrayList<PurchasableBook>>();
		// Keys run from 1 to CATEGORY_NAMES.length, and each book is filed under its booktype,
		// which must be one of these keys for map.get to return a list.
		for (int i = 1; i <= Constants.CATEGORY_NAMES.length; i++) {
			map.put(i, new ArrayList<PurchasableBook>());
		}
		for (PurchasableBook book : queryResources(null, null)) {
			map.get(book.getBookType()).add(book);
		}
		return map;
	}

	/**
	 * The bought books (haspay 2 or 3).
	 */
	public ArrayList<PurchasableBook> getPurchasedBooks() {
		return queryResources("haspay>1", null);
	}

	// ---------------- markhelper: bookmarks ----------------

	/**
	 * Stores the mark with the current time.
	 */
	public void insertBookmark(Bookmark mark) {
		ContentValues values = new ContentValues();
		// The book id is stored as text, and getBookmarks and deleteMark look it up by the same
		// text.
		values.put("id", mark.getBookId() + "");
		values.put("begin", mark.getPosition());
		values.put("word", mark.getContent());
		// The time is stamped here, so whatever time the Bookmark holds is not stored.
		values.put("time", dateFormat.format(new Date()));
		db.insert(Constants.MARK_HELPER_TABLE, null, values);
	}

	public ArrayList<Bookmark> getBookmarks(Book book) {
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		// There is no ORDER BY, so the list comes back in whatever order SQLite returns the rows.
		Cursor c = db.query(Constants.MARK_HELPER_TABLE, new String[] { "begin", "word", "time" }, "id=?",
				new String[] { book.getId() + "" }, null, null, null);
		while (c.moveToNext()) {
			list.add(new Bookmark(book.getId(), c.getInt(0), c.getString(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	/**
	 * Deletes one stored mark of this book at this position (one row also when it was added
	 * twice).
	 */
	public void deleteMark(Bookmark mark) {
		// The arguments are bound in order, id then begin; when no row matches, the subquery
		// yields no rowid and nothing is deleted.
		db.execSQL("DELETE FROM " + Constants.MARK_HELPER_TABLE + " WHERE rowid = (SELECT rowid FROM "
				+ Constants.MARK_HELPER_TABLE + " WHERE id=? AND begin=? LIMIT 1)",
				new Object[] { mark.getBookId() + "", mark.getPosition() });
	}

	// ---------------- downloadbook: unfinished downloads ----------------

	public void saveRecord(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("id", record.getId());
		values.put("progress", record.getProgress());
		// If the row clashes with an existing one on a unique key, that row is replaced, so saving
		// the same download again overwrites its progress instead of failing.
		db.insertWithOnConflict(Constants.DOWNLOAD_BOOK_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The saved downloads with their store books.
	 */
	public ArrayList<DownloadRecord> getRecords() {
		ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
		// With an inner join, a download whose store row is gone is left out. readBook finds the
		// store columns by name, and progress is then read by name as well.
		Cursor c = db.rawQuery("SELECT r.*, d.progress FROM " + Constants.DOWNLOAD_BOOK_TABLE + " d JOIN "
				+ Constants.RESOURCE_BOOK_TABLE + " r ON d.id = r.id", null);
		while (c.moveToNext()) {
			PurchasableBook book = readBook(c);
			list.add(new DownloadRecord(book.getId(), c.getInt(c.getColumnIndex("progress")), book));
		}
		c.close();
		return list;
	}

	public void clearRecords() {
		// A null where clause deletes every row.
		db.delete(Constants.DOWNLOAD_BOOK_TABLE, null, null);
	}

	// ---------------- rows ----------------

	private ArrayList<PurchasableBook> queryResources(String where, String[] args) {
		ArrayList<PurchasableBook> list = new ArrayList<PurchasableBook>();
		// Null columns selects every column, which readBook needs.
		Cursor c = db.query(Constants.RESOURCE_BOOK_TABLE, null, where, args, null, null, null);
		while (c.moveToNext()) {
			list.add(readBook(c));
		}
		c.close();
		return list;
	}

	/**
	 * A row of library (with the store's columns joined) or of resoursebook.
	 */
	private PurchasableBook readBook(Cursor c) {
		// Columns are looked up by name, so the column order of the table or the join does not
		// matter.
		return new PurchasableBook(c.getInt(c.getColumnIndex("id")),
				c.getString(c.getColumnIndex("name")),
				c.getString(c.getColumnIndex("author")),
				c.getString(c.getColumnIndex("path")),
				c.getString(c.getColumnIndex("img")),
				c.getInt(c.getColumnIndex("type")),
				c.getInt(c.getColumnIndex("state")),
				c.getLong(c.getColumnIndex("read")),
				c.getString(c.getColumnIndex("upTime")),
				c.getString(c.getColumnIndex("readTime")),
				c.getInt(c.getColumnIndex("count")),
				c.getInt(c.getColumnIndex("haspay")),
				c.getInt(c.getColumnIndex("booktype")),
				c.getString(c.getColumnIndex("introduction")),
				c.getInt(c.getColumnIndex("cost")));
	}

	private ContentValues bookValues(Book book) {
		ContentValues values = new ContentValues();
		values.put("id", book.getId());
		values.put("name", book.getName());
		values.put("author", book.getAuthor());
		values.put("path", book.getPath());
		values.put("img", book.getImg());
		values.put("type", book.getType());
		values.put("state", book.getState());
		values.put("read", book.getTime() + "");
		values.put("upTime", book.getUpTime());
		values.put("readTime", book.getReadTime());
		return values;
	}

	private ContentValues resourceValues(PurchasableBook book) {
		// Starts from the shelf columns, so a store row also holds the name, path, reading state
		// and times.
		ContentValues values = bookValues(book);
		values.put("count", book.getCount());
		values.put("haspay", book.getHasPay());
		values.put("booktype", book.getBookType());
		values.put("cost", book.getCost());
		values.put("introduction", book.getIntroduction());
		return values;
	}

}
