/*
 * Tests that AdManager, started from a JSON config through the start, idle, heard and store
 * helpers of AdTestBase, registers Amazon and initialises Pangle and AdMob. It also tests that the
 * manager picks between Max and Pangle by seeded revenue, loads only the AdMob units that are
 * enabled, and mutes AdMob and Fyber. Every test drives the same flow: seed inventories, start,
 * show, idle the looper, then check the manager's state and the recorded listener events.
 */
package com.norvomex.sdk.ads

import android.os.Bundle
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.ads.MaxAdInventory
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.norvomex.sdk.base.utils.ActivityUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdNetworksTest : AdTestBase() {
    /**
     * Pangle slots are bare id strings, while AdMob units are objects; a-i2 sets enabled to false,
     * so `loadsTheEnabledAdmobUnits` expects it to stay without an ad.
     */
    private val all = """{"amazon": true, "pangle": {"inter": ["p-i1"], "video": ["p-v1"]},
        "admob": {"inter": [{"unitId": "a-i1"}, {"unitId": "a-i2", "enabled": false}], "video": [{"unitId": "a-v1"}]}}"""

    @Test
    fun startRegistersAmazonAndInitialisesPangleAndAdmob() {
        // The manifest meta-data is empty under Robolectric, so the aps.id seeded here is the only
        // place the expected Amazon app id can come from.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("aps.id", "aps-app") }
        start(all)
        assertEquals("aps-app", AdRegistration.getAppId())
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.getMRAIDPolicy())
        assertTrue(manager.pangleSdk!!.ready)
        assertSame(activity, manager.pangleSdk!!.activity)
        // The inter and video ids are expected to share one adSlots map.
        assertEquals(setOf("p-i1", "p-v1"), manager.pangleAds!!.adSlots.keys)
        assertTrue(manager.admobLoader!!.initialized)
        assertTrue(manager.ready)
    }

    @Test
    fun withoutACurrentActivityStartUsesItsOwnAndGoesOn() {
        // With no current activity registered, Pangle is still expected to receive the activity
        // that start was given.
        ActivityUtil.getInstance().activity = null
        start("""{"amazon": true, "pangle": {}, "admob": {}}""")
        assertSame(activity, manager.pangleSdk!!.activity)
        assertTrue(manager.admobLoader!!.initialized)
    }

    @Test
    fun pangleShowsWhenItEarnsMoreAndMaxWinsATie() {
        // Interstitial: Pangle 0.5 beats Max 0.3, so p-i1 shows. First rewarded: 0.4 ties 0.4 and
        // Max wins with m-v1. Max revenues are cleared before the next idle, so the second
        // rewarded goes to p-v1.
        MaxAdInventory.revenues.putAll(mapOf("m-i1" to 0.3, "m-v1" to 0.4))
        PAGSdk.inventory.putAll(mapOf("p-i1" to 0.5, "p-v1" to 0.4))
        start("""{"max": {"inter": [{"unitId": "m-i1"}], "video": [{"unitId": "m-v1"}]},
            "pangle": {"inter": ["p-i1"], "video": ["p-v1"]}}""")
        manager.showInterstitial()
        idle()
        manager.showRewarded()
        MaxAdInventory.revenues.clear()
        idle()
        manager.showRewarded()
        idle()
        assertEquals(listOf("init", "shown p-i1", "closed p-i1 false", "shown m-v1", "closed m-v1 true",
            "shown p-v1", "closed p-v1 true"), heard.events)
        // The 0.5 revenue of p-i1 is stored in session 1 as 500, which is revenue times 1000.
        assertEquals(500f, store.getFloat("ivy_session_1_ecpm_interstitial", 0f), 1e-3f)
        // The p-i1 slot is expected to hold an ad again after being shown and closed.
        assertNotNull(manager.pangleAds!!.adSlots["p-i1"]!!.ad)
    }

    @Test
    fun loadsTheEnabledAdmobUnits() {
        // All three units are offered by the inventory, so a-i2 can lack an ad only because it is
        // disabled.
        MobileAds.inventory.addAll(listOf("a-i1", "a-i2", "a-v1"))
        start(all)
        val units = manager.admobAds!!.adStates
        assertNotNull(units["a-i1"]!!.ad)
        assertNull(units["a-i2"]!!.ad)
        assertNotNull(units["a-v1"]!!.ad)
    }

    @Test
    fun muteAdsMutesAdmobAndFyber() {
        // closeAdVoice is set with only admob configured, yet muteAds is expected to mute Fyber as
        // well.
        manager.parseConfig(JSONObject("""{"admob": {}, "closeAdVoice": true}"""), "a")
        AdManager.muteAds(manager)
        assertTrue(MobileAds.muted)
        assertTrue(InneractiveAdManager.isVideoMuted)
    }
}
