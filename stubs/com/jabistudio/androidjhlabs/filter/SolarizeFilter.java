package com.jabistudio.androidjhlabs.filter;

/**
 * Stand-in for the JH Labs port's SolarizeFilter (see TransferFilter): the upper half of each
 * channel's range is inverted.
 */
public class SolarizeFilter extends TransferFilter {

	@Override
	protected int transfer(int value) {
		return value > 127 ? 255 - value : value;
	}
}
