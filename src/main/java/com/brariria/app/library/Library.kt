package com.brariria.app.library

import android.content.Context
import com.brariria.app.session.PhoneSettings
import com.brariria.console.ConsoleClient
import com.brariria.console.SavedTrackMap
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import com.brariria.console.TrackLevels
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Library(private val context: Context) {

    /**
     * SupervisorJob keeps one failed child, such as a single download or fetch, from cancelling
     * the rest of the library's work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = TokenStore(context)
    private val client = ConsoleClient(ConsoleClient.DEFAULT_BASE)

    private val dir = File(context.filesDir, "tracks")
    // Downloaded stems, one folder per track.
    internal val stemsDir = File(context.filesDir, "stems")
    /**
     * Kept apart from stemsDir so stems being replaced at a new quality do not mix with the set
     * already in use.
     */
    private val stemsUpgrading = File(context.filesDir, "stems-upgrading")
    private val mapsDir = File(context.filesDir, "maps")
    private val levelsDir = File(context.filesDir, "levels")
    // In-flight analyses. Several decks asking for the same track at once share the one request.
    private val levelsAsks = HashMap<String, Deferred<TrackLevels>>()
    /**
     * Keyed by track id; the Long is read as a time so a track whose analysis failed is not asked
     * again immediately.
     */
    private val levelsMissed = ConcurrentHashMap<String, Long>()
    // The library list also survives a restart, so a flaky connection still shows what can be played offline.
    private val saved = File(context.filesDir, "library")
    /**
     * Unknown keys are ignored so saved files written with extra fields still load; defaults are
     * written so every field is present on disk.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Bumped whenever the library on disk is swept or reset, so a half-finished download can tell it has
     *  been discarded and must not commit its file back. */
    @Volatile internal var generation = 0

    private val _signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
    val signIn = _signIn.asStateFlow()

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks = _tracks.asStateFlow()

    /** The user's Sets, saved like tracks.json for offline use. */
    private val _sets = MutableStateFlow<List<SetSummary>>(emptyList())
    val sets = _sets.asStateFlow()

    internal val _downloads = MutableStateFlow(Downloads())
    val downloads = _downloads.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /** Bumped each time a pull of the library begins, so the list can treat something that just went quiet
     *  as a refresh that came back empty instead of as one that has not started. */
    private val _refreshes = MutableStateFlow(0)
    val refreshes = _refreshes.asStateFlow()

    private val setCopies = ConcurrentHashMap<String, List<Track>>()
    private val setFetching = ConcurrentHashMap.newKeySet<String>()
    private val _setChanges = MutableStateFlow(0)
    /** Bumped when a copy lands, so the list redraws past a set that had not been fetched when it first drew. */
    val setChanges = _setChanges.asStateFlow()

    /** Per-track detail in memory (full lists for one track). The small per-track files written to disk
     *  are the real offline cache; this just spares re-reading them on every recompose. */
    internal val details = ConcurrentHashMap<String, TrackDetail>()

    /** Saved maps, keyed by track id. */
    private val maps: MutableMap<String, SavedTrackMap> =
        Collections.synchronizedMap(object : LinkedHashMap<String, SavedTrackMap>() {})
    /** Ids with a map file on disk — listed once, not asked of every row as it draws. */
    private val mapsOnDisk = ConcurrentHashMap.newKeySet<String>()
    /** When we last asked the console for a track's map, so a track with nothing saved isn't re-asked each recompose. */
    private val mapAsked = ConcurrentHashMap<String, Long>()
    /** Tracks with a map request in flight, so one is never sent twice at once. */
    internal val mapFetching = ConcurrentHashMap.newKeySet<String>()

    /** One lock per file, held while it is read, written, rewritten or swept. Both the interactive path
     *  (grid changes, played) and the background one (bulk maps, details) write these files, and on their
     *  own they overwrite each other: this read, that write, this write — the last one wins, and the first
     *  one's change or file is gone. Held across the read-and-write so the read can never be stale. */
    internal val fileLocks = HashMap<String, Mutex>()

    /** Cue edits waiting out the gap before they are written. A song's cues are saved and re-sent as you
     *  set them; this collapses a run of edits into one save and one send. Keyed per track. */
    private val cueSaves = HashMap<String, Job>()
    /**
     * Serialises cue sends so two saves for the same track cannot reach the console out of order.
     */
    private val cueSending = Mutex()
    /** Runs cue work one piece at a time. */
    private val cueWriter = Dispatchers.IO.limitedParallelism(1)
    /** Cue sends in flight. */
    private val cueSends = AtomicInteger()

    private val _storage = MutableStateFlow(StorageUse())
    /** What the library takes up on disk and whether it fits where the user asked. */
    val storage = _storage.asStateFlow()

    /** Sweeping stems and recomputing storage, one at a time. A download finishing or a setting changing
     *  each ask for both; run in parallel they re-walk the same folders and hold that much memory together. */
    private val housekeeping = Dispatchers.IO.limitedParallelism(1)

    /** The phone -> switcher upload in progress, while the library screen is open, so the mid-set deck
     *  toggle can cancel it and roll the deck back. Null when no file is moving. */
    @Volatile var switching: Job? = null

    /** 0..1 while a track is being prepared for the switcher from the phone, null when the active side has it. */
    internal val _switchProgress = MutableStateFlow<Float?>(null)
    val switchProgress = _switchProgress.asStateFlow()

    /** The track currently on each deck, by id. */
    private val onDecks = ConcurrentHashMap<String, String>()

    /** Set while a pull of the remote library is in flight, so overlapping triggers cannot race each other. */
    private val refreshing = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Set when a refresh is asked for while one is already running, so a single further pull
     * follows instead of being lost.
     */
    @Volatile private var refreshAgain = false

    /**
     * At most one pending retry is kept, so repeated failures do not stack timers.
     */
    @Volatile private var retry: Job? = null

    /** How long to wait before trying again, read when the retry is set up. */
    @Volatile private var retryDelayMs = 5_000L

    init {
        // A saved token is applied to the client before any refresh runs, so the pull at the end
        // of init is already authenticated.
        store.load()?.let {
            client.setToken(it.token)
            _signIn.value = SignInState.SignedIn(it.account)
        }
        // These folders must exist before the listing and reads below, and before any download or
        // detail write lands in them.
        dir.mkdirs()
        File(saved, "details").mkdirs()
        File(saved, "cues").mkdirs()
        // A missing or unreadable tracks.json leaves an empty list rather than failing
        // construction; the same holds for sets.json below.
        _tracks.value = readSaved("tracks.json", ListSerializer(Track.serializer())) ?: emptyList()
        _sets.value = readSaved("sets.json", ListSerializer(SetSummary.serializer())) ?: emptyList()
        // The maps already saved.
        mapsDir.list().orEmpty().filter { it.endsWith(".json") }.forEach { mapsOnDisk.add(it.removeSuffix(".json")) }
        // Which downloads exist has to be known before the first frame draws, or every track shows a
        // download arrow for the moment it takes the real list to load.
        _downloads.value = Downloads.onDisk(dir.list().orEmpty().asList())
        scope.launch {
            // True when any stem the saved detail names is not on disk for this track.
            fun stemsMissing(name: String, names: List<String>): Boolean {
                // A track with no stem folder yields an empty set, so any stem its detail names
                // counts as missing.
                val on = File(stemsDir, name).list().orEmpty().toSet()
                return names.any { !hasStem(on, it) }
            }
            // A finished download whose stems are still pending or missing loses its Done mark,
            // so it is fetched again.
            for (name in dir.list().orEmpty()) {
                // Partial downloads are not finished tracks and have no detail of their own to
                // check.
                if (name.endsWith(".part")) continue
                val detail = readSaved("details/$name.json", TrackDetail.serializer())
                val names = detail?.stemNames.orEmpty()
                // A detail that still lists stem statuses but is not settled means the server had
                // not finished the stems when it was saved, so the download is treated as
                // incomplete even if every named stem is present.
                val waiting = detail != null && detail.stemsStatus.isNotEmpty() && !detail.settled
                if (waiting || stemsMissing(name, names)) {
                    _downloads.update { d ->
                        if (d[name] == Download.Done && (waiting || stemsMissing(name, names))) d.without(name) else d
                    }
                }
            }
        }
        // With no cap chosen yet, an install already holding more than 10 GB gets 0; any other gets 10 GB.
        if (!PhoneSettings.hasMaxStorage()) {
            val onDisk = sizeOf(dir) + sizeOf(levelsDir) + sizeOf(mapsDir) + sizeOf(stemsDir)
            // The sum covers tracks, levels, maps and stems but not the saved library files. Ten
            // billion bytes is the 10 GB threshold.
            PhoneSettings.setMaxStorageGb(if (onDisk > 10_000_000_000L) 0 else 10)
        }
        // Follows the stem quality and storage cap settings, acting when either changes.
        scope.launch {
            var lossless: Boolean? = null
            var limit: Int? = null
            combine(PhoneSettings.losslessStems, PhoneSettings.maxStorageGb, ::Pair)
                .collect { (on, gb) ->
                    val changed = lossless != null && (lossless != on || limit != gb)
                    lossless = on
                    limit = gb
                    if (changed) maintain()
                }
        }
        // Only a restored sign-in triggers a pull here; a signed-out start keeps whatever list was
        // saved.
        if (_signIn.value is SignInState.SignedIn) refresh()
    }

    private val _signInLink = MutableStateFlow<String?>(null)
    val signInLink = _signInLink.asStateFlow()

    /**
     * The sign-in claim in progress, kept so a new attempt can replace or cancel it.
     */
    private var claiming: Job? = null

    /**
     * Bumped when saved maps change, so views reading maps redraw.
     */
    private val _mapRevision = MutableStateFlow(0)
    val mapRevision = _mapRevision.asStateFlow()

    /**
     * The stem quality upgrade in progress, if any.
     */
    @Volatile private var upgrading: Job? = null
}
