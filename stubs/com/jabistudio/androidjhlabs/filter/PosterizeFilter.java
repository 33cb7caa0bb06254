package com.jabistudio.androidjhlabs.filter;

/**
 * Stand-in for the JH Labs port's PosterizeFilter (see TransferFilter): each channel falls into one
 * of numLevels equal bands and takes that band's level, the levels spread evenly from 0 to 255.
 */
public class PosterizeFilter extends TransferFilter {

	private int numLevels = 6;

	public void setNumLevels(int numLevels) {
		this.numLevels = numLevels;
	}

	@Override
	protected int transfer(int value) {
		return value * numLevels / 256 * 255 / (numLevels - 1);
	}
}
