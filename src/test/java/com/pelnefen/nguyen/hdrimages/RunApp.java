/*
 * Needs the image system property: without it, System.getProperty gives null, new File throws
 * NullPointerException, and the run stops there.
 */
package com.pelnefen.nguyen.hdrimages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the Android host here: taps MainActivity's button, answers the
 * picker with the picture named by -Dimage, opens the editor it asks for and draws the editor's
 * window into target/editor.png. The README gives the command; a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// getNextStartedActivity returns the picker request first, so it must be read before the
		// editor's intent.
		Intent pick = shadowOf(main).getNextStartedActivity();
		// An absolute path, so the file URI holds the full path whatever the working folder is.
		Uri picked = Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Intent editor = shadowOf(main).getNextStartedActivity();
		// The editor gets the same intent MainActivity started, and setup takes it through layout,
		// so the window has a size.
		View window = Robolectric.buildActivity(FilterFrameActivity.class, editor).setup().get()
				.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the whole view tree, decor included, into the bitmap.
		window.draw(new Canvas(screen));
		// Relative to the working folder; FileOutputStream throws if target does not exist.
		File png = new File("target/editor.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 is ignored.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The editor's window: " + png);
	}
}
