package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * Shared handover state; status is null until a handover status is written.
 */
@Serializable
data class SharedHandover(
    val status: HandoverStatus? = null
)
