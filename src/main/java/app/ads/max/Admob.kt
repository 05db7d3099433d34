/*
 * Starts Google Mobile Ads and loads AdMob interstitial and rewarded units into one wrapper per
 * unit. AdmobLoader keeps the activity. When MobileAds reports completion, it stores the revenue
 * listener and calls AdmobLoadCallback, which marks the AdManager ready and starts its loads.
 * AdmobAdManager loads a unit only if adStates already holds a wrapper for it and the loader has
 * an activity. It keeps at most one pending load or loaded ad per unit.
 */
package app.ads.max

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.norvomex.sdk.ads.AdManager
import com.norvomex.sdk.ads.AdRevenueListener

/**
 * Starts Google Mobile Ads. [callback] is the revenue listener, set once it is initialised.
 */
class AdmobLoader {
    var initialized = false
        private set
    var callback: AdRevenueListener? = null
        private set
    var activity: Activity? = null
        private set

    fun initialize(activity: Activity, revenueListener: AdRevenueListener, loadCallback: AdmobLoadCallback) {
        // The activity is stored before initialisation, so load can use it. Until it is set, load
        // returns without making a request.
        this.activity = activity
        MobileAds.initialize(activity) {
            // initialized and callback are set only inside the completion listener, so they stay
            // false and null until MobileAds finishes.
            initialized = true
            callback = revenueListener
            loadCallback.onInitialized()
        }
    }
}

/**
 * AdMob's init completion: the manager is ready and loads begin, as for MAX.
 */
class AdmobLoadCallback(private val manager: AdManager, callback: InitCallback) {
    fun onInitialized() {
        manager.ready = true
        manager.loadInterstitialAds()
        manager.loadRewardedAds()
    }
}

/**
 * One AdMob unit: its entry and its loaded ad.
 */
class AdmobTestWrapper(val entry: AdFrequencyConfig) {
    var ad: Any? = null
    var isLoading = false
}

class AdmobAdManager(val loader: AdmobLoader, interListener: AdListener, rewardListener: AdListener) {
    val delayedAds = mutableMapOf<String, AdFrequencyConfig>()
    val adStates = mutableMapOf<String, AdmobTestWrapper>()

    fun loadInterstitial(config: AdConfig) = load<InterstitialAd>(config) { activity, callback ->
        InterstitialAd.load(activity, config.unitId, callback)
    }

    fun loadRewarded(config: AdConfig) = load<RewardedAd>(config) { activity, callback ->
        RewardedAd.load(activity, config.unitId, callback)
    }

    private fun <T> load(config: AdConfig, request: (Activity, AdLoadCallback<T>) -> Unit) {
        // A unit is loaded only when adStates already holds a wrapper under its unitId; otherwise
        // the call does nothing.
        val wrapper = adStates[config.unitId] ?: return
        val activity = loader.activity ?: return
        // This guard keeps one request per unit. A second call returns here while the first is
        // pending, or after it has stored an ad.
        if (wrapper.isLoading || wrapper.ad != null) return
        wrapper.isLoading = true
        request(activity, object : AdLoadCallback<T>() {
            override fun onAdLoaded(ad: T) {
                wrapper.ad = ad
                wrapper.isLoading = false
            }

            override fun onAdFailedToLoad(error: AdError) {
                // Only isLoading is cleared on failure. The next load call for this unit will
                // request again, since nothing here retries.
                wrapper.isLoading = false
                Log.e("haha", "admob ${config.type} ${config.label} failed: ${error.code} ${error.message}")
            }
        })
    }
}
