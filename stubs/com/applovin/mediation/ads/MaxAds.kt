// Stand-in for the AppLovin MAX SDK's ads (com.applovin.mediation.ads). Ads come from
// MaxAdInventory, which a run fills: a unit in it loads with its revenue, any other fails with no
// fill. Every event is posted to the main looper.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxRewardedAdListener

object MaxAdInventory {
    /** Ad unit id to the revenue of the ad it fills with. */
    val revenues = mutableMapOf<String, Double>()

    internal fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }

    internal fun load(adUnitId: String, listener: MaxAdListener?, onLoaded: (MaxAd) -> Unit) = post {
        val revenue = revenues[adUnitId]
        if (revenue == null) {
            listener?.onAdLoadFailed(adUnitId, MaxError(204, "No fill"))
        } else {
            val ad = MaxAd(adUnitId, revenue)
            onLoaded(ad)
            listener?.onAdLoaded(ad)
        }
    }
}

open class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    protected var adListener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null

    val isReady: Boolean get() = loadedAd != null

    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun loadAd() = MaxAdInventory.load(adUnitId, adListener) { loadedAd = it }

    /** Displays the ad, pays its revenue, rewards (rewarded ads) and hides it. */
    fun showAd(activity: Activity) {
        val ad = loadedAd ?: return
        loadedAd = null
        MaxAdInventory.post { adListener?.onAdDisplayed(ad) }
        MaxAdInventory.post { revenueListener?.onAdRevenuePaid(ad) }
        reward(ad)
        MaxAdInventory.post { adListener?.onAdHidden(ad) }
    }

    protected open fun reward(ad: MaxAd) {}
}

class MaxRewardedAd private constructor(adUnitId: String, activity: Activity) : MaxInterstitialAd(adUnitId, activity) {
    override fun reward(ad: MaxAd) = MaxAdInventory.post { (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad) }

    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId, activity)
    }
}

/** A banner: a real view that loads like the other ads and pays its revenue once loaded. */
class MaxAdView(private val adUnitId: String, context: Context) : View(context) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    var isAutoRefreshing = false
        private set

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun loadAd() = MaxAdInventory.load(adUnitId, listener) { ad -> MaxAdInventory.post { revenueListener?.onAdRevenuePaid(ad) } }

    fun startAutoRefresh() {
        isAutoRefreshing = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshing = false
    }
}
