package app.ads.max

import com.norvomex.sdk.base.ads.AdType
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the entries under one key ("inter", "video" or "banner") of the "max" or "admob" object:
 *
 *     {"id": "inter_b", "unitId": "u1", "parent": "inter_a", "enabled": true, "maxRetry": 3,
 *      "cooldownMillis": 60000, "retry": true, "keepRefreshing": false,
 *      "segments": [{"key": 1, "values": [2, 3]}]}
 *
 * Only "id" or "unitId" is needed: "id" defaults to the unit id, and an entry without "unitId"
 * takes its parent's unit.
 */
object AdConfigParser {
    @Throws(JSONException::class)
    fun parseMax(json: JSONObject, key: String, type: AdType): List<AdFrequencyConfig> {
        val entries = json.optJSONArray(key) ?: return emptyList()
        return (0 until entries.length()).map { parseEntry(entries.getJSONObject(it), type) }
    }

    /** AdMob entries have the same format as MAX entries. */
    @Throws(JSONException::class)
    fun parseAdmob(json: JSONObject, key: String, type: AdType): List<AdFrequencyConfig> = parseMax(json, key, type)

    private fun parseEntry(entry: JSONObject, type: AdType): AdFrequencyConfig {
        val unitId = entry.optString("unitId")
        val segments = entry.optJSONArray("segments")
        val hooks = (0 until (segments?.length() ?: 0)).map {
            val segment = segments!!.getJSONObject(it)
            val values = segment.getJSONArray("values")
            SegmentHook(segment.getInt("key"), (0 until values.length()).map { i -> values.getInt(i) })
        }
        return AdFrequencyConfig(
            id = entry.optString("id", unitId),
            ownConfig = if (unitId.isEmpty()) null else AdConfig(type, unitId, entry.optBoolean("keepRefreshing")),
            parentKey = entry.optString("parent").ifEmpty { null },
            enabled = entry.optBoolean("enabled", true),
            maxRetry = entry.optInt("maxRetry", AdFrequencyConfig.DEFAULT_MAX_RETRY),
            cooldownMillis = entry.optLong("cooldownMillis", AdFrequencyConfig.DEFAULT_COOLDOWN_MILLIS),
            retryEnabled = entry.optBoolean("retry", true),
            hooks = hooks
        )
    }
}
