package com.jalnerex.b;

import com.jalnerex.model.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each run() appends to any existing file at path, so a paused task resumes from the bytes already
 * on disk; a server that ignores the Range request and sends the whole file overwrites it.
 */
public class DownloadTask implements Runnable {

	private Book item;
	public String url;
	public String path;
	public int progress;
	public int lastProgress;

	private FileOutputStream output;
	private int bufferSize = 32768;
	private int totalBytes;
	private int downloadedBytes;
	private String progressText = "";
	private volatile boolean paused = false;

	public boolean waiting = false;
	public boolean finished = false;

	private CompletionListener onComplete = null;
	private ProgressListener onProgress = null;

	public DownloadTask(Book item, String url, String path) {
		this.item = item;
		this.url = url;
		this.path = path;
	}

	private void onFinished(File out) {
		System.out.println("~~~finsh");
		finished = true;
		if (onComplete != null)
			onComplete.onComplete();
	}

	public void setListeners(CompletionListener onComplete,
			ProgressListener onProgress) {
		this.onComplete = onComplete;
		this.onProgress = onProgress;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		System.out.println("this.isPause=" + this.paused);
	}

	public boolean isPaused() {
		return this.paused;
	}

	public Book getItem() {
		return this.item;
	}

	@Override
	public void run() {
		try {

			URL downloadUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
			File out = new File(path);
			System.out.println("~~~~~~url" + url);
			File parentDir = new File(out.getParent());
			parentDir.mkdirs();

			// 已有部分文件时断点续传
			if (out.exists()) {
				FileInputStream check = new FileInputStream(out);
				// On a freshly opened file, available() gives its size, which becomes the Range
				// start.
				downloadedBytes = check.available();
				check.close();

			} else
				downloadedBytes = 0;

			if (downloadedBytes > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + downloadedBytes
						+ "-");
			}

			InputStream input = null;
			int responseLength = 0;
			try {
				input = conn.getInputStream();
				responseLength = conn.getContentLength();
			} catch (Exception e) {
				// Only 416 (no bytes past those on disk) falls through to the complete-file case
				// below; a refused or failed connection fails the task.
				if (conn.getResponseCode() != 416)
					throw e;
			}

			if (responseLength > 0) {
				// A 200 answer to a Range request is the whole file, so it is written anew.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					downloadedBytes = 0;

				// With a Range request, the content length is only the remainder. For example, 400
				// bytes on disk plus 600 sent gives a total of 1000, and progress starts at 40.
				if (downloadedBytes > 0) {
					totalBytes = responseLength + downloadedBytes;
				} else
					totalBytes = responseLength;
				output = new FileOutputStream(out, downloadedBytes > 0);
				byte[] buffer = new byte[bufferSize];
				while (true) {
					// Pause takes effect only between reads, after at most one 32 KB buffer.
					if (this.paused) {
						output.close();
						input.close();
						break;
					}
					int readBytes = input.read(buffer);

					if (readBytes == -1) {
						output.close();
						input.close();
						onFinished(out);
						return;
					}
					output.write(buffer, 0, readBytes);
					downloadedBytes += readBytes;

					// Whole percent, truncated: 333 of 1000 gives 33.
					progress = (int) (downloadedBytes * 100.0 / totalBytes);

					if (progress != lastProgress) {
						lastProgress = progress;
						if (onProgress != null)
							onProgress.onProgress(progress);
					}

					progressText = "[" + downloadedBytes / (1024 * 1024) + "M/"
							+ totalBytes / (1024 * 1024) + "M]";
				}
			} else {
				// With no usable length, an existing file counts as complete.
				if (out.exists())
					onFinished(out);
			}

		} catch (Exception e) {
			DownloadManager.getInstance().cancelTask(item);
			e.printStackTrace();
		}
	}
}
