package com.brariria.app.controller

import com.brariria.app.library.Playlist
import com.brariria.console.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The library cursor the booth keys and the controllers' browse knobs move: a pick among the rows
 * the library shows, in the order it shows them.
 */
object Browser {
    private val picked = MutableStateFlow<String?>(null)

    /** The picked track's id. */
    val selected: StateFlow<String?> = picked

    @Volatile
    private var rows: List<Track> = emptyList()

    /** The rows the library shows now, searched, filtered and sorted. */
    fun show(rows: List<Track>) {
        this.rows = rows
    }

    private fun list(playlist: Playlist) = rows.ifEmpty { playlist.tracks.value.orEmpty() }

    /** Moves the pick [delta] rows; with nothing picked, going down picks the first row and going up the last. */
    suspend fun move(delta: Int, playlist: Playlist) {
        val list = list(playlist)
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.id == picked.value }
        val next = if (at < 0) (if (delta < 0) list.lastIndex else 0) else (at + delta).coerceIn(0, list.lastIndex)
        picked.value = list[next].id
    }

    suspend fun selectedTrack(playlist: Playlist): Track? {
        val id = picked.value ?: return null
        return list(playlist).firstOrNull { it.id == id } ?: playlist.tracks.value?.firstOrNull { it.id == id }
    }

    /** A browse knob's press: back lets go of the pick, forward picks the first row when nothing is picked. */
    fun press(back: Boolean, playlist: Playlist) {
        if (back) picked.value = null
        else if (picked.value == null) list(playlist).firstOrNull()?.let { picked.value = it.id }
    }

    /** Forgets the pick and the rows, as a new session begins. */
    fun reset() {
        picked.value = null
        rows = emptyList()
    }
}
