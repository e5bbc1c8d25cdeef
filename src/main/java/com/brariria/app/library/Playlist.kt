package com.brariria.app.library

import android.content.Context
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.app.session.AutoStatus
import com.brariria.app.session.MixSummary
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.link.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A link that never arrives, for sources that have none. */
internal val NO_LINK: StateFlow<String?> = MutableStateFlow(null)

/**
 * What the library knows about, and what it does with it.
 */
interface Playlist {
    // Where sign-in stands; the screens follow it.
    val signIn: StateFlow<SignInState>

    /** The operator's sign-in link, or null. */
    val signInLink: StateFlow<String?>
        get() = NO_LINK

    /** The sign-in link to put in front of the user right now, or null. */
    val linkToOpen: StateFlow<String?>
        get() = NO_LINK

    /** The application has shown the link. */
    fun linkOpened() {}

    // The tracks, or null until they have been loaded.
    val tracks: StateFlow<List<Track>?>

    // The sets, or null until they have been loaded.
    val sets: StateFlow<List<SetSummary>?>

    val downloads: StateFlow<Downloads>

    val loading: StateFlow<Boolean>

    /** Something to show the user, or null. */
    val message: StateFlow<String?>

    // What each deck has loaded, keyed by role.
    val loads: StateFlow<Map<Role, DeckLoad?>>

    // Zoomed waveforms per deck, or null when there are none.
    val zoomWaves: StateFlow<Map<Role, ZoomWave>?>

    val phrases: StateFlow<Map<Role, Phrases>>

    val outputOk: StateFlow<Boolean>

    val auto: StateFlow<AutoStatus?>

    val canAuto: StateFlow<Boolean>

    val ready: StateFlow<Boolean>

    val revision: StateFlow<Int>

    // Whether this source plays on this device.
    val onThisPhone: Boolean

    // Suspends until the set's tracks are fetched.
    suspend fun setTracks(id: String): List<Track>

    fun load(deck: Role, track: Track)

    // Fetches the named missing tracks; setId may be null.
    fun downloadAll(setId: String?, missing: List<String>)

    fun refresh()

    fun setAuto(on: Boolean, setId: String?)

    fun autoMixNow()

    fun autoSkip()

    fun autoPick(technique: Int)

    // Sources without mixes leave this at a fixed empty list, and their mix actions do nothing.
    val mixes: StateFlow<List<MixSummary>>
        get() = NO_MIXES

    fun saveMix(id: String) {}

    fun deleteMix(id: String) {}

    fun shareMix(id: String) {}

    fun playMixNext(id: String, setId: String?) {}

    fun signOut()

    fun beginSignIn(context: Context)

    fun cancelSignIn()
}

/**
 * Shared empty list, so every source without mixes hands out the same flow.
 */
internal val NO_MIXES: StateFlow<List<MixSummary>> = MutableStateFlow(emptyList())
