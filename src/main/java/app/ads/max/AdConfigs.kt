package app.ads.max

import com.norvomex.sdk.base.ads.AdType

/**
 * One ad unit. [id] and [unitId] are the same key, the network's ad unit id. [revenue] is the
 * revenue of the unit's loaded or paid ad.
 */
class AdConfig(val type: AdType, val unitId: String, val keepRefreshing: Boolean = false) {
    val id: String get() = unitId
    val label: String get() = unitId
    var revenue = 0.0
}

/**
 * One parsed entry of the "max" or "admob" config. [adConfig] is the entry's own unit, or else the
 * unit of the parent that [parentKey] names, which parseConfig puts in [parentConfig].
 */
class AdFrequencyConfig(
    val id: String = "",
    private val ownConfig: AdConfig? = null,
    val parentKey: String? = null,
    val enabled: Boolean = true,
    val maxRetry: Int = DEFAULT_MAX_RETRY,
    val cooldownMillis: Long = DEFAULT_COOLDOWN_MILLIS,
    val retryEnabled: Boolean = true,
    val hooks: List<SegmentHook>? = null
) {
    var parentConfig: AdConfig? = null
    val adConfig: AdConfig? get() = ownConfig ?: parentConfig

    companion object {
        const val DEFAULT_MAX_RETRY = 3
        const val DEFAULT_COOLDOWN_MILLIS = 60_000L
    }
}

/**
 * Adds the MAX segment that an entry lists before MAX is initialised.
 */
class SegmentHook(private val key: Int, private val values: List<Int>) {
    fun attach(manager: MaxAdManager, config: AdFrequencyConfig) {
        manager.addSegment(key, values)
    }
}

/**
 * The load failures of one ad unit, and the delay of its next blocked retry.
 */
class AdFrequencyState(val config: AdFrequencyConfig) {
    var retryCount = 0
    var lastFailTime = 0L
    var retryDelay = 5_000L
}

class MaxConfigGroup(
    val inter: List<AdFrequencyConfig>,
    val video: List<AdFrequencyConfig>,
    val banner: List<AdFrequencyConfig>
)

class AdmobConfigGroup(
    val banner: List<AdFrequencyConfig>,
    val inter: List<AdFrequencyConfig>,
    val video: List<AdFrequencyConfig>
)

class PangleConfigGroup(val appId: String, val inter: List<AdConfig>, val video: List<AdConfig>)

class AdSessionConfig(
    val abtest: String,
    val closeAdVoice: Boolean,
    val map: Map<String, Boolean>,
    val max: MaxConfigGroup?,
    val pangle: PangleConfigGroup?,
    val admob: AdmobConfigGroup?,
    val keepEcpmSessions: Int
)
