// Stand-in for the AppLovin MAX SDK's mediation types (com.applovin.mediation): only the members
// the library calls. See AppLovinSdk.kt.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

/**
 * The size has a fixed height per format here (50 for banners, 0 otherwise), whereas the real SDK
 * computes an adaptive banner height from the screen width.
 */
enum class MaxAdFormat(val label: String, private val heightDp: Int) {
    BANNER("BANNER", 50),
    INTERSTITIAL("INTER", 0),
    REWARDED("REWARDED", 0);

    fun getAdaptiveSize(context: Context) = AppLovinSdkUtils.Size(heightDp)
}

class MaxSegment(val key: Int, val values: List<Int>)

class MaxSegmentCollection private constructor(val segments: List<MaxSegment>) {
    class Builder internal constructor() {
        private val added = mutableListOf<MaxSegment>()

        fun addSegment(segment: MaxSegment) = apply { added.add(segment) }

        fun build() = MaxSegmentCollection(added.toList())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class MaxAd(val adUnitId: String, val revenue: Double)

class MaxError(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayed(ad: MaxAd) {}

    fun onAdHidden(ad: MaxAd) {}
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
