/*
 * Holds observable per-deck state keyed by Role (deck views, loads, zoom waves, phrases) plus an
 * output flag, each starting empty or false.
 */
package com.brariria.app.audio

import android.content.Context
import com.brariria.app.library.Library
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Player(
    context: Context,
    private val host: HostEngine,
    library: Library,
    over: TakeOver? = null,
) {
    /**
     * Typed as read-only StateFlow, so collectors get the empty map until a new map is assigned.
     */
    val decks: StateFlow<Map<Role, DeckView>> = MutableStateFlow(emptyMap())

    val loads: StateFlow<Map<Role, DeckLoad>> = MutableStateFlow(emptyMap())

    val zoomWaves: StateFlow<Map<Role, ZoomWave>> = MutableStateFlow(emptyMap())

    val phrases: StateFlow<Map<Role, Phrases>> = MutableStateFlow(emptyMap())

    /**
     * Starts false before any output is reported.
     */
    val outputOk: StateFlow<Boolean> = MutableStateFlow(false)

    private companion object {
        val DECKS: List<Role> = listOf(Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D)
        // A subset of DECKS holding the two middle decks.
        val HIDDEN_DECKS: List<Role> = listOf(Role.DECK_B, Role.DECK_C)
    }
}
