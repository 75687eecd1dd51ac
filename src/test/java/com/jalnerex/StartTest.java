/*
 * Checks the start sequence. MainActivity first shows its cover, without the tab pager. After the
 * cover it shows a three-page pager and three visible tab buttons. Each test starts with the
 * singletons dropped and a fresh stub server, which is stopped afterwards.
 */
package com.jalnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalnerex.readtxt.MainActivity;
import com.mx.book.qsmx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
	public void showsTheCoverThenTheThreeTabs() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Right after setup the cover is still up, so the pager view is not in the layout yet.
		assertNull(controller.get().findViewById(R.id.id_viewpager));

		// passCover advances the main looper past the cover and waits until the pager exists and
		// the first run has finished.
		MainActivity activity = TestSupport.passCover(controller).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.id_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// These are the ids of the three tab buttons: local shelf, network resources and user.
		for (int id : new int[] { R.id.ll_local, R.id.ll_netres, R.id.ll_user }) {
			View tab = activity.findViewById(id);
			assertNotNull(tab);
			assertEquals(View.VISIBLE, tab.getVisibility());
		}
	}
}
