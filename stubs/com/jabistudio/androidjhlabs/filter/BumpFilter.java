package com.jabistudio.androidjhlabs.filter;

/**
 * Stand-in for the JH Labs port's BumpFilter, which no reachable registry serves: an emboss that
 * lights the picture from the upper left with a 3x3 kernel, the edges repeated.
 */
public class BumpFilter {

	private static final int[] KERNEL = { -1, -1, 0, -1, 1, 1, 0, 1, 1 };

	public int[] filter(int[] src, int width, int height) {
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] sum = new int[3];
				for (int k = 0; k < 9; k++) {
					int row = Math.max(0, Math.min(height - 1, y + k / 3 - 1));
					int p = src[row * width + Math.max(0, Math.min(width - 1, x + k % 3 - 1))];
					for (int c = 0; c < 3; c++) {
						sum[c] += KERNEL[k] * (p >> 16 - 8 * c & 255);
					}
				}
				int p = src[y * width + x] & 0xff000000;
				for (int c = 0; c < 3; c++) {
					p |= Math.max(0, Math.min(255, sum[c])) << 16 - 8 * c;
				}
				dst[y * width + x] = p;
			}
		}
		return dst;
	}
}
