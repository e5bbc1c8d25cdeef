/*
 * Holds one track's full record from TrackDetail, decoded with defaults so absent fields fill in.
 * BeatGrid gives tempo and first beat. HotCue.index maps pad 1..8 to slot 0..7 and pad 0 to -1. A
 * list of CueChange goes to saveCues, where a null ms clears that pad.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

/** A track's analysis, cues and files, as the console holds them. */
@Serializable
data class TrackDetail(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val key: String? = null,
    /** Integrated loudness, null until measured. */
    val lufs: Float? = null,
    val grid: BeatGrid? = null,
    val cues: List<HotCue> = emptyList(),
    val stemNames: List<String> = emptyList(),
    /** "" unknown, "ready", anything else while the stems are being made. */
    val stemsStatus: String = "",
    val stemsRev: Int = 0,
    val stemsBytes: Long = 0,
    /** Size of the Opus stems, when the console has them. */
    val compactStemsBytes: Long? = null,
    /** Whether the analysis is final. */
    val settled: Boolean = false,
    val overviewWave: String? = null,
) {
    /**
     * Null when the field is absent or isn't valid base64.
     */
    fun overviewWaveBytes(): ByteArray? = decode(overviewWave)
}

/**
 * beatsPerBar is null when the console gives none.
 */
@Serializable
data class BeatGrid(val bpm: Double, val firstBeatMs: Double, val beatsPerBar: Int? = null)

/** A cue on [pad] 1..8; pad 0 is a cue on no pad. */
@Serializable
data class HotCue(val pad: Int, val name: String = "", val ms: Long) {
    /** The deck's cue slot, 0..7, or -1. */
    val index: Int get() = pad - 1
}

/** Sets the cue on [pad] to [ms], or clears it when [ms] is null. */
@Serializable
data class CueChange(val pad: Int, val ms: Long? = null)
