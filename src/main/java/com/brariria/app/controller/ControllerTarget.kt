package com.brariria.app.controller

import com.brariria.app.library.Playlist
import com.brariria.link.DeckView
import com.brariria.link.Role
import kotlinx.coroutines.flow.StateFlow

/** The session the controllers play: its controls, its decks, its library and its input. */
interface ControllerTarget {
    val controls: StateFlow<Map<Int, Float>>
    val decks: StateFlow<Map<Role, DeckView>>
    val playlist: Playlist
    fun input(control: Int, value: Float, reliable: Boolean, at: Long?)
}
