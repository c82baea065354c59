/*
 * Holds one RF reading: Wi-Fi, BLE and high-power emitter counts plus a density level.
 */
package co.bravinor.saferoom.evidence

data class RfDensitySnapshot(
    val wifiEmittersCount: Int,
    val bleEmittersCount: Int,
    val localizedHighPowerCount: Int,
    val densityLevel: String
)
