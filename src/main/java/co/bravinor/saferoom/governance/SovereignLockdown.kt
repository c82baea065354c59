/*
 * Picks a lockdown tier for a room sweep from three inputs: GNSS interference state, OSINT
 * surveillance signature matches and the number of flagged sweep steps. evaluatePosture holds no
 * state and can be called in any order. It tests its conditions from most to least severe, and the
 * first one that holds wins. Each tier returns a fixed protocol list, a rationale and a Faraday
 * shielding flag, which is true only at the critical tier.
 */
package co.bravinor.saferoom.governance

import co.bravinor.saferoom.rf.GnssAssessment
import co.bravinor.saferoom.rf.GnssInterferenceLevel
import co.bravinor.saferoom.rf.OsintSurveillanceSignatures

/**
 * Evaluates [OsintSurveillanceSignatures.DetectionResult] matches alongside [GnssAssessment] anomalies
 * to determine Lockdown Tiers. Delivers Faraday isolation directives and emergency procedures.
 */
object SovereignLockdown {

    enum class LockdownLevel {
        SECURE_ALL_CLEAR,
        ADVISORY_MONITORING,
        ELEVATED_COUNTER_MEASURES,
        CRITICAL_EMERGENCY_LOCKDOWN
    }

    data class LockdownAssessment(
        val level: LockdownLevel,
        val requiresFaradayShielding: Boolean,
        val recommendedProtocols: List<String>,
        val rationale: String
    )

    fun evaluatePosture(
        surveillanceMatches: List<OsintSurveillanceSignatures.DetectionResult>,
        gnssAssessment: GnssAssessment?,
        flaggedSweepStepsCount: Int
    ): LockdownAssessment {
        /**
         * A null assessment makes both safe-call comparisons false, so it counts as no jamming. A
         * HOSTILE level alone is enough even when isJammingDetected is false.
         */
        val hasActiveJamming = gnssAssessment?.isJammingDetected == true || 
                               gnssAssessment?.level == GnssInterferenceLevel.HOSTILE
        
        /**
         * Only covert camera and covert audio bug categories count here; a match in any other
         * category can at most reach the elevated tier.
         */
        val hasConfirmedCovertSignatures = surveillanceMatches.any { match ->
            match.signature.category == OsintSurveillanceSignatures.SurveillanceCategory.COVERT_SPY_CAMERA ||
            match.signature.category == OsintSurveillanceSignatures.SurveillanceCategory.COVERT_AUDIO_BUG
        }

        return when {
            // Jamming alone is enough, but covert signatures also need at least two flagged steps.
            // For example, one covert match with one flagged step fails this test and falls to
            // ELEVATED.
            hasActiveJamming || (hasConfirmedCovertSignatures && flaggedSweepStepsCount >= 2) -> {
                LockdownAssessment(
                    level = LockdownLevel.CRITICAL_EMERGENCY_LOCKDOWN,
                    requiresFaradayShielding = true,
                    recommendedProtocols = listOf(
                        "IMMEDIATE_RADIO_SILENCE: Enable Airplane Mode and isolate devices into RF Faraday pouch.",
                        "PHYSICAL_ISOLATION: Cease sensitive verbal discussions and evacuate immediate room perimeter.",
                        "EVIDENCE_PRESERVATION: Generate 1-Click Sovereign Incident Dossier before disconnecting."
                    ),
                    rationale = "Active hostile RF jamming or confirmed covert surveillance device detected in immediate physical vicinity."
                )
            }
            // Any match of any category, or a single flagged step, gives ELEVATED here. A zero or
            // negative count with no matches falls through.
            surveillanceMatches.isNotEmpty() || flaggedSweepStepsCount > 0 -> {
                LockdownAssessment(
                    level = LockdownLevel.ELEVATED_COUNTER_MEASURES,
                    requiresFaradayShielding = false,
                    recommendedProtocols = listOf(
                        "NEAR_FIELD_CONFIRMATION: Execute targeted physical inspection on flagged fixtures.",
                        "DISABLE_BLUETOOTH_DISCOVERY: Enforce non-discoverable Bluetooth and Wi-Fi state."
                    ),
                    rationale = "Unverified proximity RF emitter or unconfirmed anomaly detected during sweep."
                )
            }
            else -> {
                // Reached only when there are no matches, the flagged count is zero or less, and
                // there is no jamming.
                LockdownAssessment(
                    level = LockdownLevel.SECURE_ALL_CLEAR,
                    requiresFaradayShielding = false,
                    recommendedProtocols = listOf("ROUTINE_BASELINE_PRESERVATION: Maintain current ambient RF baseline logging."),
                    rationale = "No hostile emitters or significant sweep anomalies detected."
                )
            }
        }
    }
}
