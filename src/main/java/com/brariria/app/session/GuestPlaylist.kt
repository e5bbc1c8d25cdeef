/*
 * Mirrors the console's shared collection and deck state on a joined phone as read-only flows, and
 * turns this phone's actions into commands sent through the engine. Incoming bytes enter through
 * onShared, which decodes each channel and replaces the matching snapshot or flow values under the
 * instance lock; a message that decodes to null is dropped. Downloads are rebuilt from two
 * snapshots, the downloaded list and the status, so either channel triggers a recompute. Sign-in
 * is a handshake: beginSignIn reuses a known link or sets wantLink and asks the console, and the
 * next library update carrying a link publishes it to linkToOpen until linkOpened clears it.
 */
package com.brariria.app.session

import android.content.Context

import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.app.library.Download
import com.brariria.app.library.Downloads
import com.brariria.app.library.Playlist
import com.brariria.app.library.SignInState
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.link.JoinerEngine
import com.brariria.link.Role

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The console's collection, mirrored onto a joined phone. The joiner has no account of its own:
 * it reads what the console shared and sends its requests back as commands.
 */
class GuestPlaylist(private val engine: JoinerEngine) : Playlist {

    /**
     * Always false, because the collection and account live on the console.
     */
    override val onThisPhone: Boolean = false

    private val _signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
    override val signIn: StateFlow<SignInState> = _signIn.asStateFlow()

    private val _signInLink = MutableStateFlow<String?>(null)
    override val signInLink: StateFlow<String?> = _signInLink.asStateFlow()

    /** Set while waiting for the console's sign-in link, so it opens here when it arrives. */
    @Volatile
    private var wantLink = false

    private val _linkToOpen = MutableStateFlow<String?>(null)
    override val linkToOpen: StateFlow<String?> = _linkToOpen.asStateFlow()

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    override val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    private val _sets = MutableStateFlow<List<SetSummary>>(emptyList())
    override val sets: StateFlow<List<SetSummary>> = _sets.asStateFlow()

    private val _downloads = MutableStateFlow(Downloads())
    override val downloads: StateFlow<Downloads> = _downloads.asStateFlow()

    private val _loading = MutableStateFlow(false)
    override val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    override val message: StateFlow<String?> = _message.asStateFlow()

    private val _loads = MutableStateFlow<Map<Role, DeckLoad?>>(emptyMap())
    override val loads: StateFlow<Map<Role, DeckLoad?>> = _loads.asStateFlow()

    private val _zoomWaves = MutableStateFlow<Map<Role, ZoomWave>>(emptyMap())
    override val zoomWaves: StateFlow<Map<Role, ZoomWave>> = _zoomWaves.asStateFlow()

    private val _phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    override val phrases: StateFlow<Map<Role, Phrases>> = _phrases.asStateFlow()

    private val _outputOk = MutableStateFlow(true)
    override val outputOk: StateFlow<Boolean> = _outputOk.asStateFlow()

    private val _auto = MutableStateFlow<AutoStatus?>(null)
    override val auto: StateFlow<AutoStatus?> = _auto.asStateFlow()

    private val _canAuto = MutableStateFlow(false)
    override val canAuto: StateFlow<Boolean> = _canAuto.asStateFlow()

    private val _received = MutableStateFlow(false)
    /**
     * Backed by _received, which turns true on the first decoded library packet and is never reset
     * here.
     */
    override val ready: StateFlow<Boolean> = _received.asStateFlow()

    private val _revision = MutableStateFlow(0)
    /**
     * Bumped on every library packet, so observers see a change even when the new track list
     * equals the old one and the StateFlow would not re-emit it.
     */
    override val revision: StateFlow<Int> = _revision.asStateFlow()

    private val _mixes = MutableStateFlow<List<MixSummary>>(emptyList())
    override val mixes: StateFlow<List<MixSummary>> = _mixes.asStateFlow()

    /**
     * Last decoded snapshots, replaced whole and guarded by the instance lock; downloadsChanged
     * needs both done and status, and setTracks reads library.
     */
    private var library = SharedLibrary()
    private var done = SharedDownloaded()
    private var status = SharedStatus()

    /** Folds in whatever the console sent on the given channel. */
    fun onShared(channel: Int, data: ByteArray) = synchronized(this) {
        when (channel) {
            // Library
            Channel.LIBRARY -> unpack(SharedLibrary.serializer(), data)?.let { lib ->
                library = lib
                // "in" without an account falls back to SignedOut, as does any unrecognised
                // string.
                _signIn.value = when (lib.signIn) {
                    "in" -> lib.account?.let { SignInState.SignedIn(it) } ?: SignInState.SignedOut
                    "waiting" -> SignInState.Waiting
                    else -> SignInState.SignedOut
                }
                _signInLink.value = lib.signInLink
                // Only open the link if this phone asked for it.
                if (wantLink && lib.signInLink != null) {
                    // Cleared at once so later library packets repeating the same link do not open
                    // it again.
                    wantLink = false
                    _linkToOpen.value = lib.signInLink
                }
                _tracks.value = lib.tracks
                // Only the summaries are published; the track ids stay in library for setTracks.
                _sets.value = lib.sets.map { it.summary }
                _received.value = true
                _revision.value++
            }
            // Downloaded
            Channel.DOWNLOADED -> unpack(SharedDownloaded.serializer(), data)?.let {
                done = it
                downloadsChanged()
            }
            // Status
            Channel.STATUS -> unpack(SharedStatus.serializer(), data)?.let {
                status = it
                downloadsChanged()
                _loads.value = it.loads
                _message.value = it.message
                _loading.value = it.loading
                _outputOk.value = it.outputOk
                _auto.value = it.auto
                _canAuto.value = it.canAuto
            }
            // Zoomed waveforms, one channel per deck
            Channel.ZOOM_A, Channel.ZOOM_B, Channel.ZOOM_C, Channel.ZOOM_D -> ZoomWave.unpack(data)?.let {
                // The map is replaced by a copy with this deck's entry added or overwritten, so
                // the other decks keep their last wave.
                _zoomWaves.value = _zoomWaves.value + (Channel.zoomDeck(channel)!! to it)
            }
            // Mixes
            Channel.MIXES -> unpack(SharedMixes.serializer(), data)?.let { _mixes.value = it.mixes }
            else -> Channel.phrasesDeck(channel)?.let { deck ->
                Phrases.unpack(data)?.let { _phrases.value = _phrases.value + (deck to it) }
            }
        }
    }

    /**
     * Rebuilt from scratch on each call, applying done ids, then running fractions, then failures,
     * so ids missing from both snapshots drop out.
     */
    private fun downloadsChanged() {
        var d = Downloads()
        for (id in done.ids) d = d.with(id, Download.Done)
        for ((id, fraction) in status.running) {
            // Fractions are clamped, e.g. 1.2 becomes 1 and -0.1 becomes 0.
            d = d.with(id, Download.Running(fraction.coerceIn(0f, 1f)))
        }
        for ((id, failure) in status.failed) d = d.with(id, Download.Failed(failure))
        _downloads.value = d
    }

    override suspend fun setTracks(id: String): List<Track> {
        // Reads the current snapshot under the lock, then works on it outside, which is consistent
        // because library is only ever replaced, not mutated here.
        val lib = synchronized(this) { library }
        // An unknown set id or a set without track ids throws IllegalStateException with this
        // message.
        val source = lib.sets.firstOrNull { it.summary.id == id }
            ?: error("Couldn't load this set.")
        val ids = source.trackIds ?: error("Couldn't load this set.")
        // Follow the set order the console resolved, from everything it sent.
        val byId = (lib.setOnly + lib.tracks).associateBy { it.id }
        // Ids with no matching track are skipped, e.g. [a, x, b] with x unknown gives [a, b].
        return ids.mapNotNull { byId[it] }
    }

    override fun load(deck: Role, track: Track) =
        engine.command(Command.LOAD, deck.wire, track.id)

    override fun downloadAll(setId: String?, missing: List<String>) =
        engine.command(Command.DOWNLOAD_ALL, 0, setId ?: "")

    override fun refresh() = engine.command(Command.REFRESH, 0, "")

    override fun setAuto(on: Boolean, setId: String?) =
        engine.command(Command.AUTO, if (on) 1 else 0, setId ?: "")

    override fun autoMixNow() = engine.command(Command.AUTO_MIX_NOW, 0, "")
    override fun autoSkip() = engine.command(Command.AUTO_SKIP, 0, "")
    override fun autoPick(technique: Int) = engine.command(Command.AUTO_PICK, technique, "")
    override fun saveMix(id: String) = engine.command(Command.MIX_SAVE, 0, id)
    override fun deleteMix(id: String) = engine.command(Command.MIX_DELETE, 0, id)
    override fun shareMix(id: String) = engine.command(Command.MIX_SHARE, 0, id)
    override fun playMixNext(id: String, setId: String?) =
        engine.command(Command.MIX_NEXT, 0, "$id\n${setId ?: ""}")

    // This phone holds no account of its own, so these act on the console's.
    override fun beginSignIn(context: Context) {
        // The console already has a link: open it here.
        _signInLink.value?.let {
            _linkToOpen.value = it
            // Returning here skips asking the console for a new link.
            return
        }
        // No link yet: ask the console to start one and open it when it arrives.
        wantLink = true
        engine.command(Command.SIGN_IN, 0, "")
    }

    override fun linkOpened() {
        // Called after the link is opened so observers do not open it again.
        _linkToOpen.value = null
    }

    override fun cancelSignIn() {
        // Cleared so a link arriving after cancelling is stored but not opened.
        wantLink = false
        engine.command(Command.CANCEL_SIGN_IN, 0, "")
    }

    override fun signOut() {
    }
}
