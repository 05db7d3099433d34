// Stand-in for Fyber's InneractiveAdManager, which no registry serves: it keeps the mute flag.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    var isVideoMuted = false
        private set

    @JvmStatic
    fun setMuteVideo(mute: Boolean) {
        isVideoMuted = mute
    }
}
