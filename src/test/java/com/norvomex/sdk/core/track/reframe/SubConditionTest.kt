/*
 * Tests SubCondition, built by format from an expression string, together with the state that
 * isMeet keeps across calls until clear. The tests cover event names, parameter comparisons,
 * running totals, and match counts within a day window that starts at the first-start timestamp
 * stored in MMKV. MMKV is cleared before each test, and cond gives every condition a new index, so
 * no two conditions in a run share one.
 */
package com.norvomex.sdk.core.track.reframe

import com.tencent.mmkv.MMKV
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class SubConditionTest {
    private var index = 0
    private fun cond(expr: String) = SubCondition.format("re", index++, expr)
    /**
     * The first-start time is written h hours in the past, using 3,600,000 ms per hour.
     */
    private fun firstStartHoursAgo(h: Long) =
        MMKV.defaultMMKV().encode("_first_start_timestamp", System.currentTimeMillis() - h * 3_600_000)

    @Before fun clean() { MMKV.defaultMMKV().clearAll() }

    /**
     * Once met, the condition stays met for any later event name until clear.
     */
    @Test fun `event-name condition is met by its event and stays met until clear`() {
        val c = cond("click")
        assertFalse(c.isMeet("open"))
        assertTrue(c.isMeet("click"))
        assertTrue(c.isMeet("open"))
        c.clear()
        assertFalse(c.isMeet("open"))
    }

    /**
     * The malformed cases are a date part with no event name, a property with no comparison, and
     * two date parts whose count or unit does not parse.
     */
    @Test fun `format throws on malformed expressions`() {
        for (e in listOf("|>2d3", "e[p]", "e|>2x3", "e|>ad3"))
            assertThrows(e, RuntimeException::class.java) { cond(e) }
    }

    /**
     * "=" compares the stored text with the raw value, so an Int 5 does not equal "5". A missing
     * map or key fails the check. A value that does not parse as a number, such as "abc", drops
     * the property check, so even null parameters are met.
     */
    @Test fun `property conditions compare the event parameter`() {
        val cases = listOf(
            Triple("e[p]=abc", mapOf("p" to "abc"), true),
            Triple("e[p]=5", mapOf("p" to 5), false), // "=" compares text with the raw value
            Triple("e[p]<5", mapOf("p" to 4), true), Triple("e[p]<5", mapOf("p" to 5), false),
            Triple("e[p]>5", mapOf("p" to 6), true), Triple("e[p]>5", mapOf("p" to 5), false),
            Triple("e[p]<=5", mapOf("p" to 5), true), Triple("e[p]<=5", mapOf("p" to 6), false),
            Triple("e[p]>=5", mapOf("p" to 5), true), Triple("e[p]>=5", mapOf("p" to 4), false),
            Triple("e[p]>5", null, false), Triple("e[p]>5", mapOf("q" to 6), false),
            Triple("[p]>5", mapOf("p" to 6), true), // no event name: any event
            Triple("e[p]>abc", null, true), // unparsable value: no property check
        )
        for ((expr, param, expected) in cases) assertEquals("$expr $param", expected, cond(expr).isMeet("e", param))
        // The property matches here but the event name does not, so the condition is not met.
        assertFalse(cond("e[p]>5").isMeet("x", mapOf("p" to 6)))
    }

    /**
     * Totals for "up": 6, then the "x" event is ignored, then 10, which is not above 10, then 11,
     * which is. After clear, a lone 6 does not meet it. For "down": 6, then 6 - 2 = 4, which is
     * below 5.
     */
    @Test fun `running totals add up matching events until cleared`() {
        val up = cond("e[p]++>10")
        assertFalse(up.isMeet("e", mapOf("p" to 6)))
        assertFalse(up.isMeet("x", mapOf("p" to 100)))
        assertFalse(up.isMeet("e", mapOf("p" to 4)))
        assertTrue(up.isMeet("e", mapOf("p" to 1)))
        up.clear()
        assertFalse(up.isMeet("e", mapOf("p" to 6)))
        val down = cond("e[p]++<5")
        assertFalse(down.isMeet("e", mapOf("p" to 6)))
        assertTrue(down.isMeet("e", mapOf("p" to -2)))
    }

    /**
     * In each list, entry i is the result of call i+1; every call adds one match. The number after
     * d is the count being compared: "e|>1d2" needs a third match, because 3 > 2.
     */
    @Test fun `date conditions count matches within the window`() {
        val cases = mapOf(
            "e|>1d2" to listOf(false, false, true),
            "e|>=1d2" to listOf(false, true),
            "e|=1d2" to listOf(false, true),
            "e|<1d2" to listOf(true),
            "e|<=1d1" to listOf(true),
            "e|<1d1" to listOf(false, false),
        )
        for ((expr, results) in cases) {
            val c = cond(expr)
            results.forEachIndexed { i, r -> assertEquals("$expr #$i", r, c.isMeet("e")) }
        }
        // First start 30 hours ago is within the 2-day window, so one match meets ">=1". At 72
        // hours the same match no longer counts.
        firstStartHoursAgo(30)
        assertTrue(cond("e|>=2d1").isMeet("e"))
        firstStartHoursAgo(72)
        assertFalse(cond("e|>=2d1").isMeet("e"))
        assertTrue(cond("e|=0d5").isMeet("e"))
    }

    /**
     * Only "e" events with lvl of at least 24 count: the calls give counts 1, 1, 1, 2 and 3, so
     * ">=3" is met only on the fifth call.
     */
    @Test fun `property and date conditions count only matching events`() {
        val c = cond("e[lvl]>=24|>=2d3")
        val hit = mapOf("lvl" to 30)
        assertFalse(c.isMeet("e", hit))
        assertFalse(c.isMeet("e", mapOf("lvl" to 10)))
        assertFalse(c.isMeet("x", hit))
        assertFalse(c.isMeet("e", hit))
        assertTrue(c.isMeet("e", hit))
        c.clear()
        assertFalse(c.isMeet("e", hit))
    }
}
