package co.bravinor.saferoom.scan

import android.content.Context
import co.bravinor.saferoom.rf.GnssAssessment
import co.bravinor.saferoom.rf.GnssInterferenceLevel
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioScanSample
import co.bravinor.saferoom.rf.safeRoomEvaluationClock
import java.io.IOException

/**
 * Orchestrates one full Wi-Fi + BLE + GNSS scan.
 *
 * Permission handling is graceful: denied permissions or unavailable adapters/providers
 * produce warnings, not crashes.
 *
 * A scan is reported [ScanOutcome.Success] when at least one RF subsystem ran to
 * successful completion. GNSS is inherently sparse indoors, so a GNSS reading without
 * emitters still counts.
 */
class SafeRoomScanner(
    context: Context,
    private val wifiScannerOverride: WifiRadioScanner? = null,
    private val bleScannerOverride: BleRadioScanner? = null,
    private val gnssScannerOverride: GnssRadioScanner? = null
) {

    private val appContext = context.applicationContext
    private val wifi = wifiScannerOverride ?: WifiRadioScanner(appContext)
    private val ble = bleScannerOverride ?: BleRadioScanner(appContext)
    private val gnss = gnssScannerOverride ?: GnssRadioScanner(appContext)
    private val saltStore = SaltStore(appContext)

    /** True if any radio permission that this scanner would use is currently missing. */
    fun anyPermissionMissing(): Boolean =
        !wifi.hasPermission() || !ble.hasPermission() || !gnss.hasPermission()

    /**
     * Run a full scan. Returns [ScanOutcome.Unavailable] if no RF subsystem completed
     * successfully. Cooperates with cancellation: if the current thread is interrupted
     * mid-scan, it stops and returns [ScanOutcome.Unavailable] rather than presenting a
     * partial reading.
     */
    @Throws(IOException::class)
    fun scan(): ScanOutcome {
        // Fetched once so Wi-Fi and BLE hash with the same salt in one scan. An IOException here
        // propagates before any radio runs.
        val salt = saltStore.saltHex()
        val emitters = mutableListOf<RadioEmitter>()
        val warnings = mutableListOf<String>()

        // Set only by a Success branch. Every non-success branch adds exactly one warning, so an
        // all-failed scan reports three reasons.
        var ranSuccessfully = false

        // Result reported when the thread was interrupted between subsystems.
        fun cancelled(): ScanOutcome.Unavailable =
            ScanOutcome.Unavailable(listOf("Scan cancelled"))

        // ── Wi-Fi ────────────────────────────────────────────────────────────
        if (Thread.currentThread().isInterrupted) {
            // isInterrupted does not clear the flag, so the caller still sees the interrupt after
            // this returns.
            return cancelled()
        }
        when (val wifiResult = wifi.scan(salt)) {
            is WifiRadioScanner.Result.Success -> {
                // Emitters are added even when some observations were dropped as stale. The
                // warning only reports the dropped count.
                emitters.addAll(wifiResult.emitters)
                ranSuccessfully = true
                if (wifiResult.isPartiallyStale) {
                    warnings.add(
                        "Wi-Fi scan had ${wifiResult.droppedStaleCount} stale or " +
                        "unverified observation(s) excluded from analysis."
                    )
                }
            }
            WifiRadioScanner.Result.PermissionDenied ->
                warnings.add("Wi-Fi scan permission not granted — Wi-Fi emitters are not included.")
            WifiRadioScanner.Result.AdapterUnavailable ->
                warnings.add("Wi-Fi is off or unavailable on this device — Wi-Fi emitters are not included.")
            WifiRadioScanner.Result.Throttled ->
                warnings.add("Wi-Fi scan was throttled and no recent results were available — Wi-Fi not included; re-scan in a moment.")
        }

        // ── BLE ──────────────────────────────────────────────────────────────
        if (Thread.currentThread().isInterrupted) {
            return cancelled()
        }
        when (val bleResult = ble.scan(salt)) {
            is BleRadioScanner.Result.Success -> {
                emitters.addAll(bleResult.emitters)
                ranSuccessfully = true
            }
            BleRadioScanner.Result.PermissionDenied ->
                warnings.add("Bluetooth scan permission not granted — Bluetooth emitters are not included.")
            BleRadioScanner.Result.AdapterUnavailable ->
                warnings.add("Bluetooth is off or unavailable on this device — Bluetooth emitters are not included.")
        }

        // ── GNSS ─────────────────────────────────────────────────────────────
        if (Thread.currentThread().isInterrupted) {
            return cancelled()
        }
        // Stays null unless GNSS succeeds, which leaves ScanOutcome.Success.gnss null.
        var gnssAssessment: GnssAssessment? = null
        when (val gnssResult = gnss.scan()) {
            is GnssRadioScanner.Result.Success -> {
                // A successful GNSS reading counts even though it adds no emitters.
                gnssAssessment = gnssResult.assessment
                ranSuccessfully = true
                // NO_FIX and INSUFFICIENT_DATA still count as a successful run. They add a warning
                // instead of failing the scan.
                if (gnssResult.assessment.level == GnssInterferenceLevel.NO_FIX) {
                    warnings.add(
                        "GNSS satellite lock unavailable (" +
                        "${gnssResult.assessment.satellitesCount} sats visible; typical indoors) — " +
                        "satellite RF environment unverified."
                    )
                } else if (gnssResult.assessment.level == GnssInterferenceLevel.INSUFFICIENT_DATA) {
                    warnings.add(
                        "Insufficient GNSS carrier telemetry (" +
                        "${gnssResult.assessment.satellitesCount} sats visible) — " +
                        "satellite RF environment unverified."
                    )
                }
            }
            GnssRadioScanner.Result.PermissionDenied ->
                warnings.add("Location permission not granted — GNSS / satellite RF health is not included.")
            GnssRadioScanner.Result.ProviderOff ->
                warnings.add("Location / GPS is disabled — GNSS / satellite RF health is not included.")
            GnssRadioScanner.Result.AdapterUnavailable ->
                warnings.add("GNSS is unavailable on this device — satellite RF health is not included.")
            GnssRadioScanner.Result.TimedOut ->
                warnings.add("GNSS scan timed out waiting for satellite telemetry.")
        }

        // ── Cancellation ─────────────────────────────────────────────────────
        // Bail out instead of composing a partial ScanOutcome from whatever had
        // already finished.
        if (Thread.currentThread().isInterrupted) {
            // GNSS can wait until it times out, so an interrupt may arrive after the last
            // pre-subsystem check. This check catches it before any result is built.
            return cancelled()
        }

        if (!ranSuccessfully) {
            // The accumulated warnings become the reasons, one per subsystem.
            return ScanOutcome.Unavailable(warnings)
        }

        // The evaluation time is taken after every radio has finished, not when the scan started.
        val sample = RadioScanSample(
            at = safeRoomEvaluationClock(),
            emitters = emitters
        )

        return ScanOutcome.Success(
            sample = sample,
            warnings = warnings,
            gnss = gnssAssessment
        )
    }
}
