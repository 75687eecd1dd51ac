/*
 * Shows the local books in a grid sorted by BookDateComparator. A tap opens a book; a long press
 * enters a multi-select edit mode with select-all and delete. Entering edit mode switches the
 * adapter and shows a BookActionPopup, whose buttons report to onClick. The list is rebuilt from
 * BookDao on each resume once AppSettings reports initialized. A delayed message then refreshes
 * reading progress once.
 */
package com.jalnerex.shelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalnerex.booklist.DownloadGridAdapter;
import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.myview.BookActionPopup;
import com.jalnerex.myview.MyGridView;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.BookDateComparator;
import com.jalnerex.util.NetworkUtil;
import com.mx.book.qsmx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class LocalBookFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Activity activity;
	private ArrayList<Book> bookList = null;
	public MyGridView gridView;
	private DownloadGridAdapter adapter = null;
	private BookActionPopup popup;
	private ArrayList<PurchasableBook> bookRecords;

	private void findViews(View view) {
		gridView = (MyGridView) view.findViewById(R.id.local_gridview);
	}

	private void bindListeners() {
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	/**
	 * The callback flips the adapter's edit mode whenever the popup invokes it.
	 */
	private void showPopup() {
		popup = new BookActionPopup(activity, this,
				new Callback() {
					@Override
					public void onComplete() {
						adapter.toggleEditMode();
					}
				});
		popup.showAtLocation(activity.findViewById(R.id.include_bottom),
				Gravity.BOTTOM, 0, 0);
	}

	private void dismissPopup() {
		popup.dismiss();
		popup = null;
	}

	/**
	 * If any recorded state is false, every position from 0 to getCount()-1 is set true. Only when
	 * all recorded states are true are they all cleared. With no recorded entries the loop finds
	 * no false, so the press clears.
	 */
	private void toggleSelectAll() {
		boolean isSelectedAll = true;

		Iterator<Integer> it = adapter.checkedStates.keySet().iterator();
		Integer position;
		while (it.hasNext()) {
			position = it.next();
			if (adapter.checkedStates.get(position) == false) {
				isSelectedAll = false;
				break;
			}
		}

		if (isSelectedAll) {
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.checkedStates.put(i, false);
			}
		} else {
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.checkedStates.put(i, true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Positions in checkedStates index bookList, so both must come from the same loadBookList.
	 * Type 1 books also lose their path-keyed record. Afterwards edit mode is left and the grid is
	 * rebuilt from the database.
	 */
	private void deleteSelected() {
		ArrayList<Book> deleteBooks = new ArrayList<Book>();
		for (Integer id : adapter.checkedStates.keySet()) {
			if (adapter.checkedStates.get(id)) {
				deleteBooks.add(bookList.get(id));
			}
		}

		if (deleteBooks.size() == 0) {
			Toast.makeText(activity, "选择要删除的书籍", 500).show();
		} else {
			BookDao dao = new BookDao(activity);
			Book book;
			for (int i = 0; i < deleteBooks.size(); i++) {
				book = deleteBooks.get(i);
				// local txt books
				if (book.getType() == 1) {
					dao.deleteByPath(book.getPath());
				}
				dao.deleteBook(book);
			}
			consumeBack();
			loadBookList();
		}
	}

	/**
	 * Ids with no purchased record are left out of bookRecords. The DAO is closed after all ids
	 * are processed.
	 */
	public void loadBooksByIds(int[] ids) {
		bookRecords = new ArrayList<PurchasableBook>();

		BookDao dao = new BookDao(activity);
		PurchasableBook temp;
		for (int id : ids) {
			temp = dao.findPurchasedBook(id);
			if (temp != null) {
				bookRecords.add(temp);
			}
			dao.updatePurchasedBook(temp);
		}
		dao.close();
	}

	/**
	 * Returns true only when a back press was used to leave edit mode. backPressed is set on the
	 * popup before toggleSelectionMode dismisses it.
	 */
	public boolean consumeBack() {
		if (adapter != null && adapter.isEditMode()) {
			popup.backPressed = true;
			toggleSelectionMode();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing until AppSettings reports initialized. Each call makes a fresh adapter, and
	 * clearing upToDate arms the one-shot progress refresh.
	 */
	public void loadBookList() {
		if (AppSettings.getInstance().isInitialized()) {
			System.out.println("~~~~~~local");
			BookDao dao = new BookDao(activity);
			bookList = dao.getLocalBooks();
			Collections.sort(bookList, new BookDateComparator());
			adapter = new DownloadGridAdapter(activity, bookList);
			gridView.setAdapter(adapter);

			upToDate = false;
		}
	}

	/**
	 * Any message triggers refreshAdapter; onResume posts one 300 ms after reloading the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshAdapter();
		}
	};
	boolean upToDate = true;

	/**
	 * Runs refreshProgress at most once per loadBookList, because it sets upToDate again
	 * afterwards.
	 */
	public void refreshAdapter() {
		if (!upToDate) {
			adapter.refreshProgress();
			upToDate = true;
		}
	}

	/**
	 * Entering edit mode switches the adapter and then shows the popup; leaving only dismisses the
	 * popup.
	 */
	public void toggleSelectionMode() {
		if (!adapter.isEditMode()) {
			adapter.toggleEditMode();

			showPopup();
		} else {
			dismissPopup();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locol_pop_sele:
			toggleSelectAll();
			break;
		case R.id.locol_pop_dele:
			deleteSelected();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.localfram, container, false);
		findViews(view);
		bindListeners();

		return view;
	}

	/**
	 * In edit mode, a tap flips the row's checkbox and records its state by position. Otherwise,
	 * type 1 opens the local file unless its length is 0, which File.length also returns for a
	 * missing file. Type 2 opens when online or when BOOK_DIR + id + ".txt" exists, and other
	 * types do nothing. Opening saves a read record and starts ReadFragment with read=1 and the
	 * book.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File file;
		Book book = bookList.get(position);
		if (adapter.isEditMode()) {
			CheckBox check = (CheckBox) view.findViewById(R.id.item_check);

			check.setChecked(!check.isChecked());

			adapter.checkedStates.put(position, check.isChecked());
		} else {
			switch (book.getType()) {

			case 1:
				file = new File(book.getPath());
				if (file.length() == 0) {
					Toast.makeText(activity, "该文件为空文件", Toast.LENGTH_SHORT).show();
				} else {
					BookDao dao = new BookDao(activity);
					dao.saveReadRecord(book);
					Intent intent = new Intent();
					intent.putExtra("read", 1);
					intent.setClass(activity, ReadFragment.class);
					intent.putExtra("book", book);
					startActivity(intent);
				}
				break;
			case 2:
				File cacheFile = new File(Constants.BOOK_DIR + book.getId()
						+ ".txt");
				boolean isOnline = NetworkUtil.isNetworkAvailable(activity);
				if (!isOnline && !cacheFile.exists()) {
					Toast.makeText(activity, "请检查您的网络！！！", Toast.LENGTH_SHORT).show();
				} else {
					BookDao dao = new BookDao(activity);
					dao.saveReadRecord(book);
					Intent intent = new Intent();
					intent.putExtra("read", 1);
					intent.setClass(activity, ReadFragment.class);
					intent.putExtra("book", book);
					startActivity(intent);
				}
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (!adapter.isEditMode()) {
			toggleSelectionMode();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt before the delayed refresh, so that refresh applies to the new
		// adapter.
		loadBookList();

		handler.sendEmptyMessageDelayed(0, 300);

		// A popup still open from before the pause is closed, and toggleSelectionMode opens a new
		// one for the newly built adapter.
		if (popup != null) {
			popup.dismiss();
			toggleSelectionMode();
		}
	}

}
