/*
 * Drives the coin and payment screens from end to end under Robolectric. Each test opens the user
 * tab or a book page from MainActivity and picks a recharge amount. It then builds
 * WXPayEntryActivity from the intent the app issued and confirms or cancels the order against the
 * BookServer started in setUp. The helpers share the fields main, server and pay; pay is set only
 * by startPayment, so confirmPaid and checks on started activities must come after openPayment or
 * startPayment. Balances are read and written directly on the AppSettings singleton, and purchase
 * state through BookDao's haspay column.
 */
package com.jalnerex.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.TestSupport;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.RechargeDialog;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.readtxt.IntroActivity;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.UserInfoActivity;
import com.jalnerex.readtxt.wxapi.WXPayEntryActivity;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.stub.BookServer;
import com.mx.book.qsmx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Coins and payment through the stub server, which answers unpaid unless a test marks an order paid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * The launched main screen; the restart test replaces it after resetApp to see what survives.
	 */
	private MainActivity main;
	private BookServer server;
	/**
	 * The payment activity from the latest startPayment call; null until then and replaced on each
	 * payment.
	 */
	private WXPayEntryActivity pay;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a reset app and a fresh server, so coins, haspay rows and recorded
		// requests never carry over between tests.
		TestSupport.resetApp();
		server = TestSupport.startServer();
		main = TestSupport.launchMain().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Book 4 is set to haspay 2 so the bought count reads 1, and the balance is set directly to
	 * 130; both the user tab and a separately built UserInfoActivity must show the same two lines.
	 */
	@Test
	public void userTabShowsBoughtBooksCoinsAndTheChosenRecharge() {
		markPaidInDb(4);
		AppSettings.getInstance().goldNum = 130;
		main.findViewById(R.id.ll_user).performClick();
		TestSupport.idle(500);
		View tab = main.findViewById(R.id.user_grid).getRootView();
		assertEquals("购买书籍:1本", text(tab, R.id.user_buytext));
		assertEquals("我的金币:130", text(tab, R.id.user_moneytext));

		GridView grid = (GridView) tab.findViewById(R.id.user_grid);
		// All six recharge cells are laid out, each labelled from the same index of
		// RECHARGE_PRICES and RECHARGE_COINS.
		assertEquals(6, grid.getChildCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(Constants.RECHARGE_PRICES[i] + "  元", text(grid.getChildAt(i), R.id.recharge_txt));
			assertEquals(Constants.RECHARGE_COINS[i] + " 金币", text(grid.getChildAt(i), R.id.money_txt));
		}
		// Selecting cell 4 gives only that cell the selected background and shows its price; the
		// label "支付金额：10元" means RECHARGE_PRICES[4] is 10.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		TestSupport.idle(200);
		for (int i = 0; i < 6; i++)
			assertEquals(i == 4 ? R.drawable.moneybg_sel : R.drawable.moneybg, image(grid.getChildAt(i)));
		assertEquals("支付金额：10元", text(tab, R.id.user_payinfo));

		Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("购买书籍:1本", text(info.getWindow().getDecorView(), R.id.user_buytext));
		assertEquals("我的金币:130", text(info.getWindow().getDecorView(), R.id.user_moneytext));
	}

	/**
	 * The first order is confirmed without being marked paid, so the server answers unpaid and no
	 * coins arrive; the second is marked paid and credits RECHARGE_COINS[1], which the final
	 * asserts show is 40.
	 */
	@Test
	public void weChatRechargeCreditsCoinsOnlyForAPaidOrder() {
		openUserTabAndChoose(1);
		main.findViewById(R.id.wechat_fl).performClick();
		openPayment();
		BookServer.Request order = server.requests("/pay/order").get(0);
		assertTrue(order.query, order.query.startsWith("payType=wechat&fee=400&chargeId="));
		assertTrue(order.query, order.query.contains("&name=40%E9%87%91%E5%B8%81"));
		String orderId = server.lastOrderId();
		// The payment page works in the background, so the test polls for up to 10 s until the
		// activity has launched the external payment link.
		TestSupport.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 10000);
		// The WeChat request must carry the order URL as its Referer, and the launched link ends
		// in the order id the server issued.
		assertEquals(server.url() + "pay/order", server.requests("/pay/wechat").get(0).referer);
		assertEquals("weixin://wxpay/bizpayurl?pr=" + orderId,
				shadowOf(pay).getNextStartedActivity().getData().toString());

		assertEquals("支付失败", confirmPaid(false));
		// One confirmation makes exactly one status request.
		assertEquals(1, server.requests("/pay/status").size());
		assertEquals(0, AppSettings.getInstance().goldNum);
		assertEquals("我的金币:0", text(main.getWindow().getDecorView(), R.id.user_moneytext));

		main.findViewById(R.id.wechat_fl).performClick();
		openPayment();
		assertEquals("支付成功", confirmPaid(true));
		assertEquals(40, AppSettings.getInstance().goldNum);
		assertEquals("我的金币:40", text(main.getWindow().getDecorView(), R.id.user_moneytext));
	}

	/**
	 * Index 0 orders fee=200; the confirm dialog's negative button finishes the payment activity
	 * without ever asking /pay/status, so the balance stays 0.
	 */
	@Test
	public void alipayOpensTheOrdersLinkAndCancelClosesWithoutPaying() {
		openUserTabAndChoose(0);
		main.findViewById(R.id.ali_fl).performClick();
		openPayment();
		assertTrue(server.requests("/pay/order").get(0).query.startsWith("payType=alipay&fee=200&"));
		assertEquals("alipays://platformapi/startapp?orderId=" + server.lastOrderId(),
				shadowOf(pay).getNextStartedActivity().getData().toString());
		confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(200);
		assertTrue(pay.isFinishing());
		assertEquals(0, server.requests("/pay/status").size());
		assertEquals(0, AppSettings.getInstance().goldNum);
	}

	/**
	 * With 10 coins the book costs more than the balance, so buying opens RechargeDialog showing
	 * the remainder. Paying for amount 2 (fee=600) adds coins, and the pending purchase completes
	 * at once, closes the dialog and leaves 10; so RECHARGE_COINS[2] equals the book's price.
	 */
	@Test
	public void tooFewCoinsOpenTheRechargeDialogWhichBuysTheBookOncePaid() {
		AppSettings.getInstance().goldNum = 10;
		IntroActivity page = bookPage(2);
		page.findViewById(R.id.intro_buy).performClick();
		RechargeDialog dialog = (RechargeDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("金币不足,剩余:10\n\n选择充值金额", text(dialog.getWindow().getDecorView(), R.id.recharge_text));
		chooseIn((GridView) dialog.findViewById(R.id.recharge_gv), 2);
		dialog.findViewById(R.id.dialog_ali_fl).performClick();
		openPayment();
		assertTrue(server.requests("/pay/order").get(0).query.contains("fee=600&"));
		assertEquals("支付成功", confirmPaid(true));
		assertFalse(dialog.isShowing());
		assertEquals(10, AppSettings.getInstance().goldNum);
		assertTrue(ShadowToast.showedToast("购买成功"));
		// haspay 2 is the value a purchase stores, the same one markPaidInDb writes.
		assertEquals(2, new BookDao(main).findPurchasableBook(2).getHasPay());
		assertEquals(View.VISIBLE, page.findViewById(R.id.intro_read).getVisibility());
	}

	/**
	 * 100 coins buy book 3 directly for 60, leaving 40; after TestSupport.resetApp and a new
	 * launch, both the balance and haspay still read back unchanged.
	 */
	@Test
	public void enoughCoinsBuyTheBookOnItsPageAndStaySpentAfterARestart() {
		AppSettings.getInstance().goldNum = 100;
		ActivityController<IntroActivity> controller = bookPageController(3);
		IntroActivity page = controller.get();
		page.findViewById(R.id.intro_buy).performClick();
		assertEquals(40, AppSettings.getInstance().goldNum);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, new BookDao(main).findPurchasableBook(3).getHasPay());
		assertEquals(View.GONE, page.findViewById(R.id.intro_buy).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.intro_read).getVisibility());

		controller.pause();
		TestSupport.resetApp();
		main = TestSupport.launchMain().get();
		assertEquals(40, AppSettings.getInstance().goldNum);
		assertEquals(2, new BookDao(main).findPurchasableBook(3).getHasPay());
	}

	/**
	 * Two bad order answers, an HTTP 500 and a 200 whose infoState is -1, must leave no confirm
	 * dialog and start no external app. A malformed /pay/status body must not report success even
	 * for a paid order, and a server stopped before confirming must give "支付失败" with no coins.
	 */
	@Test
	public void orderErrorsMalformedAnswersAndAnUnreachableServerPayNothing() {
		openUserTabAndChoose(5);
		// Each pair is the HTTP status and the body the order endpoint answers with.
		String[][] answers = { { "500", "server error" }, { "200", "{\"infoState\":\"-1\"}" } };
		for (String[] answer : answers) {
			server.override("/pay/order", Integer.parseInt(answer[0]), answer[1]);
			// The count is taken before each click, so the wait below sees this round's order and
			// not the previous one.
			int before = server.requests("/pay/order").size();
			main.findViewById(R.id.wechat_fl).performClick();
			// startPayment rather than openPayment, because no confirm dialog is expected to
			// appear to wait for.
			startPayment();
			TestSupport.waitFor(() -> server.requests("/pay/order").size() > before, 10000);
			// Half a second more lets any late dialog or activity show up before the null checks.
			TestSupport.idle(500);
			assertNull(confirmDialog());
			assertNull(shadowOf(pay).getNextStartedActivity());
		}
		// Overrides stay active until cleared, so the later orders in this test get normal answers
		// again.
		server.clearOverrides();

		// The truncated JSON replaces only the status answer, so the order itself succeeds and its
		// dialog appears.
		server.override("/pay/status", 200, "{\"status\":");
		main.findViewById(R.id.ali_fl).performClick();
		openPayment();
		server.markPaid(server.lastOrderId());
		confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> server.requests("/pay/status").size() == 1, 10000);
		TestSupport.idle(500);
		assertFalse(ShadowToast.showedToast("支付成功"));

		server.clearOverrides();
		main.findViewById(R.id.ali_fl).performClick();
		openPayment();
		server.markPaid(server.lastOrderId());
		// The order is already marked paid, so the failure can only come from the status request
		// not reaching a server.
		TestSupport.stopServer();
		assertEquals("支付失败", confirmPaid(false));
		assertEquals(0, AppSettings.getInstance().goldNum);
	}

	/**
	 * Paying for all six amounts in turn checks each fee in cents against RECHARGE_PRICES and the
	 * running balance against RECHARGE_COINS; the coins total 590.
	 */
	@Test
	public void eachAmountOrdersItsPriceAndCreditsItsCoinsAndBuyingSpendsTheCost() {
		openUserTabAndChoose(0);
		int coins = 0;
		for (int i = 0; i < 6; i++) {
			chooseIn((GridView) main.findViewById(R.id.user_grid), i);
			main.findViewById(R.id.ali_fl).performClick();
			openPayment();
			assertEquals(Constants.RECHARGE_PRICES[i] * 100, server.orders().get(server.lastOrderId()).fee);
			assertEquals("支付成功", confirmPaid(true));
			coins += Constants.RECHARGE_COINS[i];
			assertEquals(coins, AppSettings.getInstance().goldNum);
		}
		assertEquals(590, coins);

		// From 30 coins the smallest recharge yields 50, as the dialog text shows, so
		// RECHARGE_COINS[0] is 20. 50 is still short of the price of 60, so the dialog stays open
		// and haspay stays 1.
		AppSettings.getInstance().goldNum = 30;
		IntroActivity page = bookPage(5);
		page.findViewById(R.id.intro_buy).performClick();
		RechargeDialog dialog = (RechargeDialog) ShadowDialog.getLatestDialog();
		chooseIn((GridView) dialog.findViewById(R.id.recharge_gv), 0);
		dialog.findViewById(R.id.dialog_wechat_fl).performClick();
		openPayment();
		assertEquals("支付成功", confirmPaid(true));
		assertTrue(dialog.isShowing());
		assertEquals("金币不足,剩余:50\n\n选择充值金额", text(dialog.getWindow().getDecorView(), R.id.recharge_text));
		assertEquals(1, new BookDao(main).findPurchasableBook(5).getHasPay());
		dialog.dismiss();

		// 59 is one coin short, so buying only opens the recharge dialog again and spends nothing;
		// 60 is exactly enough and leaves 0.
		AppSettings.getInstance().goldNum = 59;
		page.findViewById(R.id.intro_buy).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(59, AppSettings.getInstance().goldNum);
		ShadowDialog.getLatestDialog().dismiss();
		AppSettings.getInstance().goldNum = 60;
		page.findViewById(R.id.intro_buy).performClick();
		assertEquals(0, AppSettings.getInstance().goldNum);
		assertEquals(2, new BookDao(main).findPurchasableBook(5).getHasPay());
	}

	// ---- helpers ----

	private void openUserTabAndChoose(int index) {
		// Waits for the tab switch so the grid has its children before one is clicked.
		main.findViewById(R.id.ll_user).performClick();
		TestSupport.idle(500);
		chooseIn((GridView) main.findViewById(R.id.user_grid), index);
	}

	/**
	 * Idles before the click so the grid is laid out and getChildAt returns a cell, and idles
	 * after it so the selection handler has run.
	 */
	private static void chooseIn(GridView grid, int index) {
		TestSupport.idle(100);
		grid.performItemClick(grid.getChildAt(index), index, index);
		TestSupport.idle(100);
	}

	/** The book page of a store book, as the net tab opens it. */
	private IntroActivity bookPage(int id) {
		return bookPageController(id).get();
	}

	/**
	 * The book is read from the database and passed in the intent; setup takes the page through
	 * create, start and resume before the test touches its views.
	 */
	private ActivityController<IntroActivity> bookPageController(int id) {
		PurchasableBook book = new BookDao(main).findPurchasableBook(id);
		Intent intent = new Intent(main, IntroActivity.class).putExtra("resourse", book);
		return Robolectric.buildActivity(IntroActivity.class, intent).setup();
	}

	/**
	 * Writes haspay 2 straight into the resource book table, the value a completed purchase
	 * leaves, without going through payment.
	 */
	private void markPaidInDb(int id) {
		ContentValues values = new ContentValues();
		values.put("haspay", 2);
		new BookDao(main).update(Constants.RESOURCE_BOOK_TABLE, values, "id=?", new String[] { id + "" });
	}

	/** Starts the payment screen the app asked for. */
	private void startPayment() {
		// Both WeChat and Alipay start WXPayEntryActivity; the intent is taken from the
		// application's record of started activities, so each call consumes one and a second call
		// gets the next.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
		pay = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
	}

	/** Starts the payment screen and waits for the order and its confirm dialog. */
	private void openPayment() {
		startPayment();
		// The order request and its answer run off the main thread, so the wait polls until an
		// AlertDialog is shown, for up to 10 s.
		TestSupport.waitFor(() -> confirmDialog() != null, 10000);
	}

	private static AlertDialog confirmDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog subclass, so it is excluded explicitly; a dialog
		// that is no longer showing counts as none, so callers can treat null as "no confirm
		// step".
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Marks the order paid on the server if asked, taps "支付完成" and returns the answer shown. */
	private String confirmPaid(boolean paid) {
		// The server must know the last order id; if marking it paid fails, the test fails here.
		if (paid)
			assertTrue(server.markPaid(server.lastOrderId()));
		// Toasts from earlier steps are cleared so only the answer to this confirmation is read.
		ShadowToast.reset();
		confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The payment activity finishes after the status answer, paid or not; the extra idle lets
		// the toasts it triggers be posted.
		TestSupport.waitFor(() -> pay.isFinishing(), 10000);
		TestSupport.idle(300);
		// A success can be followed by another toast, such as "购买成功" when a pending book purchase
		// completes, so "支付成功" is searched for among all toasts before falling back to the latest
		// one.
		return ShadowToast.showedToast("支付成功") ? "支付成功" : ShadowToast.getTextOfLatestToast();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int image(View cell) {
		// Returns the resource id the cell's drawable was created from, so the selected and plain
		// backgrounds can be told apart.
		return shadowOf(((ImageView) cell.findViewById(R.id.recharge_item_iv)).getDrawable()).getCreatedFromResId();
	}
}
