package com.brariria.app.session

import com.brariria.console.Account
import com.brariria.console.Track
import kotlinx.serialization.Serializable

/**
 * The host's library as a guest mirrors it: sign-in ("out", "waiting" or "in"), the tracks,
 * the sets with their track ids, the tracks only a set holds, and the sign-in link.
 */
@Serializable
data class SharedLibrary(
    val signIn: String = "out",
    val account: Account? = null,
    val tracks: List<Track> = emptyList(),
    val sets: List<SharedSet> = emptyList(),
    val setOnly: List<Track> = emptyList(),
    val signInLink: String? = null,
)
