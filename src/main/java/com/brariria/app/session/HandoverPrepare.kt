/*
 * Serializable payload carrying a key, optional sign-in and decks.
 */
package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * Missing signIn or decks fields decode to null or an empty list.
 */
@Serializable
data class HandoverPrepare(
    val version: Int,
    val setId: String,
    val privateKey: String,
    val signIn: SharedSignIn? = null,
    val decks: List<PrepareDeck> = emptyList(),
)
