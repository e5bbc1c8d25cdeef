package com.brariria.app.session

import com.brariria.link.AudioBus
import com.brariria.link.Role
import kotlinx.serialization.Serializable

/**
 * One device in the session as the host sees it.
 */
@Serializable
data class SharedDevice(
    val id: Int,
    val name: String,
    /** the surface it fills, or null if not known. */
    val surface: Role? = null,
    val online: Boolean = true,
    /** the audio buses it listens to. */
    val listening: List<AudioBus> = emptyList(),
    /** whether it may host. */
    val canHost: Boolean = false,
)
