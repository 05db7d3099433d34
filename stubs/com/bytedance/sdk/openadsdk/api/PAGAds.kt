// Stand-in for the Pangle SDK's interstitial and rewarded ads (see init/PAGSdk.kt). A slot in
// PAGSdk.inventory loads with its revenue, any other fails; every event is posted to the main
// looper.
package com.bytedance.sdk.openadsdk.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

interface PAGLoadListener<T> {
    fun onAdLoaded(ad: T)

    fun onError(code: Int, message: String)
}

interface PAGAdInteractionListener {
    fun onAdShowed()

    fun onUserEarnedReward()

    fun onAdDismissed()
}

abstract class PAGAd internal constructor(val revenue: Double) {
    private var listener: PAGAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGAdInteractionListener) {
        this.listener = listener
    }

    /** Shows the ad, rewards (rewarded ads) and dismisses it. */
    fun show(activity: Activity) {
        post { listener?.onAdShowed() }
        if (this is PAGRewardedAd) post { listener?.onUserEarnedReward() }
        post { listener?.onAdDismissed() }
    }

    internal companion object {
        fun post(event: () -> Unit) {
            Handler(Looper.getMainLooper()).post(event)
        }

        fun <T> load(slotId: String, listener: PAGLoadListener<T>, create: (Double) -> T) = post {
            val revenue = PAGSdk.inventory[slotId]
            if (revenue == null) listener.onError(20001, "No ad for $slotId") else listener.onAdLoaded(create(revenue))
        }
    }
}

class PAGInterstitialAd private constructor(revenue: Double) : PAGAd(revenue) {
    companion object {
        fun loadAd(slotId: String, listener: PAGLoadListener<PAGInterstitialAd>) = load(slotId, listener, ::PAGInterstitialAd)
    }
}

class PAGRewardedAd private constructor(revenue: Double) : PAGAd(revenue) {
    companion object {
        fun loadAd(slotId: String, listener: PAGLoadListener<PAGRewardedAd>) = load(slotId, listener, ::PAGRewardedAd)
    }
}
