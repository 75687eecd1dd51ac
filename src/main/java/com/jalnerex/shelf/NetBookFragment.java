/*
 * Shows purchased books grouped by category in an expandable list. On each resume, once
 * AppSettings reports initialized, loadBooks rebuilds a CategoryAdapter from BookDao's category
 * map. fitListViewHeight then resizes the list.
 */
package com.jalnerex.shelf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerex.booklist.CategoryAdapter;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class NetBookFragment extends Fragment {

	private Activity activity;

	public ActionSlideExpandableListView listView;

	public CategoryAdapter adapter;

	private void findViews(View view) {
		listView = (ActionSlideExpandableListView) view
				.findViewById(R.id.net_readlist);
	}

	/**
	 * A new adapter replaces the old one on every call, so the list follows the current database
	 * contents.
	 */
	public void loadBooks() {
		HashMap<Integer, ArrayList<PurchasableBook>> myBooks = new BookDao(
				activity).getPurchasedBooksByCategory();

		adapter = new CategoryAdapter(activity, myBooks);

		listView.setAdapter(adapter);

		CategoryAdapter.fitListViewHeight(listView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.netfarm, container, false);

		findViews(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppSettings.getInstance().isInitialized()) {
			loadBooks();
		}
	}

}
