package com.jalnerex.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnerex.TestSupport;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.wxapi.WXPayEntryActivity;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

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
	public void explore() throws Exception {
		MainActivity main = TestSupport.launchMain().get();
		main.findViewById(R.id.ll_user).performClick();
		TestSupport.idle(1000);
		View root = main.findViewById(R.id.user_grid).getRootView();
		System.out.println("BUY " + ((TextView) main.findViewById(R.id.user_buytext)).getText() + " "
				+ ((TextView) main.findViewById(R.id.user_moneytext)).getText() + " "
				+ ((TextView) main.findViewById(R.id.user_payinfo)).getText());
		GridView grid = (GridView) main.findViewById(R.id.user_grid);
		System.out.println("GRID " + grid.getChildCount() + " " + grid.getWidth() + "x" + grid.getHeight() + " shown=" + grid.isShown());
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		TestSupport.idle(100);
		System.out.println("PAYINFO " + ((TextView) main.findViewById(R.id.user_payinfo)).getText());
		main.findViewById(R.id.wechat_fl).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("INTENT " + intent);
		final WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		}, 10000);
		TestSupport.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 10000);
		System.out.println("WEIXIN " + shadowOf(pay).getNextStartedActivity());
		System.out.println("REQ " + TestSupport.server.requests());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> pay.isFinishing(), 10000);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " coins " + AppSettings.getInstance().goldNum);
	}
}
