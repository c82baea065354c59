/*
 * Runs GnssRadioScanner against Robolectric's location shadows, with a worker feeding simulated
 * satellite status to the GPS provider. Checks how readings become a level, a jamming flag, a
 * satellite count and per-constellation metrics, and the three results that come without any
 * reading.
 */
package co.bravinor.saferoom.scan

import android.Manifest
import android.location.GnssStatus.CONSTELLATION_GALILEO
import android.location.GnssStatus.CONSTELLATION_GPS
import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.Sat
import co.bravinor.saferoom.Radios.app
import co.bravinor.saferoom.rf.GnssInterferenceLevel
import co.bravinor.saferoom.rf.GnssSignalMetric
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GnssRadioScannerTest {

    /** Scans for a short window while the GPS provider reports [sats] about every round. */
    private fun scanWith(vararg sats: Sat): GnssRadioScanner.Result {
        val gps = Radios.gps()
        // The first lambda keeps feeding the status while the second runs the scan.
        return Radios.onWorker({ gps.simulateGnssStatus(Radios.gnssStatus(*sats)) }) {
            GnssRadioScanner(app).scan(windowMs = 300)
        }
    }

    /**
     * The cast makes any result other than Success fail the test here.
     */
    private fun assessed(vararg sats: Sat) = (scanWith(*sats) as GnssRadioScanner.Result.Success).assessment

    @Test
    fun `strong carriers used in a fix read NORMAL, with one metric per constellation`() {
        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)

        val assessment = assessed(
            Sat(CONSTELLATION_GPS, 40f), Sat(CONSTELLATION_GPS, 44f),
            Sat(CONSTELLATION_GALILEO, 38f), Sat(CONSTELLATION_GALILEO, 36f, usedInFix = false)
        )

        assertEquals(GnssInterferenceLevel.NORMAL, assessment.level)
        assertEquals(false, assessment.isJammingDetected)
        assertEquals(4, assessment.satellitesCount)
        // Each metric holds the constellation, its satellite count and its mean C/N0: GPS (40 +
        // 44) / 2 = 42, Galileo (38 + 36) / 2 = 37, the satellite with usedInFix false included,
        // as it is in the count of 4.
        assertEquals(
            listOf(GnssSignalMetric("GPS", 2, 42.0, false), GnssSignalMetric("Galileo", 2, 37.0, false)),
            assessment.metrics
        )
    }

    @Test
    fun `permission, provider off and a silent window each give their result`() {
        assertEquals(GnssRadioScanner.Result.PermissionDenied, GnssRadioScanner(app).scan(windowMs = 10))

        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Radios.gps(enabled = false)
        assertEquals(GnssRadioScanner.Result.ProviderOff, GnssRadioScanner(app).scan(windowMs = 10))

        Radios.gps()
        // With the provider on but no status simulated, a 50 ms window passes without a reading.
        assertEquals(GnssRadioScanner.Result.TimedOut, Radios.onWorker { GnssRadioScanner(app).scan(windowMs = 50) })
    }

    @Test
    fun `levels follow the fix, the count of C-N0 readings and how far C-N0 has fallen`() {
        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Four GPS satellites at one C/N0, each with usedInFix true unless told otherwise.
        fun four(cn0: Float, usedInFix: Boolean = true) = Array(4) { Sat(CONSTELLATION_GPS, cn0, usedInFix) }

        assertEquals(GnssInterferenceLevel.NO_FIX, assessed(*four(40f, usedInFix = false)).level)
        // copyOf(3) drops one satellite and yields a nullable array, which requireNoNulls turns
        // back; three readings give INSUFFICIENT_DATA.
        assertEquals(GnssInterferenceLevel.INSUFFICIENT_DATA, assessed(*four(40f).copyOf(3).requireNoNulls()).level)
        assertEquals(GnssInterferenceLevel.SUSPICIOUS, assessed(*four(25f)).level)

        // A collapse on every constellation at once is jamming; on one of them it is not.
        val jammed = assessed(*four(12f), Sat(CONSTELLATION_GALILEO, 14f))
        assertEquals(GnssInterferenceLevel.HOSTILE to true, jammed.level to jammed.isJammingDetected)
        val oneCollapsed = assessed(*four(12f), Sat(CONSTELLATION_GALILEO, 35f))
        assertEquals(GnssInterferenceLevel.HOSTILE to false, oneCollapsed.level to oneCollapsed.isJammingDetected)
    }
}
