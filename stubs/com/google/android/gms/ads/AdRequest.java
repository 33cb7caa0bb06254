package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (play-services-ads is not served here): an empty request.
 */
public class AdRequest {

	public static class Builder {

		/**
		 * Builds an empty request and takes no settings, while the real Builder also accepts
		 * options such as keywords.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
