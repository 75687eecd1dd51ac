/*
 * Runs book downloads through one shared instance. addTask puts a DownloadTask in pendingTasks,
 * and refillQueue moves up to three of them into activeTasks, each on its own thread. Paused tasks
 * wait in tasks, keyed by book id, until resumeTask or addTask queues them again. Callbacks from
 * download threads become Handler messages, so notifications are built in handleMessage. saveState
 * stores the progress of every queued or paused task through BookDao, and restoreState turns those
 * records back into paused tasks. init must run before any method that uses context or
 * notificationManager.
 */
package com.jalnerex.b;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.DownloadRecord;
import com.jalnerex.constant.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager {

	private Context context;
	public HashMap<String, String> attributes = new HashMap();
	public boolean running = false;

	NotificationManager notificationManager;

	/**
	 * Message "what" codes that sendProgress and the show*Notification methods send, and that
	 * handler switches on.
	 */
	private final int msgProgress = 1;
	private final int msgFinish = 2;
	private final int msgFail = 3;
	private final int msgStop = 4;
	private final int msgResume = 5;

	/**
	 * After each refillQueue this holds at most three tasks; removeActiveTask, pauseTask and
	 * refillQueue (for finished tasks) take entries out.
	 */
	public TaskQueue<DownloadTask> activeTasks;// 正在下载的任务
	public TaskQueue<DownloadTask> pendingTasks;// 等待下载的任务

	/**
	 * Keyed by book id; showWaitingNotification reuses an entry here, and the finish message
	 * removes it.
	 */
	public HashMap<Integer, Notification> notifications;// 等待中的下载通知
	/**
	 * Keyed by book id; hasTask reads it, resumeTask takes entries out, and saveState persists
	 * every entry.
	 */
	public HashMap<Integer, DownloadTask> tasks;// 暂停的任务
	private static DownloadManager instance;

	/**
	 * The handler field is created with the instance, so the no-argument Handler binds to the
	 * looper of the thread that first calls this.
	 */
	public static DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	/**
	 * readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes "ab".
	 * Any exception yields null.
	 */
	public static String readStream(InputStream inStream) {
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, "utf-8"));

			String line;
			StringBuffer buffer=new StringBuffer();
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			return buffer.toString();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns "" if opening the connection fails and null if readStream fails, so callers see two
	 * different empty results.
	 */
	public static String fetchText(String path) {
		String text = "";
		InputStream inStream = null;
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setAllowUserInteraction(true);
			Log.d("debug", "getContentLength:"+conn.getContentLength());
			
			inStream = conn.getInputStream();			
			text = readStream(inStream);
			
			inStream.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing happens here as well as in the try, so the stream is also closed and the
			// connection disconnected after an exception.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		return text;
	}

	private DownloadManager() {
		running = false;
		activeTasks = new TaskQueue<DownloadTask>();
		pendingTasks = new TaskQueue<DownloadTask>();
		notifications = new HashMap<Integer, Notification>();
		tasks = new HashMap<Integer, DownloadTask>();
	}

	/**
	 * Sets the context that BookDao and the notification builders use, and fetches the system
	 * NotificationManager.
	 */
	public void init(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);// 通知
	}

	/**
	 * The download runs on a new thread, and listener is passed on to FileDownloader.download.
	 */
	public void loadBookList(final CompletionListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The path separator is percent-encoded as %2F inside the remote name.
				String remote = Constants.SERVER_URL + "reader%2Fbook.xml";
				String local =  Constants.ROOT_DIR;
				FileDownloader.download(remote, local, "book.xml", listener);
			}
		}).start();
	}

	/**
	 * Does nothing if the book is already active or pending, and resumes it if paused. The
	 * completion callback runs on the download thread: removeActiveTask there frees the slot and
	 * starts the next pending task.
	 */
	public synchronized void addTask(final Book item) {
		if (hasTask(item.getId())) {
			resumeTask(item);// no second task writes the same file
		} else if (!isDownloading(item.getId())) {
			// The target path depends only on the book id, which is the same path that startTask
			// uses, so a restored task writes to the same file.
			final DownloadTask task = new DownloadTask(item, Constants.SERVER_URL + item.getPath(),
					Constants.DOWNLOAD_DIR + item.getId() + Constants.TXT_SUFFIX);
			task.setListeners(new CompletionListener() {

				@Override
				public void onComplete() {
					removeActiveTask(task.getItem().getId());
					showFinishNotification(task.getItem());
					new BookDao(context).saveBook(task.getItem());
				}
			}, new ProgressListener() {
				public void onProgress(final int progress) {
					sendProgress(task.getItem(), progress);
				}
			});//回调
			// Queued first, then refillQueue may start it at once if fewer than three tasks are
			// active.
			pendingTasks.add(task);
			refillQueue();
		} 
	}

	/**
	 * Despite its name, this never runs the task: it files a paused task with the saved progress
	 * in tasks, so that a later addTask or resumeTask for the same book queues it. restoreState
	 * calls this for each stored record.
	 */
	public synchronized void startTask(final Book item, int progress) {
		if (!isDownloading(item.getId())) {
			final DownloadTask task = new DownloadTask(item, Constants.SERVER_URL + item.getPath(),
					Constants.DOWNLOAD_DIR + item.getId() + Constants.TXT_SUFFIX);
			// Seeds progress from the record, so saveState can write it back even if the task
			// never runs.
			task.progress = progress;
			task.setListeners(new CompletionListener() {

				@Override
				public void onComplete() {
					removeActiveTask(task.getItem().getId());
					showFinishNotification(task.getItem());
					new BookDao(context).saveBook(task.getItem());
				}
			}, new ProgressListener() {
				public void onProgress(final int progress) {
					sendProgress(task.getItem(), progress);
				}
			});//回调
			tasks.put(item.getId(), task);
			// refillQueue clears this flag when the task leaves pendingTasks, and the run loop
			// stops on it.
			task.setPaused(true);
			
		}
	}
	
	public boolean hasTask(int id){
		return tasks.containsKey(id);
	}
	
	/**
	 * Searches active tasks, then pending ones; paused tasks in tasks are not found, and an
	 * unknown id gives null.
	 */
	public synchronized DownloadTask findTask(int id){
	
		for (int i=0;i<this.activeTasks.size();i++)
		{
			if (this.activeTasks.get(i).getItem().getId()==id)
			return this.activeTasks.get(i);
		}
		
		for (int i=0;i<this.pendingTasks.size();i++)
		{
			if (this.pendingTasks.get(i).getItem().getId()==id)
			return this.pendingTasks.get(i);
		}
		return null;
	}

	public synchronized void refillQueue() {
		int i;
		// i-- undoes the loop step after a removal, so the element that shifted into index i is
		// still checked.
		for (i = 0; i < activeTasks.size(); i++) {
			if (activeTasks.get(i).finished) {
				activeTasks.remove(i);
				i--;
			}
		}

		// With one task active, freeSlots is 2, so up to two pending tasks are polled.
		if (activeTasks.size() < 3) {
			// 最多同时下载三个任务
			int freeSlots = 3 - activeTasks.size();
			for (i = 0; i < freeSlots; i++) {
				DownloadTask availableTask;
				availableTask = pendingTasks.poll();
				// A null from poll leaves that slot empty.
				if (availableTask != null) {
					// Tasks paused by pauseTask or startTask keep the flag, which would stop the
					// run loop before it reads any data.
					if (availableTask.isPaused())
						availableTask.setPaused(false);
					// Added before its thread starts, so a task that ends at once still finds
					// itself in activeTasks and frees its slot.
					activeTasks.add(availableTask);
					new Thread(availableTask).start();
					// Progress messages later replace this notification because they use the same
					// book id.
					showWaitingNotification(availableTask.getItem());
				}
			}
		}
	}

	/**
	 * Same flow as loadBookList, but for the update-info file.
	 */
	public void loadUpdateInfo(final CompletionListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				String remote = Constants.SERVER_URL + "reader%2Fupdatainfo.xml";
				String local = Constants.ROOT_DIR;
				FileDownloader.download(remote, local, "updatainfo.xml", listener);
			}
		}).start();
	}

	/**
	 * Pausing an active task sets its flag, so its thread stops after the current buffer and
	 * closes its streams. This method does not call refillQueue, so the freed slot is filled on
	 * the next refill.
	 */
	public synchronized void pauseTask(final Book item) {

		int i;
		for (i = 0; i < activeTasks.size(); i++) {
			if (activeTasks.get(i).getItem().getId() == item.getId()) {
				tasks.put(item.getId(), activeTasks.get(i));
				activeTasks.get(i).setPaused(true);
				showStopNotification(item);
				activeTasks.remove(i);
				return;
			}
		}

		// A pending task has no thread yet, so it is moved to tasks without setting its flag.
		for (i = 0; i < pendingTasks.size(); i++) {
			if (pendingTasks.get(i).getItem().getId() == item.getId()) {
				tasks.put(item.getId(), pendingTasks.get(i));
				showStopNotification(item);
				pendingTasks.remove(i);
				return;
			}
		}
	}

	/**
	 * Called on the download thread. arg1 carries the book id, which becomes the notification id,
	 * so each update replaces the last one for that book.
	 */
	public void sendProgress(Book item, int progress) {
		Message msg = handler.obtainMessage(msgProgress);
		Bundle data = new Bundle();
		data.putString("name", item.getName());
		data.putString("progress", "" + progress);
		msg.setData(data);
		msg.arg1 = item.getId();
		handler.sendMessage(msg);
	}

	/**
	 * Tasks stay in activeTasks, which lets saveState still find and record them.
	 */
	public synchronized void pauseAll() {
		for (int i = 0; i < activeTasks.size(); i++)
			activeTasks.get(i).setPaused(true);
	}

	/**
	 * Takes the task out of tasks and queues it; refillQueue starts it if a slot is free.
	 */
	public synchronized void resumeTask(final Book item) {
		DownloadTask task = tasks.remove(item.getId());

		pendingTasks.add(task);
		showResumeNotification(item);
		refillQueue();
	}

	/**
	 * Paused tasks count as not downloading, so addTask checks hasTask before this.
	 */
	public synchronized boolean isDownloading(int bookId) {
		for (int i = 0; i < activeTasks.size(); i++) {
			if (activeTasks.get(i).getItem().getId() == bookId)
				return true;
		}
		for (int i = 0; i < pendingTasks.size(); i++) {
			if (pendingTasks.get(i).getItem().getId() == bookId)
				return true;
		}
		return false;
	}

	/**
	 * pauseAll runs first so active threads stop at their next buffer. Then active, pending and
	 * paused tasks are all recorded with their current progress.
	 */
	public synchronized void saveState() {
		pauseAll();
		BookDao db = new BookDao(context);

		for (int i = 0; i < this.activeTasks.size(); i++) {
			Book book = activeTasks.get(i).getItem();
			db.saveRecord(new DownloadRecord(book.getId(), activeTasks.get(i).progress,
					book));
		}
		for (int i = 0; i < this.pendingTasks.size(); i++) {
			Book book = pendingTasks.get(i).getItem();
			db.saveRecord(new DownloadRecord(book.getId(), pendingTasks.get(i).progress,
					book));
		}
		for (int i : tasks.keySet()) {
			DownloadTask item = tasks.get(i);
			db.saveRecord(new DownloadRecord(item.getItem().getId(), item.progress,
					item.getItem()));
		}
		db.close();
	}

	/**
	 * Reached from a task's completion callback on its own thread and from cancelTask. It refills
	 * the freed slot and does nothing if the id is not active.
	 */
	public synchronized void removeActiveTask(int bookId) {
		int i;
		for (i = 0; i < activeTasks.size(); i++) {
			if (activeTasks.get(i).getItem().getId() == bookId) {
				activeTasks.remove(i);
				refillQueue();
				break;
			}
		}
	}

	/**
	 * DownloadTask.run calls this when its download throws.
	 */
	public void cancelTask(final Book item) {
		removeActiveTask(item.getId());
		showFailNotification(item);
	}

	/**
	 * Each record becomes a paused task in tasks; the records are then cleared, so a second call
	 * adds nothing until saveState runs again.
	 */
	public void restoreState() {
		BookDao db = new BookDao(context);
		ArrayList<DownloadRecord> records = db.getRecords();
		for (int i = 0; i < records.size(); i++) {
			startTask(records.get(i).getBook(), records.get(i).getProgress());
		}
		db.close();
		BookDao db1 = new BookDao(context);
		db1.clearRecords();
		db1.close();
	}

	/**
	 * Posts directly rather than through the handler, so it runs on the caller's thread, inside
	 * refillQueue.
	 */
	public void showWaitingNotification(Book item) {
		android.app.Notification.Builder builder = new Notification.Builder(
				context);
		builder.setContentTitle(item.getName());
		builder.setContentText("等待中");
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		Notification notification;
		if (notifications.containsKey(item.getId())) {
			notification = notifications.get(item.getId());
		} else {
			notification = builder.build();
		}
		// The ongoing flag keeps the notification from being swiped away while the task waits.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_AUTO_CANCEL;
		notifications.put(item.getId(), notification);
		notificationManager.notify(item.getId(), notification);
	}

	/**
	 * This and the following three methods only send a message; the notification itself is built
	 * in handleMessage.
	 */
	public void showFinishNotification(Book item) {
		android.os.Message msg = handler.obtainMessage(msgFinish);
		Bundle data = new Bundle();
		data.putString("name", item.getName());
		msg.setData(data);
		msg.arg1 = item.getId();
		handler.sendMessage(msg);
	}

	public void showFailNotification(Book item) {
		android.os.Message msg = handler.obtainMessage(msgFail);
		Bundle data = new Bundle();
		data.putString("name", item.getName());
		msg.setData(data);
		msg.arg1 = item.getId();
		handler.sendMessage(msg);
	}

	public void showStopNotification(Book item) {
		android.os.Message msg = handler.obtainMessage(msgStop);
		Bundle data = new Bundle();
		data.putString("name", item.getName());
		msg.setData(data);
		msg.arg1 = item.getId();
		handler.sendMessage(msg);
	}

	public void showResumeNotification(Book item) {
		android.os.Message msg = handler.obtainMessage(msgResume);
		Bundle data = new Bundle();
		data.putString("name", item.getName());
		msg.setData(data);
		msg.arg1 = item.getId();
		handler.sendMessage(msg);
	}

	/**
	 * Each case posts under msg.arg1, the book id, replacing any earlier notification for the same
	 * book.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case msgProgress:
				android.app.Notification.Builder progressBuilder = new Notification.Builder(
						context);
				progressBuilder.setContentTitle(msg.getData().getString("name")
						+ " 正在下载");
				progressBuilder.setContentText(msg.getData().getString("progress")
						+ "%");
				progressBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
				notificationManager.notify(msg.arg1, progressBuilder.build());
				break;

			case msgFinish:
				android.app.Notification.Builder builder = new Notification.Builder(
						context);
				builder.setContentTitle(msg.getData().getString("name"));
				builder.setContentText("下载完成");
				builder.setSmallIcon(android.R.drawable.stat_sys_download);

				Notification notification = builder.build();
				notification.tickerText = msg.getData().getString("name")
						+ "下载完成";
				notification.when = System.currentTimeMillis();
				notificationManager.notify(msg.arg1, notification);
				// Dropping the cached entry makes the next showWaitingNotification for this book
				// build a new notification.
				notifications.remove(msg.arg1);
				break;

			case msgFail:

				android.app.Notification.Builder failBuilder = new Notification.Builder(
						context);
				failBuilder.setContentTitle(msg.getData().getString("name"));
				failBuilder.setContentText("下载失败");
				failBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
				Notification failNotification = failBuilder.build();
				failNotification.tickerText = msg.getData().getString("name") + "下载失败";
				failNotification.when = System.currentTimeMillis();
				notificationManager.notify(msg.arg1, failNotification);
				break;

				case msgStop:
					android.app.Notification.Builder stopBuilder = new Notification.Builder(
							context);
					stopBuilder.setContentTitle(msg.getData().getString("name"));
					stopBuilder.setContentText("停止下载");
					stopBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
					Notification stopNotification = stopBuilder.build();
					// Overrides the small icon set on the builder with the download-done icon.
					stopNotification.icon = android.R.drawable.stat_sys_download_done;
					stopNotification.tickerText = msg.getData().getString("name") + "停止下载";
					stopNotification.when = System.currentTimeMillis();
					notificationManager.notify(msg.arg1, stopNotification);
					break;

			case msgResume:
				android.app.Notification.Builder resumeBuilder = new Notification.Builder(
						context);
				resumeBuilder.setContentTitle(msg.getData().getString("name"));
				resumeBuilder.setContentText("继续下载");
				resumeBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
				Notification resumeNotification = resumeBuilder.build();
				resumeNotification.tickerText = msg.getData().getString("name") + "继续下载";
				resumeNotification.when = System.currentTimeMillis();
				notificationManager.notify(msg.arg1, resumeNotification);
				break;

			}
		};
	};
}
