/*
 * Inflates the more_pop menu and sends the clicks of its five entries to one listener, which has
 * to tell them apart by view id. The popup sizes itself to its content; the owner places it with
 * showAtLocation and can close it with dismiss.
 */
package com.jalnerex.myview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mx.book.qsmx.R;

/**
 * The title bar's more menu: settings, about, import, library, manage. A tap outside or Back closes it.
 */
public class MorePopupWindow {
	private PopupWindow window;

	public MorePopupWindow(Activity activity, View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.more_pop,
				null);
		view.findViewById(R.id.pop_set).setOnClickListener(listener);
		view.findViewById(R.id.pop_about).setOnClickListener(listener);
		view.findViewById(R.id.pop_putin).setOnClickListener(listener);
		view.findViewById(R.id.pop_library).setOnClickListener(listener);
		view.findViewById(R.id.pop_manager).setOnClickListener(listener);
		// The last argument makes the popup focusable, so it takes Back and key events while it is
		// shown.
		window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// An opaque white background; together with setOutsideTouchable, it lets a touch outside
		// the window dismiss the popup.
		window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		window.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
