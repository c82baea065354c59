package co.bravinor.saferoom.rf

/** One step of the guided sweep; [id] keys its verdict and note in [RoomSweepState]. */
data class SweepStep(
    val id: String,
    val area: String,
    val title: String,
    val instruction: String,
    val category: SweepCategory
)
