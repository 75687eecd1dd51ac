/*
 * Shared helpers for Robolectric tests. resetApp clears the app's singletons, the stub book server
 * lives in a static field, and passCover moves MainActivity past its cover by advancing the main
 * looper's clock and then polling. The usual order is resetApp, then startServer, then launchMain
 * or passCover, with stopServer in teardown. waitFor mixes real sleeping with draining the main
 * looper, because background work runs on real threads while the UI work it posts only runs when
 * the looper is idled.
 */
package com.jalnerex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.stub.BookServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, against the stub book server. */
public final class TestSupport {

	/**
	 * Static, so that startServer and stopServer can reach the server a test started. It is null
	 * when no server runs.
	 */
	public static BookServer server;

	private TestSupport() {
	}

	/** Drops the app's singletons, which outlive a test inside Robolectric's sandbox. */
	public static void resetApp() {
		// Each listed class is expected to keep its singleton in a static field named instance. A
		// class or field that does not exist is skipped by the empty catch.
		for (String name : new String[] { "com.jalnerex.b.DownloadManager",
				"com.jalnerex.manager.GuideManager", "com.jalnerex.manager.BookListLoader",
				"com.jalnerex.settings.AppSettings", "com.jalnerex.util.SpeechManager" }) {
			try {
				Field field = Class.forName(name).getDeclaredField("instance");
				field.setAccessible(true);
				// The receiver is null because the field is static. The next getInstance call then
				// builds a new object.
				field.set(null, null);
			} catch (ReflectiveOperationException ignored) {
			}
		}
	}

	public static BookServer startServer() throws Exception {
		// Stopping first means a server left running by an earlier test is never kept.
		stopServer();
		server = BookServer.start();
		return server;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** MainActivity created and shown, the one-second cover passed and the first-run loading finished. */
	public static ActivityController<MainActivity> launchMain() {
		return passCover(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** Lets a created MainActivity pass its cover and finish its first-run loading. */
	public static ActivityController<MainActivity> passCover(final ActivityController<MainActivity> controller) {
		// 1100 ms of looper time lets the one-second cover delay fire without any real waiting.
		idle(1100);
		// First-run loading happens off the main thread, so this polls in real time for up to 10
		// s.
		waitFor(() -> controller.get().findViewById(com.mx.book.qsmx.R.id.id_viewpager) != null
				&& com.jalnerex.settings.AppSettings.getInstance().isInitialized(), 10000);
		// A further 500 ms of looper time runs the UI work posted when loading ended.
		idle(500);
		return controller;
	}

	public static void idle(long millis) {
		// idleFor advances Robolectric's clock and runs the main-looper tasks that fall due within
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds; fails after the given time. */
	public static void waitFor(Callable<Boolean> condition, long millis) {
		// The deadline is measured in wall-clock time, because the work being waited for runs on
		// real threads.
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("condition not met in " + millis + " ms");
				// The sleep gives worker threads time to post their results, and idle then runs
				// whatever they posted on the main looper.
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (AssertionError e) {
			// The timeout's own AssertionError passes through unchanged. Any other exception from
			// the condition is wrapped, so the test fails instead of erroring.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
