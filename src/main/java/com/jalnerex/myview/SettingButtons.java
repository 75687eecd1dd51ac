/*
 * A LinearLayout that shows or hides itself together with a set of buttons handed in through
 * setBtns.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The bar of the bookmark dialog holding select all, delete and cancel; shown while marks are
 * being selected.
 */
public class SettingButtons extends LinearLayout {
	/**
	 * Empty until setBtns is called, so showButtons and hideButtons then switch only the bar
	 * itself.
	 */
	private ImageButton[] btns = new ImageButton[0];

	public SettingButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBtns(ImageButton[] btns) {
		this.btns = btns;
	}

	public void showButtons() {
		setVisibility(View.VISIBLE);
		for (ImageButton btn : btns) {
			btn.setVisibility(View.VISIBLE);
		}
	}

	public void hideButtons() {
		for (ImageButton btn : btns) {
			btn.setVisibility(View.GONE);
		}
		setVisibility(View.GONE);
	}
}
