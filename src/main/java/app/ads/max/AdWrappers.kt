/*
 * Wraps MAX interstitial, rewarded and banner units as their own listeners. Each network event
 * updates the wrapper's flags and its AdConfig's revenue, then goes to the callbacks set on the
 * wrapper. A full-screen wrapper reports loads to loadCallback and shows to showCallback. When its
 * ad is hidden, it reports the close, marks itself loading and has its subclass load the next ad.
 * A banner wrapper asks MaxAdManager.showBestBanner to choose again whenever one of its ads loads.
 */
package app.ads.max

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.norvomex.sdk.ads.AdRevenueListener

/**
 * The state of one MAX full-screen ad unit, kept as the network reports its events.
 * [adInfo] carries the loaded ad's revenue.
 */
abstract class FullscreenAdWrapper(val adInfo: AdConfig) : MaxAdListener, MaxAdRevenueListener {
    var isLoading = false
    var isShowing = false
    /** Set when a rewarded ad grants its reward; interstitials leave it false. */
    var rewardGranted = false
    var revenueListener: AdRevenueListener? = null
    var loadCallback: AdLoadCallback? = null
    var showCallback: AdShowCallback? = null

    /**
     * Each subclass calls its own MAX ad's loadAd here. onAdHidden calls it after every close, so
     * a new ad starts loading without a request from the controller.
     */
    protected abstract fun loadAgain()

    override fun onAdLoaded(ad: MaxAd) {
        // Revenue is written onto the shared AdConfig, so PriceComparator and the revenue listener
        // read this loaded ad's value from the same object.
        adInfo.revenue = ad.revenue
        isLoading = false
        loadCallback?.onLoaded(adInfo)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        isLoading = false
        loadCallback?.onFailed(adInfo, error.code, error.message)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        showCallback?.onShown(adInfo)
    }

    override fun onAdHidden(ad: MaxAd) {
        isShowing = false
        showCallback?.onClosed(adInfo, rewardGranted)
        // isLoading is set before loadAgain because the answer comes back through onAdLoaded or
        // onAdLoadFailed, and both of them clear it.
        isLoading = true
        loadAgain()
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        adInfo.revenue = ad.revenue
        revenueListener?.onAdRevenuePaid(adInfo)
    }
}

class InterstitialAdWrapper(activity: Activity, config: AdConfig) : FullscreenAdWrapper(config) {
    val ad = MaxInterstitialAd(config.unitId, activity)

    init {
        // The wrapper registers itself for both ad events and paid revenue, so the base class
        // handlers receive this unit's events.
        ad.setListener(this)
        ad.setRevenueListener(this)
    }

    override fun loadAgain() = ad.loadAd()
}

class RewardedAdWrapper(activity: Activity, config: AdConfig) : FullscreenAdWrapper(config), MaxRewardedAdListener {
    val ad = MaxRewardedAd.getInstance(config.unitId, activity)

    init {
        ad.setListener(this)
        ad.setRevenueListener(this)
    }

    override fun loadAgain() = ad.loadAd()

    override fun onUserRewarded(ad: MaxAd) {
        // Setting the flag lets onAdHidden pass true to showCallback.onClosed for this ad.
        rewardGranted = true
    }
}

/**
 * One MAX banner unit. [loaded] tells that its view was asked to load, and [isActive] that an ad
 * has loaded; then MaxAdManager.showBestBanner picks the banner to show.
 */
class BannerAdWrapper(activity: Activity, val config: AdConfig, private val manager: MaxAdManager, frequency: AdFrequencyConfig) :
    MaxAdListener, MaxAdRevenueListener {
    val adView = MaxAdView(config.unitId, activity)
    val adInfo = config
    var callback: AdRevenueListener? = null
    var loaded = false
    var isActive = false

    init {
        adView.setListener(this)
        adView.setRevenueListener(this)
    }

    fun load() {
        loaded = true
        adView.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        adInfo.revenue = ad.revenue
        // isActive makes this banner a candidate. showBestBanner is called on every load, so the
        // choice follows the latest revenues.
        isActive = true
        manager.showBestBanner()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.e("haha", "banner $adUnitId failed: ${error.code} ${error.message}")
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        adInfo.revenue = ad.revenue
        callback?.onAdRevenuePaid(adInfo)
    }
}
