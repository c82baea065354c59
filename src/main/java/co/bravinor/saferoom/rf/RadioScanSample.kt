package co.bravinor.saferoom.rf

/** One scan sample: the emitters seen at a point in time. */
data class RadioScanSample(val at: Long, val emitters: List<RadioEmitter>)
