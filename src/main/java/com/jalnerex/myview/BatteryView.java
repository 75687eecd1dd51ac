/*
 * Draws with the caller's Paint at (x, y): the outline, a nub on its right and the fill, then
 * restores the paint's style before writing the percent.
 */
package com.jalnerex.myview;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The battery sign drawn on the page: an outline filled to the level, then the level as text.
 * A level below 0 (unknown) draws the empty outline.
 */
public class BatteryView {
	private static final int WIDTH = 30;
	private static final int HEIGHT = 14;

	private int level = -1;

	public void setLevel(int level) {
		this.level = level;
	}

	public void draw(Canvas canvas, int x, int y, Paint paint) {
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + WIDTH, y + HEIGHT, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x + WIDTH, y + HEIGHT / 4, x + WIDTH + 3, y + HEIGHT * 3 / 4, paint);
		if (level > 0) {
			// A full bar is 26 px wide; level 50 gives 26 * 50 / 100 = 13 px, and levels above 100
			// are held to a full bar.
			canvas.drawRect(x + 2, y + 2, x + 2 + (WIDTH - 4) * Math.min(level, 100) / 100, y + HEIGHT - 2, paint);
		}
		paint.setStyle(style);
		// Level 0 draws no fill but still shows "0%".
		if (level >= 0) {
			canvas.drawText(level + "%", x + WIDTH + 8, y + HEIGHT, paint);
		}
	}
}
