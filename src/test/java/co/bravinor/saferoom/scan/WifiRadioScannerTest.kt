/*
 * Exercises WifiRadioScanner under Robolectric: a confirmed scan maps fresh access points to
 * salted Wi-Fi emitters, each failed precondition or unusable result has its own outcome, and
 * filterScanResults splits readings by microsecond age. Radios.confirmedWifiScanner is used
 * wherever a scan must see its results confirmed as updated.
 */
package co.bravinor.saferoom.scan

import android.Manifest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.app
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioEmitterKind
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiRadioScannerTest {
    /**
     * Expected refs come from RefHasher.saltedRef with this same salt.
     */
    private val salt = "ab".repeat(32)

    @Before
    fun startClock() {
        // Robolectric's clock starts at 100 ms: move on so that "a second ago" is after boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    @Test
    fun `a confirmed scan maps fresh access points to salted emitters`() {
        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -48))

        val result = Radios.onWorker { Radios.confirmedWifiScanner().scan(salt) }

        assertEquals(
            WifiRadioScanner.Result.Success(
                listOf(RadioEmitter(RefHasher.saltedRef("aa:bb:cc:dd:ee:01", salt), RadioEmitterKind.WIFI, -48))
            ),
            result
        )
    }

    @Test
    fun `permission, adapter, throttling and staleness each give their result`() {
        // Each step meets one more precondition, so each assertion reaches the next outcome in
        // turn: permission, adapter, then unconfirmed or stale results.
        assertEquals(WifiRadioScanner.Result.PermissionDenied, WifiRadioScanner(app).scan(salt))

        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifiManager = app.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(false)
        assertEquals(WifiRadioScanner.Result.AdapterUnavailable, WifiRadioScanner(app).scan(salt))
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)

        // The shadow's own broadcast says nothing of updated results.
        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -48))
        assertEquals(WifiRadioScanner.Result.Throttled, Radios.onWorker { WifiRadioScanner(app).scan(salt) })

        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -48, ageMs = 20_000))
        // A confirmed scan whose only result is 20 s old is still reported as Throttled.
        assertEquals(WifiRadioScanner.Result.Throttled, Radios.onWorker { Radios.confirmedWifiScanner().scan(salt) })

        // One fresh and one 20 s old: the old one is dropped and counted, and the scan succeeds as
        // partially stale.
        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -48), Radios.wifi("aa:bb:cc:dd:ee:02", -60, ageMs = 20_000))
        val partial = Radios.onWorker { Radios.confirmedWifiScanner().scan(salt) } as WifiRadioScanner.Result.Success
        assertEquals(listOf(1, 1), listOf(partial.emitters.size, partial.droppedStaleCount))
        assertEquals(true, partial.isPartiallyStale)
    }

    @Test
    fun `filterScanResults keeps the worked example's fresh reading only`() {
        // Against now = 20 s with a 15 s limit: 6 s is 14 s old and kept, 4 s is 16 s old, 25 s
        // lies in the future and 0 is 20 s old, so three are dropped.
        val results = listOf(6_000_000L, 4_000_000L, 25_000_000L, 0L).map { ScanResult().apply { timestamp = it } }

        // Returns the kept results and the number dropped.
        val (fresh, dropped) = WifiRadioScanner.filterScanResults(results, nowMicros = 20_000_000, maxAgeMicros = 15_000_000)

        assertEquals(listOf(6_000_000L), fresh.map { it.timestamp })
        assertEquals(3, dropped)
    }
}
