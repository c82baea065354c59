package co.bravinor.saferoom.rf

/** RSSI level cut-offs (dBm) for the proximity rings. */
internal const val NEAR_DBM = -55
/**
 * Rings are tested strongest first, so NEAR_DBM must stay above MID_DBM; -60 dBm misses NEAR and
 * lands in MID.
 */
internal const val MID_DBM = -75

/** Bucket one RSSI into a proximity ring. Pure so the rings are deterministic. */
fun proximityFor(rssi: Int?): Proximity = when {
    rssi == null -> Proximity.UNKNOWN
    rssi >= NEAR_DBM -> Proximity.NEAR
    rssi >= MID_DBM -> Proximity.MID
    else -> Proximity.FAR
}

private fun levelFor(total: Int, near: Int): DensityLevel = when {
    // Levels are tested highest first, and either count alone escalates: four NEAR emitters give
    // CROWDED even with a total of four.
    near >= 4 || total >= 30 -> DensityLevel.CROWDED
    near >= 2 || total >= 15 -> DensityLevel.BUSY
    total >= 5 -> DensityLevel.MODERATE
    else -> DensityLevel.SPARSE
}

/**
 * Summarise a [RadioScanSample] into density + proximity counts. Pure function —
 * the same sample always yields the same result.
 */
fun computeDensity(sample: RadioScanSample): RadioDensity {
    var wifi = 0; var bt = 0; var near = 0; var mid = 0; var far = 0; var unknown = 0
    for (e in sample.emitters) {
        // Every non-WIFI emitter counts as Bluetooth, so wifi plus bt equals total.
        if (e.kind == RadioEmitterKind.WIFI) wifi++ else bt++
        when (proximityFor(e.rssi)) {
            Proximity.NEAR -> near++
            Proximity.MID -> mid++
            Proximity.FAR -> far++
            Proximity.UNKNOWN -> unknown++
        }
    }
    val total = sample.emitters.size
    return RadioDensity(total, wifi, bt, near, mid, far, unknown, levelFor(total, near))
}

/**
 * Strongest [limit] emitters by RSSI (strongest first). Unreported RSSI sorts last.
 */
fun strongestEmitters(sample: RadioScanSample, limit: Int = 5): List<RadioEmitter> =
    sample.emitters
        .sortedByDescending { it.rssi ?: Int.MIN_VALUE }
        .take(limit)
