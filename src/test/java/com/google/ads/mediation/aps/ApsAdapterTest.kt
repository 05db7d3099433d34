package com.google.ads.mediation.aps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBInterstitialActivity
import com.amazon.device.ads.b_2
import com.amazon.device.ads.c_2
import com.amazon.device.ads.t0_2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What GMA hears from a loaded ad. */
class Events : MediationBannerAdCallback, MediationInterstitialAdCallback {
    val list = mutableListOf<String>()
    override fun onAdOpened() { list += "open" }
    override fun reportAdClicked() { list += "click" }
    override fun onAdClosed() { list += "close" }
    override fun reportAdImpression() { list += "impression" }
    override fun onAdLeftApplication() { list += "left" }
    override fun onAdFailedToShow(error: AdError) { list += "failShow ${error.code}" }
}

/** GMA's load callback: keeps the ad or the error, hands back [events]. */
class Load<A, C>(private val events: C) : MediationAdLoadCallback<A, C> {
    var ad: A? = null
    var error: AdError? = null
    /**
     * Returning the shared events is how the loaded ad gets its callback, so its later events land
     * in events.list.
     */
    override fun onSuccess(ad: A): C { this.ad = ad; return events }
    override fun onFailure(error: AdError) { this.error = error }
}

@RunWith(RobolectricTestRunner::class)
class ApsAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = Events()

    @Before
    fun reset() {
        // Each test starts from the state this line marks. The registration test calls reset()
        // again to return to it between cases.
        c_2.l("", app); c_2.c(false); c_2.b(false) // unregistered
        t0_2.inventory.clear()
        // An ad id with no inventory entry, such as unsold in loadErrors, ends in NO_FILL.
        t0_2.inventory["slot-1"] = 1.5
    }

    /**
     * test is written as an unquoted number; the registration test uses 1, 0 and 2.
     */
    private fun json(adId: String = "slot-1", appId: String = "app-1", test: Int = 1) =
        """{"adId":"$adId","appId":"$appId","test":$test}"""

    /**
     * A null p leaves out the parameter key, one of the cases for which loadErrors expects code
     * 101.
     */
    private fun params(p: String?) = Bundle().apply { p?.let { putString("parameter", it) } }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * ctx defaults to the application; passing null gives the missing-context errors 104 and 105.
     */
    private fun banner(p: String?, ctx: Context? = app) =
        Load<MediationBannerAd, MediationBannerAdCallback>(events).also {
            ApsAdapter().loadBannerAd(MediationBannerAdConfiguration(ctx, params(p)), it)
        }

    private fun interstitial(p: String?, ctx: Context? = app) =
        Load<MediationInterstitialAd, MediationInterstitialAdCallback>(events).also {
            ApsAdapter().loadInterstitialAd(MediationInterstitialAdConfiguration(ctx, params(p)), it)
        }

    @Test
    fun bannerLoadsRenderedViewThenReportsImpressionAndClick() {
        val load = banner(json())
        assertNull(load.ad) // the bid answer is still on its way
        idle()
        assertNull(load.error)
        // After idling, the ad's view is a WebView whose loaded HTML names the slot.
        val view = load.ad!!.view as WebView
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("slot-1"))
        assertEquals(emptyList<String>(), events.list) // nothing before it is shown

        // Attaching the view to a live activity and idling yields the impression; the click then
        // adds click and left.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        idle()
        view.performClick()
        assertEquals(listOf("impression", "click", "left"), events.list)
    }

    @Test
    fun loadErrors() {
        // A missing context gives 104 for a banner and 105 for an interstitial. A missing adId, an
        // empty adId, unparsable JSON or no parameter gives 101 for both.
        assertEquals(104, banner(json(), ctx = null).error?.code)
        assertEquals(105, interstitial(json(), ctx = null).error?.code)
        for (p in listOf("""{"appId":"a"}""", json(adId = ""), "not json", null)) {
            assertEquals(p, 101, banner(p).error?.code)
            assertEquals(p, 101, interstitial(p).error?.code)
        }
        // unsold has no inventory entry, so after idling both loads fail with NO_FILL's ordinal
        // and no event is reported.
        val b = banner(json(adId = "unsold"))
        val i = interstitial(json(adId = "unsold"))
        idle()
        assertEquals(b_2.ErrorCode.NO_FILL.ordinal, b.error?.code)
        assertEquals(b_2.ErrorCode.NO_FILL.ordinal, i.error?.code)
        assertTrue(b.ad == null && i.ad == null && events.list.isEmpty())
    }

    @Test
    fun interstitialShowsInActivityThatReportsOpenImpressionClose() {
        val load = interstitial(json())
        idle()
        // Showing from the application context starts DTBInterstitialActivity with
        // FLAG_ACTIVITY_NEW_TASK. No event is heard until that activity runs.
        load.ad!!.showAd(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DTBInterstitialActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(emptyList<String>(), events.list)

        // Setting up the started activity reports open and then impression; tearing it down adds
        // close.
        val activity = Robolectric.buildActivity(DTBInterstitialActivity::class.java, intent).setup()
        idle()
        assertEquals(listOf("open", "impression"), events.list)
        activity.pause().stop().destroy()
        assertEquals(listOf("open", "impression", "close"), events.list)
    }

    @Test
    fun showBeforeLoadFailsWith106WhenThereIsACallback() {
        val ad = ApsInterstitialAd()
        // Without a callback the show fails silently. Once a callback is set, the same call
        // reports failShow 106 and starts no activity.
        ad.showAd(app) // no callback yet: nobody to tell
        ad.mediationInterstitialAdCallback = events
        ad.showAd(app)
        assertEquals(listOf("failShow 106"), events.list)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun registersAppIdAndTestModeOnlyWhenNotRegistered() {
        // The missing-context load fails before anything is registered.
        banner(json(), ctx = null)
        assertFalse(c_2.s())

        banner(json(appId = "app-1", test = 1))
        assertEquals("app-1", AdRegistration.getAppId())
        assertTrue(AdRegistration.isTestMode() && AdRegistration.isLoggingEnabled())
        // A second load with another app id and test 0 leaves the first registration of app-1 with
        // test mode in place.
        interstitial(json(appId = "app-2", test = 0))
        assertEquals("app-1", AdRegistration.getAppId())
        assertTrue(AdRegistration.isTestMode())

        reset()
        // After a reset, test 2 registers app-3 with neither test mode nor logging turned on.
        interstitial(json(appId = "app-3", test = 2))
        assertEquals("app-3", AdRegistration.getAppId())
        assertFalse(AdRegistration.isTestMode() || AdRegistration.isLoggingEnabled())

        reset()
        // When registration is done first through AdRegistration.getInstance, the adapter keeps
        // the app id pre and leaves test mode off, despite test 1.
        AdRegistration.getInstance("pre", app) // as the app's own start does
        banner(json(appId = "app-4", test = 1))
        assertEquals("pre", AdRegistration.getAppId())
        assertFalse(AdRegistration.isTestMode())
    }
}
