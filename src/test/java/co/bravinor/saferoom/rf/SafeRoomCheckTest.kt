/*
 * Drives safeRoomCheck directly with a fixed clock and hand-built radio scans, GNSS assessments
 * and warnings, then checks its verdict, reasons, headline, advice and the stale and partial
 * flags. Each case differs from a clean input in one field, so it probes one boundary at a time.
 */
package co.bravinor.saferoom.rf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeRoomCheckTest {
    /**
     * Every sample time below is read against this value, so an age is now minus the sample's
     * time.
     */
    private val now = 100_000L

    /**
     * Passes null first and the shared now last, so each case names only the inputs it cares
     * about.
     */
    private fun check(radio: RadioScanSample? = null, gnss: GnssAssessment? = null, warnings: List<String> = emptyList()) =
        safeRoomCheck(null, radio, gnss, warnings, now)

    /**
     * Refs run e0, e1 and on; all are Wi-Fi at one RSSI, so only count and strength vary between
     * cases.
     */
    private fun emitters(count: Int, rssi: Int) = List(count) { RadioEmitter("e$it", RadioEmitterKind.WIFI, rssi) }

    @Test
    fun `radio scans are rejected for future skew, a timestamp of 0 or less, and age past 60 s`() {
        // Against now = 100 000: 101 001 is 1 001 ms ahead, 0 hits the non-positive check, and 39
        // 999 is 60 001 ms old, one past 60 s.
        val cases = mapOf(
            101_001L to "Radio scan has future/skewed timestamp — rejected.",
            0L to "Radio scan has invalid timestamp (<=0) — rejected.",
            39_999L to "Radio scan is stale (60s old) — re-run scan for current status.",
        )
        cases.forEach { (at, reason) ->
            val result = check(RadioScanSample(at, emptyList()))
            assertTrue(reason, reason in result.reasons)
            // A rejected or stale radio scan marks the result both stale and partial.
            assertEquals(true to true, result.isStale to result.isPartial)
        }
        // An age of exactly 60 000 ms is still fresh.
        assertEquals(false, check(RadioScanSample(40_000L, emptyList())).isStale)
    }

    @Test
    fun `each GNSS reading gets its status and its weight on the verdict`() {
        fun gnss(level: GnssInterferenceLevel, at: Long = now, jamming: Boolean = false, metrics: List<GnssSignalMetric> = emptyList()) =
            check(gnss = GnssAssessment(at, jamming, level, metrics = metrics))
        val normal = GnssInterferenceLevel.NORMAL
        // With level NORMAL, now + 1 001 is ahead of the clock and now − 30 001 is one ms past 30
        // s; a NaN metric reading also gives INVALID. For HOSTILE, only the jamming flag separates
        // UNSAFE from CAUTION, and NORMAL with a metric's flag set still reads ATTENUATED.
        val cases = listOf(
            gnss(normal, at = now + 1_001) to ("INVALID" to SafeRoomVerdict.CLEAR),
            gnss(normal, metrics = listOf(GnssSignalMetric("GPS", 4, Double.NaN, false))) to ("INVALID" to SafeRoomVerdict.CLEAR),
            gnss(normal, at = now - 30_001) to ("STALE" to SafeRoomVerdict.CLEAR),
            gnss(GnssInterferenceLevel.NO_FIX) to ("NO FIX" to SafeRoomVerdict.CLEAR),
            gnss(GnssInterferenceLevel.INSUFFICIENT_DATA) to ("INSUFFICIENT" to SafeRoomVerdict.CLEAR),
            gnss(GnssInterferenceLevel.HOSTILE, jamming = true) to ("HOSTILE" to SafeRoomVerdict.UNSAFE),
            gnss(GnssInterferenceLevel.HOSTILE) to ("HOSTILE" to SafeRoomVerdict.CAUTION),
            gnss(GnssInterferenceLevel.SUSPICIOUS) to ("ATTENUATED" to SafeRoomVerdict.CAUTION),
            gnss(normal, metrics = listOf(GnssSignalMetric("GPS", 4, 25.0, true))) to ("ATTENUATED" to SafeRoomVerdict.CAUTION),
            gnss(normal) to ("NORMAL" to SafeRoomVerdict.CLEAR),
        )
        cases.forEachIndexed { i, (result, expected) ->
            assertEquals("case $i", expected, result.gnssDisplayStatus to result.verdict)
        }
        assertEquals(false, gnss(normal).isPartial)
        assertEquals(true, gnss(GnssInterferenceLevel.NO_FIX).isPartial)
    }

    @Test
    fun `a stale scan's headline wins over a partial one`() {
        // The scan at 1 ms is 99 999 ms old, and the warning alone would make the result partial.
        val result = check(RadioScanSample(1L, emptyList()), warnings = listOf("Wi-Fi off"))

        assertEquals("Scan results are stale / expired — re-scan this room for current status.", result.headline)
    }

    @Test
    fun `CROWDED, and BUSY with two near emitters, raise CAUTION, BUSY by count alone does not`() {
        // Thirty emitters at −90 dBm give CAUTION by count, fifteen at that strength stay CLEAR,
        // and two at −40 dBm give CAUTION by nearness.
        val crowded = check(RadioScanSample(now, emitters(30, -90)))
        assertEquals(SafeRoomVerdict.CAUTION, crowded.verdict)
        assertTrue("High radio density (30 emitters, 0 very close)." in crowded.reasons)

        val busyNear = check(RadioScanSample(now, emitters(2, -40)))
        assertEquals(SafeRoomVerdict.CAUTION, busyNear.verdict)
        assertTrue("Several strong nearby emitters (2 within arm's reach)." in busyNear.reasons)

        assertEquals(SafeRoomVerdict.CLEAR, check(RadioScanSample(now, emitters(15, -90))).verdict)
    }

    @Test
    fun `warnings are de-duplicated and partial advice comes first`() {
        val result = check(warnings = listOf("Wi-Fi off", "Wi-Fi off", "BLE off"))

        // The repeated warning appears once, in first-seen order, ahead of every other reason.
        assertEquals(listOf("Wi-Fi off", "BLE off"), result.reasons.take(2))
        assertEquals(1, result.reasons.count { it == "Wi-Fi off" })
        assertTrue(result.advice.first().startsWith("One or more radio channels were unavailable"))
        assertTrue(result.headline.startsWith("Only part of the room was checked"))
    }
}
