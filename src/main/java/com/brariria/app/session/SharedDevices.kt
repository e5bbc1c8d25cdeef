package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * Devices paired with this one; empty by default.
 */
@Serializable
data class SharedDevices(
    val devices: List<SharedDevice> = emptyList()
)
