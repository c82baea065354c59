package co.bravinor.saferoom.evidence

/**
 * Immutable snapshot of sweep state.
 */
data class SweepSummarySnapshot(
    val stepsCompleted: Int,
    val totalSteps: Int,
    val flaggedCount: Int,
    val stepVerdicts: Map<String, String>,
    /** Notes for flagged steps. */
    val flaggedNotes: List<String>
)
