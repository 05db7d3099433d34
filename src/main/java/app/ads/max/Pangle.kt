/*
 * Holds Pangle's SDK state and its loaded interstitial and rewarded ads, with one PangleAdSlot per
 * unit id. PangleInitCallback marks the holder ready; until then load returns at once. A slot
 * holds at most one ad. show picks the ready slot of the asked type with the highest revenue and
 * reports the show and the paid revenue. On dismissal it empties that slot and loads the same unit
 * again. The holder's activity must be set before any show.
 */
package app.ads.max

import android.app.Activity
import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.norvomex.sdk.ads.AdRevenueListener
import com.norvomex.sdk.base.ads.AdType

class PangleSdkHolder {
    var ready = false
    var activity: Activity? = null
    var revenueCallback: AdRevenueListener? = null
}

/**
 * Pangle's init completion: success marks the holder ready.
 */
class PangleInitCallback(private val holder: PangleSdkHolder) : PAGSdk.PAGInitCallback {
    override fun success() {
        holder.ready = true
    }
}

class RevenueCallback

/**
 * One Pangle unit: its loaded ad and that ad's revenue.
 */
class PangleAdSlot {
    var ad: PAGAd? = null
    var revenue = 0.0
    var isLoading = false
    var isShowing = false
}

/**
 * Loads Pangle's interstitial and rewarded units once the SDK is ready, and shows the ready ad
 * with the highest revenue.
 */
class PangleAdManager(
    private val holder: PangleSdkHolder,
    private val interListener: AdListener,
    private val rewardListener: AdListener
) {
    val adSlots = mutableMapOf<String, PangleAdSlot>()

    fun loadInterstitial(config: AdConfig) = load<PAGInterstitialAd>(config) { PAGInterstitialAd.loadAd(config.unitId, it) }

    fun loadRewarded(config: AdConfig) = load<PAGRewardedAd>(config) { PAGRewardedAd.loadAd(config.unitId, it) }

    private fun <T : PAGAd> load(config: AdConfig, request: (PAGLoadListener<T>) -> Unit) {
        if (!holder.ready) return
        // Slots are keyed by unit id and created on the first load, so readySlots sees only units
        // that were asked to load.
        val slot = adSlots.getOrPut(config.id) { PangleAdSlot() }
        if (slot.isLoading || slot.ad != null) return
        slot.isLoading = true
        request(object : PAGLoadListener<T> {
            override fun onAdLoaded(ad: T) {
                slot.ad = ad
                // Revenue is copied at load time so show and getRevenue can rank slots by it.
                slot.revenue = ad.revenue
                slot.isLoading = false
            }

            override fun onError(code: Int, message: String) {
                slot.isLoading = false
                Log.e("haha", "pangle ${config.type} ${config.label} failed: $code $message")
            }
        })
    }

    private fun readySlots(type: AdType) = adSlots.entries.filter { (_, slot) ->
        val ad = slot.ad
        // Type is judged by class: a PAGRewardedAd matches only REWARDED, and any other ad matches
        // every type but REWARDED. For example, a PAGInterstitialAd counts for INTERSTITIAL. Slots
        // that are showing are left out.
        ad != null && !slot.isShowing && (ad is PAGRewardedAd) == (type == AdType.REWARDED)
    }

    fun hasReadyInterstitial() = readySlots(AdType.INTERSTITIAL).isNotEmpty()

    fun hasReadyRewarded() = readySlots(AdType.REWARDED).isNotEmpty()

    /**
     * Gives 0.0 when no ad of the type is ready. With ready slots at 0.3 and 0.7, it gives 0.7.
     */
    fun getRevenue(type: AdType): Double = readySlots(type).maxOfOrNull { it.value.revenue } ?: 0.0

    fun showInterstitial() = show(AdType.INTERSTITIAL, interListener)

    fun showRewarded() = show(AdType.REWARDED, rewardListener)

    private fun show(type: AdType, listener: AdListener): Boolean {
        // maxByOrNull keeps the first of equal revenues, so ties go to the earliest slot in the
        // map's insertion order.
        val best = readySlots(type).maxByOrNull { it.value.revenue }
        if (best == null) {
            // With nothing ready, the listener gets code -1 and an AdConfig whose unit id is
            // empty.
            listener.onAdShowFailed(AdConfig(type, ""), -1, "no ready ad")
            return false
        }
        val slot = best.value
        // The slot keeps no AdConfig, so one is built from the slot key and the revenue stored at
        // load.
        val config = AdConfig(type, best.key)
        config.revenue = slot.revenue
        val ad = slot.ad!!
        // Marking the slot as showing before the ad is shown removes it from readySlots, so
        // another show call cannot pick the same ad.
        slot.isShowing = true
        var rewarded = false
        ad.setAdInteractionListener(object : PAGAdInteractionListener {
            override fun onAdShowed() {
                listener.onAdShown(config)
                // The paid revenue is reported on each display, using the value stored at load.
                holder.revenueCallback?.onAdRevenuePaid(config)
            }

            override fun onUserEarnedReward() {
                rewarded = true
            }

            override fun onAdDismissed() {
                // Clearing the ad lets the reload pass load's guard. The reload reaches the same
                // slot because config's unitId is the slot key.
                slot.ad = null
                slot.isShowing = false
                listener.onAdClosed(config, rewarded)
                if (type == AdType.REWARDED) loadRewarded(config) else loadInterstitial(config)
            }
        })
        ad.show(holder.activity!!)
        return true
    }
}
