package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (play-services-ads is not served here, and an ad
 * service is not rebuilt): it takes the request and loads nothing.
 */
public class AdView extends View {

	private boolean loading;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores the request and only sets a flag, so isLoading stays true for good; the real banner
	 * fetches an ad, and its isLoading turns false once loading ends.
	 */
	public void loadAd(AdRequest request) {
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}
}
