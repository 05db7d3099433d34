package com.norvomex.sdk.ads

import app.ads.max.AdConfig

/**
 * Receives each paid impression from the ad wrappers and records it for the session.
 */
class AdRevenueListener(private val manager: AdManager) {
    fun onAdRevenuePaid(config: AdConfig) {
        AdManager.recordAdRevenue(manager, config)
    }
}
