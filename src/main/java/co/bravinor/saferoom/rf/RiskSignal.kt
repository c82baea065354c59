package co.bravinor.saferoom.rf

/** A single reason contributing to the score. */
data class RiskSignal(
    val id: String,
    val title: String,
    val detail: String,
    val weight: Double,
)
