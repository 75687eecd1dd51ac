/*
 * Loads the book catalogue and update notices from XML and stores new books through BookDao.
 * parseBookList reads a file on disk when it exists, otherwise a bundled asset, and adds each
 * table element as a PurchasableBook to the shared books map keyed by id. saveAll or saveNewBooks
 * then writes that map to the database. parseUpdateInfo reads the same kind of source and returns
 * only the first table element. The single instance is created lazily, so the map lasts as long as
 * the process.
 */
package com.jalnerex.manager;

import android.content.Context;
import android.util.Xml;

import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.model.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BookListLoader {

	private static BookListLoader instance;
	/**
	 * Never cleared, so repeated parses accumulate books and a later entry with the same id
	 * replaces an earlier one.
	 */
	public HashMap<Integer, PurchasableBook> books = new HashMap<Integer, PurchasableBook>();
	
	private BookListLoader() {}

	public static BookListLoader getInstance() {
		if (instance == null) {
			instance = new BookListLoader();
		}
		return instance;
	}

	/**
	 * Returns null after printing the error if the file or asset cannot be opened. Asset paths
	 * drop their leading slash, so "/xml/book.xml" opens "xml/book.xml" inside the assets.
	 */
	public InputStream openStream(String path, Context context, boolean isLocal) {
		InputStream in = null;
		if (isLocal) {
			try {
				in = new FileInputStream(new File(path));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String filename = path.substring(1);
			try {
				in = context.getResources().getAssets().open(filename);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return in;
	}
	
	public void saveAll(BookDao dao) {

		for(Integer key:books.keySet()) {
			dao.insertBook(books.get(key));
		}
	}

	public void parseBookList(String path, Context context) {

		XmlPullParser parser = Xml.newPullParser();
		File file = new File(path);
		InputStream input = null;
		try {
			// An empty path or a missing file falls back to the bundled asset, so a catalogue is
			// always attempted.
			if(!path.equals("")&&file.exists()) {
				parser.setInput(input = openStream(path, context, true), "UTF-8");
			}else {
				parser.setInput(input = openStream("/xml/book.xml", context, false), "UTF-8");
			}
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("table".equals(name)) {
						PurchasableBook purchasableBook = readBook(parser);
						books.put(purchasableBook.getId(), purchasableBook);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even after an error; close failures are ignored.
			try { if (input != null) input.close(); } catch (Exception e) {}
		}
	}
	
	/** One book of a book list: the attributes of its table element, in order. */
	public static PurchasableBook readBook(XmlPullParser parser) {
		// Attributes are read by position 0 to 8, so the XML must keep this order; a missing or
		// non-numeric numeric attribute throws NumberFormatException to the caller.
		int id = Integer.valueOf(parser.getAttributeValue(0));
		String bookName = parser.getAttributeValue(1);
		String bookAuthor = parser.getAttributeValue(2);
		int bookType = Integer.valueOf(parser.getAttributeValue(3));
		String bookImg = parser.getAttributeValue(4);
		int bookCount = Integer.valueOf(parser.getAttributeValue(5));
		String bookInt = parser.getAttributeValue(6);
		String bookPath = parser.getAttributeValue(7);
		int cost = Integer.valueOf(parser.getAttributeValue(8));
		return new PurchasableBook(id, bookName, bookAuthor,
				bookPath, bookImg, 
				bookCount, bookType, bookInt, cost);
	}

	public UpdateInfo parseUpdateInfo(String path, Context context){
		boolean hasUpdate = false;
		XmlPullParser parser = Xml.newPullParser();
		File file = new File(path);
		InputStream input = null;
		try {
			if(!path.equals("")&&file.exists()) {
				parser.setInput(input = openStream(path, context, true), "UTF-8");
			}else {
				parser.setInput(input = openStream("/xml/updatainfo.xml", context, false), "UTF-8");
			}
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if("table".equals(name)) {
						// The first attribute is a comma-separated id list, so "3,7" gives [3, 7];
						// a blank or non-numeric part throws and the method returns null.
						String ids = parser.getAttributeValue(0);
						int updateFlag = Integer.valueOf(parser.getAttributeValue(1));
						
						String[] idTexts = ids.split(",");
						int[] updateIds = new int[idTexts.length];
						for(int i=0;i<idTexts.length;i++) {
							updateIds[i] = Integer.valueOf(idTexts[i]);
						}
						if(updateFlag!=0) {
							hasUpdate = true;
						}
						// Returns at the first table element; the finally block still closes the
						// stream before the return completes.
						return (new UpdateInfo(hasUpdate, updateIds));
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (input != null) input.close(); } catch (Exception e) {}
		}
		// Reached when no table element exists or parsing failed, so callers must check for null.
		return null;
	}
	
	public void saveNewBooks(BookDao dao) {
		// Inserts only ids not already stored, which keeps the table's primary key from rejecting
		// duplicates; saveAll inserts every entry whatever is stored.
		HashMap<Integer, PurchasableBook> oldMap = dao.loadAllBooks();
		for(Integer key:books.keySet()) {
			if(!oldMap.containsKey(key)) {
				//新书
				dao.insertBook(books.get(key));
			}
		}
	}
	
}
