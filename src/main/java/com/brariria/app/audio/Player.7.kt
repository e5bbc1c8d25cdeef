/*
 * Holds a host engine and library alongside a fixed, ordered list of two deck roles.
 */
package com.brariria.app.audio

import com.brariria.app.library.Library
import com.brariria.link.HostEngine
import com.brariria.link.Role

class Player(
    private val host: HostEngine,
    private val library: Library
) {
    private companion object {
        /**
         * Deck A always comes first, then deck B.
         */
        val DECKS = listOf(Role.DECK_A, Role.DECK_B)
    }
}
