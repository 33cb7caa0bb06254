package cn.Ragnarok;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * Stand-in for the NDK image-filter library that provides cn.Ragnarok.BitmapFilter, which no
 * reachable registry serves: the styles that FilterFrameActivity asks for, in plain Java on
 * ARGB_8888 pixels.
 */
public class BitmapFilter {

	/**
	 * Returns a new bitmap of the same size in the given style: 1 black, 7 tv, 8 invert, 10 sepia,
	 * 11 sharpen, 13 lomo (options[0], a Double, is the vignette radius, the width when left out),
	 * 14 hdr, 16 glow and 19 gotham.
	 */
	public static Bitmap changeStyle(Bitmap bitmap, int styleNo, Object... options) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Sharpen and hdr add back the difference from a narrow or a wide blur; glow lays one over.
		int[] blurred = styleNo == 11 ? blur(pixels, w, h, 1)
				: styleNo == 14 || styleNo == 16 ? blur(pixels, w, h, 4) : pixels;
		double radius = options.length > 0 ? (Double) options[0] : w;
		Random noise = new Random();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int[] c = channels(pixels[i]);
				int[] b = channels(blurred[i]);
				int grey = (c[0] * 299 + c[1] * 587 + c[2] * 114) / 1000;
				double dx = x - w / 2.0, dy = y - h / 2.0;
				double light = Math.max(0, 1 - 2 * (dx * dx + dy * dy) / (radius * radius));
				for (int k = 0; k < 3; k++) {
					switch (styleNo) {
					case 1: c[k] = grey; break;
					case 7: c[k] = (y % 2 == 0 ? c[k] : c[k] * 3 / 5) + noise.nextInt(41) - 20; break;
					case 8: c[k] = 255 - c[k]; break;
					case 10: c[k] = grey + 40 - 30 * k; break;
					case 11: c[k] += c[k] - b[k]; break;
					case 13: c[k] = (int) (c[k] * light); break;
					case 14: c[k] += 2 * (c[k] - b[k]); break;
					case 16: c[k] = 255 - (255 - c[k]) * (255 - b[k]) / 255; break;
					case 19: c[k] = (int) (((c[k] + grey) / 2 - 128) * 1.4 + 128) - 15 + 15 * k; break;
					// Style numbers other than the nine handled above throw here, while the real
					// library also draws styles such as 2 and 3.
					default: throw new IllegalArgumentException("No style " + styleNo);
					}
				}
				pixels[i] = pixels[i] & 0xff000000 | clamp(c[0]) << 16 | clamp(c[1]) << 8 | clamp(c[2]);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	// Box blur over (2r + 1) x (2r + 1) pixels with the edges repeated: along the rows, then the columns.
	private static int[] blur(int[] pixels, int w, int h, int r) {
		return blurPass(blurPass(pixels, w, h, r, 1, 0), w, h, r, 0, 1);
	}

	private static int[] blurPass(int[] src, int w, int h, int r, int stepX, int stepY) {
		int[] dst = new int[src.length];
		int n = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] sum = new int[3];
				for (int d = -r; d <= r; d++) {
					int[] c = channels(src[clamp(y + d * stepY, h - 1) * w + clamp(x + d * stepX, w - 1)]);
					for (int k = 0; k < 3; k++) {
						sum[k] += c[k];
					}
				}
				dst[y * w + x] = 0xff000000 | sum[0] / n << 16 | sum[1] / n << 8 | sum[2] / n;
			}
		}
		return dst;
	}

	private static int[] channels(int pixel) {
		return new int[] { pixel >> 16 & 255, pixel >> 8 & 255, pixel & 255 };
	}

	private static int clamp(int value) {
		return clamp(value, 255);
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(max, value));
	}
}
