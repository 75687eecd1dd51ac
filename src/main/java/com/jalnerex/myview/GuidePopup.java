/*
 * Shows one picture over the whole screen in a PopupWindow. Callers set the image with setImageRes
 * and then call showAtLocation, and the picture's own click listener closes the popup.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jalnerex.callback.Callback;

/**
 * One full-screen guide picture; a tap closes it and runs the Callback (may be null).
 */
public class GuidePopup {
	private PopupWindow window;
	private ImageView imageView;

	public GuidePopup(Context context, final Callback callback) {
		imageView = new ImageView(context);
		// FIT_XY stretches the picture to fill both dimensions, ignoring its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		window = new PopupWindow(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed first, so it is already gone when the callback runs.
				window.dismiss();
				if (callback != null) {
					callback.onComplete();
				}
			}
		});
	}

	public void setImageRes(int resId) {
		imageView.setImageResource(resId);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}
}
