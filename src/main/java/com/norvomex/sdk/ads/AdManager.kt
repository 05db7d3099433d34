/*
 * Turns a JSON ad configuration into a session config, then uses it to start and drive AppLovin
 * MAX, Pangle, AdMob and Amazon ads. parseConfig has to run before start, because start, the eCPM
 * pruning in countSession and every load method read sessionConfig. start counts the session and
 * then starts each network named in the config. Each network's init method builds a loader and a
 * show controller and registers state for each ad id. Loading, showing and banner refresh do
 * nothing until ready is true. The session counter and per-session eCPM totals live in a key-value
 * store shared by countSession and recordRevenue.
 */
package com.norvomex.sdk.ads

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ads.max.AdConfig
import app.ads.max.AdConfigParser
import app.ads.max.AdFrequencyState
import app.ads.max.AdShowController
import app.ads.max.AdListener
import app.ads.max.AdSessionConfig
import app.ads.max.AdmobAdManager
import app.ads.max.AdmobConfigGroup
import app.ads.max.AdmobLoadCallback
import app.ads.max.AdmobLoader
import app.ads.max.AdmobTestWrapper
import app.ads.max.BannerAdWrapper
import app.ads.max.InitCallback
import app.ads.max.KvStoreProvider
import app.ads.max.MaxAdManager
import app.ads.max.MaxConfigGroup
import app.ads.max.MaxInitCallback
import app.ads.max.PangleAdManager
import app.ads.max.PangleAdSlot
import app.ads.max.PangleConfigGroup
import app.ads.max.PangleInitCallback
import app.ads.max.PangleSdkHolder
import app.ads.max.RevenueCallback
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.norvomex.sdk.base.ads.AdType
import com.norvomex.sdk.base.utils.ActivityUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds one loader and one show controller per network; each init method replaces its pair with
 * new instances.
 */
class AdManager {
    var maxLoader: MaxAdManager? = null
    var maxAds: AdShowController? = null
    var pangleSdk: PangleSdkHolder? = null
    var pangleAds: PangleAdManager? = null
    var admobLoader: AdmobLoader? = null
    var admobAds: AdmobAdManager? = null
    /**
     * Null until parseConfig runs; while it is null, start returns early and the load methods find
     * nothing to load.
     */
    var sessionConfig: AdSessionConfig? = null
    /**
     * Gates loading, showing and banner refresh; this class only reads it.
     */
    var ready = false
    /**
     * Set when a banner refresh is asked for before ready, and cleared by hideBanners; this class
     * never reads it.
     */
    var pendingBanner = false

    @Throws(JSONException::class)
    fun parseConfig(json: JSONObject, abtest: String) {
        val closeAdVoice = json.optBoolean("closeAdVoice", false)
        val keepEcpmSessions = json.optInt("keepEcpmSessions", 0)
        val map = linkedMapOf<String, Boolean>()

        var maxConfig: MaxConfigGroup? = null

        val maxJson = json.optJSONObject("max")
        if (maxJson != null) {
            val maxInter = AdConfigParser.parseMax(maxJson, "inter", AdType.INTERSTITIAL)
            val maxVideo = AdConfigParser.parseMax(maxJson, "video", AdType.REWARDED)
            val maxBanner = AdConfigParser.parseMax(maxJson, "banner", AdType.BANNER)
            // Each config that names a parent takes over the parent's ad config
            val maxById = (maxInter + maxVideo + maxBanner).associateBy { it.id }
            for (child in maxInter + maxVideo + maxBanner) {
                val parentKey = child.parentKey
                if (parentKey != null) {
                    val parent = maxById[parentKey]
                    if (parent != null) {
                        child.parentConfig = parent.adConfig
                    }
                }
            }
            maxConfig = MaxConfigGroup(maxInter, maxVideo, maxBanner)
            // Each key in map records that the network's section is present; start uses these keys
            // to decide which networks to initialize.
            map["max"] = true
        }

        var admobConfig: AdmobConfigGroup? = null

        val admobJson = json.optJSONObject("admob")
        if (admobJson != null) {
            val admobInter = AdConfigParser.parseAdmob(admobJson, "inter", AdType.INTERSTITIAL)
            val admobVideo = AdConfigParser.parseAdmob(admobJson, "video", AdType.REWARDED)
            val admobBanner = AdConfigParser.parseAdmob(admobJson, "banner", AdType.BANNER)
            // Each config that names a parent takes over the parent's ad config
            val admobById = (admobInter + admobVideo + admobBanner).associateBy { it.id }
            for (child in admobInter + admobVideo + admobBanner) {
                val parentKey = child.parentKey
                if (parentKey != null) {
                    val parent = admobById[parentKey]
                    if (parent != null) {
                        child.parentConfig = parent.adConfig
                    }
                }
            }
            admobConfig = AdmobConfigGroup(admobBanner, admobInter, admobVideo)
            map["admob"] = true
        }

        // has() is true for any amazon key, even one whose value is not an object, and no settings
        // are read from it.
        if (json.has("amazon")) {
            map["amazon"] = true
        }

        var pangleConfig: PangleConfigGroup? = null
        val pangleJson = json.optJSONObject("pangle")
        if (pangleJson != null) {
            map["pangle"] = true
            // Pangle entries carry no enabled flag or parent; each string in the array becomes one
            // AdConfig id.
            val interList = mutableListOf<AdConfig>()
            val interArr = pangleJson.optJSONArray("inter")
            if (interArr != null) {
                for (i in 0 until interArr.length()) {
                    interList.add(AdConfig(AdType.INTERSTITIAL, interArr.getString(i)))
                }
            }
            val videoList = mutableListOf<AdConfig>()
            val videoArr = pangleJson.optJSONArray("video")
            if (videoArr != null) {
                for (i in 0 until videoArr.length()) {
                    videoList.add(AdConfig(AdType.REWARDED, videoArr.getString(i)))
                }
            }
            val appId = pangleJson.optString("appid")
            pangleConfig = PangleConfigGroup(appId, interList, videoList)
        }

        sessionConfig = AdSessionConfig(abtest, closeAdVoice, map, maxConfig, pangleConfig, admobConfig, keepEcpmSessions)

        // MAX takes precedence over AdMob as the mediation in use
        when {
            map.containsKey("max") -> IvyAds.getInstance().mediation = "max"
            map.containsKey("admob") -> IvyAds.getInstance().mediation = "admob"
        }
    }

    fun countSession() {
        // count is the value from before this call; the stored counter becomes count + 1, and
        // recordRevenue files revenue under that new number.
        val mmkv = KvStoreProvider.getInstance().mmkv()
        val count = mmkv.getInt("ivy_session_count", 0)
        mmkv.putInt("ivy_session_count", count + 1)

        // The counter is incremented even when no config has been parsed; only the pruning needs
        // the config.
        val config = sessionConfig ?: return
        val keep = config.keepEcpmSessions
        // Drops the eCPM records of the session that fell out of the kept range
        if (count > keep) {
            // Example: with keep 3 and a stored count of 5, the counter becomes 6 and session 2's
            // keys are removed. With keep 0, the previous session is removed. Only one session
            // index is removed per call.
            val expired = count - keep
            for (type in listOf(AdType.INTERSTITIAL.value, AdType.REWARDED.value, AdType.BANNER.value)) {
                mmkv.remove("ivy_session_${expired}_ecpm_$type")
                mmkv.remove("ivy_session_${expired}_counter_$type")
            }
        }
    }

    fun loadInterstitialAds() {
        // Loads run in a fixed order: MAX, then Pangle, then AdMob. MAX and AdMob entries load
        // only when enabled and holding an adConfig, while every Pangle entry is loaded.
        if (!ready) return

        sessionConfig?.max?.inter?.forEach { frequency ->
            if (frequency.enabled) {
                frequency.adConfig?.let { maxAds?.loadInterstitial(it) }
            }
        }

        sessionConfig?.pangle?.inter?.forEach { config ->
            pangleAds?.loadInterstitial(config)
        }

        sessionConfig?.admob?.inter?.forEach { testCfg ->
            if (testCfg.enabled) {
                testCfg.adConfig?.let { admobAds?.loadInterstitial(it) }
            }
        }
    }

    fun loadRewardedAds() {
        if (!ready) return

        sessionConfig?.max?.video?.forEach { frequency ->
            if (frequency.enabled) {
                frequency.adConfig?.let { maxAds?.loadRewarded(it) }
            }
        }

        sessionConfig?.pangle?.video?.forEach { config ->
            pangleAds?.loadRewarded(config)
        }

        sessionConfig?.admob?.video?.forEach { testCfg ->
            if (testCfg.enabled) {
                testCfg.adConfig?.let { admobAds?.loadRewarded(it) }
            }
        }
    }

    fun refreshBanners() {
        // Before ready, the call only records the request in pendingBanner.
        if (!ready) {
            pendingBanner = true
            return
        }

        when (IvyAds.getInstance().mediation) {
            "max" -> {
                val maxAdsController = maxAds ?: return
                // Clearing the pause set by hideBanners comes first. The manual fallback below
                // runs only when showBestBanner reports that it showed nothing.
                maxAdsController.maxManager.bannersPaused = false
                if (!maxAdsController.maxManager.showBestBanner()) {
                    for ((_, frequency) in maxAdsController.delayedAds) {
                        // initMax only puts banners with a non-null adConfig into delayedAds, so
                        // for those entries the !! holds.
                        val maxConfig = frequency.adConfig!!
                        val loader = maxAdsController.maxManager
                        if (!loader.initialized || loader.activity == null) continue

                        // Wrappers are cached in banners by config id, so repeated refreshes reuse
                        // the same view instead of building a new one.
                        val wrapper = loader.banners.getOrPut(maxConfig.id) { BannerAdWrapper(loader.activity!!, maxConfig, loader, frequency) }
                        // A missing revenue callback skips this banner, but the wrapper created
                        // above stays in the cache.
                        wrapper.callback = loader.revenueCallback ?: continue

                        val activity = loader.activity!!
                        // Attaches the banner at the bottom of the screen once
                        if (wrapper.adView?.parent == null) {
                            // The adaptive banner height comes in dp and is converted to pixels
                            // for the layout params.
                            val height = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).height)
                            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                            wrapper.adView?.let { activity.addContentView(it, params) }
                        }

                        if (!wrapper.loaded) {
                            wrapper.load()
                        }

                        // Showing the view and restarting auto refresh undoes what hideBanners
                        // does.
                        wrapper.adView?.visibility = View.VISIBLE
                        wrapper.adView?.startAutoRefresh()
                    }
                }
            }
            "admob" -> {
                val admobAdsController = admobAds ?: return
                val loader = admobAdsController.loader
                if (!loader.initialized || loader.callback == null) {
                    for ((key, _) in admobAdsController.delayedAds) {
                        AdConfig(AdType.BANNER, key)
                    }
                }
            }
        }
    }

    fun showInterstitial() {
        // Managers that were not initialized count as 0.0 revenue and as not ready.
        if (!ready) return

        val maxRevenue = maxAds?.getMaxRevenue(AdType.INTERSTITIAL) ?: 0.0
        val pangleRevenue = pangleAds?.getRevenue(AdType.INTERSTITIAL) ?: 0.0

        val maxAvailable = maxAds?.hasReadyInterstitial() == true
        val pangleAvailable = pangleAds?.hasReadyInterstitial() == true

        // Prefers the network with the higher recorded revenue, then any ready one
        when {
            // Example: MAX at 0.5, Pangle at 0.3, only Pangle ready. The first and second branches
            // fail, the third fails, and the fourth shows Pangle. With equal revenue and both
            // ready, MAX wins. If neither is ready, nothing is shown. AdMob is never chosen here.
            maxRevenue >= pangleRevenue && maxRevenue >= 0.0 && maxAvailable -> maxAds?.showInterstitial()
            pangleRevenue >= maxRevenue && pangleRevenue >= 0.0 && pangleAvailable -> pangleAds?.showInterstitial()
            maxAvailable -> maxAds?.showInterstitial()
            pangleAvailable -> pangleAds?.showInterstitial()
        }
    }

    fun showRewarded() {
        if (!ready) return

        val maxRevenue = maxAds?.getMaxRevenue(AdType.REWARDED) ?: 0.0
        val pangleRevenue = pangleAds?.getRevenue(AdType.REWARDED) ?: 0.0

        val maxAvailable = maxAds?.hasReadyRewarded() == true
        val pangleAvailable = pangleAds?.hasReadyRewarded() == true

        // Prefers the network with the higher recorded revenue, then any ready one
        when {
            // Uses the same selection as showInterstitial, applied to rewarded revenue and
            // readiness.
            maxRevenue >= pangleRevenue && maxRevenue >= 0.0 && maxAvailable -> maxAds?.showRewarded()
            pangleRevenue >= maxRevenue && pangleRevenue >= 0.0 && pangleAvailable -> pangleAds?.showRewarded()
            maxAvailable -> maxAds?.showRewarded()
            pangleAvailable -> pangleAds?.showRewarded()
        }
    }

    fun initMax(interListener: AdListener, rewardListener: AdListener, context: Activity, revenueListener: AdRevenueListener, callback: InitCallback) {
        // Replaces any earlier MAX loader and controller, so state registered by a previous call
        // is dropped.
        maxLoader = MaxAdManager()
        maxAds = AdShowController(maxLoader!!, interListener, rewardListener)

        sessionConfig?.max?.let { cfg ->
            val ids = mutableListOf<String>()
            for (frequency in cfg.inter) {
                val config = frequency.adConfig
                if (config != null) {
                    // Interstitial and rewarded units get an AdFrequencyState keyed by id. A
                    // duplicate id overwrites the earlier state but is still added to ids twice.
                    maxAds?.adStates?.set(config.id, AdFrequencyState(frequency))
                    ids.add(config.id)
                }
                // Hooks are attached even when the entry has no adConfig.
                frequency.hooks?.forEach { it.attach(maxLoader!!, frequency) }
            }
            for (frequency in cfg.video) {
                val config = frequency.adConfig
                if (config != null) {
                    maxAds?.adStates?.set(config.id, AdFrequencyState(frequency))
                    ids.add(config.id)
                }
                frequency.hooks?.forEach { it.attach(maxLoader!!, frequency) }
            }
            for (frequency in cfg.banner) {
                val config = frequency.adConfig
                if (config != null) {
                    // Banners go into delayedAds, where refreshBanners' fallback path reads them.
                    maxAds?.delayedAds?.set(config.id, frequency)
                    ids.add(config.id)
                }
                frequency.hooks?.forEach { it.attach(maxLoader!!, frequency) }
            }
            // With no ids, adUnitIds keeps whatever MaxAdManager already holds.
            if (ids.isNotEmpty()) {
                maxLoader?.adUnitIds = ArrayList(ids)
            }
        }

        // MaxInitCallback receives this manager and the caller's callback, so start's callback can
        // be called again after MAX finishes initializing.
        maxLoader!!.initialize(context, revenueListener, MaxInitCallback(this, callback))
    }

    fun initPangle(interListener: AdListener, rewardListener: AdListener, revenueListener: AdRevenueListener) {
        pangleSdk = PangleSdkHolder()
        // The holder was just created, so the let block below always runs.
        pangleAds = PangleAdManager(pangleSdk!!, interListener, rewardListener)

        val holder = pangleSdk
        holder?.let {
            // This throws when no activity is current. start makes its own activity current first.
            val activity: Activity = ActivityUtil.getInstance().activity!!
            val callback = RevenueCallback()

            if (!it.ready) {
                it.activity = activity
                it.revenueCallback = revenueListener

                val config = PAGConfig.Builder()
                    .appId(try {
                        // The app id comes from manifest meta-data, read first as a string and
                        // otherwise as an int. If metaData is null, the exception is caught and
                        // printed, and "" is used.
                        val appInfo = activity.packageManager.getApplicationInfo(activity.packageName, android.content.pm.PackageManager.GET_META_DATA)
                        (appInfo.metaData.getString("pangle.app.id") ?: appInfo.metaData.getInt("pangle.app.id").toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    })
                    .debugLog(true)
                    .build()

                // PAGSdk.init finishes through PangleInitCallback; the ad slots below are
                // registered without waiting for it.
                PAGSdk.init(activity, config, PangleInitCallback(it))
            }
        }

        sessionConfig?.pangle?.let { cfg ->
            cfg.inter.forEach { config -> pangleAds?.adSlots?.set(config.id, PangleAdSlot()) }
            cfg.video.forEach { config -> pangleAds?.adSlots?.set(config.id, PangleAdSlot()) }
        }
    }

    fun initAdmob(interListener: AdListener, rewardListener: AdListener, context: Activity, revenueListener: AdRevenueListener, callback: InitCallback) {
        admobLoader = AdmobLoader()
        // Mirrors initMax without hooks: interstitial and rewarded units get an AdmobTestWrapper,
        // and banners go into delayedAds.
        admobAds = AdmobAdManager(admobLoader!!, interListener, rewardListener)

        sessionConfig?.admob?.let { cfg ->
            val ids = mutableListOf<String>()
            for (test in cfg.inter) {
                val config = test.adConfig
                if (config != null) {
                    admobAds?.adStates?.set(config.id, AdmobTestWrapper(test))
                    ids.add(config.id)
                }
            }
            for (test in cfg.video) {
                val config = test.adConfig
                if (config != null) {
                    admobAds?.adStates?.set(config.id, AdmobTestWrapper(test))
                    ids.add(config.id)
                }
            }
            for (test in cfg.banner) {
                val config = test.adConfig
                if (config != null) {
                    admobAds?.delayedAds?.set(config.id, test)
                    ids.add(config.id)
                }
            }
        }

        // AdmobLoadCallback gets this manager and the caller's callback, just as initMax passes
        // them to MaxInitCallback.
        admobLoader!!.initialize(context, revenueListener, AdmobLoadCallback(this, callback))
    }

    fun start(context: Activity, interListener: AdListener, rewardListener: AdListener, callback: InitCallback) {
        try {
            Log.e("haha", "${Locale.getDefault().country} ${Locale.getDefault().displayCountry}")
            // The caller is notified before any network starts.
            callback.onInit()
            // countSession runs before the config check, so the counter advances even when no
            // config has been parsed.
            countSession()
            val revenueListener = AdRevenueListener(this)
            // A current activity is kept if one is already set; otherwise the passed activity is
            // used, which the Pangle and Amazon init code relies on.
            ActivityUtil.getInstance().activity = ActivityUtil.getInstance().activity ?: context

            val config = sessionConfig ?: return
            val map = config.map
            // Networks start in this order: Amazon, Pangle, MAX, AdMob. An exception in one is
            // caught below and skips all the ones after it.
            if (map.containsKey("amazon")) {
                initAmazon()
            }
            if (map.containsKey("pangle")) {
                initPangle(interListener, rewardListener, revenueListener)
            }
            if (map.containsKey("max")) {
                initMax(interListener, rewardListener, context, revenueListener, callback)
            }
            if (map.containsKey("admob")) {
                initAdmob(interListener, rewardListener, context, revenueListener, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideBanners() {
        // The pending request is cleared for every mediation, but only MAX banners are actually
        // hidden.
        pendingBanner = false
        when (IvyAds.getInstance().mediation) {
            "max" -> {
                val maxAdsController = maxAds ?: return
                // The pause flag, hidden views and stopped refresh are all undone by
                // refreshBanners.
                maxAdsController.maxManager.bannersPaused = true
                for ((_, wrapper) in maxAdsController.maxManager.banners) {
                    wrapper.adView?.visibility = View.GONE
                    wrapper.adView?.stopAutoRefresh()
                }
                maxAdsController.maxManager.currentBanner = null
            }
        }
    }

    companion object {
        fun initAmazon() {
            // The !! is outside the try, so with no current activity this throws to the caller;
            // start's catch handles it there.
            val activity: Activity = ActivityUtil.getInstance().activity!!
            val appId = try {
                val ctx = ActivityUtil.getInstance().activity!!
                val appInfo = ctx.packageManager.getApplicationInfo(ctx.packageName, android.content.pm.PackageManager.GET_META_DATA)
                // If the aps.id meta-data is missing or unreadable, "" is passed to
                // AdRegistration.
                appInfo.metaData.getString("aps.id") ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }

            AdRegistration.getInstance(appId, activity)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        }

        fun muteAds(manager: AdManager) {
            // Does nothing unless parseConfig ran and closeAdVoice was true.
            val config = manager.sessionConfig ?: return
            if (!config.closeAdVoice) return

            when (IvyAds.getInstance().mediation) {
                "max" -> {
                    // The MAX branch needs a current activity for the AppLovin instance and throws
                    // without one.
                    val activity: Activity = ActivityUtil.getInstance().activity!!
                    com.applovin.sdk.AppLovinSdk.getInstance(activity).settings.isMuted = true
                    // Both branches also mute Fyber video, and any other mediation value mutes
                    // nothing.
                    com.fyber.inneractive.sdk.external.InneractiveAdManager.setMuteVideo(true)
                }
                "admob" -> {
                    com.google.android.gms.ads.MobileAds.setAppMuted(true)
                    com.fyber.inneractive.sdk.external.InneractiveAdManager.setMuteVideo(true)
                }
            }
        }

        fun recordAdRevenue(manager: AdManager, config: AdConfig) {
            // Delegates straight to recordRevenue; manager is not used.
            recordRevenue(config)
        }

        // Adds the ad's revenue (as eCPM) and one impression to the current session's totals
        fun recordRevenue(config: AdConfig) {
            try {
                val mmkv = KvStoreProvider.getInstance().mmkv()
                val type = config.type.value
                val session = mmkv.getInt("ivy_session_count", 0)
                val ecpmKey = "ivy_session_${session}_ecpm_$type"
                val counterKey = "ivy_session_${session}_counter_$type"
                // revenue × 1000 is the per-mille (eCPM) value: a revenue of 0.002 adds 2.0 to the
                // total. The counter beside it grows by one per call.
                val total = mmkv.getFloat(ecpmKey, 0f) + (config.revenue * 1000.0).toFloat()
                mmkv.putFloat(ecpmKey, total)
                mmkv.putInt(counterKey, mmkv.getInt(counterKey, 0) + 1)
            } catch (e: Exception) {
                // A store failure is printed and skips the update; the error never reaches the
                // caller.
                e.printStackTrace()
            }
        }
    }
}
