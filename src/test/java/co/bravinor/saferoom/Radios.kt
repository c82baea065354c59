package co.bravinor.saferoom

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.Intent
import android.location.GnssStatus
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import co.bravinor.saferoom.scan.WifiRadioScanner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import android.bluetooth.le.ScanResult as BleScanResult

/** Feeds Robolectric's shadow radios, which stand in for the phone's. */
object Radios {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** A Wi-Fi access point heard [ageMs] ago. */
    fun wifi(bssid: String, rssi: Int, ageMs: Long = 1_000): ScanResult = ScanResult().apply {
        BSSID = bssid
        level = rssi
        timestamp = (SystemClock.elapsedRealtime() - ageMs) * 1_000
    }

    fun setWifiResults(vararg results: ScanResult) {
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(results.toList())
    }

    /** A Wi-Fi scanner whose scan the OS confirms with fresh results, as a real phone does. */
    fun confirmedWifiScanner() = WifiRadioScanner(app).apply {
        onReceiverRegistered = {
            app.sendBroadcast(
                Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)
            )
        }
    }

    /** Switches Bluetooth on and adds an LE advertisement from [address], with manufacturer data under each company id. */
    fun addBle(address: String, rssi: Int, vararg companyIds: Int, atNanos: Long = 0L) {
        val adapter = bluetooth
        shadowOf(adapter).setEnabled(true)
        val record = companyIds.flatMap { id -> listOf(4, 0xFF, id and 0xFF, id shr 8, 0x01) }
            .map { it.toByte() }.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            BleScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, atNanos)
        )
    }

    /** One satellite: constellation, C/N0 in dB-Hz, and whether it is used in the fix. */
    data class Sat(val constellation: Int, val cn0: Float, val usedInFix: Boolean = true)

    fun gnssStatus(vararg sats: Sat): GnssStatus = GnssStatus.Builder().apply {
        sats.forEachIndexed { i, sat ->
            addSatellite(sat.constellation, i + 1, sat.cn0, 45f, 90f, true, true, sat.usedInFix, false, 0f, false, 0f)
        }
    }.build()

    fun gps(enabled: Boolean = true) =
        shadowOf(app.getSystemService(LocationManager::class.java)).also {
            it.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        }

    /**
     * Runs [block] on a worker, as the view model does, while this thread (Robolectric's main
     * thread) idles the main looper, where the radios' callbacks arrive. [tick] runs each round.
     */
    fun <T> onWorker(tick: () -> Unit = {}, block: () -> T): T {
        var result: Result<T>? = null
        val worker = thread { result = runCatching(block) }
        while (worker.isAlive) {
            tick()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!.getOrThrow()
    }
}
