package co.bravinor.saferoom.rf

/** Aggregated risk assessment. */
data class RiskAssessment(
    val at: Long,
    val score: Int,
    val level: RiskLevel,
    val signals: List<RiskSignal>,  // what contributed
    val summary: String,
)
