package com.brariria.app.session

import kotlin.math.roundToInt

/** The tape format version. */
const val TAPE_VERSION = 2

/** How long an unsaved tape lives before it's forgotten. */
const val KEEP_UNSAVED_MS: Long = 24 * 3600_000L // 24 h

/** Keep at most this many *unsaved* tapes per pair. */
const val UNSAVED_PER_PAIR = 20

/** Number of waveform steps in a tape preview. */
const val PREVIEW_STEPS = 16

/**
 * The track id on one deck at [frame], given the session-start ids and the tape's loads: the last
 * load on that deck at or before [frame] picks from [loaded], otherwise the deck's start track.
 */
fun <T> trackAt(start: List<T>, loads: List<TapeLoad>, loaded: List<T>, deck: Int, frame: Long): T? {
    // The last matching load wins, so later loads on the same deck override earlier ones; the
    // index also picks the entry in loaded, so loads and loaded must line up.
    val i = loads.indexOfLast { it.deck == deck && it.frame <= frame }
    return if (i < 0) start.getOrNull(deck) else loaded.getOrNull(i)
}

/**
 * The tape length in beats: the captured span in ms times the bpm at [TapeData.from], never less
 * than one beat. Falls back to 120 bpm when the capture has no positive bpm.
 */
fun tapeBeats(t: TapeData): Double {
    // A missing, zero or negative bpm falls back to 120, so the beat count never divides oddly or
    // goes negative from bad capture data.
    val bpm = t.bpm.getOrNull(t.from)?.takeIf { it > 0.0 } ?: 120.0
    val span = (t.highMs.getOrNull(t.from) ?: 0.0) - (t.startMs.getOrNull(t.from) ?: 0.0)
    // For example, a 30000 ms span at 120 bpm gives 60 beats.
    return maxOf(1.0, span * bpm / 60000.0)
}

/** Hex-encode a preview (each level a byte) for a [MixSummary]; the other direction below. */
fun previewHex(levels: FloatArray): String = levels.joinToString("") {
    // Levels outside 0‥1 are clamped, so each one fits one byte: 0.5 becomes 128, written as "80".
    val v = (it * 255).roundToInt().coerceIn(0, 255)
    v.toString(16).padStart(2, '0')
}

/**
 * Decode the wire hex back to floats (0‥1). A missing or malformed preview yields an all-zero strip
 * rather than an error.
 */
fun previewLevels(hex: String): FloatArray {
    val out = FloatArray(32)
    if (hex.length != 64) return out
    // A single bad pair discards the whole strip rather than leaving it half-filled.
    for (i in out.indices) out[i] = (hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return FloatArray(32)) / 255f
    return out
}
