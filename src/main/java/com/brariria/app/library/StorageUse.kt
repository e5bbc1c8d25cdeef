package com.brariria.app.library

import androidx.compose.runtime.Immutable

/** One track as stored: its file name, the bytes it holds and when it was last used. */
@Immutable
data class StoredTrack(val name: String, val bytes: Long, val lastUsed: Long)

/**
 * What the library takes on disk: the tracks (masters, levels and maps) and the stems, what
 * compact stems would save and what lossless ones would add, and each track's share.
 */
@Immutable
data class StorageUse(
    val tracks: Long = 0L,
    val stems: Long = 0L,
    val compactSaving: Long = 0L,
    val losslessExtra: Long = 0L,
    val perTrack: List<StoredTrack> = emptyList(),
) {
    val total: Long get() = tracks + stems

    /** How many tracks the cap [limitBytes] would clear once the stems grow back to lossless. */
    fun clearedByLossless(limitBytes: Long, now: Long): Int =
        evictions(perTrack, total + losslessExtra, limitBytes, now - 60 * 60 * 1000).size
}

/** The tracks to delete, least recently used first, until [used] fits [limit]; none used since [keepFrom]. */
internal fun evictions(files: List<StoredTrack>, used: Long, limit: Long, keepFrom: Long): List<StoredTrack> {
    var left = used
    val out = ArrayList<StoredTrack>()
    for (t in files.filter { it.lastUsed < keepFrom }.sortedBy { it.lastUsed }) {
        if (left <= limit) break
        out += t
        left -= t.bytes
    }
    return out
}
