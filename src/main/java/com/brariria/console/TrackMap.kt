/*
 * Holds one track's per-bar analysis: stem levels, energy, section codes and phrase starts. valid
 * must hold before bars are indexed. ConsoleClient.trackMap returns a MapAnswer: Fresh with a
 * SavedTrackMap whose ETag goes into the next request, Unchanged on 304, or None on 404.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

/** The console's map of a track, one entry per bar. */
@Serializable
data class TrackMap(
    val bpm: Double,
    val firstBeatMs: Double,
    val meter: Int = 4,
    val bars: Int,
    val drums: List<Float>,
    val bass: List<Float>,
    val other: List<Float>,
    val vocals: List<Float>,
    val energy: List<Float>,
    /** 0 body, 1 intro, 2 build, 3 drop, 4 breakdown, 5 outro. */
    val section: List<Int>,
    /** Non-zero where a phrase starts. */
    val phrase: List<Int>,
    /** Base64, optional. */
    val bleed: String? = null,
) {
    /** Whether every column covers every bar. */
    val valid: Boolean
        get() = bpm > 0 && meter > 0 && bars > 0 &&
            listOf(drums, bass, other, vocals, energy, section, phrase).all { it.size >= bars }

    /**
     * Null when absent or not valid base64.
     */
    fun bleedBytes(): ByteArray? = decode(bleed)

    companion object {
        fun levels(v: List<Float>): FloatArray = v.toFloatArray()

        // Each value is clamped before the byte cast: with max 5, a 7 becomes 5 and a -1 becomes
        // 0.
        fun bytes(v: List<Int>, max: Int): ByteArray = ByteArray(v.size) { v[it].coerceIn(0, max).toByte() }
    }
}

/** A map as saved on disk, with the console's ETag for it. */
@Serializable
data class SavedTrackMap(val map: TrackMap, val etag: String? = null)

sealed interface MapAnswer {
    data class Fresh(val saved: SavedTrackMap) : MapAnswer
    data object Unchanged : MapAnswer
    data object None : MapAnswer
}
