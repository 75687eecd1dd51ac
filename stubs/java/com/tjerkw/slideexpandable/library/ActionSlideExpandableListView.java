/*
 * Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), which Maven
 * does not serve. A plain ListView whose adapter is wrapped so that a row's toggle button opens
 * the row's expandable part. Own code, only what the app uses.
 */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(new AbstractSlideExpandableListAdapter(adapter));
	}
}
