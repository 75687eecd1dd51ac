/*
 * Holds one bookmark as BookDao reads and writes it: the book id, the position, a snippet of the
 * page's text and when it was saved. All fields are set once in the constructor.
 */
package com.jalnerex.model;

/**
 * A mark in a book: the page's byte position, its first words and the time it was added.
 */
public class Bookmark {

	private int bookId;
	private int position;
	private String content;
	private String time;

	public Bookmark(int bookId, int position, String content, String time) {
		this.bookId = bookId;
		this.position = position;
		this.content = content;
		this.time = time;
	}

	public int getBookId() {
		return bookId;
	}

	public int getPosition() {
		return position;
	}

	public String getContent() {
		return content;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"
	 */
	public String getTime() {
		return time;
	}

}
