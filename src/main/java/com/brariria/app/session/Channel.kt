package com.brariria.app.session

import com.brariria.link.Role

/**
 * Message channel numbers.
 */
object Channel {
    const val LIBRARY = 1
    const val DOWNLOADED = 2
    const val STATUS = 3
    const val DEVICES = 4
    const val INVITE = 5
    const val ZOOM_A = 6
    const val ZOOM_B = 7
    const val ZOOM_C = 8
    const val ZOOM_D = 9
    const val HANDOVER = 20
    const val HANDOVER_PREPARE = 21
    const val HANDOVER_CARRY = 22
    const val HANDOVER_MOVE = 23
    const val MIXES = 24
    const val PHRASES_A = 25

    /** The phrases channel for a deck. */
    fun phrases(deck: Role): Int = PHRASES_A + Role.DECKS.indexOf(deck)

    /** The deck a phrases channel belongs to, if any. */
    fun phrasesDeck(channel: Int): Role? = Role.DECKS.getOrNull(channel - PHRASES_A)

    /**
     * Any role that isn't B, C or D falls back to ZOOM_A.
     */
    fun zoom(deck: Role): Int = when (deck) {
        Role.DECK_B -> ZOOM_B
        Role.DECK_C -> ZOOM_C
        Role.DECK_D -> ZOOM_D
        else -> ZOOM_A
    }

    /** The deck for a zoom channel, if it is one. */
    fun zoomDeck(channel: Int): Role? = Role.DECKS.firstOrNull { zoom(it) == channel }
}
