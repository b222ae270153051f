/*
 * Listens for ad events and acts only on load failures, which it logs as warnings. The loaded,
 * opened and closed callbacks do nothing.
 */
package com.mirazo.SMSBackupRestore.utilities

import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity

internal class AdsHelperAdListener(
        private val activity: CustomActionBarActivity,
        private val adsLayout: ViewGroup,
        private val helper: AdsHelper) : AdListener() {
    override fun onAdLoaded() {}
    /**
     * The whole LoadAdError is put into the message through string interpolation, so the log shows
     * its text form rather than only a numeric code.
     */
    override fun onAdFailedToLoad(errorCode: LoadAdError) {
        LogHelper.logWarn("onAdFailedToLoad with error code $errorCode")
    }

    override fun onAdClosed() {}
    override fun onAdOpened() {}
}
