/*
 * Serves A/B-test configuration values as a singleton, reading them from an IAB implementation
 * created by reflection or, when there is none, from the ivyAbData JSON. init picks the path: a
 * non-blank "abtest" grid config together with testId 1 builds and sets up Hsab, replays queued
 * events and loads configs, while every other case marks the object ready without Hsab. Until init
 * sets inited, events, header params and user properties are held in local collections and then
 * handed over or dropped. triggerAds starts one config load once both country and media source
 * have been reported.
 */
package com.norvomex.sdk.core.ab

import android.content.Context
import com.norvomex.hsab.Hsab
import com.norvomex.sdk.base.ab.IAB
import com.norvomex.sdk.base.grid.GridManager
import com.norvomex.sdk.base.storage.LocalStorage
import com.norvomex.sdk.base.utils.Util
import com.norvomex.sdk.core.IvySdk
import org.json.JSONException
import org.json.JSONObject

class IvyAB {
	private var hsab: IAB? = null
	private val userProperties = JSONObject()
	private val eventParams =  HashMap<String, Any>()
	private val ivyHeaderInfo = JSONObject()
	private val ivyUserInfo = JSONObject()
	private var ivyAbData: JSONObject? = null
	private val waitingEventTasks = mutableListOf<EventTask>()
	private var inited = false
	private var appId: String? = null
	private var testId = -1

	private var pulled = false
	private var country = false
	private var mediaSource = false
	private var abVersionSet = false

	/**
	 * Hsab wins when present; otherwise org.json getBoolean throws JSONException on a missing or
	 * unconvertible key, so defaultValue is returned only when neither source exists. The other
	 * typed getters follow the same pattern.
	 */
	fun getAbConfigBoolean(key: String, defaultValue: Boolean): Boolean {
		var result = defaultValue
		if (hsab != null) {
			result = hsab!!.getAbConfigBoolean(key, defaultValue)
		} else if (ivyAbData != null) {
			result = ivyAbData!!.getBoolean(key)
		}
		return result
	}

	fun getAbConfigDouble(key: String, defaultValue: Double): Double {
		var result: Double = defaultValue
		if (hsab != null) {
			result = hsab!!.getAbConfigDouble(key, defaultValue)
		} else if (ivyAbData != null) {
			result = ivyAbData!!.getDouble(key)
		}
		return result
	}

	fun getAbConfigFloat(key: String, defaultValue: Float): Float {
		var result: Float = defaultValue
		if (hsab != null) {
			result = hsab!!.getAbConfigFloat(key, defaultValue)
		} else if (ivyAbData != null) {
			result = ivyAbData!!.getDouble(key).toFloat()
		}
		return result
	}

	fun getAbConfigInt(key: String, defaultValue: Int): Int {
		var result = defaultValue
		if (hsab != null) {
			result = hsab!!.getAbConfigInt(key, defaultValue)
		} else if (ivyAbData != null) {
			result = ivyAbData!!.getInt(key)
		}
		return result
	}

	fun getAbConfigLong(key: String, defaultValue: Long): Long {
		var result: Long = defaultValue
		if (hsab != null) {
			result = hsab!!.getAbConfigLong(key, defaultValue)
		} else if (ivyAbData != null) {
			result = ivyAbData!!.getLong(key)
		}
		return result
	}

	/**
	 * A null from Hsab falls through to ivyAbData, whose get throws on a missing key; defaultValue
	 * applies only when both sources are absent.
	 */
	fun getAbConfigString(key: String, defaultValue: String): String {
		if (hsab != null) {
			val value = hsab!!.getAbConfigString(key, defaultValue)
			if (value != null) {
				return value
			}
		}
		if (ivyAbData != null) {
			return ivyAbData!![key].toString()
		}
		return defaultValue
	}

	/**
	 * Falls back from Hsab's full set to the ivyAbData JSON text, then to an empty string.
	 */
	val allAbConfigs: String
		get() {
			if (hsab != null) {
				val allValues = hsab!!.allAbConfigs
				if (allValues != null) {
					return allValues
				}
			}
			return ivyAbData?.toString() ?: ""
		}

	val headerInfo: String
		get() = ivyHeaderInfo.toString()

	val ssid: String
		get() {
			if (hsab != null) {
				val ssid = hsab!!.ssid
				if (ssid != null) {
					return ssid
				}
			}
			return ""
		}

	val userInfo: String
		get() = ivyUserInfo.toString()

	/**
	 * Example: testId 1 with a grid config holding an "hsab" object builds Hsab, while testId 0
	 * with the same config goes to initIvyAB and its callback receives false.
	 */
	fun init(testId: Int, appId: String, context: Context, debug: Boolean, callback: ((Boolean) -> Unit)) {
		this.testId = testId
		this.appId = appId
		if (testId != -1) {
			initAds()
		}
		val config = GridManager.instance.getGridConfig("abtest", "")
		if (config.isNullOrBlank()) {
			// With no grid config no Hsab is created, also for testId 1.
			initIvyAB(callback)
			return
		}
		try {
			val gridJson = JSONObject(config)
			if (testId == 1) {
				val hsabInfo: JSONObject = gridJson.getJSONObject("hsab")
				// Uses the no-arg constructor and casts to IAB; any failure here lands in the
				// catch below.
				hsab = Hsab::class.java.getDeclaredConstructor().newInstance() as IAB
				hsab?.let {
					it.init(context, hsabInfo.optString("appid"), hsabInfo.optString("channel"), Util.roleId(), debug)
				}
				hsab?.setUserInfo(userProperties)
				hsab?.setHeaderInfo(eventParams)
				hsab?.loadAbTestConfigs(callback)
				inited = true
				// Replays, in arrival order, the events logEvent queued while inited was still
				// false.
				if (waitingEventTasks.isNotEmpty()) {
					for (item in waitingEventTasks) {
						hsab?.logEvent(item.eventName, item.eventType, item.eventSrc, item.params)
					}
					waitingEventTasks.clear()
				}
			} else {
				initIvyAB(callback)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// A failed set-up goes on without Hsab, so the callback is told and events stop queueing.
			if (!inited) {
				hsab = null
				initIvyAB(callback)
			}
		}
	}

	fun loadAbTestConfigs(callback: (Boolean) -> Unit) {
		when(testId) {
			0 -> {
				callback(false)
			}
			1 -> {
				// With hsab null, the ?. call below is skipped, so the callback runs only once.
				if (hsab == null) callback(false)
				// HSABの実装
				hsab?.loadAbTestConfigs {
					callback(it)
					// Runs after the caller's callback and persists only a non-blank value under
					// "_blockads_".
					val blockads = getAbConfigString("blockads", "")
					if(blockads.isNotBlank()) {
						LocalStorage.instance.encodeString("_blockads_", blockads)
					}
				}
			}
			else -> {
				callback(false)
			}
		}
	}

	fun logEvent(event: String, eventType: String, eventSrc: String, map: Map<String, Any>?) {
		if (inited) {
			// The flag is set only for a non-blank version, so a blank one is read again on the
			// next event.
			if (!abVersionSet) {
				hsab?.abSdkVersion?.let {
					IvySdk.instance.setUserProperty("ab_version", it, null)
					abVersionSet = it.isNotBlank()
				}
			}
			hsab?.logEvent(event, eventType, eventSrc, map)
		} else {
			// Queued until init; if init ends in initIvyAB, these events are cleared rather than
			// sent.
			waitingEventTasks.add(EventTask(event, eventType, eventSrc, map))
		}
	}

	fun setHeaderInfo(key: String, value: Any) {
		if (inited) {
			hsab?.setHeaderInfo(key, value)
		} else {
			// Buffered for the setHeaderInfo(eventParams) call in init, but cleared when the
			// non-Hsab path runs.
			eventParams[key] = value
		}
		ivyHeaderInfo.put(key, value)
	}

	@Throws(JSONException::class)
	fun setUserInfo(key: String, value: Any) {
		if (inited) {
			hsab?.setUserInfo(key, value)
		} else {
			userProperties.put(key, value)
		}
		ivyUserInfo.put(key, value)
	}

	private fun initAds() {

	}

	/**
	 * Clears buffered header params and queued events, but leaves userProperties in place.
	 */
	private fun initIvyAB(callback: (Boolean) -> Unit) {
		inited = true
		eventParams.clear()
		waitingEventTasks.clear()
		loadAbTestConfigs(callback)
	}

	/**
	 * Flags accumulate across calls: triggerAds(true, false) and then (false, true) starts one
	 * load, and every later call returns early.
	 */
	fun triggerAds(bCountry: Boolean, bMediaSource: Boolean) {
		if (pulled) {
			return
		}
		if (bCountry) {
			this.country = true
		}
		if (bMediaSource) {
			this.mediaSource = true
		}
		if (this.country && this.mediaSource) {
			this.pulled = true
			this.loadAbTestConfigs {
				// 処理が必要な場合記入
			}
		}
	}

	/**
	 * A queued logEvent call, kept until Hsab exists.
	 */
	data class EventTask (
		val eventName: String,
		val eventType: String,
		val eventSrc: String,
		val params: Map<String, Any>?
	)

	companion object {
		val instance: IvyAB = IvyAB()
	}
}
