/*
 * Builds one cell per recharge option, showing the price from RECHARGE_PRICES and the coins from
 * RECHARGE_COINS at the same index, so the coins array must be at least as long as the prices
 * array. The cell at selectedPosition gets the highlighted background. Because that field starts
 * at 0, the first cell is highlighted until setSelectedPosition is called and the views are
 * rebuilt.
 */
package com.jalnerex.booklist;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.constant.Constants;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

/**
 * recharge adapter.
 */
@SuppressWarnings("javadoc")
public class RechargeAdapter extends BaseAdapter {

	private Context context;
	private int selectedPosition;

	public RechargeAdapter(Context context) {
		this.context = context;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return Constants.RECHARGE_PRICES.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.recharge_view, null);
		// A new view is inflated on every call. Its width is a third of the screen width minus 20,
		// and its height is 8/13 of that width, so SCREEN_WIDTH 1080 gives 340 by 209.
		view.setLayoutParams(new AbsListView.LayoutParams(Constants.SCREEN_WIDTH / 3 - 20,
				(int) ((Constants.SCREEN_WIDTH/ 3 - 20) / 13.0f * 8)));

		TextView text = (TextView) view.findViewById(R.id.recharge_txt);
		TextView money = (TextView) view.findViewById(R.id.money_txt);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(18));
		money.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(22));

		ImageView iv = (ImageView) view.findViewById(R.id.recharge_item_iv);
		if (selectedPosition == position) {
			iv.setImageResource(R.drawable.moneybg_sel);
		} else {
			iv.setImageResource(R.drawable.moneybg);
		}
		if (position < 10) {
			text.setText(Constants.RECHARGE_PRICES[position] + "  元");
			money.setText(Constants.RECHARGE_COINS[position] + " 金币");
		} else {
			text.setText(Constants.RECHARGE_PRICES[position] + "  元");
			money.setText(Constants.RECHARGE_COINS[position] + " 金币");
		}
		return view;
	}

}
