// Stand-in for the AppLovin MAX SDK (com.applovin.sdk), which no registry serves: ad services are
// not rebuilt. initialize keeps its configuration and answers on the main looper with the country
// of the device locale. The ads are in com.applovin.mediation.ads.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    /** The configuration of the last initialize call. */
    var initializationConfiguration: AppLovinSdkInitializationConfiguration? = null
        private set

    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        initializationConfiguration = configuration
        Handler(Looper.getMainLooper()).post {
            listener.onSdkInitialized(AppLovinSdkConfiguration(Locale.getDefault().country))
        }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkConfiguration(val countryCode: String)

class AppLovinSdkSettings {
    var isMuted = false
    val extraParameters = mutableMapOf<String, String>()

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }
}

object AppLovinMediationProvider {
    const val MAX = "max"
}

object AppLovinSdkUtils {
    class Size(val height: Int)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
