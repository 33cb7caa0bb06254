/*
 * Holds one strip item. The effect and name ids are fixed when it is built, while the preview
 * starts null and is filled in later through setPreview, so readers must allow for a missing
 * preview.
 */
package com.pelnefen.nguyen.hdrimages.adapter;

import android.graphics.Bitmap;

/**
 * One item of the effect strip: the effect id that FilterFrameActivity dispatches on, the string
 * id of its name and its preview.
 */
public class EffectContainer {

	private int effectId;
	private int nameId;
	private Bitmap preview;

	public EffectContainer(int effectId, int nameId) {
		this.effectId = effectId;
		this.nameId = nameId;
	}

	public int getEffectId() {
		return effectId;
	}

	public int getNameId() {
		return nameId;
	}

	public Bitmap getPreview() {
		return preview;
	}

	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}
}
