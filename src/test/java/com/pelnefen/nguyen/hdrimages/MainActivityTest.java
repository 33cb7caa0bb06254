/*
 * Drives MainActivity's pick flow under Robolectric. A test writes a file to the cache, taps the
 * button, answers the picker with that file's URI, and checks what follows: either the editor
 * started on the decoded picture, or a toast and no editor.
 */
package com.pelnefen.nguyen.hdrimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * JUnit builds a new instance for each test, so each test starts with a fresh activity.
	 */
	private MainActivity main = Robolectric.setupActivity(MainActivity.class);

	@Test
	public void pickedPictureOpensTheEditorOnIt() throws Exception {
		File photo = new File(main.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A 30x20 picture, so the size seen in the editor proves that the picked file reached it.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		pickAndAnswer(photo);

		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(FilterFrameActivity.class.getName(), editor.getComponent().getClassName());
		// Starts the editor with the very intent MainActivity sent; the picture reaches it through
		// MainActivity.originalImage.
		FilterFrameActivity frame = Robolectric.buildActivity(FilterFrameActivity.class, editor).setup().get();
		ImageView shown = frame.findViewById(R.id.imgTest);
		Bitmap picture = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(30, picture.getWidth());
		assertEquals(20, picture.getHeight());
	}

	@Test
	public void pickThatIsNoPictureShowsToastAndNoEditor() throws Exception {
		File text = new File(main.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(text);
		// Text bytes decode to no bitmap, which takes the toast path.
		out.write("not a picture".getBytes());
		out.close();
		pickAndAnswer(text);

		assertEquals(main.getString(R.string.select_img), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// Taps the start button, checks that it asks for an image and answers with the file.
	private void pickAndAnswer(File picked) {
		// The button is the only child of the content frame, as MainActivity sets it.
		Button select = (Button) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.select_img), select.getText().toString());
		select.performClick();
		// The pick request is read first, which leaves the editor's intent, if any, for the test
		// to read next.
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Delivers RESULT_OK with the file URI to onActivityResult, matched to the pick request.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}
}
