package co.bravinor.saferoom.rf

/** What kind of radio a [RadioEmitter] was seen on. */
enum class RadioEmitterKind { WIFI, BLUETOOTH }
