package com.brariria.app.audio

/**
 * Accumulates a whole-track overview: per bin, the mean-square energy of
 * the mono mix and of its low-passed bass band, at
 * [ZoomWave.BINS_PER_SECOND] bins per second of audio.
 */
class ZoomLevels(
    private val rate: Int,
    expectedFrames: Long,
) {
    private var mixSum = DoubleArray(initialBins(expectedFrames))
    private var bassSum = DoubleArray(mixSum.size)
    private var counts = IntArray(mixSum.size)
    private var frames = 0L
    private var bins = 0

    // Bin b starts at frame ceil(b * rate / BINS_PER_SECOND).
    private var bin = 0
    /**
     * Bin 0 starts at frame 0, so the first switch happens at bin 1's start.
     */
    private var nextAt = nextBinStart(1)

    // Two cascaded low-pass stages isolate the bass band.
    private val lowA = Biquad.lowPass(BASS_HZ, rate)

    private val lowB = Biquad.lowPass(BASS_HZ, rate)

    // Sized from the expected length and capped at MAX_BINS; add() grows
    // the arrays when the estimate falls short.
    private fun initialBins(expectedFrames: Long) =
        (expectedFrames * ZoomWave.BINS_PER_SECOND / rate + 1).toInt().coerceIn(1, MAX_BINS)

    /**
     * Ceiling division: at 44100 Hz, bin 1 starts at frame (44100 + 49) / 50 = 882.
     */
    private fun nextBinStart(b: Int) =
        (b.toLong() * rate + ZoomWave.BINS_PER_SECOND - 1) / ZoomWave.BINS_PER_SECOND

    fun add(left: Short, right: Short) {
        // Move on to the next bin when this frame starts it.
        if (frames == nextAt) {
            bin += 1
            nextAt = nextBinStart(bin + 1)
        }
        frames += 1
        // Frames past the last bin are counted but not accumulated.
        if (bin >= MAX_BINS) return
        // The average of the two channels, in Short units, so no overflow occurs.
        val mono = (left + right) / 2.0
        // The filter state advances on every accumulated frame, so frames dropped past MAX_BINS do
        // not disturb it.
        val lowFiltered = lowB.next(lowA.next(mono))
        if (bin >= mixSum.size) {
            // The arrays grow by at least a quarter, so repeated short estimates do not copy on
            // every bin, and never beyond MAX_BINS.
            val grown = minOf(MAX_BINS, maxOf(bin + 1, mixSum.size * 5 / 4))
            mixSum = mixSum.copyOf(grown)
            bassSum = bassSum.copyOf(grown)
            counts = counts.copyOf(grown)
        }
        mixSum[bin] += mono * mono
        bassSum[bin] += lowFiltered * lowFiltered
        counts[bin]++
        if (bin >= bins) bins = bin + 1
    }

    /** The number of bins filled so far. */
    val count: Int
        get() = bins

    /**
     * Builds the wave, each level's RMS scaled to 0..255 against its own
     * maximum.
     */
    fun finish(serial: Int) = ZoomWave(
        serial,
        scaled(mixSum),
        scaled(bassSum),
    )

    private fun scaled(sums: DoubleArray): ByteArray {
        // Only the first bins entries are scaled; growth slack past them is dropped.
        val rms = DoubleArray(bins) { b ->
            if (counts[b] == 0) 0.0 else kotlin.math.sqrt(sums[b] / counts[b])
        }
        val maxRms = rms.maxOrNull() ?: 0.0
        return ByteArray(bins) { b ->
            if (maxRms <= 0.0) 0 else
                (rms[b] / maxRms * 255 + 0.5).toInt().coerceIn(0, 255).toByte()
        }
    }

    private companion object {
        // Four hours at BINS_PER_SECOND.
        private const val MAX_BINS = 720000

        private const val BASS_HZ = 200.0
    }
}
