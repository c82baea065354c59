package co.bravinor.saferoom.rf

/**
 * A guided, step-by-step sweep walk-through. Each step pairs an instruction (and
 * its category) with a place to record a verdict and an optional note.
 */
val SWEEP_STEPS: List<SweepStep> = listOf(
    SweepStep("rf_baseline", "Room", "Capture RF baseline",
        "With the room quiet, record the ambient RF so new emitters stand out later.",
        SweepCategory.RF),
    SweepStep("rf_nearfield", "Fixtures & furniture", "Near-field RF pass",
        "Walk the room slowly with the near-field probe; watch for peaks near sockets, lamps, smoke detectors, headboards.",
        SweepCategory.RF),
    SweepStep("rf_gnss", "Perimeter & windows", "GNSS / satellite band sweep",
        "Check satellite L1/L5 carrier signals and RF noise floor for unexpected localized attenuation or interference.",
        SweepCategory.RF),
    SweepStep("wired", "Mains / phone / Ethernet", "Wired-line probe",
        "Check mains sockets, phone and Ethernet lines for carrier-current signals (with client consent).",
        SweepCategory.WIRED),
    SweepStep("optical", "Line-of-sight surfaces", "Optical / IR sweep",
        "Look for pinhole lenses and IR emitters; darken the room and use the lens finder over mirrors, detectors, vents.",
        SweepCategory.OPTICAL),
    SweepStep("acoustic", "Walls & cavities", "Acoustic / ultrasonic",
        "Note any ultrasonic tones or acoustic leakage points near shared walls and voids.",
        SweepCategory.ACOUSTIC),
    SweepStep("visual", "Whole room", "Visual inspection",
        "Physically inspect anything the RF/optical passes flagged; photograph suspect devices for the report.",
        SweepCategory.VISUAL),
    SweepStep("network", "Local network", "Network audit",
        "Scan the local Wi-Fi/LAN for unexpected IP cameras/NVRs, open admin UIs and default credentials.",
        SweepCategory.NETWORK),
)

/** A fresh sweep: every step pending, positioned at the first step. */
fun initRoomSweep(): RoomSweepState = RoomSweepState(0, SWEEP_STEPS.associate { it.id to StepVerdict.PENDING }, emptyMap())

/** The step to present now (the last one once complete). */
fun currentStep(state: RoomSweepState): SweepStep {
    // stepIndex reaches SWEEP_STEPS.size after the final mark; clamping maps 8 to 7, avoiding an
    // out-of-bounds read.
    val i = state.stepIndex.coerceAtMost(SWEEP_STEPS.size - 1)
    return SWEEP_STEPS[i]
}

/** Mark the current step and advance (at most one past the last step). Pure. */
fun markStep(state: RoomSweepState, verdict: StepVerdict, note: String? = null): RoomSweepState {
    val step = currentStep(state)
    // Once complete, currentStep is the last step, so further marks overwrite its verdict.
    val marks = state.marks + (step.id to verdict)
    // A null note keeps any earlier note; a new one replaces it.
    val notes = if (note != null) state.notes + (step.id to note) else state.notes
    // Capped at size, so a finished sweep stays one past the last step.
    val next = (state.stepIndex + 1).coerceAtMost(SWEEP_STEPS.size)
    return RoomSweepState(next, marks, notes)
}

fun progress(state: RoomSweepState): SweepProgress {
    // Only exact when marks hold one entry per step id, as initRoomSweep provides; complete means
    // done equals the step count.
    val done = state.marks.values.count { it != StepVerdict.PENDING }
    val flagged = state.marks.values.count { it == StepVerdict.FLAG }
    return SweepProgress(done, SWEEP_STEPS.size, flagged, done == SWEEP_STEPS.size)
}
