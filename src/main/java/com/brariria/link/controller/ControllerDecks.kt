/*
 * Deck pairs a controller can play; each maps a side, 0 or 1, to one of its two decks and labels
 * itself by their letters.
 */
package com.brariria.link.controller

import com.brariria.link.Role

/** The two decks a controller plays, its left and its right, as the Settings picker offers them. */
enum class ControllerDecks(private val left: Role, private val right: Role) {
    AB(Role.DECK_A, Role.DECK_B), CD(Role.DECK_C, Role.DECK_D);

    val label: String get() = "${left.letter}/${right.letter}"

    /** The deck on [side] of the controller: 0 left, 1 right. */
    internal fun deck(side: Int): Role = if (side == 0) left else right

    companion object {
        /** The pair the fewest of [taken] play, the first such in order. */
        fun next(taken: List<ControllerDecks>): ControllerDecks = entries.minBy { d -> taken.count { it == d } }
    }
}
