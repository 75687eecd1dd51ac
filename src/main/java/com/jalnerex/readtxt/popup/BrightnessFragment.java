/*
 * Builds the brightness popup, whose step buttons, day/night toggle and seek bar all report to the
 * host ReadFragment activity. The bar and the toggle icon are preset from AppSettings.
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

public class BrightnessFragment extends Fragment {
	ReadFragment listener;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public BrightnessFragment() {
	}

	public BrightnessFragment(ReadFragment listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaces any constructor argument with the host activity, which must be a ReadFragment.
		listener = (ReadFragment) getActivity();
		View view = inflater.inflate(R.layout.light, container, false);

		ImageView left = (ImageView) view.findViewById(R.id.light_left);
		left.setOnClickListener(listener);

		ImageView right = (ImageView) view.findViewById(R.id.light_right);
		right.setOnClickListener(listener);

		ImageView light = (ImageView) view.findViewById(R.id.light);
		light.setOnClickListener(listener);

		// Only night mode changes the icon, to day_light; otherwise the layout's own icon stays.
		if (AppSettings.getInstance().nightMode) {
			light.setImageResource(R.drawable.day_light);
		}
		SeekBar progress_seekbar = (SeekBar) view.findViewById(R.id.light_progress);
		// AppSettings.light is used as the bar position unchanged, with no offset.
		progress_seekbar.setProgress(AppSettings.getInstance().light);
		progress_seekbar.setOnSeekBarChangeListener(listener);

		return view;
	}
}
