package com.jalnerex.readtxt;

import com.mx.book.qsmx.R;

/**
 * Attribute arrays for the custom views in progress/. Each array lists its attrs in the order of
 * the indices the views read them by (values/attrs.xml declares them in that order).
 */
public class Styleables {

	public static class StyleableAttrs {
		/** 0 max, 1 roundColor, 2 roundProgressColor, 3 roundWidth, 4 style, 5 textColor, 6 textIsDisplayable, 7 textSize */
		public static final int[] RoundProgressBar = { R.attr.max, R.attr.roundColor,
				R.attr.roundProgressColor, R.attr.roundWidth, R.attr.style, R.attr.textColor,
				R.attr.textIsDisplayable, R.attr.textSize };

		/** 0 strokeWidth */
		public static final int[] CircularProgress = { R.attr.strokeWidth };
	}
}
