/*
 * Holds one constellation's satellite count, mean carrier-to-noise density and anomaly flag.
 */
package co.bravinor.saferoom.rf

data class GnssSignalMetric(
    val constellation: String,
    val satellitesObserved: Int,
    val meanCn0DbHz: Double,
    val carrierAnomaly: Boolean
)
