package com.norvomex.sdk.ads

/**
 * Holds the mediation in use, "max" or "admob", as AdManager.parseConfig chose it.
 */
class IvyAds {
    var mediation: String? = null

    companion object {
        private val instance = IvyAds()

        @JvmStatic
        fun getInstance(): IvyAds = instance
    }
}
