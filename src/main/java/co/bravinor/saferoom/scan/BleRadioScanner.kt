package co.bravinor.saferoom.scan

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioEmitterKind
import java.util.concurrent.atomic.AtomicBoolean

// Bounded Bluetooth LE scan. Scans with no filter for windowMs, stops, then maps each device
// address to one salted RadioEmitter with RadioEmitterKind.BLUETOOTH, its latest RSSI and the
// company ids of its manufacturer-specific data.
class BleRadioScanner(context: Context) {
    private val appContext = context.applicationContext

    fun hasPermission(): Boolean = RadioPermissions.bleScanGranted(appContext)

    /** Blocks the calling thread for windowMs while advertisements are collected. */
    fun scan(saltHex: String, windowMs: Long = SCAN_WINDOW_MS): Result {
        if (!hasPermission()) return Result.PermissionDenied

        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return Result.AdapterUnavailable
        val adapter = manager.adapter ?: return Result.AdapterUnavailable
        if (!adapter.isEnabled) return Result.AdapterUnavailable
        val scanner = adapter.bluetoothLeScanner ?: return Result.AdapterUnavailable

        // The latest RSSI and every company id seen, per device address.
        val seen = LinkedHashMap<String, Sighting>()
        val failed = AtomicBoolean(false)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device?.address ?: return
                val data = result.scanRecord?.manufacturerSpecificData
                val companyIds = if (data == null) emptyList() else (0 until data.size()).map(data::keyAt)
                synchronized(seen) {
                    val earlier = seen[address]
                    val allIds = earlier?.companyIds.orEmpty() + companyIds
                    // Batched results can arrive out of order: the newest timestamp gives the RSSI.
                    seen[address] = if (earlier != null && earlier.atNanos > result.timestampNanos) {
                        Sighting(earlier.rssi, earlier.atNanos, allIds)
                    } else {
                        Sighting(result.rssi, result.timestampNanos, allIds)
                    }
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                failed.set(true)
            }
        }

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            // Null filters: every advertiser in range is reported.
            scanner.startScan(null, settings, callback)
            Thread.sleep(windowMs)
        } catch (_: SecurityException) {
            return Result.PermissionDenied
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that sleep cleared, so the caller still sees it.
            Thread.currentThread().interrupt()
        } finally {
            try {
                scanner.stopScan(callback)
            } catch (_: RuntimeException) {
                // A SecurityException or a radio switched off mid-scan: the scan is over anyway.
            }
        }
        if (failed.get()) return Result.AdapterUnavailable

        val emitters = synchronized(seen) {
            seen.map { (address, sighting) ->
                RadioEmitter(
                    ref = RefHasher.saltedRef(address, saltHex),
                    kind = RadioEmitterKind.BLUETOOTH,
                    rssi = sighting.rssi,
                    advertisedCompanyIds = sighting.companyIds,
                )
            }
        }
        return Result.Success(emitters)
    }

    private class Sighting(val rssi: Int, val atNanos: Long, val companyIds: Set<Int>)

    sealed class Result {
        data class Success(val emitters: List<RadioEmitter>) : Result()

        data object PermissionDenied : Result()

        data object AdapterUnavailable : Result()
    }

    companion object {
        /** 3 s — most LE devices advertise several times a second, and beacons at least once. */
        const val SCAN_WINDOW_MS = 3_000L
    }
}
