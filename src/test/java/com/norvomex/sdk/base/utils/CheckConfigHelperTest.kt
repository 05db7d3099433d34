/*
 * Tests CheckConfigHelper's device classification, its remote-config query string, its memory
 * reads and its one-decimal rounding under Robolectric. The helpers overwrite the static
 * deviceModel and releaseCode of CheckConfigHelper, feed shadowed memory info and clear its cached
 * totals before each classification. restore runs after every test and puts back the model, SDK
 * level, preload flag, memory caches, default time zone and MMKV contents, so the static state
 * does not leak between tests.
 */
package com.norvomex.sdk.base.utils

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.telephony.TelephonyManager
import com.norvomex.sdk.base.storage.LocalStorage
import com.tencent.mmkv.MMKV
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import sun.misc.Unsafe

/**
 * Bytes per GiB; memory sizes in these tests are given in GB and multiplied by this.
 */
private const val GB = 1024.0 * 1024 * 1024
private const val NET = "android.permission.ACCESS_NETWORK_STATE"
private const val PHONE = "android.permission.READ_PHONE_STATE"

@RunWith(RobolectricTestRunner::class)
class CheckConfigHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unsafe has no public accessor, so its singleton is read from the private static field
     * theUnsafe.
     */
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    /**
     * The real values are captured when the test instance is built, so restore can write them back
     * after setFinal changes them.
     */
    private val model0 = CheckConfigHelper.deviceModel
    private val sdk0 = CheckConfigHelper.releaseCode
    private val tz0 = TimeZone.getDefault()

    /**
     * Writes the static field at its Unsafe offset, which also changes fields declared final. Int
     * values go through putInt, for a primitive int field, and every other value through
     * putObject.
     */
    private fun setFinal(name: String, value: Any) {
        val f = CheckConfigHelper::class.java.getDeclaredField(name)
        val base = unsafe.staticFieldBase(f)
        if (value is Int) unsafe.putInt(base, unsafe.staticFieldOffset(f), value)
        else unsafe.putObject(base, unsafe.staticFieldOffset(f), value)
    }

    /**
     * totalMem is totalGb times GB, truncated to a long. resetCache zeroes both cached totals so
     * the next read recomputes them; passing false keeps the old cache, which lets a test check
     * caching.
     */
    private fun memory(totalGb: Double, avail: Long = 0, resetCache: Boolean = true) {
        val info = ActivityManager.MemoryInfo().apply { totalMem = (totalGb * GB).toLong(); availMem = avail }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
        if (resetCache) { CheckConfigHelper.totalMem = 0; CheckConfigHelper.total_mem_G = 0.0 }
    }

    /**
     * All three inputs are set before checkConfigB runs, so no value is left over from an earlier
     * case.
     */
    private fun classify(model: String, sdk: Int, gb: Double): String {
        setFinal("deviceModel", model); setFinal("releaseCode", sdk); memory(gb)
        return CheckConfigHelper.checkConfigB(app)
    }

    /**
     * Each pair is split at its first "=", so a value keeps any later "=". A repeated key keeps
     * the last value, because associate keeps the last entry.
     */
    private fun params() = CheckConfigHelper.getRemoteConfigParams(app).split("&")
        .associate { it.substringBefore("=") to it.substringAfter("=") }

    @After fun restore() {
        setFinal("deviceModel", model0); setFinal("releaseCode", sdk0)
        CheckConfigHelper.isPreload = false
        CheckConfigHelper.totalMem = 0; CheckConfigHelper.total_mem_G = 0.0
        TimeZone.setDefault(tz0)
        MMKV.defaultMMKV().clearAll()
    }

    @Test fun `checkConfigB classes an unlisted device with plenty of RAM as normal`() {
        assertEquals("normal", classify("Pixel 7", 35, 8.0))
    }

    @Test fun `checkConfigB applies RAM, OS level and model lists in order`() {
        // The table fixes the precedence. The crash-list models win even at 1.0 GB. Otherwise a
        // total that rounds to 1.1 GB or less gives lowram, so 1.14 GB gives lowram but 1.16 GB
        // rounds to 1.2 and gives ram1_2. A model on both the less and more lists gives lowless.
        // The lists beat the ram1_2 band. The 3-4 GB band includes 4.0 for SDK 27 but not for SDK
        // 28.
        val cases = listOf(
            Triple("Nokia G10", 21, 1.14) to "lowram", // 1.1 after rounding; beats OS and lists
            Triple("Pixel 7", 35, 1.16) to "ram1_2", // 1.2 is above the cutoff
            Triple("Nokia G10", 23, 2.0) to "lowos6",
            Triple("Nokia G10", 24, 8.0) to "lowDeviceHighAnr",
            Triple("moto e13", 35, 8.0) to "lowDeviceHighCost",
            Triple("vivo 1606", 35, 2.1) to "lowless", // on the less and more lists
            Triple("Redmi 4A", 35, 2.0) to "lowmore",
            Triple("Pixel 7", 35, 2.1) to "ram1_2",
            Triple("vivo 1606", 35, 8.0) to "lowless",
            Triple("Redmi 4A", 35, 8.0) to "lowmore",
            Triple("Pixel 7", 25, 2.2) to "lowos7ram2_3",
            Triple("Pixel 7", 27, 3.1) to "lowos8ram2_3",
            Triple("Pixel 7", 28, 3.1) to "lowos9ram2_3",
            Triple("Pixel 7", 29, 3.1) to "lowram2_3",
            Triple("Pixel 7", 25, 3.2) to "lowos7ram3_4",
            Triple("Pixel 7", 27, 4.0) to "lowos8ram3_4",
            Triple("Pixel 7", 28, 4.0) to "normal",
            Triple("CPH2179", 35, 4.0) to "lowosoppo3_4",
            Triple("CPH2179", 35, 4.1) to "normal",
            Triple("SM-J250F", 35, 1.0) to "lowDeviceHighCrash", // even after lowram
            Triple("moto g(6)", 35, 2.0) to "lowDeviceHighCrash", // also on lowmore
        )
        // The message prints the whole triple, so a failure names the model, SDK and RAM of the
        // case.
        for ((c, expected) in cases) assertEquals("$c", expected, classify(c.first, c.second, c.third))
    }

    /**
     * The fr-rCA qualifier sets the locale that is expected in the query as language=fr-CA.
     */
    @Test @Config(qualifiers = "fr-rCA")
    fun `getRemoteConfigParams builds the query`() {
        // These four stored values are expected as campaign, afid, max_country_code and
        // is_new_user=1.
        LocalStorage.getInstance().encodeString("_af_campaign_id_", "c1")
        LocalStorage.getInstance().encodeString("_af_id_", "af1")
        LocalStorage.getInstance().encodeString("max_country_code", "BR")
        LocalStorage.getInstance().encodeBoolean("_app_new_user_", true)
        ShadowBuild.setDevice("dev1"); ShadowBuild.setModel("mod1")
        shadowOf(app).grantPermissions(NET)
        // A connected network of type 1 is registered, which the query is expected to report as
        // WIFI; the NET permission granted above lets it be read.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(1,
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, State.CONNECTED))
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        setFinal("deviceModel", "Pixel 7"); setFinal("releaseCode", 35); memory(8.0)
        // The timestamp cannot be predicted, so it is checked to fall between readings taken
        // before and after the call, then copied into the expected string.
        val before = System.currentTimeMillis()
        val query = CheckConfigHelper.getRemoteConfigParams(app)
        val ts = query.substringAfter("timestamp=").substringBefore("&").toLong()
        assertTrue(ts in before..System.currentTimeMillis())
        // The parameter order is part of the expected string, so reordering them in the query
        // fails this test.
        assertEquals("opt=normal&campaign=c1&dname=dev1&modelname=mod1&network=WIFI&is_new_user=1" +
            "&bundleId=${app.packageName}&language=fr-CA&timezone=Asia/Tokyo&timestamp=$ts&afid=af1" +
            "&max_country_code=BR", query)
    }

    /**
     * restore cleared MMKV after the earlier tests, so every stored value reads as empty and
     * is_new_user falls back to 0.
     */
    @Test fun `getRemoteConfigParams sends empty stored values and is_new_user 0 when nothing is stored`() {
        val p = params()
        assertEquals(listOf("", "", "", "0"), listOf("campaign", "afid", "max_country_code", "is_new_user").map { p[it] })
    }

    /**
     * Each case starts from NET granted, READ_PHONE_STATE denied, Wi-Fi disconnected, no active
     * network and telephony types of 0, so no case depends on the one before it.
     */
    @Test fun `getRemoteConfigParams reports the network type`() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // State.valueOf works only for names the two enums share; this test passes CONNECTED,
        // CONNECTING and DISCONNECTED.
        fun info(s: DetailedState, type: Int, sub: Int = 0) =
            ShadowNetworkInfo.newInstance(s, type, sub, true, State.valueOf(s.name))
        val cases = listOf<Pair<() -> Unit, String>>(
            { cm.setNetworkInfo(1, info(DetailedState.CONNECTING, 1)) } to "WIFI",
            { shadowOf(app).denyPermissions(NET); cm.setNetworkInfo(1, info(DetailedState.CONNECTED, 1)) } to "NULL",
            { shadowOf(app).grantPermissions(PHONE); tm.setDataNetworkType(20); tm.setNetworkType(1) } to "5G",
            { tm.setDataNetworkType(20); tm.setNetworkType(13) } to "4G", // no READ_PHONE_STATE
            { tm.setNetworkType(16) } to "2G",
            { cm.setActiveNetworkInfo(info(DetailedState.CONNECTED, 0, 3)) } to "3G", // telephony gave 0
            { cm.setActiveNetworkInfo(info(DetailedState.CONNECTED, 0, 0)) } to "NULL",
        )
        cases.forEachIndexed { i, (setUp, expected) ->
            shadowOf(app).grantPermissions(NET); shadowOf(app).denyPermissions(PHONE)
            cm.setNetworkInfo(1, info(DetailedState.DISCONNECTED, 1)); cm.setActiveNetworkInfo(null)
            tm.setDataNetworkType(0); tm.setNetworkType(0)
            setUp()
            assertEquals("case $i", expected, params()["network"])
        }
    }

    /**
     * 3e9 bytes is 2.79 GiB, which rounds to 2.8. After memory changes to 8 GB without a cache
     * reset, avail reads 456 fresh while the total stays 2.8.
     */
    @Test fun `memory values are read fresh for avail and cached for total`() {
        memory(3e9 / GB, avail = 123)
        assertEquals(123L, CheckConfigHelper.getRAMAvailValue(app))
        assertEquals(2.8, CheckConfigHelper.getTotalMemGCache(app), 0.0)
        memory(8.0, avail = 456, resetCache = false)
        assertEquals(456L, CheckConfigHelper.getRAMAvailValue(app))
        assertEquals(2.8, CheckConfigHelper.getTotalMemGCache(app), 0.0)
    }

    /**
     * 2.25 rounds up to 2.3, 1.04 rounds down to 1.0, and 1.96 rounds up to 2.0.
     */
    @Test fun `formatNumber rounds half up to one decimal`() {
        assertEquals(listOf(2.3, 1.0, 2.0), listOf(2.25, 1.04, 1.96).map { CheckConfigHelper.formatNumber(it) })
    }

    /**
     * With the flag set, a CPH2179 at SDK 25 and 4.0 GB falls into the OS and RAM band instead.
     */
    @Test fun `isPreLoad reports the flag, which turns off the oppo band`() {
        assertFalse(CheckConfigHelper.isPreLoad())
        CheckConfigHelper.isPreload = true
        assertTrue(CheckConfigHelper.isPreLoad())
        assertEquals("lowos7ram3_4", classify("CPH2179", 25, 4.0))
    }
}
