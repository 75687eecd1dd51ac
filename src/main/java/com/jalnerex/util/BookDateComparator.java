/*
 * Sorts books so the one with the latest readTime comes first, by comparing b2 against b1.
 */
package com.jalnerex.util;

import com.jalnerex.model.Book;

import java.util.Comparator;

/**
 * Latest read first: readTime descending.
 */
public class BookDateComparator implements Comparator<Book> {

	@Override
	public int compare(Book b1, Book b2) {
		return b2.getReadTime().compareTo(b1.getReadTime());
	}
}
