/*
 * Converts a mixing-session snapshot to and from the flat double arrays the native engine uses.
 * info() packs header, per-deck and stem values into one array, and of() reads that same layout
 * back. The start and ops arrays pass through unchanged as lists.
 */
package com.brariria.app.session

import com.brariria.app.audio.NativeEngine
import kotlinx.serialization.Serializable

/**
 * Fixes how many deck blocks info() writes and of() reads; shorter lists are padded with zeros,
 * longer ones are cut.
 */
internal const val DECKS = 4

@Serializable
data class TapeData(
    val rate: Int,
    val frames: Long,
    val from: Int,
    val to: Int,
    val mixAt: Long,
    val mixEnd: Long,
    val used: Int,
    val clock: Long,
    val trackRate: List<Int>,
    val bpm: List<Double>,
    val firstBeatMs: List<Double>,
    val startMs: List<Double>,
    val lowMs: List<Double>,
    val highMs: List<Double>,
    val stems: Int = 0,
    val start: List<Double>,
    val ops: List<Double>,
    val loads: List<TapeLoad> = emptyList(),
) {
    // True when no load hits either mixing deck before the mix ends.
    val live: Boolean get() = loads.none { (it.deck == from || it.deck == to) && it.frame <= mixEnd }
    /**
     * Each load becomes eight numbers, and the third is always 0.0.
     */
    fun loadNumbers(): DoubleArray = loads.flatMap {
        listOf(
            it.deck.toDouble(), it.frame.toDouble(), 0.0, it.rate.toDouble(),
            it.bpm, it.firstBeatMs, it.lowMs, it.highMs,
        )
    }.toDoubleArray()

    // Layout: 8 header values, then 7 slots per deck, then the stem count.
    fun info(): DoubleArray {
        val out = DoubleArray(8 + DECKS * NativeEngine.TAPE_DECK + 1)
        doubleArrayOf(
            rate.toDouble(), frames.toDouble(), from.toDouble(), to.toDouble(),
            mixAt.toDouble(), mixEnd.toDouble(), used.toDouble(), clock.toDouble(),
        ).copyInto(out)
        for (k in 0 until DECKS) {
            // Slot 0 of each deck block stays 0.0 here and is never read by of().
            val base = 8 + k * NativeEngine.TAPE_DECK
            out[base + 1] = trackRate.getOrElse(k) { 0 }.toDouble()
            out[base + 2] = bpm.getOrElse(k) { 0.0 }
            out[base + 3] = firstBeatMs.getOrElse(k) { 0.0 }
            out[base + 4] = startMs.getOrElse(k) { 0.0 }
            out[base + 5] = lowMs.getOrElse(k) { 0.0 }
            out[base + 6] = highMs.getOrElse(k) { 0.0 }
        }
        // The stem count sits after the last deck block, matching the array's final slot.
        out[8 + DECKS * NativeEngine.TAPE_DECK] = stems.toDouble()
        return out
    }

    companion object {
        fun of(info: DoubleArray, start: DoubleArray, ops: DoubleArray): TapeData {
            // ofDeck(i) gathers field i from every deck block; for example, deck 1 field 2 is
            // info[8 + TAPE_DECK + 2].
            fun ofDeck(i: Int) = (0 until DECKS).map { k -> info[8 + k * NativeEngine.TAPE_DECK + i] }
            // Loads are not restored, so the result has no loads and its live value is true.
            return TapeData(
                rate = info[0].toInt(), frames = info[1].toLong(),
                from = info[2].toInt(), to = info[3].toInt(),
                mixAt = info[4].toLong(), mixEnd = info[5].toLong(),
                used = info[6].toInt(), clock = info[7].toLong(),
                trackRate = ofDeck(1).map { it.toInt() }, bpm = ofDeck(2),
                firstBeatMs = ofDeck(3), startMs = ofDeck(4),
                lowMs = ofDeck(5), highMs = ofDeck(6),
                stems = info[8 + DECKS * NativeEngine.TAPE_DECK].toInt(),
                start = start.toList(), ops = ops.toList(),
            )
        }
    }
}
