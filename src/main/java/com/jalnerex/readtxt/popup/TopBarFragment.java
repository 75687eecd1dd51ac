/*
 * Builds the reading screen's top bar, whose top_mark, top_listen, top_back and top_down buttons
 * all report clicks to the host ReadFragment activity.
 */
package com.jalnerex.readtxt.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalnerex.readtxt.ReadFragment;
import com.mx.book.qsmx.R;

public class TopBarFragment extends Fragment {
	ReadFragment listener;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public TopBarFragment() {
	}

	public TopBarFragment(ReadFragment listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any constructor argument is replaced by the host activity, which must be a ReadFragment;
		// the activity tells the four buttons apart by view id.
		listener = (ReadFragment) getActivity();

		final View view = inflater.inflate(R.layout.toppop, container, false);

		ImageButton top_matk = (ImageButton) view.findViewById(R.id.top_mark);
		top_matk.setOnClickListener(listener);

		ImageButton top_listen = (ImageButton) view
				.findViewById(R.id.top_listen);
		top_listen.setOnClickListener(listener);

		ImageButton top_back = (ImageButton) view.findViewById(R.id.top_back);
		top_back.setOnClickListener(listener);

		ImageButton top_down = (ImageButton) view.findViewById(R.id.top_down);
		top_down.setOnClickListener(listener);

		return view;

	}
}
