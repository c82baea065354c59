/*
 * Builds a sweep evidence record from step results, RF emitter counts and GNSS health readings.
 * The companion generate method wraps those inputs into summary, density and GNSS snapshots,
 * derives a SHA-256 hex seal from a pipe-joined subset of them, and writes everything into an
 * indented JSON report. The returned object carries the typed snapshots and that report text,
 * sharing one id, one timestamp and one seal.
 */
package co.bravinor.saferoom.evidence

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * generate never passes schemaVersion, title or classification, and its JSON writes the same three
 * strings as literals, so a change to one must be mirrored in the other.
 */
data class SafeRoomIncidentDossier(
    val dossierId: String = UUID.randomUUID().toString(),
    val schemaVersion: String = "bravinor.saferoom.evidence.v1",
    val title: String = "Sovereign Physical & RF Counter-Surveillance Sweep Dossier",
    val classification: String = "SOVEREIGN_TSCM_EVIDENCE",
    val generatedAtIso: String,
    val generatedAtEpochMs: Long,
    val sweepSummary: SweepSummarySnapshot,
    val rfDensity: RfDensitySnapshot,
    val gnssRfHealth: GnssRfSnapshot,
    val sovereignSealHex: String,
    val rawJsonReport: String
) {
    companion object {
        /**
         * Generate a sealed Safe Room Incident Dossier from all counter-surveillance inputs.
         */
        fun generate(
            stepsCompleted: Int,
            totalSteps: Int,
            flaggedCount: Int,
            stepVerdicts: Map<String, String>,
            wifiEmittersCount: Int,
            bleEmittersCount: Int,
            highPowerCount: Int,
            densityLevel: String,
            gnssCarrierLevel: String,
            gnssJammingDetected: Boolean,
            gnssSatellitesCount: Int,
            flaggedNotes: List<String> = emptyList(),
            currentTimeMs: Long = System.currentTimeMillis()
        ): SafeRoomIncidentDossier {
            // The ISO string and the epoch field both come from this one currentTimeMs, so they
            // describe the same instant, and a fixed value makes the seal repeatable for equal
            // inputs.
            val generatedAtIso = formatIso8601(currentTimeMs)
            // Same id for the dossier object and its JSON report
            val dossierId = UUID.randomUUID().toString()

            val sweepSummary = SweepSummarySnapshot(
                stepsCompleted = stepsCompleted,
                totalSteps = totalSteps,
                flaggedCount = flaggedCount,
                stepVerdicts = stepVerdicts,
                flaggedNotes = flaggedNotes
            )

            val rfDensity = RfDensitySnapshot(
                wifiEmittersCount = wifiEmittersCount,
                bleEmittersCount = bleEmittersCount,
                localizedHighPowerCount = highPowerCount,
                densityLevel = densityLevel
            )

            val gnssRfHealth = GnssRfSnapshot(
                carrierHealthLevel = gnssCarrierLevel,
                jammingDetected = gnssJammingDetected,
                satellitesObserved = gnssSatellitesCount
            )

            // Compute SHA-256 sovereign seal over the metadata tuple
            val sealSeed = "SAFEROOM_TSCM_DOSSIER|$generatedAtIso|$currentTimeMs|$stepsCompleted|$flaggedCount|$wifiEmittersCount|$bleEmittersCount|$gnssCarrierLevel|$gnssJammingDetected"
            // The seed joins a fixed prefix, ISO time, epoch ms, steps completed, flagged count,
            // Wi-Fi and BLE counts, carrier level and jamming flag in that order; reordering them
            // or changing the separator changes the hash, so earlier seals could not be
            // recomputed.
            val sealHex = computeSha256(sealSeed)

            val json = JSONObject().apply {
                put("dossier_id", dossierId)
                put("schema_version", "bravinor.saferoom.evidence.v1")
                put("title", "Sovereign Physical & RF Counter-Surveillance Sweep Dossier")
                put("classification", "SOVEREIGN_TSCM_EVIDENCE")
                put("generated_at_iso", generatedAtIso)
                put("generated_at_epoch_ms", currentTimeMs)

                val summary = JSONObject().apply {
                    put("steps_completed", stepsCompleted)
                    put("total_steps", totalSteps)
                    put("flagged_count", flaggedCount)
                    // The verdict map becomes a nested JSON object and the notes become a JSON
                    // array; empty inputs give {} and [] rather than dropping the keys.
                    put("step_verdicts", JSONObject(stepVerdicts))
                    put("flagged_notes", JSONArray(flaggedNotes))
                }
                put("sweep_summary", summary)

                val density = JSONObject().apply {
                    put("wifi_emitters_count", wifiEmittersCount)
                    put("ble_emitters_count", bleEmittersCount)
                    put("high_power_emitters_count", highPowerCount)
                    put("density_level", densityLevel)
                }
                put("rf_density", density)

                val gnss = JSONObject().apply {
                    put("carrier_health_level", gnssCarrierLevel)
                    put("jamming_detected", gnssJammingDetected)
                    put("satellites_observed", gnssSatellitesCount)
                }
                put("gnss_rf_health", gnss)

                put("sovereign_seal_sha256", sealHex)
                put("verification_status", "SEALED_VALID")
            }

            // toString(2) indents the report by two spaces; the seal is computed first and then
            // embedded in this JSON, so the report text itself is not what was hashed.
            return SafeRoomIncidentDossier(
                dossierId = dossierId,
                generatedAtIso = generatedAtIso,
                generatedAtEpochMs = currentTimeMs,
                sweepSummary = sweepSummary,
                rfDensity = rfDensity,
                gnssRfHealth = gnssRfHealth,
                sovereignSealHex = sealHex,
                rawJsonReport = json.toString(2)
            )
        }

        fun computeSha256(data: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(data.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, with negative bytes
            // printed unsigned, giving a 64-character string.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun formatIso8601(timeMs: Long): String {
            // The pattern has second precision in UTC with a literal Z, so 1000 ms and 1500 ms
            // format to the same string, while the epoch field keeps the exact value.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date(timeMs))
        }
    }
}
