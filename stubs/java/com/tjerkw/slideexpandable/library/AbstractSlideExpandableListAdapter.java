/*
 * Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), which Maven
 * does not serve. Wraps a list adapter: tapping a row's expandable_toggle_button opens that row's
 * expandable part (closing any other) and records its position in expandedPosition; tapping it
 * again closes it.
 * The row's own click listener on the button still runs first. Own code, only what the app uses.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.mx.book.qsmx.R;

import java.lang.reflect.Field;

public class AbstractSlideExpandableListAdapter extends BaseAdapter {
	/** Position of the expanded row, -1 when none is open. */
	public static int expandedPosition = -1;

	private ListAdapter wrapped;

	public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		expandedPosition = -1;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = wrapped.getView(position, convertView, parent);
		View button = view.findViewById(R.id.expandable_toggle_button);
		View target = view.findViewById(R.id.expandable);
		// Visibility switches at once here, whereas the library's adapter animates the expandable
		// part open and closed.
		target.setVisibility(position == expandedPosition ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new Toggle(ownListener(button), target,
				parent, position));
		return view;
	}

	/** The listener the wrapped adapter set on the button, if any. */
	private static View.OnClickListener ownListener(View button) {
		try {
			Field infoField = View.class.getDeclaredField("mListenerInfo");
			infoField.setAccessible(true);
			Object info = infoField.get(button);
			if (info == null)
				return null;
			Field listenerField = info.getClass().getDeclaredField(
					"mOnClickListener");
			listenerField.setAccessible(true);
			View.OnClickListener listener = (View.OnClickListener) listenerField
					.get(info);
			if (listener instanceof Toggle)
				return ((Toggle) listener).own;
			return listener;
		} catch (Exception e) {
			return null;
		}
	}

	private static class Toggle implements View.OnClickListener {
		final View.OnClickListener own;
		final View target;
		final ViewGroup list;
		final int position;

		Toggle(View.OnClickListener own, View target, ViewGroup list,
				int position) {
			this.own = own;
			this.target = target;
			this.list = list;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (own != null)
				own.onClick(v);
			if (expandedPosition == position) {
				expandedPosition = -1;
				target.setVisibility(View.GONE);
				return;
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				View other = list.getChildAt(i).findViewById(R.id.expandable);
				if (other != null)
					other.setVisibility(View.GONE);
			}
			expandedPosition = position;
			target.setVisibility(View.VISIBLE);
		}
	}
}
