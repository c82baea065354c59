/*
 * Runs BleRadioScanner against Robolectric's Bluetooth shadow, seeded through Radios, and checks
 * both how a short scan merges its records into emitters and the results that end a scan without
 * any.
 */
package co.bravinor.saferoom.scan

import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.app
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioEmitterKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleRadioScannerTest {
    /**
     * A 64-character salt; expected refs come from RefHasher.saltedRef with this same salt.
     */
    private val salt = "cd".repeat(32)

    @Test
    fun `one emitter per address with its latest RSSI and advertised company ids`() {
        Radios.grant(RadioPermissions.blePermission())
        // The shadow delivers its results in no set order: the timestamps say which is latest.
        Radios.addBle("00:11:22:33:44:55", -52, 0x0075, atNanos = 2)
        // The earlier record for the same address: its RSSI loses to −52, but its company id is
        // still merged in.
        Radios.addBle("00:11:22:33:44:55", -70, 0x004C, atNanos = 1)
        Radios.addBle("66:77:88:99:AA:BB", -81)

        val result = BleRadioScanner(app).scan(salt, windowMs = 10) as BleRadioScanner.Result.Success

        // Compared as sets, so emitter order does not affect the outcome.
        assertEquals(
            setOf(
                RadioEmitter(RefHasher.saltedRef("00:11:22:33:44:55", salt), RadioEmitterKind.BLUETOOTH, -52, setOf(0x004C, 0x0075)),
                RadioEmitter(RefHasher.saltedRef("66:77:88:99:AA:BB", salt), RadioEmitterKind.BLUETOOTH, -81),
            ),
            result.emitters.toSet()
        )
    }

    @Test
    fun `a missing permission or an adapter that is off gives no scan`() {
        assertEquals(BleRadioScanner.Result.PermissionDenied, BleRadioScanner(app).scan(salt, windowMs = 10))

        Radios.grant(RadioPermissions.blePermission())
        shadowOf(Radios.bluetooth).setEnabled(false)
        assertEquals(BleRadioScanner.Result.AdapterUnavailable, BleRadioScanner(app).scan(salt, windowMs = 10))
    }
}
