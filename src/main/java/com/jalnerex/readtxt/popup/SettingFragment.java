/*
 * Builds the reading-settings popup. Its controls for font size, text and background colour
 * swatches, line spacing and four page-turn animations all send their clicks to the host
 * ReadFragment activity. Labels are sized in screen-scaled pixels, and the current font and line
 * sizes are written into their text views. updateAnimIcons then marks the animation chosen in
 * AppSettings; everything is read from AppSettings once, when the view is created.
 */
package com.jalnerex.readtxt.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class SettingFragment extends Fragment {
	ReadFragment listener;

	/**
	 * Used when the system recreates the fragment; the listener is then set from its activity.
	 */
	public SettingFragment() {
	}

	public SettingFragment(ReadFragment listener) {
		this.listener = listener;
	}

	/**
	 * Puts the plain icon on all four animation buttons first, then swaps in the highlighted icon
	 * for AppSettings.animType 1 to 4, so at most one button is highlighted. For example, animType
	 * 3 highlights only page_anim3, and any value outside 1 to 4 leaves all four plain.
	 */
	private void updateAnimIcons(View view) {
		ImageButton anim1 = (ImageButton) view.findViewById(R.id.page_anim1);
		anim1.setImageResource(R.drawable.page_anim1);
		ImageButton anim2 = (ImageButton) view.findViewById(R.id.page_anim2);
		anim2.setImageResource(R.drawable.page_anim2);
		ImageButton anim3 = (ImageButton) view.findViewById(R.id.page_anim3);
		anim3.setImageResource(R.drawable.page_anim3);
		ImageButton anim4 = (ImageButton) view.findViewById(R.id.page_anim4);
		anim4.setImageResource(R.drawable.page_anim4);
		// highlight the selected page animation
		switch (AppSettings.getInstance().animType) {
		case 1:
			anim1.setImageResource(R.drawable.page_anim1s);
			break;
		case 2:
			anim2.setImageResource(R.drawable.page_anim2s);
			break;
		case 3:
			anim3.setImageResource(R.drawable.page_anim3s);
			break;
		case 4:
			anim4.setImageResource(R.drawable.page_anim4s);
			break;

		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity replaces any constructor argument and must be a ReadFragment.
		listener = (ReadFragment) getActivity();
		View view = inflater.inflate(R.layout.setpop, container, false);

		ImageButton sub = (ImageButton) view.findViewById(R.id.font_sub);
		sub.setOnClickListener(listener);

		ImageButton add = (ImageButton) view.findViewById(R.id.font_add);
		add.setOnClickListener(listener);

		// Every control in this popup uses the same listener, so the activity must tell the font
		// steps, the six colour swatches, the six background swatches, the spacing steps and the
		// animation choices apart by view id.
		ImageButton color1 = (ImageButton) view.findViewById(R.id.font_color1);
		color1.setOnClickListener(listener);

		ImageButton color2 = (ImageButton) view.findViewById(R.id.font_color2);
		color2.setOnClickListener(listener);

		ImageButton color3 = (ImageButton) view.findViewById(R.id.font_color3);
		color3.setOnClickListener(listener);

		ImageButton color4 = (ImageButton) view.findViewById(R.id.font_color4);
		color4.setOnClickListener(listener);

		ImageButton color5 = (ImageButton) view.findViewById(R.id.font_color5);
		color5.setOnClickListener(listener);

		ImageButton color6 = (ImageButton) view.findViewById(R.id.font_color6);
		color6.setOnClickListener(listener);

		ImageButton bgcolor1 = (ImageButton) view
				.findViewById(R.id.font_bgcolor1);
		bgcolor1.setOnClickListener(listener);

		ImageButton bgcolor2 = (ImageButton) view
				.findViewById(R.id.font_bgcolor2);
		bgcolor2.setOnClickListener(listener);

		ImageButton bgcolor3 = (ImageButton) view
				.findViewById(R.id.font_bgcolor3);
		bgcolor3.setOnClickListener(listener);

		ImageButton bgcolor4 = (ImageButton) view
				.findViewById(R.id.font_bgcolor4);
		bgcolor4.setOnClickListener(listener);

		ImageButton bgcolor5 = (ImageButton) view
				.findViewById(R.id.font_bgcolor5);
		bgcolor5.setOnClickListener(listener);

		ImageButton bgcolor6 = (ImageButton) view
				.findViewById(R.id.font_bgcolor6);
		bgcolor6.setOnClickListener(listener);

		ImageButton dis_sub = (ImageButton) view.findViewById(R.id.dis_sub);
		dis_sub.setOnClickListener(listener);

		ImageButton dis_add = (ImageButton) view.findViewById(R.id.dis_add);
		dis_add.setOnClickListener(listener);

		// This class sets the animation highlight only once, in updateAnimIcons at view creation;
		// a click here is just forwarded.
		ImageButton pae_anim1 = (ImageButton) view.findViewById(R.id.page_anim1);
		pae_anim1.setOnClickListener(listener);

		ImageButton pae_anim2 = (ImageButton) view.findViewById(R.id.page_anim2);
		pae_anim2.setOnClickListener(listener);

		ImageButton pae_anim3 = (ImageButton) view.findViewById(R.id.page_anim3);
		pae_anim3.setOnClickListener(listener);

		ImageButton pae_anim4 = (ImageButton) view.findViewById(R.id.page_anim4);
		pae_anim4.setOnClickListener(listener);

		// Seven labels share a base size of 12, turned into raw pixels by
		// BitmapUtil.scaleToScreen, one step above the bottom menu's 11.
		TextView texta_nim = (TextView) view.findViewById(R.id.textanim);
		texta_nim.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView textcolor = (TextView) view.findViewById(R.id.textcolor);
		textcolor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView bgcolor = (TextView) view.findViewById(R.id.bgcolor);
		bgcolor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView textsize = (TextView) view.findViewById(R.id.textsize);
		textsize.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView dissize = (TextView) view.findViewById(R.id.dissize);
		dissize.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView fontText = (TextView) view.findViewById(R.id.font_text);
		fontText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		TextView disText = (TextView) view.findViewById(R.id.dis_text);
		disText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(12));
		//show current font size and line size
		fontText.setText("" + AppSettings.getInstance().fontSize);
		// Concatenating with an empty string turns AppSettings.lineSize into text, as the line
		// above does for fontSize; this class reads these values only once.
		disText.setText("" + AppSettings.getInstance().lineSize);
		// Runs after inflation because it finds the animation buttons by id inside this view.
		updateAnimIcons(view);

		return view;
	}
}
