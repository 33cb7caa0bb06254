/*
 * Lets the user pick a picture and opens the editor on it. A tap on the single button sends an
 * ACTION_GET_CONTENT request for any image type. The answer comes back through onActivityResult,
 * which decodes the chosen stream and stores the bitmap in the static originalImage before it
 * starts FilterFrameActivity.
 */
package com.pelnefen.nguyen.hdrimages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.InputStream;

/**
 * The start screen: one button asks the system for a picture, which is decoded into originalImage
 * for FilterFrameActivity to edit.
 */
public class MainActivity extends Activity {

	/**
	 * Static, so it outlives this activity and any code can read it; this class sets it only after
	 * a decode gives a bitmap.
	 */
	public static Bitmap originalImage;
	static final int REQUEST_PICK_IMAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button btnSelect = new Button(this);
		btnSelect.setText(R.string.select_img);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, REQUEST_PICK_IMAGE);
			}
		});
		// The button is the whole content view, with no layout file.
		setContentView(btnSelect);
	}

	/**
	 * Opens the editor on the picked picture. A pick that decodes to no picture shows the
	 * select_img toast instead, and a cancel does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK) {
			return;
		}
		Bitmap picked = null;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// decodeStream gives null for data that is not a picture, and a throw while opening
			// also leaves picked null, so both cases end in the toast.
			picked = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.d("HDRImage", "Picture not read: " + e.getMessage());
		}
		if (picked == null) {
			Toast.makeText(getApplicationContext(), R.string.select_img, Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored before startActivity, so the editor finds it when it starts.
		originalImage = picked;
		startActivity(new Intent(this, FilterFrameActivity.class));
	}
}
