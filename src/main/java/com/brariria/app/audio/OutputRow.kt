package com.brariria.app.audio

import com.brariria.link.AudioBus

/** One output with its current state. */
data class OutputRow(
    val output: AudioOutput,
    /** Buses this output plays. */
    val buses: Set<AudioBus>,
    /** Status text, if any. */
    val note: String?,
    val warn: Boolean,
    /** Trim in milliseconds. */
    val trimMs: Int = 0,
)
