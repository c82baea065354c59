/*
 * Density tiers, declared in order from SPARSE up to CROWDED.
 */
package co.bravinor.saferoom.rf

/** Density indication. */
enum class DensityLevel {
    SPARSE,
    MODERATE,
    BUSY,
    CROWDED
}
