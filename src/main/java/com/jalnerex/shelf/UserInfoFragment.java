/*
 * Shows the purchased-book count, the in-memory coin balance from AppSettings and a grid of
 * recharge options. Tapping the ali_fl or wechat_fl panel starts a recharge through PayManager.
 * The attached activity must implement the empty Host interface, and it is cast to Context and
 * Activity for the adapter, the DAO and payments. The chosen option lives in the static
 * selectedPayIndex, so it survives new fragment instances and indexes RECHARGE_PRICES. A finished
 * recharge calls refreshInfo, which redraws the texts and rebuilds the grid.
 */
package com.jalnerex.shelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerex.booklist.RechargeAdapter;
import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.manager.PayManager;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

import java.util.ArrayList;

public class UserInfoFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	Host host;

	public interface Host {

	}

	private static int selectedPayIndex = 0;

	private GridView payGrid;
	private TextView goldText, rechargeTitle, buyCountText, achieveTitle,
			payInfoText;
	private boolean wechatSelected;
	private LinearLayout aliLayout, wechatLayout;

	private void findViews(View view) {
		payGrid = (GridView) view.findViewById(R.id.user_grid);
		goldText = (TextView) view.findViewById(R.id.user_moneytext);
		rechargeTitle = (TextView) view.findViewById(R.id.user_rechargetit);
		buyCountText = (TextView) view.findViewById(R.id.user_buytext);
		achieveTitle = (TextView) view.findViewById(R.id.user_achievetit);
		aliLayout = (LinearLayout) view.findViewById(R.id.ali_fl);
		wechatLayout = (LinearLayout) view.findViewById(R.id.wechat_fl);
		aliLayout.setOnClickListener(this);
		wechatLayout.setOnClickListener(this);
		payInfoText = (TextView) view.findViewById(R.id.user_payinfo);

		// Shows the price of the option held in selectedPayIndex, which is 0 on first use.
		payInfoText.setText("支付金额：" + Constants.RECHARGE_PRICES[selectedPayIndex]
				+ "元");
	}

	private void bindListeners() {
		payGrid.setOnItemClickListener(this);
	}

	private void setupGrid() {
		// Lays the options out in two rows: col = (n + 1) / 2, so 5 options give 3 columns. For a
		// 720-pixel SCREEN_WIDTH, each column is 220 pixels wide and the grid is 225 × 3 + 15 =
		// 690 pixels wide. NO_STRETCH keeps the columns at that width.
		int col = (Constants.RECHARGE_COINS.length + 1) / 2;

		int width = (Constants.SCREEN_WIDTH / 3 - 15) * col;
		int columnWidth = Constants.SCREEN_WIDTH / 3 - 20;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width + 15,
				LinearLayout.LayoutParams.MATCH_PARENT);
		payGrid.setLayoutParams(param);
		payGrid.setColumnWidth(columnWidth);
		payGrid.setHorizontalSpacing(5);
		payGrid.setVerticalSpacing(5);
		payGrid.setStretchMode(GridView.NO_STRETCH);
		payGrid.setNumColumns(col);
		payGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// A new adapter is made on each refresh, so the highlight is restored from
		// selectedPayIndex.
		payAdapter = new RechargeAdapter((Context) host);
		payGrid.setAdapter(payAdapter);
		payAdapter.setSelectedPosition(selectedPayIndex);
		payAdapter.notifyDataSetChanged();
	}

	private RechargeAdapter payAdapter;

	public UserInfoFragment() {
	}

	/**
	 * onCreateView calls this after findViews, which must run first because the text views are
	 * written here.
	 */
	public void refreshInfo() {
		ArrayList<PurchasableBook> arrayList = new BookDao((Context) host).getPurchasedBooks();
		buyCountText.setText("购买书籍:" + arrayList.size() + "本");
		goldText.setText("我的金币:" + AppSettings.getInstance().goldNum);

		setupGrid();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (Host) activity;
	}

	/**
	 * Highlights the tapped panel, clears the other and starts the recharge at once for the
	 * current option. wechatSelected tells PayManager which panel was chosen.
	 */
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.ali_fl:
			aliLayout.setBackgroundResource(R.drawable.pay_select_bg);
			wechatLayout.setBackground(null);
			wechatSelected = false;
			PayManager.getInstance().rechargeCoins(wechatSelected,
					selectedPayIndex, (Activity) host, new Callback() {
						@Override
						public void onComplete() {
							refreshInfo();
						}
					}, null);
			break;
		case R.id.wechat_fl:
			aliLayout.setBackground(null);
			wechatLayout.setBackgroundResource(R.drawable.pay_select_bg);
			wechatSelected = true;
			PayManager.getInstance().rechargeCoins(wechatSelected,
					selectedPayIndex, (Activity) host, new Callback() {
						@Override
						public void onComplete() {
							refreshInfo();
						}
					}, null);
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo, container, false);

		findViews(view);
		refreshInfo();
		bindListeners();

		return view;
	}

	/**
	 * position indexes RECHARGE_PRICES, so the adapter must not show more options than that array
	 * holds.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		payAdapter.setSelectedPosition(position);
		payAdapter.notifyDataSetChanged();
		selectedPayIndex = position;
		payInfoText.setText("支付金额：" + Constants.RECHARGE_PRICES[position]
				+ "元");
	}

}
