/*
 * Sets up the AppLovin MAX SDK and keeps one wrapper per ad unit ID for interstitial, rewarded and
 * banner ads. initialize must be called, and its SDK callback must complete, before loads do
 * anything but report failure. Segments and adUnitIds take effect only if set before initialize,
 * since they are read once when the init configuration is built. A load creates or reuses the
 * wrapper for its unit ID, attaches the revenue listener and load callback, and calls loadAd
 * unless the wrapper is busy or ready. showBestBanner gives visibility and auto-refresh to the
 * highest-revenue active banner.
 */
package app.ads.max

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxSegment
import com.applovin.mediation.MaxSegmentCollection
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.norvomex.sdk.ads.AdRevenueListener

class MaxAdManager {
    /**
     * Set only inside the SDK initialization callback, so it stays false until the SDK reports
     * completion.
     */
    var initialized = false
        private set  // 外部只读，内部可改

    var revenueCallback: AdRevenueListener? = null
    var activity: Activity? = null
    var segmentBuilder: MaxSegmentCollection.Builder? = null
    var adUnitIds: ArrayList<String>? = null

    /**
     * 添加用户分群数据段（AppLovin分群）
     * @param key 分群键
     * @param values 分群值列表
     */
    fun addSegment(key: Int, values: List<Int>) {
        // The builder is created with the first segment, and both overloads add to the same one.
        if (segmentBuilder == null) {
            segmentBuilder = MaxSegmentCollection.builder()
        }
        segmentBuilder?.addSegment(MaxSegment(key, values))
    }

    /**
     * 重载方法：添加自定义分群Segment
     */
    fun addSegment(segment: MaxSegment) {
        if (segmentBuilder == null) {
            segmentBuilder = MaxSegmentCollection.builder()
        }
        segmentBuilder?.addSegment(segment)
    }

    fun initialize(activity: Activity, revenueCallback: AdRevenueListener, callback: MaxInitCallback){
        // 避免重复初始化
        if (initialized) return
        // This activity is used later to build wrappers and to show ads.
        this.activity = activity
        this.revenueCallback = revenueCallback

        val sdkKey = try {
            val pm = activity.packageManager
            val ai = pm.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            // Read from the application manifest metadata; any exception is caught and printed,
            // and setup continues with a fallback key instead of throwing.
            ai.metaData.getString("applovin1.sdk.key")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // 构建初始化配置（含广告单元ID）
        val builder = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity)
            .apply {
                setMediationProvider(AppLovinMediationProvider.MAX)
                // Segments and preinitialized ad unit IDs are applied only if set beforehand; an
                // empty ID list is skipped.
                segmentBuilder?.build()?.let { setSegmentCollection(it) }
                // 添加需要提前初始化的广告单元ID
                adUnitIds?.takeIf { it.isNotEmpty() }?.let { setAdUnitIds(it) }
            }
        val initConfig = builder.build()

        // The completion lambda sets initialized, reports the country code, then turns off SDK
        // auto retry for banner, interstitial and rewarded formats, leaving reloads to
        // AdShowController's own retry scheduling.
        AppLovinSdk.getInstance(activity).initialize(initConfig) {
            initialized = true

            // 初始化完成后获取国家代码
            val countryCode = it.countryCode
            callback.onInitialized(countryCode)
            AppLovinSdk.getInstance(activity).settings.setExtraParameter(
                "disable_auto_retry_ad_formats",
                MaxAdFormat.BANNER.label + "," + MaxAdFormat.INTERSTITIAL.label + "," + MaxAdFormat.REWARDED.label
            )
        }
    }


    /**
     * The banner that showBestBanner last made visible; it is compared with != to skip view
     * changes when the best banner is unchanged.
     */
    var currentBanner: BannerAdWrapper? = null
    val interstitials = mutableMapOf<String, InterstitialAdWrapper>()
    val rewardedAds = mutableMapOf<String, RewardedAdWrapper>()
    val banners = mutableMapOf<String, BannerAdWrapper>()
    /**
     * Starts true, so showBestBanner returns false until something clears this flag.
     */
    var bannersPaused = true



    /**
     * 加载插屏广告
     * @param adConfig 包含广告单元ID等配置（id即MAX广告单元ID）
     */
    fun loadInterstitial(adConfig: AdConfig, callback: InterstitialLoadCallback){
        if (!initialized) {
            callback.onFailed(adConfig, -1, "SDK\u672a\u521d\u59cb\u5316")
            return
        }
        // 创建MAX插屏广告实例

        val wrapper = interstitials.getOrPut(adConfig.unitId) {
            InterstitialAdWrapper(
                activity = activity!!,
                config = adConfig
            )
        }
        // Without a revenue listener, the call returns without loading and without notifying the
        // callback.
        if (revenueCallback == null) return

        wrapper.revenueListener = revenueCallback!!

        // Prevents duplicate loads, and prevents reloading a wrapper that is showing or still
        // holds a ready ad.
        if (wrapper.isLoading || wrapper.isShowing || wrapper.ad?.isReady == true) return

        // isLoading is set before loadAd, so an overlapping call hits the guard above.
        wrapper.isLoading = true
        wrapper.loadCallback = callback

        // 开始加载广告
        wrapper.ad?.loadAd()
    }

    fun loadRewarded(adConfig: AdConfig, callback: RewardedLoadCallback){
        if (!initialized) {
            callback.onFailed(adConfig, -1, "SDK\u672a\u521d\u59cb\u5316")
            return
        }

        // 创建MAX激励广告实例
        val wrapper = rewardedAds.getOrPut(adConfig.unitId) {
            RewardedAdWrapper(
                activity = activity!!,
                config = adConfig
            )
        }

        if (revenueCallback == null) return
        wrapper.revenueListener = revenueCallback!!

        if (wrapper.isLoading || wrapper.isShowing || wrapper.ad?.isReady == true) return

        wrapper.isLoading = true
        // The reward flag is reset on load as well as in showRewarded.
        wrapper.rewardGranted = false
        wrapper.loadCallback = callback

        wrapper.ad?.loadAd()
    }

    fun showBestBanner(): Boolean {
        if (!initialized || activity == null) return false

        if(bannersPaused) return false

        // 筛选出所有满足 isActive 条件的广告
        val bestAdWrapper = banners.values
            .filter { it.isActive }
            .maxByOrNull { it.adInfo.revenue } // 选取收入最高的那一个


        if (bestAdWrapper == null) {
            // 没有 Active 的广告
            return false
        }

        // Views change only when the best banner changes; otherwise the call just reports success.
        if (currentBanner != bestAdWrapper) {
            // 排除当前最佳广告，隐藏并暂停所有其他广告
            banners.values.forEach { otherAdWrapper ->
                if (otherAdWrapper != bestAdWrapper) {
                    otherAdWrapper.adView?.visibility = View.GONE
                    // A hidden banner keeps refreshing only when its config sets keepRefreshing.
                    if (!otherAdWrapper.config.keepRefreshing) {
                        otherAdWrapper.adView?.stopAutoRefresh() // 停止刷新
                    }
                }
            }

            // 确保最佳广告是可见和刷新的
            bestAdWrapper.adView?.visibility = View.VISIBLE
            bestAdWrapper.adView?.startAutoRefresh()

            // 更新当前Banner
            currentBanner = bestAdWrapper
        }

        return true
    }

}
