/*
 * Looks for each slot's chirp in the recording. It regenerates the chirp from the run and slot
 * seed and cross-correlates it over a window around the slot's expected place. It keeps the
 * strongest absolute peak only when that peak is six times the correlation's RMS. It then refines
 * the peak with a parabola and reports the offset from the slot's place in frames.
 */
package com.brariria.link

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/** Finds the chirps of one round in a microphone recording at 48 kHz. */
class ChirpFinder {
    /** Where a chirp was heard, in frames after its slot's place in the round. */
    class Hit(val frames: Double)

    /**
     * Looks for slot k's chirp from [lo] ms before to [hi] ms after its expected place:
     * [at] (the frame of the round's start) plus k × [gap] frames plus [shiftsUs] of k.
     * A slot whose correlation peak doesn't stand out of the rest is null.
     */
    fun find(samples: FloatArray, at: Double, slots: Int, run: Int, shiftsUs: List<Int>,
             gap: Int, lo: Int = 30, hi: Int = 100 + gap / 48): List<Hit?> = List(slots) { k ->
        val chirp = Chirp.samples(Chirp.seedOf(run, k))
        val place = at + k.toDouble() * gap
        /**
         * Shifts are in µs, at 0.048 frames per µs at 48 kHz, so 1000 µs is 48 frames. A missing
         * shift counts as 0.
         */
        val center = place + shiftsUs.getOrElse(k) { 0 } * 0.048
        /**
         * lo and hi are in ms, at 48 frames each. The window is clamped so the whole chirp fits in
         * the recording. With gap 4800, hi defaults to 200 ms.
         */
        val from = floor(center - lo * 48.0).toInt().coerceAtLeast(0)
        val to = ceil(center + hi * 48.0).toInt().coerceAtMost(samples.size - chirp.size)
        if (to - from < 2) return@List null
        /**
         * c[j] is the dot product of the chirp with the recording starting at from+j, which costs
         * 4800 multiply-adds per offset.
         */
        val c = DoubleArray(to - from + 1) { j ->
            var sum = 0.0
            val o = from + j
            for (i in chirp.indices) sum += samples[o + i] * chirp[i]
            sum
        }
        var peak = 0
        /**
         * Absolute values are compared, so a chirp heard with inverted polarity also counts.
         */
        for (j in c.indices) if (abs(c[j]) > abs(c[peak])) peak = j
        val rms = sqrt(c.sumOf { it * it } / c.size)
        /**
         * The RMS covers every offset, the peak included; an all-zero window gives null.
         */
        if (abs(c[peak]) < STANDS_OUT * rms || c[peak] == 0.0) return@List null
        // A parabola through the peak and its neighbours places it between frames.
        val shift = if (peak in 1 until c.size - 1) {
            // The vertex of the parabola through a, b and d: with a=2, b=4 and d=3, the shift is
            // about 0.17 frames toward d. A peak at the window's edge is not refined.
            val a = abs(c[peak - 1]); val b = abs(c[peak]); val d = abs(c[peak + 1])
            val den = a - 2 * b + d
            if (den != 0.0) 0.5 * (a - d) / den else 0.0
        } else 0.0
        /**
         * The offset is measured from place, not from center, so the applied shift stays in the
         * result.
         */
        Hit(from + peak + shift - place)
    }

    private companion object {
        const val STANDS_OUT = 6.0
    }
}
