/*
 * Holds one GNSS reading: carrier health level, jamming flag and satellite count.
 */
package co.bravinor.saferoom.evidence

data class GnssRfSnapshot(
    val carrierHealthLevel: String,
    val jammingDetected: Boolean,
    val satellitesObserved: Int
)
