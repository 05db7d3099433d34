/*
 * Wraps MMKV's default instance as one process-wide object with typed read and write calls for
 * strings, booleans, longs, doubles and ints. Callers reach it through getInstance, and each call
 * goes straight to MMKV.
 */
package com.norvomex.sdk.base.storage

import com.tencent.mmkv.MMKV

// Key-value storage over MMKV.
class LocalStorage private constructor() {
    private val mmkv = MMKV.defaultMMKV()

    fun decodeString(key: String, defaultValue: String?): String? = mmkv.decodeString(key, defaultValue)

    fun decodeBoolean(key: String, defaultValue: Boolean): Boolean = mmkv.decodeBool(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = mmkv.decodeLong(key, defaultValue)

    /**
     * No default is passed, so a missing key yields MMKV's own default of 0.0; decodeInt likewise
     * yields 0.
     */
    fun decodeDouble(key: String): Double = mmkv.decodeDouble(key)

    fun decodeInt(key: String): Int = mmkv.decodeInt(key)

    fun encodeString(key: String, value: String) = mmkv.encode(key, value)

    fun encodeDouble(key: String, value: Double) = mmkv.encode(key, value)

    fun encodeInt(key: String, value: Int) = mmkv.encode(key, value)

    fun encodeBoolean(key: String, value: Boolean) = mmkv.encode(key, value)

    fun removeValueForKey(key: String) = mmkv.remove(key)

    companion object {
        private val instance = LocalStorage()

        fun getInstance(): LocalStorage = instance
    }
}
