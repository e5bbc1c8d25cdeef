/*
 * Player stores a StemKinds and keeps every Role constant in declaration order.
 */
package com.brariria.app.audio

import com.brariria.app.library.StemKinds
import com.brariria.link.Role

class Player(
    private val kinds: StemKinds,
) {
    companion object {
        private val DECKS: List<Role> = Role.entries
    }
}
