package co.bravinor.saferoom.rf

/**
 * Assessment of GNSS telemetry and interference.
 */
data class GnssAssessment(
    val at: Long,
    val isJammingDetected: Boolean = false,
    val level: GnssInterferenceLevel = if (isJammingDetected) GnssInterferenceLevel.HOSTILE else GnssInterferenceLevel.NORMAL,
    val satellitesCount: Int = 0,
    val metrics: List<GnssSignalMetric> = emptyList(),
    val details: List<String> = emptyList(),
    val caveats: List<String> = emptyList()
)
