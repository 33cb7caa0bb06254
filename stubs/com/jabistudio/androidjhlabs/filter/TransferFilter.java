package com.jabistudio.androidjhlabs.filter;

/**
 * Part of the stand-in for the Android port of the JH Labs filters, which no reachable registry
 * serves: the base of the filters that map each colour channel on its own.
 */
abstract class TransferFilter {

	/** Returns new pixels whose red, green and blue each went through transfer; alpha stays. */
	public int[] filter(int[] src, int width, int height) {
		int[] dst = new int[width * height];
		for (int i = 0; i < dst.length; i++) {
			int p = src[i];
			dst[i] = p & 0xff000000 | transfer(p >> 16 & 255) << 16 | transfer(p >> 8 & 255) << 8
					| transfer(p & 255);
		}
		return dst;
	}

	/** Maps one channel value, 0 to 255, into the same range. */
	protected abstract int transfer(int value);
}
