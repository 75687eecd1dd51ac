/*
 * Builds the auto-read popup. It inflates the layout and sends every button click and seek-bar
 * change to the host ReadFragment activity. It also presets the speed bar from AppSettings and the
 * play/stop icon from the activity's current state.
 */
package com.jalnerex.readtxt.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

public class AutoReadFragment extends Fragment {
	ReadFragment listener;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public AutoReadFragment() {
	}

	public AutoReadFragment(ReadFragment listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Whatever the constructor received is replaced here, so the host activity must be a
		// ReadFragment or this cast throws.
		listener = (ReadFragment) getActivity();
		View view = inflater.inflate(R.layout.autoread, container, false);

		ImageButton sub = (ImageButton) view.findViewById(R.id.auto_sub);
		sub.setOnClickListener(listener);

		ImageButton stop = (ImageButton) view.findViewById(R.id.auto_stop);
		stop.setOnClickListener(listener);

		ImageButton add = (ImageButton) view.findViewById(R.id.auto_add);
		add.setOnClickListener(listener);

		SeekBar progress_seekbar = (SeekBar) view
				.findViewById(R.id.auto_progress);
		// The bar shows autoTime minus 3, so autoTime 3 sits at position 0 and autoTime 10 at
		// position 7.
		progress_seekbar.setProgress(AppSettings.getInstance().autoTime - 3);
		progress_seekbar.setOnSeekBarChangeListener(listener);

		ImageButton stop2 = (ImageButton) view.findViewById(R.id.auto_stop);
		// The icon is chosen once, when the view is created: stop while auto-reading runs, play
		// otherwise.
		if (listener.isAutoReading()) {
			stop2.setImageResource(R.drawable.stop);
		} else {
			stop2.setImageResource(R.drawable.play);
		}

		return view;
	}

}
