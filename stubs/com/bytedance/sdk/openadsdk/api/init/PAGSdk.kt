// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which no registry serves: ad
// services are not rebuilt. init answers on the main looper; ads are in PAGAds.kt.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

class PAGConfig private constructor(val appId: String, val debugLog: Boolean) {
    class Builder {
        private var id = ""
        private var debug = false

        fun appId(appId: String) = apply { id = appId }

        fun debugLog(debugLog: Boolean) = apply { debug = debugLog }

        fun build() = PAGConfig(id, debug)
    }
}

object PAGSdk {
    /** Slot id to the revenue of the ad it fills with; a run fills it. */
    val inventory = mutableMapOf<String, Double>()

    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        Handler(Looper.getMainLooper()).post { callback.success() }
    }

    interface PAGInitCallback {
        fun success()
    }
}
