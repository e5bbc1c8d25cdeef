package com.brariria.app.audio

import com.brariria.console.TrackMap
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Per-deck phrase map in player time. Parallel columns: run start times ([starts], ascending) with
 * their section label ([sections]); the map's end is [endMs], run ends are the next run's start.
 */
class Phrases(
    val serial: Int,
    val starts: IntArray,
    val sections: ByteArray,
    /** Player-time end of the last run (the track end). */
    val endMs: Int,
) {
    init {
        require(starts.size == sections.size) { "starts and sections differ in length" }
    }

    val size: Int get() = starts.size

    /** Player-time end of run [i] (the next run's start; the map end for the last). */
    fun end(i: Int): Int = if (i + 1 < starts.size) starts[i + 1] else endMs

    /** An equal copy carrying [serial]. */
    fun withSerial(serial: Int): Phrases = Phrases(serial, starts, sections, endMs)

    /** Wire pack (big-endian): `[serial u16][n u16][endMs i32][(startMs i32, section u8) × n]`. */
    fun pack(): ByteArray {
        val out = ByteBuffer.allocate(8 + 5 * size)
        // serial and size are truncated to 16 bits; size stays in range only while it is at most
        // MAX_RUNS.
        out.putShort(serial.toShort()).putShort(size.toShort()).putInt(endMs)
        for (i in 0 until size) out.putInt(starts[i]).put(sections[i])
        return out.array()
    }

    companion object {
        // Section labels.
        const val BODY = 0
        const val INTRO = 1
        const val BUILD = 2
        const val DROP = 3
        const val BREAKDOWN = 4
        const val OUTRO = 5

        /** Sanity cap on run count. */
        const val MAX_RUNS = 8192

        /** An empty phrase map carrying [serial]. */
        fun none(serial: Int): Phrases = Phrases(serial, IntArray(0), ByteArray(0), 0)

        /**
         * Build the phrase map from a console-computed [TrackMap], or an empty one when [map] is
         * null. A new run starts on the first bar, on a phrase mark, or on a section change.
         */
        fun of(serial: Int, map: TrackMap?): Phrases {
            map ?: return none(serial)
            // Bar length in ms: 4 beats at 120 bpm gives 4 * 60000 / 120 = 2000 ms.
            val barMs = map.meter * 60000.0 / map.bpm
            val starts = ArrayList<Int>()
            val sections = ArrayList<Byte>()
            var last = -1
            for (b in 0 until map.bars) {
                // Labels outside 0..5 fall back to BODY, so an unknown section never splits a run
                // by itself.
                val s = (map.section[b].takeIf { it in 0 until 6 } ?: BODY)
                val change = b == 0 || map.phrase[b] != 0 || s != last
                if (change) {
                    // Bars before the track's zero point are clamped to 0, which can collapse
                    // several early runs onto the same start.
                    starts.add(max(0, barStart(map, barMs, b)))
                    sections.add(s.toByte())
                }
                last = s
            }
            val end = barStart(map, barMs, map.bars) // track end
            // Drop runs that have no positive length (e.g. collapsed by clamping).
            val keep = starts.indices.filter { i -> (if (i + 1 < starts.size) starts[i + 1] else end) > starts[i] }
            if (keep.size > MAX_RUNS) return none(serial)
            return Phrases(serial, IntArray(keep.size) { starts[keep[it]] },
                ByteArray(keep.size) { sections[keep[it]] }, end)
        }

        /** Player-time start of [bar], clamped to ±1e9 ms. */
        private fun barStart(map: TrackMap, barMs: Double, bar: Int): Int {
            val p = map.firstBeatMs + bar * barMs
            return Math.round(p.coerceIn(-1e9, 1e9)).toInt()
        }

        /**
         * Parse a packed phrase block body into a [Phrases], or null on any malformation.
         * Layout (big-endian): `[serial u16][n u16][endMs i32][(startMs i32, section u8) × n]`.
         */
        fun unpack(data: ByteArray): Phrases? {
            if (data.size < 8) return null
            val b = ByteBuffer.wrap(data)
            // Masking reads the u16 fields as 0..65535 rather than negative shorts.
            val serial = b.short.toInt() and 0xFFFF
            val n = b.short.toInt() and 0xFFFF
            val end = b.int
            // A declared count must match the byte length exactly: 8 header bytes plus 5 per run,
            // so n = 3 needs exactly 23 bytes.
            if (n > MAX_RUNS || data.size != 8 + 5 * n) return null
            val starts = IntArray(n)
            val sections = ByteArray(n)
            for (i in 0 until n) {
                starts[i] = b.int; sections[i] = b.get()
                // Starts must be non-negative and non-decreasing; equal neighbours pass, giving
                // zero-length runs that of() would have dropped.
                if (starts[i] < 0 || (i > 0 && starts[i] < starts[i - 1])) return null
            }
            // The map end may equal but not precede the last start; an empty map accepts any end.
            if (n > 0 && end < starts[n - 1]) return null
            return Phrases(serial, starts, sections, end)
        }
    }
}
