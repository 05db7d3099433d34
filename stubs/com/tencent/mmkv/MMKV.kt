// Stand-in for MMKV (com.tencent:mmkv). The served package is native Android code that can't load
// on this JVM, so this is an in-memory key-value store with only the members the library calls.
package com.tencent.mmkv

class MMKV private constructor() {
    private val values = HashMap<String, Any>()

    fun getInt(key: String, defValue: Int): Int = values[key] as? Int ?: defValue

    fun putInt(key: String, value: Int): MMKV = encode(key, value)

    fun getFloat(key: String, defValue: Float): Float = values[key] as? Float ?: defValue

    fun putFloat(key: String, value: Float): MMKV = encode(key, value)

    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    fun decodeInt(key: String): Int = getInt(key, 0)

    fun decodeDouble(key: String): Double = values[key] as? Double ?: 0.0

    fun encode(key: String, value: Any): MMKV {
        values[key] = value
        return this
    }

    fun remove(key: String): MMKV {
        values.remove(key)
        return this
    }

    fun clearAll() = values.clear()

    companion object {
        private val default = MMKV()

        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
