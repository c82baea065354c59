/*
 * SovereignLockdown treats HOSTILE alone as critical, even when the jamming flag is false.
 */
package co.bravinor.saferoom.rf

/**
 * GNSS interference classifications.
 */
enum class GnssInterferenceLevel {
    NORMAL,
    NO_FIX,
    INSUFFICIENT_DATA,
    SUSPICIOUS,
    HOSTILE
}
