package com.jalnerex.util;

import android.util.Xml;

import com.jalnerex.model.Book;
import com.jalnerex.model.PurchasableBook;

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
				if (eventType == XmlPullParser.START_TAG && "table".equals(parser.getName())) {
					int id = Integer.valueOf(parser.getAttributeValue(0));
					String bookName = parser.getAttributeValue(1);
					String bookAuthor = parser.getAttributeValue(2);
					int bookType = Integer.valueOf(parser.getAttributeValue(3));
					String bookImg = parser.getAttributeValue(4);
					int bookCount = Integer.valueOf(parser.getAttributeValue(5));
					String bookInt = parser.getAttributeValue(6);
					String bookPath = parser.getAttributeValue(7);
					int cost = Integer.valueOf(parser.getAttributeValue(8));
					books.add(new PurchasableBook(id, bookName, bookAuthor, bookPath,
							bookImg, bookCount, bookType, bookInt, cost));
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}
}
