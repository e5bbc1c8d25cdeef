package com.brariria.app.audio

// One take, and the mapping from system microseconds back to its 48 kHz frames through an anchor.
class MicRecording(
    val samples: FloatArray,
    private val anchorFrame: Long,
    private val anchorMicros: Long,
) {
    // Fractional on purpose: a moment can land between frames.
    fun frameAt(micros: Long) = anchorFrame + (micros - anchorMicros) * 48_000.0 / 1e6
}
