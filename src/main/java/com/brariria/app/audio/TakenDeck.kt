package com.brariria.app.audio

import com.brariria.link.DeckTrack

/**
 * One deck's loaded track as carried over in a [TakeOver].
 */
class TakenDeck(
    val trackId: String,
    val handle: Long,
    val track: DeckTrack,
    val loadId: Int,
    val stems: Int,
    /** The whole-track overview wave, if one was built. */
    val zoom: ZoomWave?,
)
