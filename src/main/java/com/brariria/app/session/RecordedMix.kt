package com.brariria.app.session

import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A single transition captured during a session, with the tracks it went between.
 */
@Serializable
data class RecordedMix(
    val id: String,
    val from: String,
    val to: String,
    val fromTitle: String = "",
    val toTitle: String = "",
    val at: Long = 0L,
    val saved: Boolean = false,
    val v: Int = 1,                 // 2 = tape format, playable when a tape is present
    val beats: Double = 0.0,
    val tracks: List<String> = emptyList(),
    val preview: String = "",
    val tape: TapeData? = null,
    val uploaded: Boolean = false,
    val shareUrl: String? = null,
) {
    /** Bars of the transition at four beats per bar, never less than one. */
    val bars: Int get() = max(1, (beats / 4).roundToInt())

    /** A v2 mix that carries a tape. */
    val playable: Boolean get() = v == TAPE_VERSION && tape != null

    /** Playable and the tape is live. */
    val livePlayable: Boolean get() = playable && tape!!.live

    /**
     * Hands over the derived bar count, not the raw beats, so a summary shows at least one bar. It
     * leaves out the tape, track list, version and upload flag, so nothing that reads only the
     * summary can tell whether the mix is playable.
     */
    fun summary(): MixSummary = MixSummary(id, from, to, fromTitle, toTitle, at, saved, bars, preview, shareUrl)
}
