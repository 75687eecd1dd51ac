/*
 * Builds the bottom reading menu. Clicks on its six entries (auto-read, settings, mark,
 * brightness, progress, page turn) go to the host ReadFragment activity, and its six labels are
 * sized to the screen. It keeps no state beyond the listener.
 */
package com.jalnerex.readtxt.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class BottomMenuFragment extends Fragment {
	ReadFragment listener;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public BottomMenuFragment() {
	}

	public BottomMenuFragment(ReadFragment listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The constructor argument is always overwritten by the host activity, which must be a
		// ReadFragment; this also covers recreation by the system through the empty constructor.
		listener = (ReadFragment) getActivity();
		View view = inflater.inflate(R.layout.downpop, container, false);

		// All six entries share one listener, so the activity has to tell them apart by the id of
		// the clicked view.
		LinearLayout auto = (LinearLayout) view.findViewById(R.id.read_auto);
		auto.setOnClickListener(listener);

		LinearLayout set = (LinearLayout) view.findViewById(R.id.read_set);
		set.setOnClickListener(listener);

		LinearLayout mark = (LinearLayout) view.findViewById(R.id.read_mark);
		mark.setOnClickListener(listener);

		LinearLayout bright = (LinearLayout) view.findViewById(R.id.read_bright);
		bright.setOnClickListener(listener);

		LinearLayout progress = (LinearLayout) view.findViewById(R.id.read_progress);
		progress.setOnClickListener(listener);

		LinearLayout turn = (LinearLayout) view.findViewById(R.id.read_turn);
		turn.setOnClickListener(listener);

		// Sizes are raw pixels from BitmapUtil.scaleToScreen(11), so they follow that screen
		// scaling rather than the user's font-scale setting; all six labels use the same base of
		// 11.
		TextView text1 = (TextView) view.findViewById(R.id.downpop_text1);
		text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));
		TextView text2 = (TextView) view.findViewById(R.id.downpop_text2);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));
		TextView text3 = (TextView) view.findViewById(R.id.downpop_text3);
		text3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));
		TextView text4 = (TextView) view.findViewById(R.id.downpop_text4);
		text4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));
		TextView text5 = (TextView) view.findViewById(R.id.downpop_text5);
		text5.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));
		TextView text6 = (TextView) view.findViewById(R.id.downpop_text6);
		text6.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(11));

		return view;
	}
}
