package com.jalnerex.main;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalnerex.TestSupport;
import com.jalnerex.readtxt.MainActivity;
import com.mx.book.qsmx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTmpTest {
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
	public void explore() {
		MainActivity a = TestSupport.launchMain().get();
		GridView grid = (GridView) a.findViewById(R.id.local_gridview);
		System.out.println("grid count " + grid.getAdapter().getCount() + " children " + grid.getChildCount());
		ListView list = (ListView) a.findViewById(R.id.net_readlist);
		System.out.println("list " + list + " count " + (list == null ? -1 : list.getAdapter().getCount()) + " children " + (list == null ? -1 : list.getChildCount()));
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("popup " + p + " showing " + (p == null ? false : p.isShowing()));
		System.out.println("views " + a.findViewById(R.id.include_bottom).getHeight() + " " + a.findViewById(R.id.id_viewpager).getHeight());
	}
}
