package com.brariria.app.session

import kotlinx.serialization.Serializable

/**
 * A tape's listing entry, for the tapes screen. While unsaved it carries an expiry (24 h); once saved
 * the expiry is gone. [preview] is the mix's waveform sketch as a 64-char hex
 * (32 bytes = 32 one-byte levels). [shareUrl] is the mix's shared link, if any.
 */
@Serializable
data class MixSummary(
    val id: String,
    val from: String,
    val to: String,
    val fromTitle: String = "",
    val toTitle: String = "",
    val at: Long = 0,
    val saved: Boolean = false,
    val bars: Int = 0,
    val preview: String = "",
    val shareUrl: String? = null,
) {
    /** Hours left before an unsaved tape expires, or null once it's saved. */
    fun hoursLeft(now: Long): Int? =
        if (saved) null else maxOf(1, ((at + KEEP_UNSAVED_MS - now + 3_599_999) / 3_600_000).toInt())
}
