package co.bravinor.saferoom.rf

/** Coarse proximity ring derived from RSSI strength. */
enum class Proximity { NEAR, MID, FAR, UNKNOWN }
