/*
 * Confirmation dialog that shows a caller-supplied message, with confirm and cancel buttons both
 * wired to one caller-supplied listener, which must tell them apart by view id.
 */
package com.jalnerex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class BuyBookDialog extends Dialog {
	private View.OnClickListener clickListener = null;
	private String message;

	public BuyBookDialog(Context context, View.OnClickListener clickListener, String message, int theme) {
		super(context, theme);
		this.clickListener = clickListener;
		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.buybook);
		((ImageButton) findViewById(R.id.buybook_sure)).setOnClickListener(clickListener);
		((ImageButton) findViewById(R.id.buybook_cancal)).setOnClickListener(clickListener);
		
		TextView textView = (TextView) findViewById(R.id.buybook_text);
		// Size unit 0 is TypedValue.COMPLEX_UNIT_PX, so the screen-scaled value is taken in
		// pixels.
		textView.setTextSize(0, BitmapUtil.scaleToScreen(18));
		textView.setText(message);
	}
}
