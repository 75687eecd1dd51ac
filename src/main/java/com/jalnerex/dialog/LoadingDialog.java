/*
 * Builds a dialog from the loading_dialog layout with the app's dialog style; callers get it
 * through create and change its message with setLoadingText.
 */
package com.jalnerex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.mx.book.qsmx.R;

/**
 * A small dialog with a spinning progress/CircularProgressAll and a line of text.
 */
public class LoadingDialog extends Dialog {
	private TextView textView;

	private LoadingDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.loading_dialog);
		textView = (TextView) findViewById(R.id.loading_text);
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context);
	}

	public void setLoadingText(String text) {
		textView.setText(text);
	}
}
