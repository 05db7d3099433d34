// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry serves: ad
// services are not rebuilt. initialize completes on the main looper; a unit in inventory loads,
// any other fails with no fill, each answer posted to the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /** The ad unit ids that fill; a run fills it. */
    val inventory = mutableSetOf<String>()
    var muted = false
        private set

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }

    @JvmStatic
    fun setAppMuted(muted: Boolean) {
        this.muted = muted
    }

    internal fun <T> load(adUnitId: String, callback: AdLoadCallback<T>, create: () -> T) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId in inventory) callback.onAdLoaded(create()) else callback.onAdFailedToLoad(AdError(3, "No fill", "com.google.android.gms.ads"))
        }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

abstract class AdLoadCallback<T> {
    abstract fun onAdLoaded(ad: T)

    abstract fun onAdFailedToLoad(error: AdError)
}
