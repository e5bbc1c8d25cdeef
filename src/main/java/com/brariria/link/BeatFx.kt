/*
 * Maps beat effects to bits of one integer mask, where effect i is bit 1 shl i. next updates that
 * mask from pad presses, isOn reads it, and label names a beat length by its index in BEATS.
 */
package com.brariria.link

/**
 * The beat effects. An effect's index is its pad code in the BEAT_FX section and its bit in the
 * active mask (code 16); [BEATS] are the beat lengths code 17 picks from.
 */
object BeatFx {
    val NAMES: List<String> = listOf(
        "Filter", "Flanger", "Roll", "Trans", "Phaser", "Reverb",
        "Delay", "Echo", "Ping pong", "Vinyl brake", "Pitch", "Spiral",
    )

    val BEATS: FloatArray = floatArrayOf(0.25f, 0.5f, 1f, 2f, 4f, 8f)

    /**
     * The index selects from BEATS, so label(2) is beatsLabel(1f); an index outside 0..5 throws.
     */
    fun label(index: Int): String = beatsLabel(BEATS[index])

    /**
     * With mask 0b101, effects 0 and 2 are on and effect 1 is off.
     */
    fun isOn(mask: Int, fx: Int): Boolean = mask and (1 shl fx) != 0

    /**
     * The active mask after a pad press or release: held, an effect sounds while its pad is
     * down; otherwise a press toggles it and a release does nothing.
     */
    fun next(current: Int, fx: Int, pressed: Boolean, hold: Boolean): Int {
        val bit = 1 shl fx
        return when {
            // In hold mode a press sets the bit and a release clears it: from 0b0001, pressing
            // effect 3 gives 0b1001 and releasing it gives 0b0001 again.
            hold -> if (pressed) current or bit else current and bit.inv()
            // A press outside hold mode toggles the bit.
            pressed -> current xor bit
            else -> current
        }
    }
}
