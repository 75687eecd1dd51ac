package com.jalnerex.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalnerex.constant.Constants;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.util.Analytics;
import com.jalnerex.readtxt.IntroActivity;
import com.mx.book.qsmx.R;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * This is where we setup Listview with the listItem. In the meantime, we listen
 * to the onItemClick event and handle it.
 */
public class CategoryAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	/**
	 * Rows are driven by Constants.CATEGORY_NAMES, but each row reads its books from categories
	 * under key row + 1. The map therefore needs a non-null list for every key from 1 to
	 * CATEGORY_NAMES.length, or getView throws.
	 */
	private Context context;
	private Map<Integer, ArrayList<PurchasableBook>> categories;
	private LayoutInflater inflater = null;
	private BookGalleryAdapter galleryAdapter;
	private Intent intent;

	// category id (starting from 1) -> books of that category
	@SuppressLint("UseSparseArrays")
	public CategoryAdapter(Context context,
			Map<Integer, ArrayList<PurchasableBook>> categories) {
		this.context = context;
		this.categories = categories;

		inflater = LayoutInflater.from(context);
	}

	/**
	 * 
	 * set listview height.
	 * 
	 * @param listView
	 */
	public static void fitListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		// Every row is built and measured here, so the cost grows with the adapter's row count.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// Passing 0 for both specs means UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds a fixed 400 px plus one divider between each pair of rows. For example, 3 rows of
		// 100 px with a 2 px divider give 300 + 400 + 4 = 704. An empty adapter gives 400 minus
		// one divider height.
		params.height = totalHeight + (4 * 100)
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public int getCount() {
		return Constants.CATEGORY_NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		return Constants.CATEGORY_NAMES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_booklist, null);
		}
		//expand button
		final Button btnToggle = (Button) convertView
				.findViewById(R.id.expandable_toggle_button);
		// initialize galls
		Gallery gallery = (Gallery) convertView.findViewById(R.id.booklist_gl);
		// A new gallery adapter is built on every call, so this field always holds the one for the
		// row bound last.
		galleryAdapter = new BookGalleryAdapter(context,
				categories.get(position+1));
		gallery.setAdapter(galleryAdapter);
		if(categories.get(position+1).size()>2)
		{
		// The gallery adapter reports Integer.MAX_VALUE items, so starting at 2000 leaves room to
		// scroll left as well. The first item shown is book 2000 % size.
		gallery.setSelection(2000);
		}
		
		// #region set for the button content
		// categories start from 1,so +1
		btnToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		btnToggle.setText(Constants.CATEGORY_NAMES[position]);

		btnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The event name uses the 1-based category number, for example "sk_3" for the
				// third row.
				Analytics.onEvent(context, "sk_" + (position + 1));
			}
		});

		// Every row's gallery shares this listener, so onItemClick cannot tell the rows apart from
		// its arguments.
		gallery.setOnItemClickListener(this);
		// #endregion

		return convertView;
	}

	/**
	 * handle gallery onItemClick condition in the most interior of list
	 * 
	 * @param adapter
	 *            adapterView
	 * @param view
	 *            view type is view
	 * @param galleryPosition
	 *            position Associated with the current selection
	 */

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int galleryPosition,
			long id) {
		//----- GET position of the expanded category
		int position = AbstractSlideExpandableListAdapter.expandedPosition;
		// Clicked gallery positions are unbounded, so they are folded back by the category's book
		// count. For example, position 2001 with 3 books picks book 0.
		int bookCount = this.categories.get(position + 1).size();
		int bookIndex = galleryPosition%bookCount;
		PurchasableBook book = this.categories.get(position + 1).get(bookIndex);
		intent = new Intent();
		// The extra keys must match the receiving activity exactly, including the spelling
		// "resourse". Passing book through putExtra requires PurchasableBook to be Serializable or
		// Parcelable.
		intent.putExtra("read", 2);
		intent.setClass(context, IntroActivity.class);
		intent.putExtra("resourse", book);
		this.context.startActivity(intent);

	}
}
