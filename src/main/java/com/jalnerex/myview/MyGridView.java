/*
 * A grid view that, after its normal drawing, paints a horizontal divider bitmap across the full
 * width below the child at index 0, 3, 6 and so on, which is one line per group of three children.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

import com.jalnerex.constant.Constants;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class MyGridView extends GridView{

	Context context;
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		// 加载图片
		Bitmap gridLine = BitmapUtil.loadBitmap(context,
				R.drawable.gvline);
		// The scale factor makes the bitmap 199/200 of the screen width, and the x offset of
		// SCREEN_WIDTH/400 centres it; for example, on a 800 px screen a 400 px line becomes 796
		// px wide and is drawn at x = 2.
		gridLine = BitmapUtil.scaleBitmap(gridLine, Constants.SCREEN_WIDTH * 199.0f / 200.0f / gridLine.getWidth());
		for (int i = 0; i < getChildCount(); i++) {
			// The line sits 4/5.4 (about 74%) down the child, so a child 108 px tall at top 0 gets
			// its line at y = 80.
			if (i % 3 == 0)
			canvas.drawBitmap(
					gridLine,
					Constants.SCREEN_WIDTH / 400f,
					getChildAt(i).getTop()
							+ getChildAt(i).getHeight() / 5.4f * 4f,
					paint);
		}
	};

}
