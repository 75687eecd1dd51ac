/*
 * A plain GridView with only the constructor used when inflating from a layout.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class RechargeGridView extends GridView {

	public RechargeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
