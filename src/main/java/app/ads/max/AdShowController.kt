/*
 * Picks which preloaded MAX interstitial or rewarded ad to show, and gates reloads with a per-unit
 * retry and cooldown state. Show calls read the wrapper maps held by MaxAdManager and take the
 * candidate ranked first by a price comparator. They mark that candidate as showing and attach a
 * show callback before calling showAd. Each load first goes through isBlocked, which checks the
 * AdFrequencyState stored for that ad unit ID. A blocked load may be re-posted on the main-thread
 * handler with a doubling delay, and the retry re-enters the same load method.
 */
package app.ads.max

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.norvomex.sdk.base.ads.AdType

class AdShowController(
    val maxManager: MaxAdManager,
    val interstitialListener: AdListener,
    val rewardedListener: AdListener
) {
    private val LOG_TAG = "haha"

    /**
     * Bound to the main looper, so delayed retries, and the loads they trigger, run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by ad unit ID; getAdState creates each entry lazily with a default AdFrequencyConfig.
     */
    val adStates = mutableMapOf<String, AdFrequencyState>()

    val delayedAds = mutableMapOf<String, AdFrequencyConfig>()

    /**
     * An ad that is already showing counts as available, not just one whose isReady is true;
     * always false before the manager finishes initializing.
     */
    fun hasReadyInterstitial(): Boolean{
        return maxManager.initialized && maxManager.interstitials.values.any { it.isShowing || it.ad?.isReady == true}
    }

    fun hasReadyRewarded(): Boolean{
        return maxManager.initialized && maxManager.rewardedAds.values.any { it.isShowing || it.ad?.isReady == true }
    }

    fun showInterstitial(): Boolean {
        val callback = InterstitialShowCallback(this)
        val activity = maxManager.activity

        // Both an initialized SDK and an Activity are required because showAd takes the activity;
        // the failure callback gets a placeholder AdConfig with no unit ID and code -1.
        if (!maxManager.initialized || activity == null) {
            callback.onFailed(
                AdConfig(type = AdType.INTERSTITIAL, unitId = ""),
                -1,
                "SDK\u672a\u521d\u59cb\u5316\u6216Activity\u4e3a\u7a7a"
            )
            return false
        }

        // 1️⃣ 筛选正在展示或已预加载好的广告，按价格排序
        val candidates = maxManager.interstitials.values
            .filter { it.isShowing  || it.ad?.isReady == true}
            .sortedWith(InterstitialPriceComparator())

        if (candidates.isEmpty()) {
            callback.onFailed(
                AdConfig(type = AdType.INTERSTITIAL, unitId = ""),
                -1,
                "\u6ca1\u6709\u51c6\u5907\u597d\u7684\u5e7f\u544a"
            )
            return false
        }

        // 2️⃣ 取价格最高的一个
        val ad = candidates.firstOrNull() ?: return false

        // Candidates include ads already showing, so if the top-ranked one is showing or no longer
        // ready, this returns false without trying the next candidate and without calling the
        // failure callback.
        if (ad.isShowing || ad.ad?.isReady != true) return false

        // Setting isShowing before showAd makes a repeated show call, or a load through
        // MaxAdManager, skip this wrapper while the show is in progress.
        ad.showCallback = callback
        // 3️⃣ 在调用 showAd 之前，先将状态设置为 true
        ad.isShowing = true

        // 4️⃣ 调用展示方法
        ad.ad?.showAd(activity)

        return true
    }

    /**
     * 展示激励广告（价格最高且预加载完成的）
     * @return 是否成功触发展示（true=已调用showAd），false=无准备好的广告/SDK未初始化
     */
    fun showRewarded(): Boolean {
        val callback = RewardedShowCallback(this)
        val activity = maxManager.activity

        if (!maxManager.initialized || activity == null) {
            callback.onFailed(
                AdConfig(type = AdType.REWARDED, unitId = ""),
                -1,
                "SDK\u672a\u521d\u59cb\u5316\u6216Activity\u4e3a\u7a7a"
            )
            return false
        }

        val candidates = maxManager.rewardedAds.values
            // 筛选正在展示或已预加载好的广告
            .filter { it.isShowing  || it.ad?.isReady == true}
            // 按价格排序，首个为最高价
            .sortedWith(RewardedPriceComparator())

        if (candidates.isEmpty()) {
            callback.onFailed(
                AdConfig(type = AdType.REWARDED, unitId = ""),
                -1,
                "\u6ca1\u6709\u51c6\u5907\u597d\u7684\u5e7f\u544a"
            )
            return false
        }

        // 2️⃣ 取价格最高的一个
        val ad = candidates.firstOrNull() ?: return false

        if (ad.isShowing || ad.ad?.isReady != true) return false

        ad.showCallback = callback
        // Cleared for each show, so a reward flag left over from an earlier show is not carried
        // into this one.
        ad.rewardGranted = false
        // 3️⃣ 在调用 showAd 之前，先将状态设置为 true
        ad.isShowing = true

        // 展示最高价广告
        ad.ad?.showAd(activity)
        return true
    }

    /**
     * Creates and stores state on first use, so even the read inside isBlocked registers the unit
     * ID in adStates.
     */
    fun getAdState(adConfig: AdConfig): AdFrequencyState =
        adStates.getOrPut(adConfig.unitId) {
            AdFrequencyState(
                config = AdFrequencyConfig()
            )
        }

    private fun isBlocked(adConfig: AdConfig): Boolean {
        val state = getAdState(adConfig)
        // Blocked only when the retry budget is spent and the last failure is still inside the
        // cooldown; e.g. retryCount 3, maxRetry 3, cooldown 30 s: a failure 10 s ago blocks, one
        // 40 s ago does not.
        return state.retryCount >= state.config.maxRetry &&
                System.currentTimeMillis() - state.lastFailTime < state.config.cooldownMillis
    }

    /**
     * Returns the highest revenue among available ads of the given type, or 0.0 when the SDK is
     * uninitialized, nothing qualifies, or the type is not handled.
     */
    fun getMaxRevenue(adType: AdType): Double {
        if (!maxManager.initialized) {
            return 0.0
        }

        when (adType) {
            AdType.INTERSTITIAL ->{
                return maxManager.interstitials.values
                    // 1. 只统计正在展示或已预加载好的广告
                    .filter { it.isShowing || it.ad?.isReady == true }
                    // 2. 使用 maxOfOrNull 寻找最高收入。
                    .maxOfOrNull { it.adInfo.revenue }
                    ?: 0.0
            }
            AdType.REWARDED ->{
                return maxManager.rewardedAds.values
                    // 1. 只统计正在展示或已预加载好的广告
                    .filter { it.isShowing || it.ad?.isReady == true }
                    // 2. 使用 maxOfOrNull 寻找最高收入
                    .maxOfOrNull { it.adInfo.revenue }
                    ?: 0.0
            }
            AdType.BANNER -> {
                // Banners qualify by isActive rather than by readiness, unlike the full-screen
                // formats.
                return maxManager.banners.values
                    .filter { it.isActive }
                    .maxOfOrNull { it.adInfo.revenue } ?: 0.0
            }
            else -> return 0.0
        }

    }

    /**
     * 加载插屏广告
     * @param adConfig 广告配置
     */
    fun loadInterstitial(adConfig: AdConfig) {
        // A blocked load never reaches the SDK; with retryEnabled it is re-posted, otherwise it is
        // dropped until a later call finds the cooldown over.
        if(isBlocked(adConfig)){
            Log.e(LOG_TAG, "blocked ${adConfig.type} ${adConfig.label}")
            if(getAdState(adConfig).config.retryEnabled) {
                scheduleRetry(adConfig)
            }
            return
        }
        maxManager.loadInterstitial(
            adConfig = adConfig,
            callback = InterstitialLoadCallback(this)
        )
    }

    fun loadRewarded(adConfig: AdConfig) {
        if(isBlocked(adConfig)){
            Log.e(LOG_TAG, "blocked ${adConfig.type} ${adConfig.label}")
            if(getAdState(adConfig).config.retryEnabled) {
                scheduleRetry(adConfig)
            }
            return
        }
        maxManager.loadRewarded(
            adConfig = adConfig,
            callback = RewardedLoadCallback(this)
        )
    }

    private fun scheduleRetry(adConfig: AdConfig){
        val state = getAdState(adConfig)
        // The retry is posted with the current delay; only the next retry gets the doubled value.
        handler.postDelayed({ dispatchRetry(adConfig)}, state.retryDelay)
        Log.e(LOG_TAG, "delayed ${state.retryDelay} ${adConfig.type} ${adConfig.label}")

        // Doubles the backoff up to a 60 s cap: 20,000 ms becomes 40,000, then 60,000 instead of
        // 80,000. This method only ever grows the delay.
        state.retryDelay = (state.retryDelay * 2).coerceAtMost(60_000L)
    }

    /**
     * Goes back through the public load method, so the retry passes isBlocked again and may
     * reschedule itself; other ad types are ignored.
     */
    private fun dispatchRetry(adConfig: AdConfig){
        when(adConfig.type){
            AdType.INTERSTITIAL -> loadInterstitial(adConfig)
            AdType.REWARDED -> {
                loadRewarded(adConfig)
            }
            else -> return
        }
    }

}
