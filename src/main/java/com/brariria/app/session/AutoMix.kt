package com.brariria.app.session

import com.brariria.app.audio.NativeEngine
import kotlin.math.ceil

/// The lanes wire: 128 levels as 256 lowercase hex chars (one byte each, 0..255).
const val LANE_BYTES = 128

private const val HEX = "0123456789abcdef"

/// Pack `LANE_BYTES` levels read from `bytes[at ..]` to hex.
fun lanesHex(bytes: ByteArray, at: Int = 0): String {
    val out = CharArray(LANE_BYTES * 2)
    for (i in 0 until LANE_BYTES) {
        // Masking with 0xFF turns a negative signed byte into 0..255, so -1 packs as "ff".
        val b = bytes[at + i].toInt() and 0xFF
        out[2 * i] = HEX[b shr 4]
        out[2 * i + 1] = HEX[b and 0x0F]
    }
    return String(out)
}

/// Unpack a lanes hex string to levels. Wrong length or a non-hex char → all-zero lanes.
fun lanesLevels(hex: String): IntArray {
    val empty = IntArray(LANE_BYTES)
    // The length check is what lets the loop index hex[2 * i + 1] without going out of range.
    if (hex.length != LANE_BYTES * 2) return empty
    val out = IntArray(LANE_BYTES)
    for (i in 0 until LANE_BYTES) {
        val hi = Character.digit(hex[2 * i], 16)
        val lo = Character.digit(hex[2 * i + 1], 16)
        // A fresh array is returned rather than the partly filled one, so bad input never yields
        // partial levels.
        if (hi < 0 || lo < 0) return IntArray(LANE_BYTES)
        out[i] = hi * 16 + lo
    }
    return out
}

/// The Camelot number (1..24: N = A, N+12 = B) from a key name — "8B" → 20, "3A" → 3, unparsable → 0.
fun camelotNumber(key: String?): Int {
    val regex = Regex("^(\\d{1,2})([ABab])$")
    val match = regex.find(key?.trim() ?: "") ?: return 0
    val n = match.groupValues[1].toInt()
    if (n !in 1..12) return 0
    return if (match.groupValues[2].equals("B", ignoreCase = true)) n + 12 else n
}

/// Whole bars (4 beats each) needed to cover [beats], rounded up; 0 when [beats] is not positive.
fun startsInBars(beats: Double): Int {
    if (beats <= 0) return 0
    // 6 beats gives ceil(1.5) = 2 bars; 8 beats gives exactly 2.
    return ceil(beats / 4).toInt()
}

/// Spans are stored 5 doubles each, the first being the kind. True when any of the first [n] spans
/// has kind 5 or 3.
fun endsTape(out: DoubleArray, n: Int): Boolean {
    for (i in 0 until n) {
        // Each span takes 5 slots, so span i's kind sits at index i * 5; out must hold at least n
        // * 5 values.
        val kind = out[i * NativeEngine.AUTOMIX_ACTION].toInt()
        if (kind == NativeEngine.AUTOMIX_TAPE_OFF || kind == NativeEngine.AUTOMIX_DONE) return true
    }
    return false
}

/// The tape if it is set and belongs to the offered id, otherwise 0.
fun tapeFor(tape: Long, tapeOf: String?, offeredId: String?): Long {
    // A zero tape means none is set, and a null owner never matches, even when offeredId is also
    // null.
    return if (tape != 0L && tapeOf != null && tapeOf == offeredId) tape else 0L
}

/// The out-track at [mixAt] on [from] and the in-track at [mixEnd] on [to]; null when either is missing.
fun <T> tapeEnds(
    tracks: List<T>,
    loads: List<TapeLoad>,
    loaded: List<T>,
    from: Int,
    to: Int,
    mixAt: Long,
    mixEnd: Long,
): Pair<T & Any, T & Any>? {
    val out = trackAt(tracks, loads, loaded, from, mixAt) ?: return null
    val inn = trackAt(tracks, loads, loaded, to, mixEnd) ?: return null
    return out to inn
}

/// Decode HOW bytes as UTF-8 text up to the first NUL, trimmed; null when nothing is left.
fun howText(bytes: ByteArray): String? {
    val zero = bytes.indexOf(0)
    // With no NUL present the whole array is decoded.
    val end = if (zero < 0) bytes.size else zero
    val text = String(bytes, 0, end, Charsets.UTF_8).trim()
    return text.ifEmpty { null }
}
