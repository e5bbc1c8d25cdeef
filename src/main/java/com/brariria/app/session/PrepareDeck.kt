package com.brariria.app.session

import com.brariria.link.Role

import kotlinx.serialization.Serializable

/** Comando: prepara il brano `trackId` sul deck. */
@Serializable
data class PrepareDeck(val deck: Role, val trackId: String, val stems: Int)
