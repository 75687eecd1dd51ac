/*
 * A book sold for coins, adding chapter or word count, paid state, category, introduction and
 * price to Book. The short constructor is used for catalogue entries parsed from XML; the long one
 * restores a stored row.
 */
package com.jalnerex.model;

import java.io.Serializable;

public class PurchasableBook extends Book implements Serializable {
	
	private int count;
	private int hasPay;
	private int bookType;
	private String introduction;
	private int cost;
	
	public PurchasableBook(int id, String name, String author, String path,
			String img, int type, int state, long time, String upTime,
			String readTime, int count, int hasPay, int bookType,
			String introduction, int cost) {
		super(id, name, author, path, type, img, state, time, upTime, readTime);
		this.count = count;
		this.hasPay = hasPay;
		this.bookType = bookType;
		this.introduction = introduction;
		this.cost = cost;
	}

	public PurchasableBook(int id, String name, String author, String path,
			String img, int count, int bookType,
			String introduction, int cost) {
		// Uses Book's download constructor, so catalogue books start as type 2, state 1 and
		// unpaid, with hasPay 1.
		super(id, name, author, path, img);
		this.count = count;
		this.hasPay = 1;
		this.bookType = bookType;
		this.introduction = introduction;
		this.cost = cost;
	}

	/**
	 * PayManager sets 2 after a purchase; 1 means unpaid.
	 */
	public void setHasPay(int hasPay) {
		this.hasPay = hasPay;
	}

	public int getCount() {
		return count;
	}

	public int getHasPay() {
		return hasPay;
	}

	public int getBookType() {
		return bookType;
	}

	public String getIntroduction() {
		return introduction;
	}

	public int getCost() {
		return cost;
	}
	
	
}
