/*
 * Handles paid content: the trial-end purchase prompt, buying a book with coins, and topping up
 * coins through WXPayEntryActivity. showTrialEndDialog asks the user to buy. If the coin balance
 * in AppSettings covers the cost, buyBook deducts it and marks the book paid both in memory and in
 * the database. Otherwise showBuyDialog opens a recharge dialog. rechargeCoins maps a tier index
 * to a price and coin amount and adds the coins when payment succeeds. trialPending stays true
 * while the trial prompt waits for an answer.
 */
package com.jalnerex.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalnerex.callback.Callback;
import com.jalnerex.callback.ResultCallback;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.BuyBookDialog;
import com.jalnerex.dialog.RechargeDialog;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.readtxt.wxapi.WXPayEntryActivity;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.Analytics;
import com.mx.book.qsmx.R;

public class PayManager {
	
	private static PayManager instance;
	
	BuyBookDialog trialDialog;
	RechargeDialog buyDialog;
	public boolean trialPending = false;
	
	public static PayManager getInstance() {
		if(instance == null) {
			instance = new PayManager();
		}
		return instance;
	}
	
	private void buyBook(Context context, PurchasableBook book) {
		PayManager.getInstance().onMessage(2, book.getName()+"金币购买");
		// The balance changes only in memory here; the paid flag 2 is written both to resoursebook
		// and through updateBook.
		AppSettings.getInstance().goldNum -= book.getCost();
		book.setHasPay(2);
		BookDao dao = new BookDao(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put("haspay",2);
		dao.update(Constants.RESOURCE_BOOK_TABLE, contentValues,
				"id=?", new String[]{book.getId()+""});
		dao.updateBook(book);
		dao.close();
		Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
	}
	
	public void onMessage(int what, String message) {
		
		
	}
	
	public void showTrialEndDialog(final Context context, final PurchasableBook book, final Callback callback) {
		trialPending = true;
		Analytics.onEvent(context, Constants.EVENT_YD_1);
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel finishes the host, so the context must be an Activity; both buttons clear
				// trialPending.
				switch (v.getId()) {
				case R.id.buybook_cancal:
					Analytics.onEvent(context, Constants.EVENT_YD_3);
					trialDialog.cancel();
					trialPending = false;
					((Activity)context).finish();
					PayManager.getInstance().onMessage(1, book.getName()+"  试读结束，返回");
					break;
				case R.id.buybook_sure:
					Analytics.onEvent(context, Constants.EVENT_YD_2);
					trialPending = false;
					// With enough coins the book is bought and the callback runs; with too few the
					// trial dialog stays open behind the recharge dialog.
					if(AppSettings.getInstance().goldNum >= book.getCost()) {
						trialDialog.dismiss();
						buyBook(context, book);
						if(callback!=null) {
							callback.onComplete();
						}
					}else{
						showBuyDialog(context, book, null);
					}
					break;
				}
				
			}
		};
		// Not cancelable, so the user must press one of its two buttons.
		trialDialog = new BuyBookDialog(context, clickListener, "试读结束，花费60金币购买整本书吗？", R.style.dialog);
		trialDialog.setCancelable(false);
		trialDialog.show();
		// Attributes are changed after show(), once the window exists. With width 480 the size is
		// 384 by 244: 384/381*243 is about 244.9 and is cut to 244.
		WindowManager.LayoutParams params = trialDialog.getWindow().getAttributes();
		params.width = (int)(Constants.SCREEN_WIDTH/5.0f*4);
		params.height = (int)(params.width/381.0f*243);
		trialDialog.getWindow().setAttributes(params);
	}
	
	public void rechargeCoins(boolean isWeChat, final int index, final Context context,
			final Callback onSuccess, final Callback onFailure) {
		// Tier index must be within the recharge arrays, else ArrayIndexOutOfBoundsException;
		// index 2 sends cz_5 now and cz_6 on success, charges 6 and credits 60 coins.
		Analytics.onEvent(context, "cz_" + (index * 2 + 1));
		WXPayEntryActivity.startPay(context, Constants.RECHARGE_COINS[index]+"金币", 
				Constants.RECHARGE_PRICES[index], isWeChat, new ResultCallback() {

			@Override
			public void onResult(int resultCode, String message) {
				// Code 1 adds coins and calls onSuccess; 0 calls onFailure with a toast; any other
				// code calls onFailure silently.
				switch (resultCode) {
				case 1://支付成功
					Analytics.onEvent(context, "cz_" + (index + 1) * 2);
					AppSettings.getInstance().goldNum += Constants.RECHARGE_COINS[index];
					if(onSuccess!=null) {
						onSuccess.onComplete();
					}
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					break;
				case 0://支付失败
					if(onFailure!=null) {
						onFailure.onComplete();
					}
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
					break;
				default:
					if(onFailure!=null) {
						onFailure.onComplete();
					}
					break;
				}
			}
		});
	}
	
	public void showBuyDialog(final Context context, final PurchasableBook book, final Callback callback) {
		
		buyDialog = new RechargeDialog(context, R.style.my_dialog, book, callback);
		buyDialog.show();
		WindowManager.LayoutParams params = buyDialog.getWindow().getAttributes();
		// Three quarters of the screen width, 360 at 480, with height kept at the 343:509 ratio,
		// giving 534.
		params.width = (int) (Constants.SCREEN_WIDTH / 4.0f * 3);
		params.height = (int) (params.width / 343.0f * 509);
		buyDialog.getWindow().setAttributes(params);
	}
}
