package com.brariria.app.session

import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.Player
import com.brariria.app.library.Download
import com.brariria.app.library.Downloads
import com.brariria.app.library.Library
import com.brariria.app.library.SignInState
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.link.HostEngine
import com.brariria.link.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shares the library, the sets and the player's state with paired clients
 * through [HostEngine.share], and runs the commands they send back.
 */
class PlaylistShare(
    private val scope: CoroutineScope,
    internal val library: Library,
    private val player: Player,
    private val engine: HostEngine,
    private val autoMix: HostAutoMix,
    /** Whether other devices share the session. */
    private val others: StateFlow<Boolean>,
) {

    /** Track ids of each shared set, keyed by set id. */
    internal val members = MutableStateFlow<Map<String, List<String>?>>(emptyMap())

    /** Tracks of shared sets by id; [track] falls back to these when the library lacks one. */
    @Volatile
    internal var setTracks: Map<String, Track> = emptyMap()

    /** Ids of the library's tracks plus those of [setTracks]. */
    internal fun knownIds(): Set<String> =
        library.tracks.value.mapTo(HashSet()) { it.id } + setTracks.keys

    /**
     * Library tracks win over set tracks that share an id.
     */
    private fun track(id: String): Track? =
        library.tracks.value.firstOrNull { it.id == id } ?: setTracks[id]

    // Last payload per channel; an unchanged payload is not shared again.
    private val lastPublished = HashMap<Int, ByteArray>()

    // When each command kind last ran, in System.nanoTime().
    private val lastRun = HashMap<Int, Long>()

    /**
     * True when this command kind has not run within the last two seconds,
     * and records it as run now.
     */
    private fun allowed(kind: Int): Boolean = synchronized(lastRun) {
        val now = System.nanoTime()
        val last = lastRun[kind]
        // Subtracting nanoTime values stays correct across overflow, which comparing raw values
        // would not.
        if (last != null && now - last < 2_000_000_000L) return false
        lastRun[kind] = now
        true
    }

    internal fun publish(channel: Int, data: ByteArray) {
        // Payloads over 4 MiB are not shared.
        if (data.size > 4_194_304) return
        // The cache check and update happen under one lock, so two equal payloads racing on the
        // same channel share only once; engine.share itself runs outside the lock.
        synchronized(lastPublished) {
            // The stored array is the caller's, not a copy; a later comparison sees any change
            // made to it after publishing.
            if (lastPublished[channel]?.contentEquals(data) == true) return
            lastPublished[channel] = data
        }
        engine.share(channel, data)
    }

    init {
        // Each shared set's tracks, loaded while other devices share the session.
        scope.launch {
            combine(library.sets, library.refreshes, others, PlaylistShareSetsGate()::invoke)
                .collectLatest(PlaylistShareTrackLoader(this@PlaylistShare)::invoke)
        }
        // Sign-in state, the library's tracks and sets, and the sign-in link.
        scope.launch {
            combine(
                library.signIn, library.tracks, library.sets, members, library.signInLink,
                PlaylistShareSnapshotBuilder()::invoke,
            ).collectLatest(PlaylistSharePublisher(this@PlaylistShare)::invoke)
        }
        // Downloaded track ids, published again only when they change.
        scope.launch {
            val downloads = combine(library.downloads, library.tracks, members, PlaylistShareDownloadsPicker()::invoke)
            flow { downloads.collect(PlaylistShareDownloadCollector<Downloads>(this, this@PlaylistShare)) }
                .distinctUntilChanged()
                .collectLatest(PlaylistShareDownloadedPublisher(this@PlaylistShare)::invoke)
        }
        // Downloads, deck loads, message, output and automix status, republished on any change.
        scope.launch {
            combine(
                combine(
                    library.downloads, player.loads, library.message, library.loading, player.outputOk,
                    StatusInputsFactory()::invoke,
                ),
                autoMix.status,
                StatusPairer()::invoke,
            )
                // A slow publish skips ahead to the latest status.
                .conflate()
                .collect(StatusCollector(this@PlaylistShare))
        }
        // Each deck's zoomed waveform and phrases, and the recorded mixes.
        scope.launch { player.zoomWaves.collect(WaveForwarder(this@PlaylistShare)) }
        scope.launch { player.phrases.collect(PhrasesCollector(this@PlaylistShare)) }
        scope.launch { autoMix.mixSummaries.collect(MixListCollector(this@PlaylistShare)) }
    }

    /** Runs a command sent by a client; [kind] selects the command. */
    fun onCommand(kind: Int, arg: Int, text: String) {
        when (kind) {
            // Load the track with id [text] onto the deck [arg].
            Command.LOAD -> {
                // Only roles that are decks are accepted; an unknown or non-deck arg is ignored.
                val deck = Role.fromWire(arg)?.takeIf { it.isDeck } ?: return
                // Set tracks can be loaded even when the library does not hold them, through the
                // fallback in track.
                val track = track(text) ?: return
                if (!player.canLoad(deck)) return
                player.load(deck, track)
            }
            // Download the missing tracks of the set [text], or of the whole library when empty.
            Command.DOWNLOAD_ALL -> {
                if (!allowed(kind)) return
                // An unknown set id drops the command after the throttle has already been
                // recorded, so a valid retry must wait two seconds.
                val ids = if (text.isEmpty()) library.tracks.value.map { it.id } else members.value[text] ?: return
                val downloads = library.downloads.value
                library.downloadAll(ids.filter { downloads[it] != Download.Done })
            }
            // Refresh and sign-in share the same two-second throttle per kind as downloads.
            Command.REFRESH -> if (allowed(kind)) library.refresh()
            // Zero stops the automix and any other value starts it; an empty text starts it with
            // null.
            Command.AUTO -> if (arg != 0) autoMix.start(text.ifEmpty { null }) else autoMix.stop()
            Command.AUTO_MIX_NOW -> autoMix.mixNow()
            Command.AUTO_SKIP -> autoMix.skip()
            Command.AUTO_PICK -> autoMix.pick(arg)
            Command.SIGN_IN -> if (allowed(kind)) library.beginSignInFor()
            // Cancelling only happens while sign-in is waiting, so a stray cancel at other times
            // does nothing.
            Command.CANCEL_SIGN_IN -> if (library.signIn.value == SignInState.Waiting) library.cancelSignIn()
            Command.MIX_SAVE -> autoMix.saveMix(text)
            Command.MIX_DELETE -> autoMix.deleteMix(text)
            // "id\nset": queue a track next, optionally from a set.
            Command.MIX_NEXT -> {
                // Without a newline the whole text is the id and the set is empty, which becomes
                // null.
                val (id, set) = text.split('\n', limit = 2).let { it[0] to it.getOrNull(1).orEmpty() }
                autoMix.playNext(id, set.ifEmpty { null })
            }
            Command.MIX_SHARE -> autoMix.shareMix(text)
        }
    }

    data class StatusInputs(
        val downloads: Downloads,
        val loads: Map<Role, DeckLoad>,
        val message: String?,
        val loading: Boolean,
        val outputOk: Boolean,
    )

    internal data class Snapshot(
        val signIn: SignInState,
        val tracks: List<Track>,
        val sets: List<SetSummary>,
        val members: Map<String, List<String>?>,
        val link: String?,
    )
}
