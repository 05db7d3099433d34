package app.ads.max

import com.tencent.mmkv.MMKV

/**
 * Hands out the key-value store that session counts and revenue totals are kept in.
 */
class KvStoreProvider {
    fun mmkv(): MMKV = MMKV.defaultMMKV()

    companion object {
        private val instance = KvStoreProvider()

        @JvmStatic
        fun getInstance(): KvStoreProvider = instance
    }
}
