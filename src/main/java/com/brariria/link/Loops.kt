/*
 * Beat-loop arithmetic: loop bounds in ms from beats and tempo, folding a position into the loop,
 * and the tempo at which a fractional-beat loop is heard.
 */
package com.brariria.link

import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Start and length in ms of a loop of [beats] from [startMs], or null with no loop or no tempo.
 * The loop is cut at the track's end when its duration is known.
 */
fun loopMs(beats: Double, startMs: Float, bpm: Float?, durationMs: Int): Pair<Double, Double>? {
    if (beats <= 0.0 || bpm == null || bpm <= 0f) return null
    val start = startMs.toDouble()
    // 4 beats at 120 bpm is 2000 ms. Started at 180000 ms in a 181000 ms track, the loop is cut to
    // 1000 ms; started past the end, it gives null.
    var len = beats * 60_000.0 / bpm
    if (durationMs > 0) len = minOf(len, durationMs - start)
    return if (len > 0.0) start to len else null
}

fun loopMs(beats: Float, startMs: Float, bpm: Float?, durationMs: Int): Pair<Double, Double>? =
    loopMs(beats.toDouble(), startMs, bpm, durationMs)

/** [pos] folded into the loop once it has passed the loop's start: the loop's end is its start again. */
fun wrapInLoop(pos: Double, start: Double, len: Double): Double =
    if (len <= 0.0 || pos < start) pos else start + (pos - start) % len

/**
 * The tempo a synced loop of [loopBeats] plays at: the loop is heard as a whole count of beats
 * (a power-of-two fraction below one beat), so a loop cut a little short plays a little faster.
 */
fun loopBpm(loopBeats: Float, bpm: Float, rate: Double): Double {
    val played = bpm * rate
    if (loopBeats <= 0f) return played
    // Below one beat, the length snaps to the nearest power of two on a log scale: 0.4 beats is
    // heard as 0.5, so at 120 bpm the loop plays at 150.
    val heard = if (loopBeats >= 1f) loopBeats.roundToInt().toDouble()
                else 2.0.pow(log2(loopBeats.toDouble()).roundToInt())
    return played * heard / loopBeats
}
