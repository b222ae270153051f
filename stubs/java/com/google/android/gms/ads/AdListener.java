/*
 * Plain stand-in, written for this project, for the AdListener class of the ads library, which is
 * not available to this build. Only the callbacks utilities/AdsHelperAdListener overrides are here;
 * nothing calls them in this build.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
