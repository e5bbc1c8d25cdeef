package com.brariria.app.session

/**
 * The outbound half of a handover: everything that must be handed over, prepared and ready,
 * together with the engine state, the prepared decks and the clock shift in microseconds.
 */
class Takeover(
    val prepare: HandoverPrepare,
    val carry: HandoverCarry,
    val engine: ByteArray,
    val decks: List<PreparedDeck>,
    val clockShiftUs: Long,
)
