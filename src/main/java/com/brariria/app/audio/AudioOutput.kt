package com.brariria.app.audio

/** One addressable audio output. */
data class AudioOutput(
    val key: String,
    val name: String,
    val kind: OutputKind,
    val deviceId: Int,
    val channels: Int,
    val offset: Int,
)
