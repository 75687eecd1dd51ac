/*
 * Static bitmap helpers that decode a drawable resource and derive new bitmaps from one by scaling
 * or mirroring. Layout sizes pass through scaleToScreen before use. Every transform returns a
 * separate bitmap built through Bitmap.createBitmap or createScaledBitmap.
 */
package com.jalnerex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.jalnerex.constant.Constants;

public class BitmapUtil {

	/**
	 * Sizes are given for a 480 px wide screen (Constants.SCREEN_WIDTH's default).
	 */
	public static int scaleToScreen(int size) {
		// The division is done in float and the cast then drops any fraction. For example, with
		// SCREEN_WIDTH 720 a size of 48 becomes 48 * 720 / 480 = 72.
		return (int) (size * Constants.SCREEN_WIDTH / 480f);
	}

	public static Bitmap loadBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		// Equal factors keep the aspect ratio. The true passed to createBitmap asks for filtering
		// while resampling.
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Night mode passes null (no background image) and gets null back.
	 */
	public static Bitmap scaleBitmapTo(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap flipHorizontal(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// A horizontal factor of -1 mirrors left to right. A vertical factor of 1 leaves the rows
		// as they are.
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
