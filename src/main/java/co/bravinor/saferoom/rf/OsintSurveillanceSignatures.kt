/*
 * Turns scanned emitters into company-reference results by looking up each Bluetooth emitter's
 * advertised company IDs in a small fixed table. Every match builds a DetectionResult around a
 * signature made on the spot, always of category ADVERTISED_COMPANY_REFERENCE. Proximity is worked
 * out here with its own cut-offs rather than through proximityFor. Nothing is cached, so the same
 * input always gives the same output.
 */
package co.bravinor.saferoom.rf

/**
 * Defensive RF triage using a small table of OSINT-backed Bluetooth company IDs.
 *
 * This does not attempt to hack, intercept, sniff or identify an operator.
 */
object OsintSurveillanceSignatures {
    const val SOURCE_URL = "https://www.bluetooth.com/specifications/assigned-numbers/"
    const val REVIEWED_ON = "2026-10-05"

    enum class SurveillanceCategory {
        COVERT_SPY_CAMERA,
        COVERT_AUDIO_BUG,
        UNWANTED_LOCATION_TRACKER,
        ROGUE_RF_BEACON,
        ADVERTISED_COMPANY_REFERENCE
    }

    data class SurveillanceSignature(
        val id: String,
        val category: SurveillanceCategory,
        val name: String,
        val description: String,
        val expectedKind: RadioEmitterKind,
        val minRssiDbmThreshold: Int
    )

    data class DetectionResult(
        val signature: SurveillanceSignature,
        val observedEmitter: RadioEmitter,
        val proximity: Proximity,
        val alertWording: String
    )

    /**
     * Keys are Bluetooth SIG 16-bit company IDs; an advertised ID not in this map yields no
     * result.
     */
    private val companies = mapOf(
        0x004C to "Apple, Inc.",
        0x0075 to "Samsung Electronics Co. Ltd.",
        0x00E0 to "Google"
    )

    /**
     * Wi-Fi emitters give nothing, and a Bluetooth emitter with several known IDs gives one result
     * per ID, ordered by ascending ID.
     */
    fun evaluateEmitters(emitters: List<RadioEmitter>): List<DetectionResult> = emitters.flatMap { emitter ->
        if (emitter.kind != RadioEmitterKind.BLUETOOTH) return@flatMap emptyList()
        emitter.advertisedCompanyIds.sorted().mapNotNull { companyId ->
            val company = companies[companyId] ?: return@mapNotNull null
            // For example, 0x4C becomes "4c", then "4C", then "004C".
            val idHex = companyId.toString(16).uppercase().padStart(4, '0')
            val wording = "Advertised company ID 0x$idHex: $company (Bluetooth SIG reference). " +
                "This identifier can be copied. It does not establish device identity, a tracker, a hidden camera or an audio bug."
            // Copying it to a local val lets the when below smart-cast it to non-null.
            val rssi = emitter.rssi
            DetectionResult(
                signature = SurveillanceSignature(
                    id = "bluetooth_company_$idHex",
                    category = SurveillanceCategory.ADVERTISED_COMPANY_REFERENCE,
                    name = company,
                    description = wording,
                    expectedKind = RadioEmitterKind.BLUETOOTH,
                    minRssiDbmThreshold = Int.MIN_VALUE
                ),
                observedEmitter = emitter,
                proximity = when {
                    // With -50 and -70 here, an RSSI of -52 counts as MID, while proximityFor
                    // would call it NEAR.
                    rssi == null -> Proximity.UNKNOWN
                    rssi >= -50 -> Proximity.NEAR
                    rssi >= -70 -> Proximity.MID
                    else -> Proximity.FAR
                },
                alertWording = wording
            )
        }
    }
}
