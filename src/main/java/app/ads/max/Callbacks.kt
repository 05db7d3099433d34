package app.ads.max

import com.norvomex.sdk.base.storage.LocalStorage
import com.norvomex.sdk.ads.AdManager

/**
 * The app's callback, told before any network starts.
 */
interface InitCallback {
    fun onInit()
}

/**
 * The app's listener for interstitial and rewarded ads.
 */
interface AdListener {
    fun onAdShown(config: AdConfig)

    fun onAdShowFailed(config: AdConfig, code: Int, message: String)

    /** [rewarded] tells whether the reward was granted; it is false for interstitials. */
    fun onAdClosed(config: AdConfig, rewarded: Boolean)
}

/**
 * MAX's init completion: the manager is ready, loads begin, and a banner request made before is
 * carried out.
 */
class MaxInitCallback(private val manager: AdManager, callback: InitCallback) {
    fun onInitialized(countryCode: String) {
        manager.ready = true
        LocalStorage.getInstance().encodeString("max_country_code", countryCode)
        manager.loadInterstitialAds()
        manager.loadRewardedAds()
        if (manager.pendingBanner) {
            manager.pendingBanner = false
            manager.refreshBanners()
        }
    }
}

/**
 * Counts a unit's failed loads and sends the unit back through the controller's load, where its
 * block and backoff rules apply. A finished load resets the count.
 */
open class AdLoadCallback(
    private val controller: AdShowController,
    private val reload: (AdConfig) -> Unit
) {
    fun onLoaded(config: AdConfig) {
        controller.adStates[config.unitId] = AdFrequencyState(controller.getAdState(config).config)
    }

    fun onFailed(config: AdConfig, code: Int, message: String) {
        val state = controller.getAdState(config)
        state.retryCount++
        state.lastFailTime = System.currentTimeMillis()
        reload(config)
    }
}

class InterstitialLoadCallback(controller: AdShowController) :
    AdLoadCallback(controller, controller::loadInterstitial)

class RewardedLoadCallback(controller: AdShowController) :
    AdLoadCallback(controller, controller::loadRewarded)

/**
 * Forwards a show's events to the app's listener.
 */
open class AdShowCallback(private val listener: AdListener) {
    fun onShown(config: AdConfig) = listener.onAdShown(config)

    fun onFailed(config: AdConfig, code: Int, message: String) = listener.onAdShowFailed(config, code, message)

    fun onClosed(config: AdConfig, rewarded: Boolean) = listener.onAdClosed(config, rewarded)
}

class InterstitialShowCallback(controller: AdShowController) : AdShowCallback(controller.interstitialListener)

class RewardedShowCallback(controller: AdShowController) : AdShowCallback(controller.rewardedListener)

/**
 * Puts the highest revenue first.
 */
open class PriceComparator : Comparator<FullscreenAdWrapper> {
    override fun compare(a: FullscreenAdWrapper, b: FullscreenAdWrapper) = b.adInfo.revenue.compareTo(a.adInfo.revenue)
}

class InterstitialPriceComparator : PriceComparator()

class RewardedPriceComparator : PriceComparator()
