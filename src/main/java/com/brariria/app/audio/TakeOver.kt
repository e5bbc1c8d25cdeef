package com.brariria.app.audio

import com.brariria.link.Role

/**
 * The state of the running playback handed from one engine to the next: the output setup, the
 * loaded decks, the engine's exported state and the clock mapping.
 */
class TakeOver(
    val setup: OutputsSetup?,
    val decks: Map<Role, TakenDeck>,
    val serial: Int,
    val borrowed: List<Int>,
    /** The engine's exported state bytes. */
    val engine: ByteArray,
    val clockShiftUs: Double,
    val f0: Long,
    val t0: Double,
    val rate: Double,
    val started: (Boolean) -> Unit,
)
