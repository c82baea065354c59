/*
 * Risk grades carried by RiskAssessment.level, declared in order from NORMAL to HOSTILE.
 */
package co.bravinor.saferoom.rf

enum class RiskLevel {
    NORMAL,
    ELEVATED,
    SUSPICIOUS,
    HOSTILE,
}
