/*
 * Resumes a book's text download over HTTP on a background thread, appending to the local file
 * from its current length. doInBackground builds the Range header from the file size and the first
 * flag, then copies the response into the file. onPostExecute then notifies the listener on the
 * main thread.
 */
package com.jalnerex.b;

import android.os.AsyncTask;

import com.jalnerex.constant.Constants;
import com.jalnerex.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a store book's text from the server into BOOK_DIR/<id>.txt, after the bytes already
 * there (HTTP Range). The first fetch (first = true) takes only the beginning, up to FIRST_PART
 * bytes, so reading can start; a later one takes the rest. execute("0", path): path is the book's
 * path on the server. The listener is called on the main thread when the fetch ends, also when it
 * failed.
 */
public class BookDownloadTask extends AsyncTask<String, Void, Void> {

	/**
	 * The first fetch asks for bytes start through FIRST_PART - 1, so it stops at 12 KiB; later
	 * fetches leave the end of the range open.
	 */
	private static final int FIRST_PART = 12 * 1024;

	private Book book;
	private CompletionListener listener;
	private boolean first;

	public BookDownloadTask(Book book, CompletionListener listener, boolean first) {
		this.book = book;
		this.listener = listener;
		this.first = first;
	}

	/**
	 * The file's length in bytes, 0 if there is no file.
	 */
	public static long fileSize(File file) {
		return file.length();
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			File file = new File(Constants.BOOK_DIR + book.getId() + Constants.TXT_SUFFIX);
			file.getParentFile().mkdirs();
			long start = fileSize(file);
			// Only params[1] is read; it is appended to SERVER_URL to form the request address.
			HttpURLConnection conn = (HttpURLConnection) new URL(Constants.SERVER_URL + params[1]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// With first false and 5000 bytes on disk the header is "bytes=5000-"; with first true
			// and an empty file it is "bytes=0-12287".
			conn.setRequestProperty("Range", "bytes=" + start + "-" + (first ? (FIRST_PART - 1) + "" : ""));
			int code = conn.getResponseCode();
			// 206: the bytes after those on disk; 200: the whole text (the server ignored Range)
			if (code != 206 && code != 200) {
				conn.disconnect();
				return null;
			}
			InputStream input = conn.getInputStream();
			// Appends only on 206; a 200 carries the whole text, so the file is written from its
			// start and the bytes already there are not doubled.
			FileOutputStream output = new FileOutputStream(file, code == 206);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.close();
			input.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onComplete();
	}

}
