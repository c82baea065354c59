package co.bravinor.saferoom.rf

/**
 * Per-radio density + proximity summary for one [RadioScanSample].
 */
data class RadioDensity(
    val total: Int,
    val wifi: Int,
    val bluetooth: Int,
    val near: Int,
    val mid: Int,
    val far: Int,
    val unknown: Int,
    val level: DensityLevel,
)
