package com.jalnerex.readtxt;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

import com.jalnerex.TestSupport;
import com.jalnerex.model.Book;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReaderSmokeTmpTest {
	@Test
	public void smoke() throws Exception {
		TestSupport.resetApp();
		TestSupport.startServer();
		TestSupport.launchMain();
		File f = new File(Environment.getExternalStorageDirectory(), "a.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 100; i++) sb.append("第" + i + "行文字\n");
		FileOutputStream o = new FileOutputStream(f); o.write(sb.toString().getBytes("GBK")); o.close();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ReadFragment.class).putExtra("book", new Book(-1, "a.txt", f.getPath()));
		ReadFragment r = Robolectric.buildActivity(ReadFragment.class, in).setup().get();
		TestSupport.idle(1000);
		BookPageFactory e = ReflectionHelpers.getField(r, "pageEngine");
		System.out.println("FIRST " + e.getFirstLine() + " end " + e.getEndPos() + " w " + r.screenWidth + " h " + r.pageHeight);
		android.view.View pv = r.pageView;
		long t = android.os.SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 160, 220, 0));
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, 160, 220, 0));
		com.jalnerex.myview.PopRelativeLayer pl = (com.jalnerex.myview.PopRelativeLayer) r.findViewById(com.mx.book.qsmx.R.id.read_poplayer);
		System.out.println("menu " + pl.downViewVisible + " anim " + ReflectionHelpers.getField(pl, "animating"));
		TestSupport.idle(1000);
		System.out.println("menu " + pl.downViewVisible + " anim " + ReflectionHelpers.getField(pl, "animating") + " top " + r.findViewById(com.mx.book.qsmx.R.id.top_back) + " prog " + r.findViewById(com.mx.book.qsmx.R.id.progress_left));
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t+2000, 0, 160, 220, 0));
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2050, 1, 160, 220, 0));
		TestSupport.idle(1000);
		System.out.println("menu " + pl.downViewVisible + " anim " + ReflectionHelpers.getField(pl, "animating") + " vis " + pl.getVisibility());
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t+3000, 0, 300, 220, 0));
		pv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 3050, 1, 300, 220, 0));
		System.out.println("page " + r.currentPage);
		TestSupport.idle(1000);
		System.out.println("page " + r.currentPage + " " + e.getFirstLine());
		TestSupport.stopServer();
	}
}
