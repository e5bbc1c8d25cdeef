package com.brariria.app.audio

import kotlinx.serialization.Serializable

/** What is loaded on a deck: a track id or a text. */
@Serializable
data class DeckLoad(
    val trackId: String?,
    val text: String?,
    val failed: Boolean = false,
)
