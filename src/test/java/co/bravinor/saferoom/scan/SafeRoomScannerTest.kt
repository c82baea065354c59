/*
 * Runs SafeRoomScanner over Wi-Fi, Bluetooth and GNSS together under Robolectric. One test checks
 * that a full scan merges both radios' emitters and the satellite count without warnings; the
 * other, that a scan with nothing granted reports one reason per radio.
 */
package co.bravinor.saferoom.scan

import android.Manifest
import android.location.GnssStatus.CONSTELLATION_GPS
import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.Sat
import co.bravinor.saferoom.Radios.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SafeRoomScannerTest {

    @Test
    fun `all three radios give a Success whose Wi-Fi and Bluetooth refs share one salt`() {
        // Moves the clock past boot so the Wi-Fi result's recent timestamp is valid, as the Wi-Fi
        // scanner test does.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION, RadioPermissions.blePermission())
        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -50))
        Radios.addBle("00:11:22:33:44:55", -60, 0x004C)
        val gps = Radios.gps()

        val outcome = Radios.onWorker({ gps.simulateGnssStatus(Radios.gnssStatus(*Array(4) { Sat(CONSTELLATION_GPS, 40f) })) }) {
            // The override is the Wi-Fi scanner that sees its results confirmed as updated.
            SafeRoomScanner(app, wifiScannerOverride = Radios.confirmedWifiScanner()).scan()
        } as ScanOutcome.Success

        // The salt is read back from SaltStore after the scan, so both refs must come from that
        // stored salt; Wi-Fi emitters precede Bluetooth ones.
        val salt = SaltStore(app).saltHex()
        assertEquals(
            listOf(RefHasher.saltedRef("aa:bb:cc:dd:ee:01", salt), RefHasher.saltedRef("00:11:22:33:44:55", salt)),
            outcome.sample.emitters.map { it.ref }
        )
        assertEquals(emptyList<String>(), outcome.warnings)
        assertEquals(4, outcome.gnss?.satellitesCount)
    }

    @Test
    fun `a scan where every radio fails is Unavailable with three reasons`() {
        val outcome = SafeRoomScanner(app).scan()

        // The reasons come in Wi-Fi, Bluetooth, GNSS order.
        assertEquals(
            ScanOutcome.Unavailable(listOf(
                "Wi-Fi scan permission not granted — Wi-Fi emitters are not included.",
                "Bluetooth scan permission not granted — Bluetooth emitters are not included.",
                "Location permission not granted — GNSS / satellite RF health is not included.",
            )),
            outcome
        )
    }
}
