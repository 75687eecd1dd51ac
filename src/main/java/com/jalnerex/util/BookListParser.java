/*
 * Turns an XML book list string into a list of Book objects. The parser is walked event by event,
 * and each table element is handed to BookListLoader.readBook, which reads that element from the
 * parser's current position.
 */
package com.jalnerex.util;

import android.util.Xml;

import com.jalnerex.manager.BookListLoader;
import com.jalnerex.model.Book;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class BookListParser {

	/**
	 * 解析服务器返回的书籍列表（与 book.xml 相同的格式）
	 */
	public static ArrayList<Book> parseBookList(String text) {
		ArrayList<Book> books = new ArrayList<Book>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(text));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only a START_TAG named table starts a book. All other tags are passed over here.
				if (eventType == XmlPullParser.START_TAG && "table".equals(parser.getName())) {
					books.add(BookListLoader.readBook(parser));
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any failure stops the scan but keeps the books read so far, so broken input yields a
			// partial or empty list instead of an exception.
			e.printStackTrace();
		}
		return books;
	}
}
