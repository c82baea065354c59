package co.bravinor.saferoom.rf

/**
 * SweepCategory — the sections that sweep steps are grouped into.
 */
enum class SweepCategory {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    RF,

    WIRED,

    OPTICAL,

    ACOUSTIC,

    VISUAL,

    NETWORK
}
