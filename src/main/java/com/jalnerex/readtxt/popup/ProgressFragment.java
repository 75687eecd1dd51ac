/*
 * Builds the reading-progress popup, whose step buttons, day/night toggle and seek bar report to
 * the host ReadFragment activity. The bar starts at the fraction given to the constructor.
 */
package com.jalnerex.readtxt.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

public class ProgressFragment extends Fragment {
	ReadFragment listener;
	/**
	 * Fraction passed in by the constructor; an instance made with the empty constructor keeps 0.
	 */
	float progress = 0;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public ProgressFragment() {
	}

	public ProgressFragment(ReadFragment listener, float progress) {
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listener = (ReadFragment) getActivity();
		View view = inflater.inflate(R.layout.readpro_pop, container, false);

		ImageView left = (ImageView) view.findViewById(R.id.progress_left);
		left.setOnClickListener(listener);

		ImageView right = (ImageView) view.findViewById(R.id.progress_right);
		right.setOnClickListener(listener);

		ImageView light = (ImageView) view.findViewById(R.id.light);
		light.setOnClickListener(listener);

		if (AppSettings.getInstance().nightMode) {
			light.setImageResource(R.drawable.day_light);
		}

		SeekBar progress_seekbar = (SeekBar) view.findViewById(R.id.read_progress);
		// The listener is attached before setProgress, so the preset below reaches the activity's
		// onProgressChanged with fromUser false.
		progress_seekbar.setOnSeekBarChangeListener(listener);
		
		// Converts the fraction to a whole percent, truncating: 0.456 gives 45 and 1.0 gives 100.
		progress_seekbar.setProgress((int) (progress*100));

		return view;
	}

}
