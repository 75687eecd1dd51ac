/*
 * Drives the settings screen the way a user reaches it, through the main screen's popup menu, and
 * checks that its six switches persist and take effect. The test first turns every switch off and
 * then turns setting_cb2 back on. It then destroys the activities and resets the app to imitate a
 * restart, and checks that both AppSettings and the switch images come back from what was saved.
 * Last, it opens the reader on a generated text file to see the saved settings applied. Each test
 * gets a reset app and a fresh book server, and tearDown stops that server.
 */
package com.jalnerex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.jalnerex.TestSupport;
import com.jalnerex.manager.GuideManager;
import com.jalnerex.model.Book;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.readtxt.SettingActivity;
import com.mx.book.qsmx.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen's six switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The test relies on this order only through setting_cb2, the one switch it turns back on; the
	 * assertions after the restart tie it to progressEnabled.
	 */
	private static final int[] SWITCHES = { R.id.setting_cb2, R.id.setting_cb3, R.id.setting_cb4,
			R.id.setting_cb5, R.id.setting_cb6, R.id.setting_cb7 };

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void sixSwitchesFlipAreSavedSurviveARestartAndTheReaderHonoursThem() throws Exception {
		ActivityController<MainActivity> main = TestSupport.launchMain();
		ActivityController<SettingActivity> settings = openSettings(main.get());
		// A fresh install shows every switch on, with the set_on image.
		for (int id : SWITCHES)
			assertEquals(R.drawable.set_on, image(settings.get(), id));
		// Each click is checked on its own, so a click that flipped the wrong switch would fail at
		// that switch.
		for (int id : SWITCHES) {
			settings.get().findViewById(id).performClick();
			assertEquals(R.drawable.set_off, image(settings.get(), id));
		}
		// This leaves the saved state as setting_cb2 on and the other five off, which every later
		// check expects.
		settings.get().findViewById(R.id.setting_cb2).performClick();
		assertEquals(R.drawable.set_on, image(settings.get(), R.id.setting_cb2));
		settings.get().findViewById(R.id.set_back).performClick();
		// Under Robolectric, finish() only marks the activity as finishing, so the controller has
		// to drive it through pause, stop and destroy.
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();

		// restart: the app's singletons dropped, the settings read again from what was saved
		main.pause().stop().destroy();
		TestSupport.resetApp();
		main = TestSupport.launchMain();
		AppSettings s = AppSettings.getInstance();
		assertTrue(s.progressEnabled);
		// The five flags are joined with OR, so the assertion fails if any one of them stayed on.
		assertFalse(s.systemEnabled || s.topMsgEnabled || s.flipAnimEnabled || s.powerEnabled || s.flipKeyEnabled);
		settings = openSettings(main.get());
		for (int id : SWITCHES)
			assertEquals(id == R.id.setting_cb2 ? R.drawable.set_on : R.drawable.set_off, image(settings.get(), id));
		settings.pause().stop().destroy();

		// the reader: percentage shown; no status bar, top line, battery, animation or volume-key turns
		AppSettings.getInstance().dismissGuide();
		// The static field is cleared by reflection so the reader does not reuse a GuideManager
		// that was held from before dismissGuide.
		ReflectionHelpers.setStaticField(GuideManager.class, "instance", null);
		File file = new File(Environment.getExternalStorageDirectory(), "s.txt");
		FileOutputStream out = new FileOutputStream(file);
		// Three hundred lines give the reader more than one page, so the tap further down can move
		// currentPage forward.
		for (int i = 0; i < 300; i++)
			out.write(("第" + i + "行文字\n").getBytes("UTF-8"));
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadFragment.class)
				.putExtra("book", new Book(-1, "s.txt", file.getPath()));
		ReadFragment reader = Robolectric.buildActivity(ReadFragment.class, intent).setup().get();
		// The reader needs time to load the file before its page engine is read.
		TestSupport.idle(700);
		Object engine = ReflectionHelpers.getField(reader, "pageEngine");
		assertTrue((Boolean) ReflectionHelpers.getField(engine, "showPercent"));
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "showTime"));
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "showBattery"));
		// FLAG_FULLSCREEN hides the status bar, which matches systemEnabled being off.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		int page = reader.currentPage;
		// With volume-key turning off, the reader returns false and leaves the key to the system,
		// and the page stays where it was.
		assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN)));
		TestSupport.idle(700);
		assertEquals(page, reader.currentPage);

		long t = SystemClock.uptimeMillis();
		// The tap lands 20 px from the right edge at half the height, which is a forward tap.
		float x = reader.pageView.getWidth() - 20, y = reader.pageView.getHeight() / 2;
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// With the flip animation off, the turn has already finished when ACTION_UP returns, so
		// turning is false and the page has moved on.
		assertFalse((Boolean) ReflectionHelpers.getField(reader.pageView, "turning"));
		assertTrue(reader.currentPage > page);
	}

	/** The more menu's "settings", as a user opens it from the main screen. */
	private static ActivityController<SettingActivity> openSettings(MainActivity main) {
		main.findViewById(R.id.title_set).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_set).performClick();
		// Robolectric only records the intent without starting the activity, so the test builds
		// SettingActivity from that recorded intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	private static int image(SettingActivity settings, int id) {
		// The shadow reports which drawable resource the ImageButton was given, so it tells set_on
		// from set_off.
		return shadowOf(((ImageButton) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
