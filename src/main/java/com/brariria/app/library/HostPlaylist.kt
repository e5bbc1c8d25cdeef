package com.brariria.app.library

import android.content.Context
import com.brariria.app.audio.Player
import com.brariria.app.session.HostAutoMix
import com.brariria.console.Track
import com.brariria.link.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The library on the device that hosts: this device's own account, decks and auto-mix. */
class HostPlaylist(
    private val library: Library,
    private val player: Player,
    private val autoMix: HostAutoMix,
) : Playlist {
    override val onThisPhone: Boolean = true

    override val signIn = library.signIn
    override val signInLink = library.signInLink
    override val tracks = library.tracks
    override val sets = library.sets
    override val downloads = library.downloads
    override val loading = library.loading
    override val message = library.message

    override val loads = player.loads
    override val zoomWaves = player.zoomWaves
    override val phrases = player.phrases
    override val outputOk = player.outputOk

    override val auto = autoMix.status
    // The host runs the auto-mix itself.
    override val canAuto: StateFlow<Boolean> = MutableStateFlow(true)
    override val ready: StateFlow<Boolean> = MutableStateFlow(true)
    override val revision = library.setChanges
    override val mixes = autoMix.mixSummaries

    override suspend fun setTracks(id: String): List<Track> = library.setTracksNow(id)

    override fun load(deck: Role, track: Track) = player.load(deck, track)

    override fun downloadAll(setId: String?, missing: List<String>) = library.downloadAll(missing)

    override fun refresh() = library.refresh()

    override fun setAuto(on: Boolean, setId: String?) = if (on) autoMix.start(setId) else autoMix.stop()

    override fun autoMixNow() = autoMix.mixNow()

    override fun autoSkip() = autoMix.skip()

    override fun autoPick(technique: Int) = autoMix.pick(technique)

    override fun saveMix(id: String) = autoMix.saveMix(id)

    override fun deleteMix(id: String) = autoMix.deleteMix(id)

    override fun shareMix(id: String) = autoMix.shareMix(id)

    override fun playMixNext(id: String, setId: String?) = autoMix.playNext(id, setId)

    override fun signOut() = library.signOut()

    override fun beginSignIn(context: Context) = library.beginSignIn(context)

    override fun cancelSignIn() = library.cancelSignIn()
}
