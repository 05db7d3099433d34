package com.norvomex.sdk.base.utils

import android.app.Activity

/**
 * Holds the app's current activity, which the app sets.
 */
class ActivityUtil {
    var activity: Activity? = null

    companion object {
        private val instance = ActivityUtil()

        @JvmStatic
        fun getInstance(): ActivityUtil = instance
    }
}
