/*
 * Creates the SQLite database with five tables: scanned local files, bookmarks, the library,
 * purchasable resource books and download progress. Table names come from Constants, so renaming
 * one there changes both the schema and every query. onCreate runs only when the database is first
 * made at version 1, so later schema changes here do not reach existing installs unless the
 * version changes.
 */
package com.jalnerex.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnerex.constant.Constants;

public class BookDbHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "book.db";
	private static int DB_VERSION = 1;
	private String pathColumn = "path";
	private String typeColumn = "type";
	
	public BookDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary key or unique column, so the schema accepts the same path twice.
		db.execSQL("CREATE TABLE "
				+ Constants.LOCAL_BOOK_TABLE 
				+ " ( " + 
                "parent" + " text not null, " + 
                pathColumn + " text not null, " + 
                typeColumn + " text not null, " +
				"now" + "  text not null, " +
				"ready);"
				);
		// Bookmarks keyed by a text id with a start offset, snippet and time.
		db.execSQL("CREATE TABLE "
				+ Constants.MARK_HELPER_TABLE
				+ " ( " +
				"id" + " text not null, " +
				"begin" + " int not null default 0, " +
				"word" + " text not null , " +
				"time" + " text not null);"
				);
		// id is the primary key, so inserting an existing id fails.
		db.execSQL("CREATE TABLE "
				+ Constants.LIBRARY_TABLE
				+ " ( " +
				"id" + " int primary key not null,  " +
				"name" + " text not null , " +
				"author text , " +
				pathColumn + " text not null , " +
				"img text , "+
				"type" + " int not null default 1, " +
				"state" + " int not null default 1, " +
				"read" + " text not null , " +
				"upTime" + " text , " +
				"readTime" + " text not null);"
				);
		// haspay defaults to 1 and PayManager sets it to 2 on purchase; cost is compared with the
		// coin balance.
		db.execSQL("CREATE TABLE "
				+ Constants.RESOURCE_BOOK_TABLE
				+ " ( " +
				"id" + " int primary key not null,  " +
				"name" + " text not null , " +
				"author text , " +
				pathColumn + " text not null , " +
				"img text , "+
				typeColumn + " text not null, " +
				"state" + " int not null default 1, " +
				"read" + " text not null , " +
				"upTime" + " text , " +
				"readTime" + " text not null," +
				"count int not null default 0," +
				"haspay int not null default 1," +
				"booktype int not null," +
				"cost int not null," +
				"introduction text not null"+
				");"
				);
		// One progress value per book id.
		db.execSQL("CREATE TABLE "
				+ Constants.DOWNLOAD_BOOK_TABLE
				+ " ( " +
				"id" + " int primary key not null,  " +
				"progress" + " int not null default 0);"
				);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
