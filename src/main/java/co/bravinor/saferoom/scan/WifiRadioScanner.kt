package co.bravinor.saferoom.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioEmitterKind
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Bounded, single-shot Wi-Fi scan. Triggers ONE active scan, waits (bounded by
// timeoutMs) for the WifiManager.SCAN_RESULTS_AVAILABLE_ACTION broadcast, unregisters,
// then reads the scan results once. Maps the results to salted RadioEmitters with
// RadioEmitterKind.WIFI and the RSSI level.
class WifiRadioScanner(context: Context) {
    private val appContext = context.applicationContext

    // Invoked right after the scan-results receiver has been registered.
    internal var onReceiverRegistered: (() -> Unit)? = null

    fun hasPermission(): Boolean = RadioPermissions.wifiScanGranted(appContext)

    /**
     * Blocks the calling thread for up to timeoutMs, or for SETTLE_MS when the scan is refused.
     */
    fun scan(saltHex: String, timeoutMs: Long = SCAN_TIMEOUT_MS): Result {
        if (!hasPermission()) return Result.PermissionDenied

        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return Result.AdapterUnavailable
        if (!wifi.isWifiEnabled) return Result.AdapterUnavailable

        val latch = CountDownLatch(1)
        val resultsUpdated = AtomicBoolean(false)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Only a broadcast reporting updated results marks the scan as fresh.
                if (intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) == true) {
                    resultsUpdated.set(true)
                }
                // Any broadcast releases the wait, even one without updated results. The
                // resultsUpdated flag alone decides whether the results count as fresh.
                latch.countDown()
            }
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            // The scan-results broadcast is sent by the system.
            ContextCompat.RECEIVER_EXPORTED,
        )

        var started = false
        var awaited = false
        try {
            // The hook runs inside the try, so the finally block still unregisters the receiver if
            // the hook throws.
            onReceiverRegistered?.invoke()
            @Suppress("DEPRECATION")
            started = try {
                wifi.startScan()
            } catch (_: SecurityException) {
                false
            }
            awaited = if (started) {
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            } else {
                // The OS refused to start a scan. There is no broadcast to wait
                // for; settle briefly so we neither spin nor pretend a live scan
                // produced a fresh result.
                Thread.sleep(SETTLE_MS)
                false
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that await or sleep cleared, so the caller can still see
            // the interruption.
            Thread.currentThread().interrupt()
            started = false
            awaited = false
        } finally {
            // This runs on every path, including timeout, refusal and interrupt, so the receiver
            // is never left registered.
            try {
                appContext.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
                // Already unregistered / never bound.
            }
        }

        // The results are read even after a timeout or refusal. A SecurityException here, for
        // example from a permission revoked mid-scan, is reported as PermissionDenied rather than
        // Throttled.
        val results = try {
            wifi.scanResults ?: emptyList()
        } catch (_: SecurityException) {
            return Result.PermissionDenied
        }

        // Results are trusted only when the scan ran to completion AND the OS
        // confirmed it produced fresh results; otherwise the scan counts as throttled.
        val throttled = !(started && awaited && resultsUpdated.get())
        if (throttled) {
            return Result.Throttled
        }

        // Staleness filter: discard readings older than the freshness window.
        val nowElapsedMicros = SystemClock.elapsedRealtime() * 1_000L
        val (freshResults, droppedStaleCount) = filterScanResults(
            results,
            nowElapsedMicros,
            maxAgeMicros = MAX_CACHE_AGE_MS * 1_000L,
        )

        // If the OS cache held results and EVERY one was stale, `results` is
        // non-empty but `freshResults` is empty. Report Throttled rather than a
        // clean empty Success so expired data is not presented as "no nearby Wi-Fi".
        if (results.isNotEmpty() && freshResults.isEmpty()) {
            return Result.Throttled
        }

        val emitters = freshResults.mapNotNull { ap ->
            val bssid = ap.BSSID
            // Entries without a BSSID are dropped silently and are not counted in
            // droppedStaleCount.
            if (bssid.isNullOrBlank()) return@mapNotNull null
            RadioEmitter(
                ref = RefHasher.saltedRef(bssid, saltHex),
                kind = RadioEmitterKind.WIFI,
                // ScanResult.level is the RSSI in dBm.
                rssi = ap.level,
            )
        }

        return Result.Success(
            emitters = emitters,
            isPartiallyStale = droppedStaleCount > 0,
            droppedStaleCount = droppedStaleCount,
        )
    }

    // isPartiallyStale = true when at least one reading was discarded for age.
    sealed class Result {
        data class Success(
            val emitters: List<RadioEmitter>,
            /** True when ≥1 reading was discarded because its timestamp was too old. */
            val isPartiallyStale: Boolean = false,
            val droppedStaleCount: Int = 0,
        ) : Result()

        data object Throttled : Result()

        data object PermissionDenied : Result()

        data object AdapterUnavailable : Result()
    }

    companion object {
        /** 4 s — default bound on the wait for the scan-results broadcast. */
        const val SCAN_TIMEOUT_MS = 4_000L

        /** Settle time when startScan returns false (no broadcast will arrive). */
        const val SETTLE_MS = 300L

        /** Maximum age (millis) for a scan result to be considered fresh. */
        const val MAX_CACHE_AGE_MS = 15_000L

        /**
         * Apply the freshness filter to device scan results.
         *
         * Pure function — testable without an Android framework (pass explicit
         * `nowMicros` and `maxAgeMicros` instead of calling SystemClock).
         *
         * ScanResult.timestamp is in microseconds since boot. Discard any
         * reading whose age exceeds `maxAgeMicros`, lies in the future, or that
         * has a non-positive timestamp (absent / zero). Absent timestamp is
         * treated as stale.
         *
         * @param nowMicros        Current elapsed real-time in microseconds.
         * @param maxAgeMicros     Maximum age threshold in microseconds.
         * @return [Pair] of (fresh results, discarded count).
         */
        fun filterScanResults(
            results: List<ScanResult>,
            nowMicros: Long = SystemClock.elapsedRealtime() * 1_000L,
            maxAgeMicros: Long = MAX_CACHE_AGE_MS * 1_000L,
        ): Pair<List<ScanResult>, Int> {
            // filter is eager, so discarded is final by the time it is returned.
            var discarded = 0
            val fresh = results.filter { ap ->
                val age = nowMicros - ap.timestamp
                // Worked example: with nowMicros 20_000_000 and maxAgeMicros 15_000_000, a
                // timestamp of 6_000_000 (age 14 s) is kept, 4_000_000 (age 16 s) is dropped, and
                // 25_000_000 gives a negative age, so it is dropped as well.
                val alive = ap.timestamp > 0L && age in 0..maxAgeMicros
                if (!alive) discarded++
                alive
            }
            return Pair(fresh, discarded)
        }

    }
}
