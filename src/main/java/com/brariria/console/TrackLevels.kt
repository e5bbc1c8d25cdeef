/*
 * Reads and writes the levels as a two-byte unsigned big-endian rate followed by two equal-length
 * halves: the mix, then the bass.
 */
package com.brariria.console

import java.nio.ByteBuffer

/** A track's zoom levels: the mix and its bass band, one byte per bin, [rate] bins a second. */
class TrackLevels(val rate: Int, val mix: ByteArray, val bass: ByteArray) {
    /** `[rate u16 BE][mix][bass]`, as the console sends it. */
    fun pack(): ByteArray =
        ByteBuffer.allocate(2 + mix.size + bass.size).putShort(rate.toShort()).put(mix).put(bass).array()

    companion object {
        fun unpack(b: ByteArray): TrackLevels {
            // At least four bytes and an even remainder, so mix and bass each get at least one
            // byte and the same length.
            require(b.size >= 4 && (b.size - 2) % 2 == 0) { "Bad levels" }
            // The rate is read unsigned, so bytes 0x01 0x2C give 300.
            val rate = (b[0].toInt() and 0xff shl 8) or (b[1].toInt() and 0xff)
            require(rate > 0) { "Bad levels" }
            // For 10 bytes, n is 4: the mix is bytes 2..5 and the bass is bytes 6..9.
            val n = (b.size - 2) / 2
            return TrackLevels(rate, b.copyOfRange(2, 2 + n), b.copyOfRange(2 + n, b.size))
        }
    }
}
