package com.norvomex.sdk.base.ads

/**
 * The ad formats. [value] is part of the stored key names, such as
 * "ivy_session_3_ecpm_interstitial".
 */
enum class AdType(val value: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    BANNER("banner")
}
