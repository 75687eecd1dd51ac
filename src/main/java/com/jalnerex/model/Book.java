/*
 * Serializable record of one book in the reader's library: id, title, author, file path, cover,
 * type, state, an elapsed time and the last update and read dates. Each constructor fixes the type
 * for its source, so callers choose one and need not set it.
 */
package com.jalnerex.model;

import java.io.Serializable;

public class Book implements Serializable {
	
	private int id;
	private String name;
	private String path;
	private int type;	//1:普通txt文件，2：网站下载资源
	private String img;	//书本封面图片
	private int state;
	private long time = 0;
	private String upTime;//最近一次更新日期
	private String readTime;//最近一次阅读日期
	private String author;
	
	/**
	 * For downloaded books: type 2, state 1 and empty dates.
	 */
	public Book(int id, String name, String author, String path, String img){
		this.id = id;
		this.name = name;
		this.author = author;
		this.path = path;
		this.type = 2;
		this.img = img;
		this.state = 1;
		time = 0;
		upTime = "";
		readTime = ""; 
	}
	
	/**
	 * For plain text files: type 1, no author and no cover.
	 */
	public Book(int id, String name, String path){
		this.id = id;
		this.name = name;
		this.path = path;
		this.type = 1;
		this.img = "";
		this.state = 1;
		time = 0;
		upTime = "";
		readTime = ""; 
	}
	
	/**
	 * Restores every field as stored, so no defaults apply.
	 */
	public Book(int id, String name, String author, String path,int type, 
			String img, int state, long time, String upTime, String readTime) {
		super();
		this.id = id;
		this.name = name;
		this.author = author;
		this.path = path;
		this.type = type;
		this.img = img;
		this.state = state;
		this.time = time;
		this.upTime = upTime;
		this.readTime = readTime;
	}
	public int getId() {
		return id;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getName() {
		return name;
	}
	
	public String getAuthor() {
		return author;
	}
	public String getPath() {
		return path;
	}
	public int getType() {
		return type;
	}
	public String getImg() {
		return img;
	}
	public int getState() {
		return state;
	}
	public long getTime() {
		return time;
	}

	public String getUpTime() {
		return upTime;
	}

	public String getReadTime() {
		return readTime;
	}
	
}
