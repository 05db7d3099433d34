/*
 * Robolectric tests that drive AdManager from a parsed JSON config through start, loads, shows,
 * banners, session counting and muting, against in-memory inventories for MAX, Pangle and AdMob.
 * Before each test, AdTestBase makes a fresh activity current and clears the store, the
 * inventories and the mute flags. start parses the config, starts the manager and idles the
 * looper, so the queued init and load answers run. Tests make a MAX unit load by giving it a
 * revenue in MaxAdInventory.revenues and make it fail by leaving it out.
 */
package com.norvomex.sdk.ads

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.ads.max.AdConfig
import app.ads.max.AdListener
import app.ads.max.InitCallback
import app.ads.max.InterstitialLoadCallback
import app.ads.max.KvStoreProvider
import app.ads.max.RewardedLoadCallback
import com.applovin.mediation.ads.MaxAdInventory
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.norvomex.sdk.base.ads.AdType
import com.norvomex.sdk.base.storage.LocalStorage
import com.norvomex.sdk.base.utils.ActivityUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** What the app hears, one line an event. */
class Heard : AdListener, InitCallback {
    val events = mutableListOf<String>()
    override fun onInit() { events += "init" }
    override fun onAdShown(config: AdConfig) { events += "shown ${config.unitId}" }
    override fun onAdShowFailed(config: AdConfig, code: Int, message: String) { events += "failed $code" }
    override fun onAdClosed(config: AdConfig, rewarded: Boolean) { events += "closed ${config.unitId} $rewarded" }
}

/** An activity made current, empty inventories and storage, and a manager started as an app starts it. */
open class AdTestBase {
    lateinit var activity: Activity
    val heard = Heard()
    val manager = AdManager()
    val store get() = KvStoreProvider.getInstance().mmkv()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityUtil.getInstance().activity = activity
        // Clearing the store resets the session counts and revenue totals that countSession and
        // the revenue test read.
        store.clearAll()
        MaxAdInventory.revenues.clear()
        PAGSdk.inventory.clear()
        MobileAds.inventory.clear()
        AppLovinSdk.getInstance(activity).settings.isMuted = false
        InneractiveAdManager.setMuteVideo(false)
        MobileAds.setAppMuted(false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun start(config: String) {
        manager.parseConfig(JSONObject(config), "a")
        // heard serves as both ad listeners and the init callback, so init, show and close events
        // land in one ordered list.
        manager.start(activity, heard, heard, heard)
        idle()
    }
}

// Instrumented so that the controller's System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = ["app.ads.max"])
@RunWith(RobolectricTestRunner::class)
class AdManagerTest : AdTestBase() {
    /**
     * These units are shared by most tests. i1 carries segment 7 with values 1 and 2. i3 has no
     * unitId, so it takes i1's unit through parent, and it is disabled. m-b3 keeps refreshing.
     */
    private val units = """{"max": {
        "inter": [{"id": "i1", "unitId": "m-i1", "segments": [{"key": 7, "values": [1, 2]}]},
                  {"id": "i2", "unitId": "m-i2"}, {"id": "i3", "parent": "i1", "enabled": false}],
        "video": [{"unitId": "m-v1"}],
        "banner": [{"unitId": "m-b1"}, {"unitId": "m-b2"}, {"unitId": "m-b3", "keepRefreshing": true}]}"""

    @Test
    fun parseConfigReadsSectionsParentsAndMediation() {
        manager.parseConfig(JSONObject("$units, \"admob\": {\"inter\": [{\"unitId\": \"a-i1\"}]}, \"amazon\": false," +
            " \"pangle\": {\"appid\": \"p\", \"inter\": [\"p-i1\"]}}"), "b")
        val config = manager.sessionConfig!!
        assertEquals(setOf("max", "admob", "amazon", "pangle"), config.map.keys)
        val inter = config.max!!.inter
        // assertSame shows that the child entry uses its parent's own AdConfig object.
        assertSame(inter[0].adConfig, inter[2].adConfig)
        assertFalse(inter[2].enabled)
        assertEquals("a-i1", config.admob!!.inter[0].adConfig!!.unitId)
        assertEquals("p-i1", config.pangle!!.inter[0].unitId)
        // A config with a max section selects max as the mediation; a config with only admob
        // selects admob.
        assertEquals("max", IvyAds.getInstance().mediation)

        AdManager().parseConfig(JSONObject("{\"admob\": {}}"), "b")
        assertEquals("admob", IvyAds.getInstance().mediation)
    }

    @Test
    fun countSessionDropsTheSessionOutOfRange() {
        // Worked case with a stored count of 3 and keepEcpmSessions 1: counting raises the count
        // to 4, removes session 2's total and keeps session 3's.
        store.putInt("ivy_session_count", 3)
        store.putFloat("ivy_session_2_ecpm_interstitial", 1f)
        store.putFloat("ivy_session_3_ecpm_interstitial", 2f)
        manager.parseConfig(JSONObject("{\"keepEcpmSessions\": 1}"), "a")
        manager.countSession()
        assertEquals(4, store.getInt("ivy_session_count", 0))
        assertEquals(0f, store.getFloat("ivy_session_2_ecpm_interstitial", 0f))
        assertEquals(2f, store.getFloat("ivy_session_3_ecpm_interstitial", 0f))
    }

    @Test
    fun startInitialisesMaxThenLoadsAndShowsTheWaitingBanner() {
        MaxAdInventory.revenues.putAll(mapOf("m-i1" to 0.5, "m-v1" to 0.4, "m-b1" to 0.1))
        // refreshBanners before parseConfig and start leaves a banner request waiting. MAX's init
        // completion carries it out, and m-b1, the only banner with revenue, ends up visible.
        manager.refreshBanners()
        manager.parseConfig(JSONObject("$units}"), "a")
        manager.start(activity, heard, heard, object : InitCallback {
            override fun onInit() { heard.events += "init ${manager.maxLoader == null}" }
        })
        // onInit runs inside start before maxLoader exists. ready stays false until the looper
        // runs MAX's init completion.
        assertEquals(listOf("init true"), heard.events)
        val init = AppLovinSdk.getInstance(activity).initializationConfiguration!!
        // i1's unit appears twice because i3 takes it through parent. Units are listed in inter,
        // video, banner order.
        assertEquals(listOf("m-i1", "m-i2", "m-i1", "m-v1", "m-b1", "m-b2", "m-b3"), init.adUnitIds)
        assertEquals(listOf(7 to listOf(1, 2)), init.segmentCollection!!.segments.map { it.key to it.values })
        assertFalse(manager.ready)

        idle()
        assertTrue(manager.ready)
        assertEquals(java.util.Locale.getDefault().country, LocalStorage.getInstance().decodeString("max_country_code", null))
        assertTrue(manager.maxAds!!.hasReadyInterstitial() && manager.maxAds!!.hasReadyRewarded())
        assertFalse(manager.pendingBanner)
        assertEquals(View.VISIBLE, manager.maxLoader!!.banners["m-b1"]!!.adView.visibility)
    }

    @Test
    fun failingUnitIsRetriedThenBlockedWithBackoff() {
        ShadowLog.clear()
        // gone has no revenue, so every load fails. With maxRetry 2, the count stops at 2 and
        // later attempts are delayed instead.
        start("""{"max": {"inter": [{"unitId": "gone", "maxRetry": 2, "cooldownMillis": 600000}]}}""")
        val state = manager.maxAds!!.adStates["gone"]!!
        assertEquals(2, state.retryCount)
        // Advancing the clock by 5, 10, 20, 40 and 60 seconds walks the backoff. Six delays are
        // logged, doubling from 5000 ms and capped at 60000, and the retry count stays at 2.
        for (seconds in listOf(5L, 10, 20, 40, 60)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val delays = ShadowLog.getLogsForTag("haha").map { it.msg }.filter { it.startsWith("delayed") }
        assertEquals(listOf(5000, 10000, 20000, 40000, 60000, 60000), delays.map { it.split(" ")[1].toInt() })
        assertEquals(2, state.retryCount)
    }

    @Test
    fun aLoadThatStartsKeepsTheFailureCountUntilItsAnswer() {
        start("""{"max": {"inter": [{"unitId": "gone", "enabled": false}], "video": [{"unitId": "gone-v", "enabled": false}]}}""")
        val controller = manager.maxAds!!
        // Forcing the count to 2 and then calling the loader directly shows that a started load
        // leaves the count unchanged until it answers.
        controller.adStates.values.forEach { it.retryCount = 2 }
        val max = manager.sessionConfig!!.max!!
        manager.maxLoader!!.loadInterstitial(max.inter[0].adConfig!!, InterstitialLoadCallback(controller))
        manager.maxLoader!!.loadRewarded(max.video[0].adConfig!!, RewardedLoadCallback(controller))
        assertEquals(listOf(2, 2), listOf("gone", "gone-v").map { controller.adStates[it]!!.retryCount })
    }

    @Test
    fun successfulLoadResetsTheFailureCount() {
        start("""{"max": {"inter": [{"unitId": "late", "maxRetry": 5, "cooldownMillis": 1000}]}}""")
        val state = manager.maxAds!!.adStates["late"]!!
        // With maxRetry 5 and no revenue, late fails five times during start. Once it has a
        // revenue, the delayed load after 5 seconds succeeds.
        assertEquals(5, state.retryCount)
        MaxAdInventory.revenues["late"] = 0.1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The state is looked up again because onLoaded stores a new AdFrequencyState with count 0
        // instead of changing the old one.
        assertEquals(0, manager.maxAds!!.adStates["late"]!!.retryCount)
        assertTrue(manager.maxAds!!.hasReadyInterstitial())
    }

    @Test
    fun showsTheBestAdAndLoadsItAgain() {
        MaxAdInventory.revenues.putAll(mapOf("m-i1" to 0.2, "m-i2" to 0.5, "m-v1" to 0.4))
        start("$units}")
        // m-i2 at 0.5 beats m-i1 at 0.2, so it is the one shown. The rewarded close reports true,
        // and afterwards m-i2 has loaded again and is ready.
        manager.showInterstitial()
        manager.showRewarded()
        idle()
        assertEquals(listOf("init", "shown m-i2", "closed m-i2 false", "shown m-v1", "closed m-v1 true"), heard.events)
        assertTrue(manager.maxLoader!!.interstitials["m-i2"]!!.ad.isReady)
    }

    @Test
    fun nothingReadyIsReportedByTheControllerAndShowsNothing() {
        start("$units}")
        // The manager's showInterstitial with nothing ready tells the app nothing. The
        // controller's own showInterstitial returns false and reports failed -1.
        manager.showInterstitial()
        idle()
        assertEquals(listOf("init"), heard.events)
        assertFalse(manager.maxAds!!.showInterstitial())
        assertEquals(listOf("init", "failed -1"), heard.events)
    }

    @Test
    fun bannersShowTheBestAndHide() {
        MaxAdInventory.revenues.putAll(mapOf("m-b1" to 0.3, "m-b2" to 0.6, "m-b3" to 0.1))
        start("$units}")
        // m-b2 has the highest revenue, 0.6, so only it is visible, and every banner sits at the
        // bottom centre. Auto-refresh stays on for the shown banner and for m-b3, which sets
        // keepRefreshing.
        manager.refreshBanners()
        idle()
        val banners = manager.maxLoader!!.banners.mapValues { it.value.adView }
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banners["m-b1"]!!.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), banners.values.map { it.visibility })
        assertEquals(listOf(false, true, true), banners.values.map { it.isAutoRefreshing })

        // Hiding makes every banner gone with auto-refresh off, and clears currentBanner.
        manager.hideBanners()
        assertTrue(banners.values.all { it.visibility == View.GONE && !it.isAutoRefreshing })
        assertNull(manager.maxLoader!!.currentBanner)
    }

    @Test
    fun hidingCancelsTheWaitingBannerRequest() {
        // A banner request cancelled by hideBanners before start leaves no banners created.
        manager.refreshBanners()
        manager.hideBanners()
        start("$units}")
        assertTrue(manager.maxLoader!!.banners.isEmpty())
    }

    @Test
    fun paidImpressionsAddToTheSessionTotals() {
        // Two paid shows at 0.002 each give an ecpm total of 4.0. Each revenue is counted as 0.002
        // × 1000 = 2.0, and the counter reaches 2.
        MaxAdInventory.revenues["m-i2"] = 0.002
        start("$units}")
        manager.showInterstitial()
        idle()
        manager.showInterstitial()
        idle()
        assertEquals(4.0f, store.getFloat("ivy_session_1_ecpm_${AdType.INTERSTITIAL.value}", 0f), 1e-6f)
        assertEquals(2, store.getInt("ivy_session_1_counter_${AdType.INTERSTITIAL.value}", 0))
    }

    @Test
    fun muteAdsMutesMaxAndFyber() {
        // With closeAdVoice true, muteAds mutes both MAX and Inneractive video; setUp cleared both
        // flags beforehand.
        manager.parseConfig(JSONObject("$units, \"closeAdVoice\": true}"), "a")
        AdManager.muteAds(manager)
        assertTrue(AppLovinSdk.getInstance(activity).settings.isMuted)
        assertTrue(InneractiveAdManager.isVideoMuted)
    }
}
