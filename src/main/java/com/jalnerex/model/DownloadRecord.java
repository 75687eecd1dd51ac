/*
 * Joins a download's book id, its percent done and its store book; the fields are set once in the
 * constructor, and BookDao.getRecords builds these records from the saved rows.
 */
package com.jalnerex.model;

/**
 * An unfinished download as saved when the app is left: the book and its progress in percent.
 */
public class DownloadRecord {

	private int id;
	private int progress;
	private Book book;

	public DownloadRecord(int id, int progress, Book book) {
		this.id = id;
		this.progress = progress;
		this.book = book;
	}

	public int getId() {
		return id;
	}

	public int getProgress() {
		return progress;
	}

	public Book getBook() {
		return book;
	}

}
