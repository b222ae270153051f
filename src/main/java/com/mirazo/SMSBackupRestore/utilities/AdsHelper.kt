/*
 * Initializes the Mobile Ads SDK only when the user has not opted out of ads. initialize checks a
 * boolean preference through PreferenceHelper and calls MobileAds.initialize only when that
 * preference is false.
 */
package com.mirazo.SMSBackupRestore.utilities

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.ViewGroup

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity

class AdsHelper {
    private var mAdView: AdView? = null
    fun initialize(context: Context) {
        if (adsAllowed(context))
        {
            MobileAds.initialize(context)
        }
    }

    fun showAds(activity: CustomActionBarActivity, adsLayout: ViewGroup?) {
    }

    /**
     * Ads are allowed whenever the stored flag is false. What getBooleanPreference returns for a
     * key that was never saved decides the default.
     */
    private fun adsAllowed(context: Context): Boolean {
        return !PreferenceHelper.getBooleanPreference(context, "Do not show Ads")
    }

    private fun getAdSize(activity: Activity): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = activity.windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()

        // Get the adaptive ad size for that width.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
