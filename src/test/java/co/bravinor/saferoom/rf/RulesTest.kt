package co.bravinor.saferoom.rf

import co.bravinor.saferoom.evidence.SafeRoomIncidentDossier
import co.bravinor.saferoom.governance.SovereignLockdown
import co.bravinor.saferoom.governance.SovereignLockdown.LockdownLevel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The density, sweep, triage, lockdown and dossier rules that the jobs rest on. */
class RulesTest {
    private fun wifi(rssi: Int?) = RadioEmitter("w$rssi", RadioEmitterKind.WIFI, rssi)
    private fun ble(rssi: Int?, vararg ids: Int) = RadioEmitter("b$rssi", RadioEmitterKind.BLUETOOTH, rssi, ids.toSet())
    private fun sample(vararg emitters: RadioEmitter) = RadioScanSample(1L, emitters.toList())

    @Test
    fun `density levels and proximity rings have their bounds, and a null RSSI sorts last`() {
        fun level(total: Int, near: Int) =
            computeDensity(RadioScanSample(1L, List(near) { wifi(-40) } + List(total - near) { wifi(-90) })).level
        assertEquals(
            listOf(DensityLevel.SPARSE, DensityLevel.MODERATE, DensityLevel.BUSY, DensityLevel.CROWDED, DensityLevel.BUSY, DensityLevel.CROWDED),
            listOf(level(4, 0), level(5, 0), level(15, 0), level(30, 0), level(2, 2), level(4, 4))
        )
        assertEquals(
            listOf(Proximity.NEAR, Proximity.MID, Proximity.MID, Proximity.FAR, Proximity.UNKNOWN),
            listOf(-55, -56, -75, -76, null).map(::proximityFor)
        )
        assertEquals(listOf(-80, null), strongestEmitters(sample(wifi(null), wifi(-80))).map { it.rssi })
    }

    @Test
    fun `the sweep advances, stops one past the last step, keeps a note on a null one and counts flags`() {
        var state = markStep(initRoomSweep(), StepVerdict.FLAG, "lens")
        repeat(SWEEP_STEPS.size) { state = markStep(state, StepVerdict.SKIP, if (it == 6) "last" else null) }

        assertEquals(SWEEP_STEPS.size, state.stepIndex)
        assertEquals(SWEEP_STEPS.last(), currentStep(state))
        assertEquals(mapOf("rf_baseline" to "lens", "network" to "last"), state.notes)
        assertEquals(SweepProgress(8, 8, 1, true), progress(state))
    }

    @Test
    fun `company-ID triage skips Wi-Fi and unlisted ids, sorts the rest and uses its own rings`() {
        assertEquals(emptyList<Any>(), OsintSurveillanceSignatures.evaluateEmitters(listOf(wifi(-40).copy(advertisedCompanyIds = setOf(0x004C)))))

        val matches = OsintSurveillanceSignatures.evaluateEmitters(listOf(ble(-50, 0x00E0, 0x1234, 0x004C)))
        assertEquals(listOf("bluetooth_company_004C", "bluetooth_company_00E0"), matches.map { it.signature.id })

        assertEquals(
            listOf(Proximity.NEAR, Proximity.MID, Proximity.MID, Proximity.FAR, Proximity.UNKNOWN),
            listOf(-50, -51, -70, -71, null).map { OsintSurveillanceSignatures.evaluateEmitters(listOf(ble(it, 0x004C))).single().proximity }
        )
    }

    @Test
    fun `lockdown is critical on jamming or HOSTILE alone, or a covert match with two flags`() {
        val companyMatch = OsintSurveillanceSignatures.evaluateEmitters(listOf(ble(-40, 0x004C)))
        val covert = companyMatch.map {
            it.copy(signature = it.signature.copy(category = OsintSurveillanceSignatures.SurveillanceCategory.COVERT_AUDIO_BUG))
        }
        fun level(matches: List<OsintSurveillanceSignatures.DetectionResult>, gnss: GnssAssessment?, flagged: Int) =
            SovereignLockdown.evaluatePosture(matches, gnss, flagged).level

        assertEquals(LockdownLevel.CRITICAL_EMERGENCY_LOCKDOWN, level(emptyList(), GnssAssessment(1L, isJammingDetected = true, level = GnssInterferenceLevel.NORMAL), 0))
        assertEquals(LockdownLevel.CRITICAL_EMERGENCY_LOCKDOWN, level(emptyList(), GnssAssessment(1L, level = GnssInterferenceLevel.HOSTILE), 0))
        assertEquals(LockdownLevel.CRITICAL_EMERGENCY_LOCKDOWN, level(covert, null, 2))
        assertEquals(LockdownLevel.ELEVATED_COUNTER_MEASURES, level(covert, null, 1))
        assertEquals(LockdownLevel.ELEVATED_COUNTER_MEASURES, level(companyMatch, null, 0))
        assertEquals(LockdownLevel.ELEVATED_COUNTER_MEASURES, level(emptyList(), null, 1))
        assertEquals(LockdownLevel.SECURE_ALL_CLEAR, level(emptyList(), GnssAssessment(1L, level = GnssInterferenceLevel.SUSPICIOUS), 0))
    }

    @Test
    fun `the dossier seal hashes its seed, its time is whole UTC seconds, and its JSON carries the same id and seal`() {
        val dossier = SafeRoomIncidentDossier.generate(
            3, 8, 1, mapOf("wired" to "FLAG"), 4, 2, 1, "BUSY", "NORMAL", false, 9, listOf("note"), currentTimeMs = 1_999
        )

        assertEquals("1970-01-01T00:00:01Z", dossier.generatedAtIso)
        assertEquals(
            SafeRoomIncidentDossier.computeSha256("SAFEROOM_TSCM_DOSSIER|1970-01-01T00:00:01Z|1999|3|1|4|2|NORMAL|false"),
            dossier.sovereignSealHex
        )
        val json = JSONObject(dossier.rawJsonReport)
        assertEquals(dossier.dossierId to dossier.sovereignSealHex, json.getString("dossier_id") to json.getString("sovereign_seal_sha256"))
    }
}
