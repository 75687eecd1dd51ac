/*
 * A list view that measures itself to the full height of its content rather than scrolling, which
 * lets it sit inside another scrolling container.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 设置一个特别大的尺寸
		int expandSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The AT_MOST spec with a very large size lets the list report the height of all its rows;
		// the shift keeps the size within the 30 bits that MeasureSpec leaves beside the mode
		// bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
