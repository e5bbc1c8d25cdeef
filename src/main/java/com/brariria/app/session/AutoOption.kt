/*
 * Serializable data record with six fields, each defaulting to zero, false or an empty string.
 */
package com.brariria.app.session

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes every field even when it equals its default.
 */
@Serializable
data class AutoOption(
    @EncodeDefault val bars: Int = 0,
    @EncodeDefault val beats: Float = 0f,
    @EncodeDefault val how: String = "",
    @EncodeDefault val lanes: String = "",
    @EncodeDefault val picked: Boolean = false,
    @EncodeDefault val t: Int = 0,
)
