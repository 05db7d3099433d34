// Stand-in for Google Mobile Ads' rewarded ad (see ../MobileAds.kt).
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.MobileAds

class RewardedAd private constructor() {
    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, callback: AdLoadCallback<RewardedAd>) =
            MobileAds.load(adUnitId, callback) { RewardedAd() }
    }
}
