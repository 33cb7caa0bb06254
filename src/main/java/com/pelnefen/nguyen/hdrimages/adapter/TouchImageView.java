/*
 * Keeps one Matrix as the picture's whole placement. fitImage rebuilds it when a bitmap arrives or
 * the view resizes, the scale detector multiplies zoom into it, and single-finger moves add
 * translation. Every touch event goes first to the detector, then may pan, then records the
 * reference point for the next move, so the order of steps in onTouchEvent matters.
 */
package com.pelnefen.nguyen.hdrimages.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the picture whole, fitted to the view. Two fingers zoom it about their focus and one
 * finger moves it.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the MATRIX scale type, setImageMatrix has no effect on drawing.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each callback gives the factor since the last one, so factors multiply: 1.1 then
				// 1.1 makes 1.21, about the fingers' focus.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Centres the whole picture in the view, dropping any zoom.
	private void fitImage() {
		Drawable image = getDrawable();
		// Before layout the width is 0; onSizeChanged calls this again once the view has a size.
		if (image == null || getWidth() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 40x30 picture in a 400x600 view scales by min(10, 20) =
		// 10 to 400x300 and moves down (600 - 300) / 2 = 150.
		matrix.setRectToRect(new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Only a lone finger outside a scale gesture pans, so zooming does not also shift the
		// picture.
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// When the first finger lifts, the drag goes on from the one that stays.
		int stays = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		// Recorded on every event, ACTION_DOWN included, so the first move pans by its distance
		// from the press.
		lastX = event.getX(stays);
		lastY = event.getY(stays);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
