/*
 * Maps 0..255 level bytes onto a 15-segment meter and keeps a falling peak marker per meter.
 */
package com.brariria.link

import kotlin.math.pow

/** The LED meter scale: the level (0..1 of full scale) each of the 15 segments lights at; the last is clip. */
object Meter {
    /**
     * Each dB mark becomes a linear amplitude, 10^(dB/20), so -6 dB is about 0.50. Level 255
     * lights all 15 segments and level 0 none.
     */
    val STEPS: FloatArray = floatArrayOf(-48f, -42f, -36f, -30f, -26f, -22f, -18f, -15f, -12f, -9f, -6f, -4f, -2f, -1f, -0.1f)
        .map { 10f.pow(it / 20f) }.toFloatArray()

    /** Segments lit by a level byte (0..255). */
    fun lit(level: Int): Int {
        val v = level / 255f
        return STEPS.count { v >= it }
    }
}

/** One meter's needle: the segments lit now, and the peak segment held for a second (-1: none). */
class MeterNeedle {
    var lit: Int = 0
        private set
    var peak: Int = -1
        private set
    private var peakAt = 0L

    fun update(level: Int, nowUs: Long) {
        lit = Meter.lit(level)
        // A top segment at or above the held peak resets the one-second hold; once the hold
        // lapses, the peak drops to the current top segment.
        if (lit - 1 >= peak || nowUs - peakAt > PEAK_HOLD_US) {
            peak = lit - 1; peakAt = nowUs
        }
    }

    private companion object {
        const val PEAK_HOLD_US = 1_000_000L
    }
}
