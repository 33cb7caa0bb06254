package com.jabistudio.androidjhlabs.filter.util;

import android.graphics.Bitmap;

/**
 * Stand-in for the JH Labs port's AndroidUtils, which no reachable registry serves: moves pixels
 * between a Bitmap and the int arrays that the filters work on.
 */
public class AndroidUtils {

	/** Returns the bitmap's ARGB pixels, row by row. */
	public static int[] bitmapToIntArray(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}
}
