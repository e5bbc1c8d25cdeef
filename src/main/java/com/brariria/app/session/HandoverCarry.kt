package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * State carried across a hand-over: transport clock, tempo, control values,
 * the carried decks, the run serial, borrowed entries, tokens, and the
 * auto-transition state.
 */
@Serializable data class HandoverCarry(
    val f0: Long,
    val t0: Long,
    val rate: Double,
    val controls: Map<Int, Float>,
    val decks: List<CarriedDeck>,
    val serial: Int,
    val borrowed: List<Int> = emptyList(),
    val tokens: Map<Int, String>,
    /** Whether auto-transition was on. */
    val autoOn: Boolean = false,
    /** Auto-transition mode string, if one was set. */
    val autoSet: String? = null,
    /** Auto-transition entries already used. */
    val autoUsed: List<String> = emptyList(),
)
