/*
 * Drives FilterFrameActivity end to end under Robolectric through its own views. Setup puts a
 * 40x30 gradient into MainActivity.originalImage and starts the editor. Each test then clicks
 * panel buttons, strip items or sliders, lets the background pass finish with await, and compares
 * what imgTest shows against that original by pixels, mean or spread. Effects are reached by
 * effect id through the strip's items rather than by position, and touch builds real multi-finger
 * MotionEvents, so the gesture code in TouchImageView and the strip runs as it would on a device.
 */
package com.pelnefen.nguyen.hdrimages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelnefen.nguyen.hdrimages.adapter.EffectContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Native graphics mode makes Bitmap pixels real, which every pixel comparison below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterFrameActivityTest {

	private Bitmap original;
	private FilterFrameActivity activity;

	@Before
	public void openEditor() {
		// A gradient, so that every effect has detail and colour to work on.
		int[] pixels = new int[40 * 30];
		for (int i = 0; i < pixels.length; i++) {
			// Red grows with the column and green with the row, while blue stays fixed: pixel 41
			// is column 1, row 1, so rgb(6, 8, 128). Values stay in range, since 39 * 6 = 234 and
			// 29 * 8 = 232.
			pixels[i] = Color.rgb(i % 40 * 6, i / 40 * 8, 128);
		}
		original = Bitmap.createBitmap(pixels, 40, 30, Bitmap.Config.ARGB_8888);
		// Set before the editor starts, so it opens on this gradient; setupActivity takes it
		// through creation and layout, so its views have sizes.
		MainActivity.originalImage = original;
		activity = Robolectric.setupActivity(FilterFrameActivity.class);
	}

	@Test
	public void editorShowsThePictureTheAdAndFourteenEffects() {
		// Pixel-for-pixel equality, so the editor shows the picture unchanged before any effect.
		assertArrayEquals(pixels(original), pixels(shown()));
		for (int id : new int[] { R.id.imgTest, R.id.btnHdrFilters, R.id.btnSomeAdjustments, R.id.btnSavaA, R.id.btnShareA }) {
			assertTrue(activity.findViewById(id).isShown() && activity.findViewById(id).getHeight() > 0);
		}
		// With the AdView stub, this only proves that loadAd was called.
		assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
		HorizontialListView strip = activity.findViewById(R.id.listViewFilters);
		assertEquals(14, strip.getCount());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 14; i++) {
			// Asks the adapter directly, with no convertView, so every item is inflated fresh,
			// including ones the strip has not laid out.
			View item = strip.getAdapter().getView(i, null, strip);
			Bitmap preview = bitmap(item.findViewById(R.id.effectPreview));
			// Previews are 220 square, whatever the shape of the 40x30 source.
			assertEquals(220, preview.getWidth());
			assertEquals(220, preview.getHeight());
			names.add(((TextView) item.findViewById(R.id.effectName)).getText().toString());
		}
		assertEquals(activity.getString(R.string.nofilter), names.get(0));
		// A set of the 14 names has 14 members only if no two effects share a name.
		assertEquals(14, new HashSet<String>(names).size());
	}

	@Test
	public void eachPanelButtonShowsItsPanelAndHidesTheOther() {
		View strip = activity.findViewById(R.id.listViewFilters);
		View controls = activity.findViewById(R.id.extraControls);
		activity.findViewById(R.id.btnHdrFilters).performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertNotNull(strip.getAnimation());
		activity.findViewById(R.id.btnSomeAdjustments).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// INVISIBLE rather than GONE, so the strip keeps its space in the layout while the
		// controls show.
		assertEquals(View.INVISIBLE, strip.getVisibility());
		activity.findViewById(R.id.btnSomeAdjustments).performClick();
		assertEquals(View.INVISIBLE, controls.getVisibility());
	}

	@Test
	public void effectRunsInTheBackgroundAndPutsSlidersBackToNeutral() throws Exception {
		SeekBar bright = activity.findViewById(R.id.seekBright);
		// Moved off its neutral 30, so the check after the effect shows the reset.
		bright.setProgress(45);
		applyEffect(6);
		assertEquals(30, bright.getProgress());
		for (int pixel : pixels(shown())) {
			// Effect 6 gives a grey picture: every pixel has equal red, green and blue.
			assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
		}
		assertFalse(Arrays.equals(pixels(original), pixels(shown())));
		// Effect 9 starts on top of effect 6's result, and the picture on screen must survive
		// while its worker runs.
		assertShownPictureOutlivesTheWorker(() -> clickEffect(9));
		// clickEffect only stops at an id the strip holds, so 100 is one of its items. With ids 1
		// to 13 from the next test, that makes all 14 items, and this one brings back the original
		// pixels.
		applyEffect(100);
		assertArrayEquals(pixels(original), pixels(shown()));
	}

	@Test
	public void everyEffectIdGivesAChangedPictureOfTheSameSize() throws Exception {
		for (int effectId = 1; effectId <= 13; effectId++) {
			// Each pass is awaited before the next id is clicked, so the thirteen passes run one
			// after another.
			applyEffect(effectId);
			assertEquals(original.getWidth(), shown().getWidth());
			assertEquals(original.getHeight(), shown().getHeight());
			assertFalse("effect " + effectId, Arrays.equals(pixels(original), pixels(shown())));
		}
	}

	@Test
	public void brightnessAndContrastRecomputeOnRelease() throws Exception {
		// 40 is above the neutral 30, so the mean channel value rises.
		release(R.id.seekBright, 40);
		assertTrue(mean(shown()) > mean(original));
		// 10 is below 30, so max minus min shrinks from the gradient's 234.
		release(R.id.seekContrast, 10);
		assertTrue(spread(shown()) < spread(original));
		// releaseOnly skips await, so the helper can catch the worker before its result is shown.
		assertShownPictureOutlivesTheWorker(() -> releaseOnly(R.id.seekBright, 45));
	}

	@Test
	public void colourSliderPosterizesToItsLevelsAndTwentyMeansNone() throws Exception {
		release(R.id.seekColors, 3);
		Set<Integer> levels = new HashSet<Integer>();
		for (int pixel : pixels(shown())) {
			levels.addAll(Arrays.asList(Color.red(pixel), Color.green(pixel), Color.blue(pixel)));
		}
		// With three levels, red, green and blue together take at most three values across all
		// pixels.
		assertTrue(levels.size() <= 3);
		// 20 is the slider's no-posterize value: the original comes back exactly.
		release(R.id.seekColors, 20);
		assertArrayEquals(pixels(original), pixels(shown()));
		release(R.id.seekBright, 40);
		// Releasing the colour slider recomputes with the brightness of 40 still applied, so the
		// picture stays brighter than the original.
		release(R.id.seekColors, 20);
		assertTrue(mean(shown()) > mean(original));
	}

	@Test
	public void resetShowsTheOriginalOrTheEffectWithNeutralSliders() throws Exception {
		release(R.id.seekBright, 45);
		// With no effect applied, reset gives back the original exactly.
		activity.findViewById(R.id.btnResetVals).performClick();
		assertArrayEquals(pixels(original), pixels(shown()));
		applyEffect(6);
		int[] effect = pixels(shown());
		release(R.id.seekContrast, 45);
		release(R.id.seekColors, 4);
		// After an effect, reset drops the slider changes but keeps the effect's pixels, and the
		// sliders go back to 30, 30 and 20.
		activity.findViewById(R.id.btnResetVals).performClick();
		assertArrayEquals(effect, pixels(shown()));
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekBright)).getProgress());
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekContrast)).getProgress());
		assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekColors)).getProgress());
	}

	@Test
	public void saveWritesTheShownPictureOnlyAfterAnEffect() throws Exception {
		// The HDRImage folder under the public Pictures folder must not exist until a real save.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HDRImage");
		// A save before any effect only toasts modify_first and writes nothing.
		activity.findViewById(R.id.btnSavaA).performClick();
		assertEquals(activity.getString(R.string.modify_first), ShadowToast.getTextOfLatestToast());
		assertFalse(folder.exists());

		applyEffect(6);
		// Brightness is changed after the effect, so the saved file must match what is shown, not
		// the bare effect.
		release(R.id.seekBright, 40);
		activity.findViewById(R.id.btnSavaA).performClick();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// Exactly one file after one save, named IMG_, eight digits, an underscore, six digits and
		// .jpg.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// Compared by mean with a tolerance of 3, because JPEG is lossy.
		assertEquals(mean(shown()), mean(BitmapFactory.decodeFile(saved[0].getPath())), 3);
		assertEquals(activity.getString(R.string.img_saved), ShadowToast.getTextOfLatestToast());
		// The first broadcast asks the media scanner to scan the new file, by its file URI.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void shareOffersTheSavedFileOnlyAfterAnEffect() throws Exception {
		activity.findViewById(R.id.btnShareA).performClick();
		assertEquals(activity.getString(R.string.modify_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		applyEffect(9);
		activity.findViewById(R.id.btnShareA).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream is a path that decodes, so sharing saves the picture first and sends
		// that file.
		assertNotNull(BitmapFactory.decodeFile(stream.getPath()));

		// A save that fails shares nothing, rather than the earlier file.
		File folder = new File(stream.getPath()).getParentFile();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		// Replacing the folder with a plain file of the same name makes the next save fail.
		assertTrue(folder.delete() && folder.createNewFile());
		activity.findViewById(R.id.btnShareA).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void twoFingersZoomThePictureAndOneMovesIt() {
		ImageView image = activity.findViewById(R.id.imgTest);
		float[] fitted = matrix(image);
		touch(image, MotionEvent.ACTION_DOWN, 60, 100);
		// Second finger down: ACTION_POINTER_DOWN with pointer index 1 shifted into the action's
		// index bits.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 100, 260, 250);
		for (int step = 1; step <= 5; step++) {
			// Each step moves the fingers 10 px further apart on both axes. They start 250 px
			// apart (200 by 150) and end about 390 px apart (300 by 250) after five steps, a full
			// factor near 1.56, so asking for 1.2 leaves room.
			touch(image, MotionEvent.ACTION_MOVE, 60 - 10 * step, 100 - 10 * step, 260 + 10 * step, 250 + 10 * step);
		}
		// The second finger lifts, so the next reference point comes from the first.
		touch(image, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 50, 310, 300);
		touch(image, MotionEvent.ACTION_UP, 10, 50);
		float[] zoomed = matrix(image);
		assertTrue(zoomed[Matrix.MSCALE_X] > 1.2f * fitted[Matrix.MSCALE_X]);

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 150, 130);
		touch(image, MotionEvent.ACTION_UP, 150, 130);
		// ACTION_DOWN sets the last point, so the one move pans by exactly (150 - 100, 130 - 100)
		// = (50, 30).
		assertEquals(zoomed[Matrix.MTRANS_X] + 50, matrix(image)[Matrix.MTRANS_X], 0.01);
		assertEquals(zoomed[Matrix.MTRANS_Y] + 30, matrix(image)[Matrix.MTRANS_Y], 0.01);
	}

	@Test
	public void stripScrollsSidewaysAndATapRunsTheItemsEffect() throws Exception {
		activity.findViewById(R.id.btnHdrFilters).performClick();
		HorizontialListView strip = activity.findViewById(R.id.listViewFilters);
		int[] at = new int[2];
		strip.getLocationInWindow(at);
		// 100 px below the strip's top in window coordinates, inside its items; events go to the
		// root view, so they pass through normal dispatch.
		float y = at[1] + 100;
		touch(strip.getRootView(), MotionEvent.ACTION_DOWN, 300, y);
		// A 280 px leftward drag in 20 px moves, enough to glide the selection past item 0.
		for (int x = 280; x >= 20; x -= 20) {
			touch(strip.getRootView(), MotionEvent.ACTION_MOVE, x, y);
		}
		touch(strip.getRootView(), MotionEvent.ACTION_UP, 20, y);
		// await also runs the strip's settling frames, not only an effect.
		await();
		assertTrue(strip.getSelectedItemPosition() > 0);

		View item = strip.getSelectedView();
		item.getLocationInWindow(at);
		// A tap 50 px inside the selected item, which lies past the first, no-filter item; the
		// test expects its effect to change the pixels.
		touch(strip.getRootView(), MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50);
		touch(strip.getRootView(), MotionEvent.ACTION_UP, at[0] + 50, at[1] + 50);
		await();
		assertFalse(Arrays.equals(pixels(original), pixels(shown())));
	}

	// Clicks the strip item of the given effect id, as a tap does, and waits for the result.
	private void applyEffect(int effectId) throws InterruptedException {
		clickEffect(effectId);
		// The spinner shows straight after the click, before await, so the work is still under way
		// when the click returns.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.suckerTexto).getVisibility());
		await();
	}

	private void clickEffect(int effectId) {
		HorizontialListView strip = activity.findViewById(R.id.listViewFilters);
		int position = 0;
		// A linear search by effect id; an id the strip does not hold runs past the end and throws
		// from the adapter's list.
		while (((EffectContainer) strip.getItemAtPosition(position)).getEffectId() != effectId) {
			position++;
		}
		// Calls the item click listener directly, with no view and the position as id, skipping
		// touch handling.
		strip.performItemClick(null, position, position);
	}

	// Sets a slider and releases it through its own listener, then waits for the result.
	private void release(int seekBarId, int progress) throws InterruptedException {
		releaseOnly(seekBarId, progress);
		await();
	}

	private void releaseOnly(int seekBarId, int progress) {
		SeekBar seekBar = activity.findViewById(seekBarId);
		seekBar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, which is where a release takes
		// effect, so the listener is called by hand.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	// Starts a new pass and lets its worker finish: the picture on screen must stay usable until the
	// worker's result replaces it. Then waits for that result.
	private void assertShownPictureOutlivesTheWorker(Runnable start) throws InterruptedException {
		Bitmap before = shown();
		// Threads alive before the click; any thread missing from this set afterwards is taken to
		// be the worker.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		start.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread)) {
				// Waits up to 5 s for each new thread, while the main looper has not run, so
				// nothing on screen has been replaced yet.
				thread.join(5000);
			}
		}
		// The bitmap that was on screen must not have been recycled by the worker.
		assertFalse(before.isRecycled());
		await();
	}

	// Runs the main looper a frame at a time until the background work behind the spinner has shown
	// its result and the strip has come to rest: gliding to an item, the strip posts itself each
	// frame, so idle() at a standing clock would not return.
	private void await() throws InterruptedException {
		View spinner = activity.findViewById(R.id.suckerTexto);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 5000 rounds, going on while the spinner shows or tasks are queued.
		for (int i = 0; i < 5000 && (spinner.getVisibility() == View.VISIBLE || !looper.isIdle()); i++) {
			if (looper.isIdle()) {
				// Nothing is queued yet, because the background work has not handed back its
				// result, so it gets 5 ms; 5000 such rounds bound the wait near 25 s.
				Thread.sleep(5);
			} else {
				// One 16 ms frame per task, so animations and delayed posts come due.
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
				looper.runOneTask();
			}
		}
		// Fails if the rounds ran out with work still pending.
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertTrue(looper.isIdle());
	}

	private void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, one per finger, and finger i gets pointer id i.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Pressure 1, precision 1 and a touchscreen source; dispatching through the view reaches
		// the same listeners and onTouchEvent as a real touch.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, ids, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private Bitmap shown() {
		return bitmap(activity.findViewById(R.id.imgTest));
	}

	private static Bitmap bitmap(ImageView view) {
		// Throws ClassCastException if the drawable is not a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static float[] matrix(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// ARGB values row by row, with the stride equal to the width.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static double mean(Bitmap bitmap) {
		double sum = 0;
		for (int pixel : pixels(bitmap)) {
			sum += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
		}
		// The average of all red, green and blue values, from 0 to 255.
		return sum / bitmap.getWidth() / bitmap.getHeight() / 3;
	}

	/**
	 * The largest minus the smallest channel value over the whole picture; for the setup gradient
	 * that is 234 - 0 = 234, from red in the last and first columns.
	 */
	private static int spread(Bitmap bitmap) {
		int min = 255;
		int max = 0;
		for (int pixel : pixels(bitmap)) {
			for (int value : new int[] { Color.red(pixel), Color.green(pixel), Color.blue(pixel) }) {
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		return max - min;
	}
}
