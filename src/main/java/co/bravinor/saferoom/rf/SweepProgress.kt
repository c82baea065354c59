package co.bravinor.saferoom.rf

/** Progress through a sweep checklist. Pure data class. */
data class SweepProgress(
    val done: Int,
    val total: Int,
    val flagged: Int,
    val complete: Boolean
)
