package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * Ids of songs that have already been downloaded.
 */
@Serializable
data class SharedDownloaded(
    val ids: List<String> = emptyList()
)
