/*
 * Adds nothing to Gallery except the constructor that layout inflation calls with XML attributes,
 * so scrolling, selection and tap handling are all Gallery's own.
 */
package com.pelnefen.nguyen.hdrimages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The effect strip: its items stand in one row that scrolls sideways by touch, and a tap on an
 * item calls the OnItemClickListener with that item's position.
 */
public class HorizontialListView extends Gallery {

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
