package com.brariria.app.audio

/**
 * The overview of a whole track: the mix outline and its bass band, one
 * byte per bin.
 */
class ZoomWave(
    /** The serial the wave was built with. */
    val serial: Int,
    /** The mix RMS per bin, scaled to 0..255 against this wave's maximum. */
    val mix: ByteArray,
    /** The bass-band RMS per bin, scaled the same way. */
    val bass: ByteArray,
    /** Bins per second of audio. */
    val binsPerSecond: Int = BINS_PER_SECOND,
) {

    init {
        // unpack splits the payload into two equal halves, so both levels must have the same
        // length.
        require(mix.size == bass.size) { "mix and bass differ in length" }
    }

    /** The fraction of [durationMs] the bins cover. */
    fun span(durationMs: Int) = mix.size * 1000f / binsPerSecond / durationMs

    /** Whether the bins cover at least 95% of [durationMs]. */
    fun covers(durationMs: Int) = durationMs > 0 &&
        span(durationMs) >= 0.95f

    /**
     * serial [u16 BE] then binsPerSecond [u8] then mix | bass.
     */
    fun pack() = ByteArray(3).also {
        // Only the low 16 bits of serial are kept, and binsPerSecond keeps its low 8 bits.
        it[0] = (serial shr 8).toByte()
        it[1] = serial.toByte()
        it[2] = binsPerSecond.toByte()
    } + mix + bass

    companion object {
        const val BINS_PER_SECOND = 50

        /** Null for a bad length or a zero rate. */
        fun unpack(data: ByteArray): ZoomWave? {
            // At least one bin per level is required, and the payload after the header must split
            // evenly.
            if (data.size < 5 || (data.size - 3) % 2 != 0) return null
            // The masks undo sign extension; shl binds tighter than and, so this is high byte shl
            // 8.
            val serial = (data[0].toInt() and 0xff shl 8) or (data[1].toInt() and 0xff)
            val rate = data[2].toInt() and 0xff
            // A zero rate would divide by zero in span().
            if (rate == 0) return null
            val n = (data.size - 3) / 2
            return ZoomWave(
                serial,
                data.copyOfRange(3, 3 + n),
                data.copyOfRange(3 + n, data.size),
                rate,
            )
        }
    }
}
