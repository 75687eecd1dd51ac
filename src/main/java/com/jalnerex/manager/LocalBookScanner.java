/*
 * Finds text books on external storage and records them in the local book table. scanLocalBooks
 * resets the result list, walks the storage tree depth-first through scanFile and then calls
 * saveToDatabase. saveToDatabase reads the list that scanFile fills, so calling it before any scan
 * fails on the null list. Each match is stored as its parent folder and full path.
 */
package com.jalnerex.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Environment;

import com.jalnerex.constant.Constants;
import com.jalnerex.model.BookDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalBookScanner {
	
	private static LocalBookScanner instance;
	private ArrayList<HashMap<String, String>> bookEntries;
	private HashMap<String, String> currentItem;
	
	private LocalBookScanner(){
		
	}

	public static LocalBookScanner getInstance() {
		if(instance==null){
			instance = new LocalBookScanner();
		}
		return instance;
	}
	
	public void scanLocalBooks(Context context){
		bookEntries = new ArrayList<HashMap<String , String>>();
		File root = Environment.getExternalStorageDirectory();
		scanFile(root);
		saveToDatabase(context);
	}
	
	public void scanFile(File root){
		if(root.isFile()){
			// Matches ".txt" anywhere in the path, so "/sd/notes.txt.bak" and files inside a
			// folder named "a.txt" count too.
			if(root.toString().contains(".txt")){
				currentItem = new HashMap<String, String>();
				currentItem.put("parent", root.getParent());
				currentItem.put("path", root.toString());
				bookEntries.add(currentItem);
			}
		}
		// Hidden folders and the app's own folder are skipped; listFiles can return null for
		// unreadable folders, which the next check handles.
		if(root.isDirectory() && !root.getName().startsWith(".") 
				&& !root.getName().contains("astReader")){
			File[] files = root.listFiles();
			if(files != null){
				for(File file:files){
					scanFile(file);
				}
			}
		}
			
	}
	
	public boolean deleteFile(String path){
		File file = new File(path);
		if(file.isFile()){
			return (file.delete());
		}
		return false;
	}
	
	public void saveToDatabase(Context context){
		BookDao bookDao = new BookDao(context);
		for(int i=0;i<bookEntries.size();i++){
			// Each insert's errors are swallowed, so one failing row does not stop the rest from
			// being saved.
			try{
				if(bookEntries.get(i)!=null){
					String parentTitle = bookEntries.get(i).get("parent");
					String pathName = bookEntries.get(i).get("path");
					ContentValues contentValues = new ContentValues();
					contentValues.put("parent", parentTitle);
					contentValues.put("path", pathName);
					contentValues.put("type", 0);
					// Every scanned book starts with type 0 and position 0, and "ready" holds the
					// text "null" rather than a database NULL.
					contentValues.put("now", 0);
					contentValues.put("ready", "null");
					bookDao.insert(Constants.LOCAL_BOOK_TABLE, contentValues);
				}
			}catch(SQLException e){
			} catch (Exception e) {
			}
			
		}
		bookDao.close();
	}
	
}
