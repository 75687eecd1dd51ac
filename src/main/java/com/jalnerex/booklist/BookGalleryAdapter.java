/*
 * Feeds a Gallery with the covers and names of one list of purchasable books, shown as an endless
 * strip. getCount reports Integer.MAX_VALUE, and getView maps every position back onto the list
 * with a modulo, so scrolling either way repeats the books. Each cell's cover is decoded from the
 * app's assets under cover/, and its title is the book's name.
 */
package com.jalnerex.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.constant.Constants;
import com.jalnerex.model.PurchasableBook;
import com.mx.book.qsmx.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * BaseAdapter for Gallery
 */
public class BookGalleryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<PurchasableBook> books = null;
	private boolean ready = false;
	// adapter checkStates is <index, true else false>
	public HashMap<Integer, Boolean> checkedStates;

	public BookGalleryAdapter(Context context, ArrayList<PurchasableBook> books) {
		this.context = context;
		this.books = books;
		this.checkedStates = new HashMap<Integer, Boolean>();
		for (int i = 0; i < books.size(); i++) {
			this.checkedStates.put(i, false);
		}

		// 初始化class LayoutInflate
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// The count is effectively unbounded. Real items are reached by taking the position modulo
		// the list size, so the list must not be empty.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Bitmap bitmap;
		TextView textView;

		// Shifts a negative position up by one list length before the modulo below, so position -1
		// with 5 books becomes 4.
		if (position < 0)
			position = position + this.books.size();

		if (convertView == null) {
			view = inflater.inflate(R.layout.net_item, null);
			// Only new cells get the size of a quarter of the screen width minus 20 by a quarter
			// of the screen height minus 20. Recycled views keep the size they already have.
			view.setLayoutParams(new Gallery.LayoutParams(Constants.SCREEN_WIDTH / 4 - 20,
					Constants.SCREEN_HEIGHT / 4 - 20));
		} else
			view = convertView;

		textView = (TextView) view.findViewById(R.id.n_item_text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		final ImageView netItemImg = (ImageView) view
				.findViewById(R.id.n_item_img);
		try {
			InputStream cover = context.getAssets().open(
					"cover/" + this.books.get((position) % this.books.size()).getImg());
			bitmap = BitmapFactory.decodeStream(cover);
			cover.close();
			netItemImg.setScaleType(ImageView.ScaleType.FIT_XY); // stretch to fill the view
			netItemImg.setImageBitmap(bitmap);
		} catch (IOException e) {
			// If the asset fails to open, the cell keeps whatever image it showed before, and its
			// title is still set below.
			e.printStackTrace();
		}

		textView.setText(this.books.get(position % this.books.size()).getName());

		return view;
	}

}
