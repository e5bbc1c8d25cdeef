/*
 * Serializable status record; every field has a default, so input missing any key still decodes.
 */
package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * Only options uses OptionsSerializer instead of the default list encoding.
 */
@Serializable
data class AutoStatus(
    val setId: String? = null,
    val mixing: Boolean = false,
    val next: String? = null,
    val bars: Int? = null,
    val how: String? = null,
    @Serializable(with = OptionsSerializer::class)
    val options: List<AutoOption>? = null,
)
