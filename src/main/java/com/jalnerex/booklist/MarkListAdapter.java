/*
 * Lists bookmarks, each row showing shortened text, its place as [n/total] and the first 16
 * characters of its time. A checkbox per row appears only while BookmarkDialog's static checkList
 * is non-empty, and toggling it writes into BookmarkDialog's shared checkStates map.
 */
package com.jalnerex.booklist;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnerex.dialog.BookmarkDialog;
import com.jalnerex.model.Bookmark;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

import java.util.ArrayList;

public class MarkListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private ArrayList<Bookmark> marks = null;
	private CheckBox checkBox;
	public MarkListAdapter(Context context, ArrayList<Bookmark> marks) {
		this.context = context;
		this.marks = marks;
		this.inflater = LayoutInflater.from(this.context);

	}

	@Override
	public int getCount() {
		return marks.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = this.inflater.inflate(R.layout.item_mark, null);
		TextView title = (TextView) row.findViewById(R.id.markText1);
		TextView note = (TextView) row.findViewById(R.id.markText2);
		checkBox = (CheckBox) row.findViewById(R.id.mymark_cb);
		if (BookmarkDialog.checkList.size() != 0) {
			checkBox.setVisibility(View.VISIBLE);
			// Reads checkList's entry at this row's index under the key "checkbox" + position, so
			// checkList needs an entry for every shown row.
			checkBox.setChecked(BookmarkDialog.checkList.get(position).get(
					"checkbox" + position));
		} else {
			checkBox.setVisibility(View.GONE);
		}
		// The listener is set after setChecked, so restoring the stored state does not fire it.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BookmarkDialog.checkStates.put("checkbox" + position, isChecked);
				// add inserts the shared checkStates map at this index and shifts later entries up
				// by one.
				BookmarkDialog.checkList.add(position,
						BookmarkDialog.checkStates);
			}

		});

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(20));
		note.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(15));
		String content = marks.get(position).getContent();
		// Content of 15 or more characters is cut to its first 10; content of 14 characters is
		// shown whole.
		if (content.length() >= 15)
			content = content.substring(0, 10);
		title.setText(content);
		note.setText("[" + (position + 1) + "/" + marks.size() + "]" + " "
				+ marks.get(position).getTime().substring(0,16));

		return row;
	}

}
