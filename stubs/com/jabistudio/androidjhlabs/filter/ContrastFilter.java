package com.jabistudio.androidjhlabs.filter;

/**
 * Stand-in for the JH Labs port's ContrastFilter (see TransferFilter): brightness scales each
 * channel, then contrast stretches it about mid-grey. Both are multipliers, 1 leaves the pixels.
 */
public class ContrastFilter extends TransferFilter {

	private float brightness = 1;
	private float contrast = 1;

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
	}

	@Override
	protected int transfer(int value) {
		int v = Math.round((value * brightness - 127.5f) * contrast + 127.5f);
		return Math.max(0, Math.min(255, v));
	}
}
