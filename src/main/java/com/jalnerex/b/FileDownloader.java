/*
 * Downloads a URL on the calling thread and hands the response stream to FileSaver, which writes
 * it under dir and name; the listener runs afterwards in every case.
 */
package com.jalnerex.b;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file from the server into a local folder on the calling thread.
 */
public class FileDownloader {

	/**
	 * dir must end with a separator (see FileSaver). The listener is called on the calling thread
	 * when the download ends, also when it failed: the file on disk is then left as it was.
	 */
	public static void download(String url, String dir, String name, CompletionListener listener) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream input = conn.getInputStream();
			new FileSaver().saveStream(dir, name, input);
			input.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This sits outside the try, so it runs after a success and after any exception alike.
		listener.onComplete();
	}

}
