package co.bravinor.saferoom.rf

/**
 * Verdict for a single checklist step:
 * PENDING = not yet acted on; CLEAR = checked, nothing found;
 * FLAG = something was spotted;
 * SKIP = not tested by the user — recorded, NOT implied as clear.
 */
enum class StepVerdict { PENDING, CLEAR, FLAG, SKIP }
