/*
 * Holds a chapter title, which is set only at construction, and an integer position that can be
 * changed later; FLAG_ON and FLAG_OFF are the public static values 1 and 0.
 */
package com.jalnerex.chapter;

public class ChapterEntry {
	private String title;
	private int position;
	public static int FLAG_ON = 1;
	public static int FLAG_OFF = 0;
	
	public ChapterEntry(String title, int position) {
		this.title = title;
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
	
}
