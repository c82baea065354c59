package co.bravinor.saferoom.rf

/**
 * From safeRoomCheck, isStale always comes with isPartial. Bad or inconclusive GNSS sets isPartial
 * alone.
 */
data class SafeRoomResult(
    val verdict: SafeRoomVerdict,
    val headline: String,
    val reasons: List<String>,
    val advice: List<String>,
    /** Indicates whether one or more inputs were unavailable, rejected, or inconclusive. */
    val isPartial: Boolean = false,
    /** Indicates whether one or more scans are stale (radio > 60s, GNSS > 30s, or future-skewed/invalid timestamp). */
    val isStale: Boolean = false,
    /** GNSS display status token: "HOSTILE", "ATTENUATED", "NORMAL", "NO FIX", "INSUFFICIENT", "INVALID", "STALE", or null when no GNSS read. */
    val gnssDisplayStatus: String? = null
)
