package co.bravinor.saferoom.rf

import android.os.SystemClock

/**
 * Radio scans older than this are treated as stale.
 * Future timestamps beyond [CLOCK_SKEW_TOLERANCE_MS] are rejected as well.
 */
const val MAX_RADIO_AGE_MS = 60_000L

/** GNSS assessment older than this is treated as stale. */
const val MAX_GNSS_AGE_MS = 30_000L

/**
 * Maximum tolerated clock skew for timestamps (~1 second).
 * Future timestamps beyond this are rejected.
 */
const val CLOCK_SKEW_TOLERANCE_MS = 1_000L

/**
 * Severity rank comes from position in this list, lowest first. A verdict missing from the list
 * gets index -1 and ranks below CLEAR.
 */
private val ORDER = listOf(SafeRoomVerdict.CLEAR, SafeRoomVerdict.CAUTION, SafeRoomVerdict.UNSAFE)

/**
 * Returns the more severe verdict. A tie returns [a], which is then the same value as [b].
 */
private fun worst(a: SafeRoomVerdict, b: SafeRoomVerdict): SafeRoomVerdict =
    if (ORDER.indexOf(a) >= ORDER.indexOf(b)) a else b

/**
 * Only HOSTILE makes the baseband layer UNSAFE; SUSPICIOUS and ELEVATED both cap at CAUTION.
 */
private fun basebandVerdict(level: RiskLevel): SafeRoomVerdict = when (level) {
    RiskLevel.HOSTILE -> SafeRoomVerdict.UNSAFE
    RiskLevel.SUSPICIOUS, RiskLevel.ELEVATED -> SafeRoomVerdict.CAUTION
    RiskLevel.NORMAL -> SafeRoomVerdict.CLEAR
}

/**
 * Clock function for SafeRoom evaluation. Returns elapsed realtime when available,
 * otherwise wall clock in milliseconds.
 */
fun safeRoomEvaluationClock(): Long = try {
    // The two clocks have different origins, so scan timestamps must come from the same clock as
    // [now]; a wall-clock stamp checked against elapsed realtime looks future-skewed and is
    // rejected.
    SystemClock.elapsedRealtime()
} catch (_: Throwable) {
    // Fallback for when SystemClock cannot be called, such as on a plain JVM.
    System.currentTimeMillis()
}

/**
 * The pure "SafeRoom check": combine the layers you have scanned into a single
 * raw verdict plus an honest headline and remediation. Only combine real data.
 * Non-empty [warnings] mark the result as partial, so the CLEAR headline is
 * softened and a partial scan is not shown as a full-room green.
 * Stale, future-skewed, or invalid-timestamp scans are rejected and mark the
 * result as stale and partial.
 * Inconclusive GNSS (no fix, insufficient or invalid data) never raises the verdict.
 * [SafeRoomResult.gnssDisplayStatus] labels GNSS as HOSTILE, ATTENUATED, NORMAL, NO FIX, INSUFFICIENT, INVALID, or STALE.
 */
fun safeRoomCheck(baseband: RiskAssessment?, radio: RadioScanSample?,
                   gnss: GnssAssessment? = null,
                   warnings: List<String> = emptyList(),
                   now: Long = safeRoomEvaluationClock()): SafeRoomResult {
    // Only the warnings are de-duplicated; reasons added later are appended even if their text
    // repeats.
    val reasons = mutableListOf<String>()
    var verdict = SafeRoomVerdict.CLEAR
    // Any warning alone makes the result partial, even if every layer below reads clear.
    var isPartial = warnings.isNotEmpty()
    var isStale = false

    // Inject warnings into reasons (dedup in order)
    warnings.forEach { w ->
        if (w !in reasons) reasons.add(w)
    }

    if (baseband != null) {
        val v = basebandVerdict(baseband.level)
        verdict = worst(verdict, v)
        if (v != SafeRoomVerdict.CLEAR) {
            reasons.add("Baseband/network posture is ${baseband.level.name.lowercase()} " +
                    "(${baseband.signals.size} signal(s)).")
        }
    } else {
        // A missing layer adds a reason but does not set isPartial; the same holds for missing
        // radio and GNSS.
        reasons.add("No baseband scan yet — run a Shield scan for a full picture.")
    }

    // Checks run in order and the first hit wins: future skew, then non-positive timestamp, then
    // age. A rejected scan adds nothing to the verdict.
    if (radio != null) {
        // Future-skewed radio scans are invalid/stale — reject them.
        val futureSkewed = radio.at > now + CLOCK_SKEW_TOLERANCE_MS
        // Invalid timestamp (<= 0) is treated as stale/invalid.
        val invalidTimestamp = radio.at <= 0L
        // With now = 100_000: at = 101_001 is future-skewed, at = 100_800 (age -200) is fresh, and
        // at = 39_000 (age 61_000) is stale. An age of exactly 60_000 is still fresh.
        val radioAgeMs = now - radio.at
        if (futureSkewed) {
            reasons.add("Radio scan has future/skewed timestamp — rejected.")
            isStale = true
            isPartial = true
        } else if (invalidTimestamp) {
            reasons.add("Radio scan has invalid timestamp (<=0) — rejected.")
            isStale = true
            isPartial = true
        } else if (radioAgeMs > MAX_RADIO_AGE_MS) {
            // Integer division truncates, so an age of 65_999 ms reads as 65s.
            val ageSec = radioAgeMs / 1000
            reasons.add("Radio scan is stale (${ageSec}s old) — re-run scan for current status.")
            isStale = true
            isPartial = true
        } else {
            val density = computeDensity(radio)
            val strongest = strongestEmitters(radio, 1).firstOrNull()
        when (density.level) {
            DensityLevel.CROWDED -> {
                verdict = worst(verdict, SafeRoomVerdict.CAUTION)
                reasons.add("High radio density (${density.total} emitters, ${density.near} very close).")
            }
            // BUSY raises CAUTION only with two or more near emitters; otherwise it adds no
            // reason.
            DensityLevel.BUSY -> if (density.near >= 2) {
                verdict = worst(verdict, SafeRoomVerdict.CAUTION)
                reasons.add("Several strong nearby emitters (${density.near} within arm's reach).")
            }
            else -> Unit
        }
            // A single strong emitter (RSSI at or above -50) adds a reason but never changes the
            // verdict. A null RSSI skips this check.
            if (strongest != null && strongest.rssi?.let { it >= -50 } == true && density.near <= 1) {
                reasons.add("One emitter is unusually close — check nearby devices/fixtures.")
            }
        }
    } else {
        reasons.add("No radio-density scan yet.")
    }

    // GNSS assessment: jamming or attenuation raises the verdict.
    // Stale GNSS (> MAX_GNSS_AGE_MS) is excluded and marks the result stale and partial.
    // Inconclusive GNSS never raises the verdict.
    var gnssStatus: String? = null
    // Rejection order matches radio, with stale and bad metrics checked after the timestamps, so a
    // stale read reports STALE even if its metrics are bad. Bad metrics mark the result partial
    // but not stale.
    if (gnss != null) {
        // Future-skewed GNSS telemetry is invalid/stale — reject it.
        val gnssFutureSkewed = gnss.at > now + CLOCK_SKEW_TOLERANCE_MS
        val gnssAgeMs = now - gnss.at
        val isGnssStale = gnssAgeMs > MAX_GNSS_AGE_MS
        // Detect invalid/incomplete GNSS telemetry (NaN/infinite values, negative counts)
        // NaN fails every comparison and +Infinity is not negative, so the negative check alone
        // would pass both.
        val hasInvalidData = gnss.metrics.any { metric ->
            metric.meanCn0DbHz.isInfinite() || metric.meanCn0DbHz.isNaN() ||
                metric.meanCn0DbHz < 0.0 || metric.satellitesObserved < 0
        }
        if (gnssFutureSkewed) {
            reasons.add("GNSS telemetry has future/skewed timestamp — rejected.")
            isStale = true
            isPartial = true
            gnssStatus = "INVALID"
        } else if (gnss.at <= 0L) {
            reasons.add("GNSS telemetry has invalid timestamp (<=0) — rejected.")
            isStale = true
            isPartial = true
            gnssStatus = "INVALID"
        } else if (isGnssStale) {
            reasons.add("GNSS assessment is stale (${gnssAgeMs / 1000}s old) — re-run scan for current status.")
            isStale = true
            isPartial = true
            gnssStatus = "STALE"
        } else if (hasInvalidData) {
            reasons.add("GNSS telemetry data invalid or incomplete.")
            isPartial = true
            gnssStatus = "INVALID"
        } else if (gnss.level == GnssInterferenceLevel.NO_FIX) {
            // Indoor scans are common; a missing lock is inconclusive, not a jamming alarm.
            // Do not upgrade the verdict from inconclusive.
            reasons.add("GNSS satellite lock unavailable (${gnss.satellitesCount} satellites observed; typical indoors; inconclusive for RF interference).")
            isPartial = true
            gnssStatus = "NO FIX"
        } else if (gnss.level == GnssInterferenceLevel.INSUFFICIENT_DATA) {
            // INSUFFICIENT_DATA is explicitly inconclusive, not jamming/anomaly.
            // Do not upgrade the verdict from inconclusive.
            reasons.add("Insufficient GNSS carrier telemetry (${gnss.satellitesCount} satellites observed; inconclusive for RF interference).")
            isPartial = true
            gnssStatus = "INSUFFICIENT"
        } else {
            // We have sufficient carrier telemetry — evaluate jamming evidence.
            when {
                // The first matching branch wins: HOSTILE with jamming is UNSAFE, and HOSTILE
                // without it is CAUTION. The carrier-anomaly branch is reached only when the level
                // is neither HOSTILE nor SUSPICIOUS.
                gnss.level == GnssInterferenceLevel.HOSTILE && gnss.isJammingDetected -> {
                    verdict = worst(verdict, SafeRoomVerdict.UNSAFE)
                    val details = if (gnss.details.isNotEmpty())
                        " (${gnss.details.joinToString(", ")})" else ""
                    reasons.add("GNSS / satellite RF denial or severe signal collapse detected$details.")
                    gnssStatus = "HOSTILE"
                }
                gnss.level == GnssInterferenceLevel.HOSTILE -> {
                    // Severe carrier attenuation without detected jamming — possible
                    // localized RF interference, not confirmed jamming.
                    verdict = worst(verdict, SafeRoomVerdict.CAUTION)
                    reasons.add("Severe GNSS carrier attenuation detected — possible localized interference.")
                    gnssStatus = "HOSTILE"
                }
                gnss.level == GnssInterferenceLevel.SUSPICIOUS -> {
                    // Abnormal GNSS carrier attenuation detected — possible local RF
                    // interference or structural shielding. Must not trigger jamming warning.
                    verdict = worst(verdict, SafeRoomVerdict.CAUTION)
                    reasons.add("Abnormal GNSS RF carrier attenuation detected — possible local RF interference or structural shielding.")
                    gnssStatus = "ATTENUATED"
                }
                gnss.metrics.any { it.carrierAnomaly } -> {
                    // Carrier anomaly on an otherwise normal level — surfaced as CAUTION,
                    // never as confirmed jamming.
                    verdict = worst(verdict, SafeRoomVerdict.CAUTION)
                    reasons.add("Abnormal GNSS RF carrier attenuation detected — possible local RF interference or structural shielding.")
                    gnssStatus = "ATTENUATED"
                }
                else -> {
                    gnssStatus = "NORMAL"
                }
            }
        }
    } else {
        reasons.add("No GNSS satellite health read.")
        gnssStatus = null
    }

    // Advice is built from the final verdict, after all three layers.
    val advice = adviceFor(verdict, gnss, isPartial, warnings)

    // Stale results take precedence over partial ones in the headline
    val headline = when {
        // Stale wins over partial. A partial CAUTION or UNSAFE result keeps its normal headline;
        // only a partial CLEAR is softened.
        isStale -> "Scan results are stale / expired — re-scan this room for current status."
        isPartial && verdict == SafeRoomVerdict.CLEAR ->
            "Only part of the room was checked — one or more sensors were off, disabled, throttled, stale, or had inconclusive GNSS (NOT a clear result)."
        verdict == SafeRoomVerdict.CLEAR -> "Nothing the phone can see is off — not a guarantee the room is clean."
        verdict == SafeRoomVerdict.CAUTION -> "Some signals warrant caution before a sensitive conversation."
        else -> "This environment looks hostile — treat it as compromised."
    }

    return SafeRoomResult(verdict, headline, reasons, advice, isPartial, isStale, gnssStatus)
}

private fun adviceFor(
    verdict: SafeRoomVerdict,
    gnss: GnssAssessment? = null,
    isPartial: Boolean = false,
    warnings: List<String> = emptyList()
): List<String> {
    val advice = mutableListOf<String>()
    // Partial scan advice: one sensor off/unavailable should not produce a "fully safe" recommendation.
    if (isPartial) {
        // Partial-scan advice is always listed first, ahead of the verdict-specific steps.
        advice.add("One or more radio channels were unavailable, disabled, throttled, or dropped — check permissions/adapters and re-scan for complete coverage.")
    }
    when (verdict) {
        SafeRoomVerdict.CLEAR -> {
            advice.add("Keep the Shield scanning periodically if the meeting is long.")
            advice.add("For high-sensitivity meetings, request a full TSCM sweep regardless.")
        }
        else -> {
            // Satellite jamming or hostile GNSS points to nearby RF sources or shielding
            if (gnss?.isJammingDetected == true || gnss?.level == GnssInterferenceLevel.HOSTILE) {
                // Reached only for non-CLEAR verdicts, and triggered by either the jamming flag or
                // a HOSTILE level.
                advice.add("Check for nearby unshielded electronic equipment or active RF transmitters. If indoors, note that heavy building shielding or metallized glass can also attenuate satellite signals.")
            }
            advice.add("Power off or remove nearby smart devices (speakers, TVs, IoT) you do not control.")
            advice.add("Consider moving to a different room and re-checking.")
            if (verdict == SafeRoomVerdict.UNSAFE) {
                advice.add("Do not hold the sensitive conversation here — request a full TSCM sweep first.")
            } else {
                advice.add("If it matters, request a full TSCM sweep before proceeding.")
            }
        }
    }
    return advice
}
