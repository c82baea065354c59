package co.bravinor.saferoom.scan

import co.bravinor.saferoom.rf.GnssAssessment
import co.bravinor.saferoom.rf.RadioScanSample

/** The result of a full Wi-Fi + BLE + GNSS scan attempt. */
sealed class ScanOutcome {
    /**
     * Scan completed successfully. [warnings] may be non-empty even on success
     * (e.g. a radio whose permission was not granted).
     */
    data class Success(
        val sample: RadioScanSample,
        val warnings: List<String>,
        /** GNSS/satellite-interference assessment; null when GNSS was
         * unavailable/omitted. */
        val gnss: GnssAssessment? = null
    ) : ScanOutcome()

    /** No radio subsystem completed successfully, or the scan was cancelled. */
    data class Unavailable(val reasons: List<String>) : ScanOutcome()
}
