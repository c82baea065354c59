/*
 * Sweep state that markStep rebuilds; stepIndex can equal the step count, and both maps are keyed
 * by step id.
 */
package co.bravinor.saferoom.rf

data class RoomSweepState(val stepIndex: Int, val marks: Map<String, StepVerdict>, val notes: Map<String, String>)
