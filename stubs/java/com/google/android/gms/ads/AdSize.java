/*
 * Plain stand-in, written for this project, for the AdSize class of the ads library, which is not
 * available to this build. Only what utilities/AdsHelper calls is here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	private AdSize() {
	}

	/**
	 * No banner is ever shown in this build, so every width gets the same empty size.
	 */
	public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize();
	}
}
