// Stand-in for Google Mobile Ads' interstitial ad (see ../MobileAds.kt).
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.MobileAds

class InterstitialAd private constructor() {
    companion object {
        /**
         * Unlike the real load, this takes no AdRequest.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, callback: AdLoadCallback<InterstitialAd>) =
            MobileAds.load(adUnitId, callback) { InterstitialAd() }
    }
}
