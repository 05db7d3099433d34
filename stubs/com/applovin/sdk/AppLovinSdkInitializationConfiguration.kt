// Stand-in for the AppLovin MAX SDK's initialisation configuration (see AppLovinSdk.kt).
package com.applovin.sdk

import android.content.Context
import com.applovin.mediation.MaxSegmentCollection

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String?,
    val mediationProvider: String?,
    val segmentCollection: MaxSegmentCollection?,
    val adUnitIds: List<String>
) {
    class Builder internal constructor(private val key: String?) {
        private var provider: String? = null
        private var segments: MaxSegmentCollection? = null
        private var unitIds: List<String> = emptyList()

        fun setMediationProvider(mediationProvider: String) = apply { provider = mediationProvider }

        fun setSegmentCollection(segmentCollection: MaxSegmentCollection) = apply { segments = segmentCollection }

        fun setAdUnitIds(adUnitIds: List<String>) = apply { unitIds = adUnitIds.toList() }

        fun build() = AppLovinSdkInitializationConfiguration(key, provider, segments, unitIds)
    }

    companion object {
        /**
         * This stub ignores the context and keeps only the key, unlike the real builder, which
         * uses the context.
         */
        @JvmStatic
        fun builder(sdkKey: String?, context: Context) = Builder(sdkKey)
    }
}
