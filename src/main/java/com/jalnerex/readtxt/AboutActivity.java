/*
 * Shows the about layout; its back view finishes the activity, returning to the screen that opened
 * it.
 */
package com.jalnerex.readtxt;

import android.os.Bundle;
import android.view.View;

import com.mx.book.qsmx.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViewById(R.id.about_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
