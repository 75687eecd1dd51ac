/*
 * Inflates the locol_pop bar, sends both buttons' clicks to one listener and wraps the bar in a
 * full-width PopupWindow. The owner shows it with showAtLocation and closes it with dismiss, and
 * the callback fires only if backPressed was set before that call.
 */
package com.jalnerex.myview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jalnerex.callback.Callback;
import com.mx.book.qsmx.R;

/**
 * Shelf edit bar: select all / delete. Not focusable, so Back still reaches the Activity, which
 * sets backPressed and dismisses it; that dismiss runs the Callback (leave edit mode).
 */
public class BookActionPopup {
	public boolean backPressed = false;
	private PopupWindow window;
	private Callback callback;

	public BookActionPopup(Activity activity, View.OnClickListener listener,
			Callback callback) {
		View view = activity.getLayoutInflater().inflate(R.layout.locol_pop,
				null);
		view.findViewById(R.id.locol_pop_sele).setOnClickListener(listener);
		view.findViewById(R.id.locol_pop_dele).setOnClickListener(listener);
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.callback = callback;
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
		// A dismiss without backPressed closes the bar without running the callback; backPressed
		// is never cleared here.
		if (backPressed)
			callback.onComplete();
	}
}
