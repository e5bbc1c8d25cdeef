package com.brariria.app.session

import com.brariria.console.TrackMap

/**
 * Remembers the last track map for each deck and reports when it changes.
 */
class DeckMaps(
    private val set: (deck: Int, serial: Int, TrackMap) -> Unit,
    private val clear: (deck: Int) -> Unit,
) {
    /**
     * Holds two decks; a deck index outside 0 or 1 throws.
     */
    private val serials = IntArray(2) { -1 }
    private val maps = arrayOfNulls<TrackMap>(2)

    fun update(deck: Int, serial: Int, map: TrackMap?) {
        // A map only counts with a nonzero serial.
        val found = if (map != null && serial != 0) map else null
        // Compares maps by identity, so an equal but new map object still reports a change.
        if (serials[deck] == serial && maps[deck] === found) return
        serials[deck] = serial
        maps[deck] = found
        if (found != null) set(deck, serial, found) else clear(deck)
    }
}
