/*
 * Runs the library under Robolectric the way an app would, and prints what happens. It seeds
 * manifest meta-data and ad revenues, parses the config, starts AdManager, shows an interstitial
 * and a rewarded ad, then refreshes and hides banners. It then reads the per-session eCPM totals
 * and impression counts from MMKV, and finally loads an APS banner and interstitial through
 * ApsAdapter. The main looper is idled after each step, so work posted to it runs before the next
 * step reads state.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.ads.max.AdConfig
import app.ads.max.AdListener
import app.ads.max.InitCallback
import app.ads.max.KvStoreProvider
import com.amazon.device.ads.t0_2
import com.applovin.mediation.ads.MaxAdInventory
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.google.ads.mediation.aps.ApsAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.norvomex.sdk.ads.AdManager
import com.norvomex.sdk.base.utils.ActivityUtil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What an app does with the library, printed. Run with the README's example command; it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Max offers two interstitial units with revenues of 0.002 and 0.004, and Pangle offers one at
     * 0.003, so the print shows which unit the manager picks.
     */
    private val config = """{
        "closeAdVoice": true,
        "max": {"inter": [{"id": "inter_low", "unitId": "max-inter-low"}, {"id": "inter_high", "unitId": "max-inter-high"}],
                "video": [{"unitId": "max-video"}], "banner": [{"unitId": "max-banner"}]},
        "pangle": {"appid": "pangle-app", "inter": ["pangle-inter"]}}"""

    /**
     * One listener shape serves both the interstitial and the rewarded flow; only the printed
     * label differs.
     */
    private fun listener(type: String) = object : AdListener {
        override fun onAdShown(config: AdConfig) = println("$type shown: ${config.unitId} (revenue ${config.revenue})")
        override fun onAdShowFailed(config: AdConfig, code: Int, message: String) = println("$type failed to show: $code $message")
        override fun onAdClosed(config: AdConfig, rewarded: Boolean) = println("$type closed: ${config.unitId}, rewarded: $rewarded")
    }

    /**
     * onSuccess hands back the callback it was given, so the adapter gets the event sink for the
     * loaded ad. ad!! assumes the adapter never reports success with a null ad.
     */
    private fun <A, C> loadCallback(name: String, callback: C) = object : MediationAdLoadCallback<A, C> {
        override fun onSuccess(ad: A): C = callback.also { println("APS $name loaded: ${ad!!::class.java.simpleName}") }
        override fun onFailure(error: AdError) = println("APS $name failed: ${error.code} ${error.message}")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This activity is registered as the current one, and is also the one passed to start
        // below.
        ActivityUtil.getInstance().activity = activity
        // The app's manifest meta-data, which Robolectric leaves empty.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("aps.id", "aps-app"); putString("pangle.app.id", "pangle-app"); putString("applovin1.sdk.key", "max-key") }
        // Revenues are keyed by unitId and match the units in the config.
        MaxAdInventory.revenues.putAll(mapOf("max-inter-low" to 0.002, "max-inter-high" to 0.004, "max-video" to 0.01, "max-banner" to 0.0005))
        PAGSdk.inventory["pangle-inter"] = 0.003
        // aps-slot is the adId in the adapter parameters built further down.
        t0_2.inventory["aps-slot"] = 1.2
        val looper = shadowOf(Looper.getMainLooper())

        val manager = AdManager()
        // The config is parsed before start.
        manager.parseConfig(JSONObject(config), "example")
        manager.start(activity, listener("interstitial"), listener("rewarded"), object : InitCallback {
            override fun onInit() = println("onInit")
        })
        looper.idle()
        println("ready: ${manager.ready}")
        manager.showInterstitial()
        looper.idle()
        manager.showRewarded()
        looper.idle()
        // The banner read below is expected to be set only after the looper runs the refresh.
        manager.refreshBanners()
        looper.idle()
        println("banner shown: ${manager.maxLoader?.currentBanner?.config?.unitId}")
        manager.hideBanners()
        // This second read shows what hideBanners left as the current banner.
        println("banner after hideBanners: ${manager.maxLoader?.currentBanner}")
        val store = KvStoreProvider.getInstance().mmkv()
        // The session number is read first, because the eCPM and counter keys embed it as
        // ivy_session_<n>_ecpm_<type> and ivy_session_<n>_counter_<type>.
        val session = store.getInt("ivy_session_count", 0)
        for (type in listOf("interstitial", "rewarded", "banner")) {
            println("session $session $type: eCPM total ${store.getFloat("ivy_session_${session}_ecpm_$type", 0f)}, " +
                "impressions ${store.getInt("ivy_session_${session}_counter_$type", 0)}")
        }

        // The JSON is passed as a string under "parameter", and both configurations below receive
        // the same bundle.
        val parameters = Bundle().apply { putString("parameter", """{"adId": "aps-slot", "appId": "aps-app", "test": 1}""") }
        // GMA's side: what it hears from a loaded ad is left unprinted.
        val events = object : MediationBannerAdCallback, MediationInterstitialAdCallback {
            override fun onAdOpened() = Unit
            override fun reportAdClicked() = Unit
            override fun onAdClosed() = Unit
            override fun reportAdImpression() = Unit
            override fun onAdLeftApplication() = Unit
            override fun onAdFailedToShow(error: AdError) = Unit
        }
        val adapter = ApsAdapter()
        adapter.loadBannerAd(MediationBannerAdConfiguration(activity, parameters),
            loadCallback<MediationBannerAd, MediationBannerAdCallback>("banner", events))
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, parameters),
            loadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>("interstitial", events))
        // The load results are printed by loadCallback only once this idle runs the posted work.
        looper.idle()
    }
}
