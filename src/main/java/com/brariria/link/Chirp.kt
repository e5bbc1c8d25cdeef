/*
 * Builds the calibration chirp: seedOf gives each run and slot its own seed, and samples turns a
 * seed into a fixed noise burst with faded edges. The same seed always yields the same samples,
 * which lets a listener regenerate each slot's chirp and look for it.
 */
package com.brariria.link

/**
 * The calibration chirp: [FRAMES] frames at 48 kHz of noise drawn from a seed, with 5 ms fades.
 * The native engine's `chirp` renders the same samples, so a listener can find each one:
 *
 *     s = seed (1 if 0);  for i in 0 until 4800:
 *         s ^= s << 13; s ^= s >>> 17; s ^= s << 5          (32-bit unsigned)
 *         sample[i] = 0.5 * min(1, i / 240, (4799 - i) / 240) * ((s >>> 8) / 8388608 - 1)
 */
object Chirp {
    const val FRAMES = 4800
    private const val FADE = 240f

    /** The seed of slot [slot] in run [run]: distinct for the eight slots of a run. */
    fun seedOf(run: Int, slot: Int): Int {
        // Run 2, slot 3 starts from 19, and the eight slots of a run start from consecutive values
        // before mixing. Int arithmetic wraps silently.
        var h = run * 8 + slot
        h = h xor (h ushr 16); h *= -0x7a143595
        h = h xor (h ushr 13); h *= -0x3d4d51cb
        return h xor (h ushr 16)
    }

    fun samples(seed: Int): FloatArray {
        // A seed of 0 would keep the xorshift state at 0 and produce silence, so 1 is used
        // instead.
        var s = if (seed == 0) 1 else seed
        return FloatArray(FRAMES) { i ->
            s = s xor (s shl 13); s = s xor (s ushr 17); s = s xor (s shl 5)
            // The envelope rises over 240 frames: 0 at frame 0, 0.5 at frame 120 and 1 from frame
            // 240. It falls the same way to 0 at frame 4799.
            val env = minOf(1f, i / FADE, (FRAMES - 1 - i) / FADE)
            // (s ushr 8) spans 0..16777215; divided by 8388608 and shifted down by 1, it lies in
            // about -1..1, and the 0.5 halves that range.
            0.5f * env * ((s ushr 8) / 8388608f - 1f)
        }
    }
}
