/*
 * Plain stand-in, written for this project, for the MobileAds class of the ads library, which is
 * not available to this build. Only what utilities/AdsHelper calls is here; nothing is started.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

	private MobileAds() {
	}

	/**
	 * Does nothing: this build has no ads library to start.
	 */
	public static void initialize(Context context) {
	}
}
