package com.brariria.app.audio

/** The kind of one audio output. */
enum class OutputKind { SPEAKER, WIRED, USB, BLUETOOTH, OTHER }
