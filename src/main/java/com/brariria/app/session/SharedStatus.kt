package com.brariria.app.session

import com.brariria.app.audio.DeckLoad
import com.brariria.link.Role
import kotlinx.serialization.Serializable

/**
 * The status a follower display shows but does not own: what is running, what failed,
 * what each deck holds, and whether it's busy.
 */
@Serializable
data class SharedStatus(
    val running: Map<String, Float> = emptyMap(),
    val failed: Map<String, String> = emptyMap(),
    val loads: Map<Role, DeckLoad> = emptyMap(),
    val message: String? = null,
    val loading: Boolean = false,
    val outputOk: Boolean = true,
    val auto: AutoStatus? = null,
    val canAuto: Boolean = false,
)
