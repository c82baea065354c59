package co.bravinor.saferoom.rf

/**
 * One radio transmitter observed in an RF survey.
 *
 * - [ref] is an opaque reference to the emitter.
 * - [rssi] is the signal strength in dBm, or null when not reported.
 * - [advertisedCompanyIds] are the Bluetooth company IDs the emitter advertises.
 */
data class RadioEmitter(
    val ref: String,
    val kind: RadioEmitterKind,
    val rssi: Int?,
    val advertisedCompanyIds: Set<Int> = emptySet(),
)
