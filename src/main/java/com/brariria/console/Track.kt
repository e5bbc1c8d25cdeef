/*
 * Holds the console's library rows and sets as serializable data, with defaults for absent fields.
 * Base64 wave fields stay as strings and are decoded on request through decode.
 */
package com.brariria.console

import java.util.Base64
import kotlinx.serialization.Serializable

/** One row of the console's track library. */
@Serializable
data class Track(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val bpm: Double? = null,
    /** Camelot key, e.g. "8A". */
    val key: String? = null,
    val durationMs: Long? = null,
    val playable: Boolean = true,
    /** "ready" once the stems can be downloaded. */
    val stemsStatus: String = "",
    val stemsRev: Int = 0,
    /** Base64 of a small waveform, one byte per bin. */
    val miniWave: String? = null,
) {
    fun miniWaveBytes(): ByteArray? = decode(miniWave)
}

@Serializable
data class SetSummary(val id: String, val name: String = "")

/** A set's tracks in play order. */
@Serializable
data class SetDetail(val tracks: List<Track> = emptyList())

/**
 * Returns null for a null string and also for invalid base64, where it would otherwise throw.
 */
internal fun decode(b64: String?): ByteArray? =
    b64?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
