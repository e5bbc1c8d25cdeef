package com.brariria.app.library

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.browser.customtabs.CustomTabsIntent
import com.brariria.app.session.PhoneSettings
import com.brariria.app.session.deviceName
import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.CueChange
import com.brariria.console.HotCue
import com.brariria.console.MapAnswer
import com.brariria.console.PendingSignIn
import com.brariria.console.SavedTrackMap
import com.brariria.console.SetSummary
import com.brariria.console.SignIn
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import com.brariria.console.TrackLevels
import com.brariria.console.TrackMap
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Library(private val context: Context) {

    /**
     * SupervisorJob keeps one failed child, such as a single download or fetch, from cancelling
     * the rest of the library's work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = TokenStore(context)
    val client = ConsoleClient(store.origin(), store.load()?.token)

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
    private val levelsAsks = HashMap<String, Deferred<TrackLevels?>>()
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
        Collections.synchronizedMap(object : LinkedHashMap<String, SavedTrackMap>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SavedTrackMap>?) = size > MAX_MAPS_HELD
        })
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
    @Volatile private var retryDelayMs = RETRY_FIRST_MS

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

    init {
        // A saved token is applied to the client before any refresh runs, so the pull at the end
        // of init is already authenticated.
        store.load()?.let {
            client.token = it.token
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
            PhoneSettings.setMaxStorageGb(if (onDisk > 10_000_000_000L) PhoneSettings.UNLIMITED else PhoneSettings.DEFAULT_MAX_STORAGE_GB)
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

    fun beginSignIn(activity: Context) {
        // Reuses a saved verifier and state if one exists, so a browser callback from an earlier
        // attempt still matches after the app restarts.
        val pending = store.peekPending()?.let { (verifier, state) -> PendingSignIn.restore(verifier, state) }
            ?: PendingSignIn.create().also { store.savePending(it.verifier, it.state) }
        _signIn.value = SignInState.Waiting
        _message.value = null
        val url = pending.url(client.base, deviceName(context))
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            // No browser could take the link, so it is offered for another device instead.
            claim(pending, "$url&remote=1")
        }
    }

    fun beginSignInFor() {
        if (_signIn.value is SignInState.SignedIn) return
        val pending = store.peekPending()?.let { (verifier, state) -> PendingSignIn.restore(verifier, state) }
            ?: PendingSignIn.create().also { store.savePending(it.verifier, it.state) }
        _signIn.value = SignInState.Waiting
        _message.value = null
        claim(pending, pending.url(client.base, deviceName(context)) + "&remote=1")
    }

    /** Asks the console every two seconds, for up to ten minutes, whether the sign-in at [link] was completed. */
    private fun claim(pending: PendingSignIn, link: String) {
        claiming?.cancel()
        _signInLink.value = link
        claiming = scope.launch {
            try {
                val until = System.currentTimeMillis() + CLAIM_FOR_MS
                while (System.currentTimeMillis() < until) {
                    delay(CLAIM_EVERY_MS)
                    val s = try {
                        client.claim(pending.verifier) ?: continue
                    } catch (e: ConsoleException) {
                        // A 401 means the verifier will never be accepted, so polling stops and
                        // falls through to the timed-out path rather than retrying.
                        if (e.status == 401) break
                        continue
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        continue
                    }
                    // A cancel between the reply and here must not consume the pending sign-in or
                    // sign in; ensureActive makes the cancelled loop stop instead.
                    ensureActive()
                    store.takePending()
                    signedIn(s)
                    return@launch
                }
                ensureActive()
                store.takePending()
                _signIn.value = SignInState.SignedOut
                _message.value = "That sign-in took too long. Try again."
            } finally {
                // Clears the link only if it is still this loop's; a newer claim may already have
                // replaced it, and the cancelled loop's finally must not wipe that.
                _signInLink.compareAndSet(link, null)
            }
        }
    }

    fun complete(uri: Uri) {
        val state = uri.getQueryParameter("state")
        // A callback whose state does not match the saved pending sign-in is ignored, leaving any
        // sign-in in progress untouched.
        if (state == null || state != store.peekPendingState()) return
        // Taking the pending pair makes a repeated callback with the same state find nothing and
        // stop here, so a code is redeemed at most once.
        val (verifier, _) = store.takePending() ?: run {
            _signIn.value = SignInState.SignedOut
            _message.value = "That sign-in took too long. Try again."
            return
        }
        val code = uri.getQueryParameter("code")
        if (code == null) {
            _signIn.value = SignInState.SignedOut
            return
        }
        scope.launch {
            try {
                signedIn(client.redeem(code, verifier))
            } catch (e: Exception) {
                _signIn.value = SignInState.SignedOut
                _message.value = failure(e, "Sign-in failed")
            }
        }
    }

    private fun signedIn(s: SignIn) {
        client.token = s.token
        store.save(s.token, s.expiresAt, s.user)
        _signIn.value = SignInState.SignedIn(s.user)
        refresh()
    }

    fun currentSignIn(): SignIn? = store.load()?.let { SignIn(it.token, it.expiresAt, it.account) }

    fun adopt(s: SignIn): Boolean {
        val mine = store.load()
        // With a stored sign-in the offered one is never adopted; the result only says whether
        // both belong to the same email.
        if (mine != null) return mine.account.email == s.user.email
        // An already expired sign-in is refused rather than stored.
        if (s.expiresAt < System.currentTimeMillis()) return false
        signedIn(s)
        return true
    }

    fun cancelSignIn() {
        claiming?.cancel()
        store.takePending()
        _signIn.value = SignInState.SignedOut
    }

    fun abandonSignIn() {
        // While the claim loop is still polling, the waiting state stays, because that loop ends
        // it.
        if (claiming?.isActive == true) return
        if (_signIn.value == SignInState.Waiting && store.peekPendingState() != null) {
            _signIn.value = SignInState.SignedOut
        }
    }

    fun signOut() {
        // The old token is kept so the server sign-out below can still authenticate after the
        // shared client has dropped it.
        val old = client.token
        client.token = null
        // The retry backoff goes back to its 5000 ms start for the next account.
        retry?.cancel(); retryDelayMs = RETRY_FIRST_MS
        // Bumping generation under the same lock as the cache clear lets work started before
        // sign-out tell that its results are stale.
        synchronized(saved) {
            generation++
            setCopies.clear()
        }
        store.clear()
        _signIn.value = SignInState.SignedOut
        _tracks.value = emptyList()
        _sets.value = emptyList()
        details.clear()
        maps.clear(); _mapRevision.update { it + 1 }
        mapsOnDisk.clear(); mapAsked.clear()
        levelsMissed.clear(); scope.launch {
            // Deletion holds the same lock, so writes into these folders under it cannot
            // interleave with the wipe.
            synchronized(saved) { saved.deleteRecursively(); mapsDir.deleteRecursively(); levelsDir.deleteRecursively() }
            // The library subfolders are recreated at once, so later writes find their folders
            // present.
            File(saved, "details").mkdirs(); File(saved, "cues").mkdirs()
            runCatching { ConsoleClient(client.base, old).signOut() }
        }
    }

    fun refresh() {
        // Raised before the lock is tried, so a call that loses the race still leaves a request
        // behind for the running refresh to pick up in its finally block.
        refreshAgain = true
        if (!refreshing.compareAndSet(false, true)) return
        // This run covers any request made up to now, so only later calls trigger another.
        refreshAgain = false
        scope.launch {
            _loading.value = true
            try {
                val gen = generation
                // Only tracks the rig can play are shown.
                val got = client.tracks().filter { it.playable }
                val gotSets = client.sets()
                // The generation moved while the fetches ran, so these answers belong to an older
                // state and are dropped without being shown or written.
                if (gen != generation) return@launch
                _tracks.value = got
                _sets.value = gotSets
                writeSaved("tracks.json",
                    ListSerializer(Track.serializer()), got, gen)
                writeSaved("sets.json",
                    ListSerializer(SetSummary.serializer()), gotSets, gen)
                _message.value = null
                retryDelayMs = RETRY_FIRST_MS
                _refreshes.update { it + 1 }

                // Runs only after the fresh lists were stored and saved.
                sendSavedCues()

                // Runs only when the lossless stems setting is off.
                if (!PhoneSettings.losslessStems.value) switchStems(restart = false)

                upgradeStems(got)
            } catch (e: Exception) {
                fail(e)
                // Only transient failures are retried, and only while signed in.
                if (transient(e) && client.token != null) retryLater()
            } finally {
                _loading.value = false
                // Released before checking for a pending request; otherwise the follow-up refresh
                // would fail its own lock attempt and return at once.
                refreshing.set(false)
                if (refreshAgain) refresh()
            }
        }
    }

    // Waits out the current delay, doubles it for the next miss up to the
    // cap, then refreshes again. Replaces any retry still waiting.
    private fun retryLater() {
        val wait = retryDelayMs
        // With the start of 5 s the waits go 5, 10, 20, 40, 80, 160 s, then stay at 300 s until a
        // refresh succeeds and resets the delay.
        retryDelayMs = (wait * 2).coerceAtMost(RETRY_MAX_MS)
        val gen = generation
        retry?.cancel()
        retry = scope.launch {
            delay(wait)
            // A retry scheduled before the generation changed is dropped rather than refreshing
            // under the new state.
            if (gen == generation) refresh()
        }
    }

    suspend fun setTracks(id: String): List<Track> = withContext(Dispatchers.IO) {
        try { fetchSet(id) }
        catch (e: Exception) {
            // A signed-out failure is reported, but a saved copy is still returned when one
            // exists; with none, the original error is thrown.
            if (e is ConsoleException && e.signedOut) fail(e)
            savedSet(id) ?: throw e
        }
    }

    // A played set returns the copy already at hand, so playing it waits on
    // nothing; one that has never been seen is fetched now and returned. A
    // copy on hand is freshened in the background.
    suspend fun setTracksNow(id: String): List<Track> {
        // RAM is checked first, then disk; only when neither holds the set does the caller wait on
        // the network.
        val have = setCopies[id] ?: withContext(Dispatchers.IO) {
            savedSet(id)
        } ?: return setTracks(id)
        // Only one background freshen runs per set; while one is running, further plays return the
        // copy without starting another.
        if (setFetching.add(id)) scope.launch {
            try { fetchSet(id) } catch (e: Exception) {
                if (e is ConsoleException && e.signedOut) fail(e)
            } finally { setFetching.remove(id) }
        }
        return have
    }

    // Returns the set from RAM or disk; a copy read from disk is kept in RAM
    // only while the generation is unchanged.
    private fun savedSet(id: String): List<Track>? {
        setCopies[id]?.let { return it }
        val gen = generation
        val cached = readSaved(
            setFileName(id), ListSerializer(Track.serializer())) ?: return null
        synchronized(saved) {
            // putIfAbsent keeps any copy a fetch stored while the file was being read, so the disk
            // copy never replaces it.
            if (gen == generation) setCopies.putIfAbsent(id, cached)
        }
        return cached
    }

    private fun fetchSet(id: String): List<Track> {
        val gen = generation
        // Only tracks the rig can play are copied.
        val got = client.set(id).tracks.filter { it.playable }
        synchronized(saved) {
            // The copy is stored in RAM only for the generation the fetch started in; writeSaved
            // gets the same generation.
            if (gen == generation) {
                val previous = setCopies.put(id, got)
                // A copy seen to change is counted.
                if (previous != null && previous != got) _setChanges.update { it + 1 }
            }
        }
        writeSaved(setFileName(id), ListSerializer(Track.serializer()), got, gen)
        return got
    }

    /**
     * The id goes through trackFileName, as track detail files do, and gets a set- prefix so set
     * and track files are named apart.
     */
    private fun setFileName(id: String) = "set-${trackFileName(id)}.json"

    // A track's analysis and cue points, fetched off the main thread.
    suspend fun detail(id: String): TrackDetail = withContext(Dispatchers.IO) {
        val name = "details/${trackFileName(id)}.json"
        // Offline, the copy saved by an earlier fetch stands in.
        try { fetchDetail(id, name) } catch (e: Exception) { details[id] ?: readSaved(name, TrackDetail.serializer()) ?: throw e }
    }

    internal fun fetchDetail(id: String, name: String): TrackDetail {
        val gen = generation
        // Taken before the fetch, so a cue send that starts or ends while the fetch runs changes
        // the count and marks the answer as possibly missing cues.
        val sends = cueSends.get()
        val fetched = client.track(id)
        synchronized(saved) {
            // An answer fetched while cues were being sent may lack them, so
            // it keeps the cues already held here.
            val answer = fetched.takeIf { cueSends.get() == sends }
                ?: details[id]?.let {
                    fetched.copy(cues = it.cues)
                } ?: fetched
            // Cues not yet sent are applied on top of the answer.
            val unsent = readSaved(cuesName(id), UnsentCues.serializer())
            val mine = unsent?.let { answer.copy(cues = withChanges(answer.cues, it.changes)) } ?: answer
            if (gen == generation) {
                // An unsettled answer never replaces a settled one.
                if (mine.settled || details[id]?.settled != true) {
                    details[id] = mine
                    writeSaved(name, TrackDetail.serializer(), mine, gen)
                }
            }
            return mine
        }
    }

    fun saveCues(id: String, changes: List<CueChange>) {
        val gen = generation
        // Saves run one at a time, in order, on the cue writer.
        scope.launch(cueWriter) { keepCues(id, changes, gen) }
    }

    private fun cuesName(id: String): String = "cues/" + trackFileName(id) + ".json"

    /** Merge [changes] into the saved unsent cues for [id] — by pad, so a re-assign replaces —
     *  and into the saved detail, then send 3s after the last change so a burst of pads costs
     *  one call. The merge runs under the record lock and is skipped when the generation
     *  changed since [gen]. */
    private fun keepCues(id: String, changes: List<CueChange>, gen: Int) {
        val detailName = "details/${trackFileName(id)}.json"
        synchronized(saved) {
            // Checked under the same lock that writes, so a reset between the check and the writes
            // can't slip through.
            if (gen != generation) return
            val kept = readSaved(cuesName(id), UnsentCues.serializer())?.changes.orEmpty()
                .filterNot { old -> changes.any { it.pad == old.pad } } + changes
            writeSaved(cuesName(id), UnsentCues.serializer(), UnsentCues(id, kept), gen)
            // The cached copy wins over disk; with neither, only the unsent pile is kept.
            val detail = details[id] ?: readSaved(detailName, TrackDetail.serializer())
            if (detail != null) {
                val updated = detail.copy(cues = withChanges(detail.cues, changes))
                details[id] = updated
                writeSaved(detailName, TrackDetail.serializer(), updated, gen)
            }
        }
        // A different lock from the store's, so scheduling never waits behind file writes.
        synchronized(cueSaves) {
            // Cancelling before relaunching gives one pending send per track: changes at 0s, 1s
            // and 2s send once, at 5s.
            cueSaves.remove(id)?.cancel()
            cueSaves[id] = scope.launch {
                delay(CUE_SAVE_DELAY_MS)
                sendCues(id)
            }
        }
    }

    /** Flush every track's unsent cues, found by listing the saved cue files. */
    private fun sendSavedCues() {
        // A missing or unreadable directory yields null, which counts as nothing to send.
        val pending = File(saved, "cues").list()?.filter { it.endsWith(".json") } ?: return
        if (pending.isEmpty()) return
        scope.launch {
            for (name in pending) {
                // A record that is corrupt or already deleted by an earlier send in this loop is
                // skipped.
                val cues = readSaved("cues/$name", UnsentCues.serializer()) ?: continue
                sendCues(cues.trackId)
            }
        }
    }

    /** Send whatever this device still holds for [id]. Afterwards exactly the changes that were
     *  sent are removed from the store — so an edit made mid-flight survives — and what the
     *  console returned is merged into the saved detail. Cues rejected with a status in
     *  [DROP_CUES] are removed the same way; any other failure keeps them. Nothing is stored
     *  when the generation changed during the call. Flushes are serialized store-wide and a
     *  waiter re-reads the store, so an empty pile returns without a call. */
    internal suspend fun sendCues(id: String): Unit = cueSending.withLock {
        val gen = generation
        val name = cuesName(id)
        // A waiter on the mutex reads the store after the previous flush emptied it, and returns
        // here without a call.
        val pile = readSaved(name, UnsentCues.serializer()) ?: return@withLock
        val accepted = try {
            client.saveCues(id, pile.changes)
        } catch (e: ConsoleException) {
            // Only a sign-out seen in the same generation is reported; one from before a reset is
            // stale.
            if (e.signedOut && gen == generation) fail(e)
            if (e.status !in DROP_CUES) return@withLock   // other statuses: keep
            // Null means nothing to merge into the detail, but the pile is still trimmed below.
            null                                          // dropped: removed from the pile below
        } catch (e: Exception) {
            // Any other failure, including a network error, leaves the file untouched, so the next
            // keepCues or sendSavedCues retries it.
            return@withLock                               // the pile waits for the next change
        }
        synchronized(saved) {
            // A generation bump while the call flew means the store was reset; writing the old
            // pile or detail back would revive cleared state.
            if (gen != generation) return@synchronized
            cueSends.incrementAndGet()
            // Under the lock: take off what was sent and nothing else, so edits made while the
            // call flew stay.
            val still = readSaved(name, UnsentCues.serializer())?.changes.orEmpty()
                .filter { it !in pile.changes }
            if (still.isEmpty()) File(saved, name).delete()
            else writeSaved(name, UnsentCues.serializer(), UnsentCues(id, still), gen)
            if (accepted != null) {
                val detailName = "details/${trackFileName(id)}.json"
                val detail = details[id] ?: readSaved(detailName, TrackDetail.serializer())
                if (detail != null) {
                    // The console's answer is the base and the still-unsent edits are replayed on
                    // top, so the detail shows what the user last set.
                    val updated = detail.copy(cues = withChanges(accepted, still))
                    details[id] = updated
                    writeSaved(detailName, TrackDetail.serializer(), updated, gen)
                }
            }
        }
    }

    /** A saved record, or null. A missing or corrupt one is a miss, not a crash. */
    internal fun <T> readSaved(name: String, serializer: KSerializer<T>): T? = runCatching {
        json.decodeFromString(serializer, File(saved, name).readText())
    }.getOrNull()

    /** Write a record — atomically (write to `.tmp`, then rename over the live file) so a kill
     *  mid-write can't leave a truncated one. Serialized under the record lock and skipped when
     *  the generation changed since [gen], the generation the work started in (defaults to
     *  now). Failures are ignored. */
    private fun <T> writeSaved(
        name: String,
        serializer: KSerializer<T>,
        value: T,
        gen: Int = generation,
    ) {
        synchronized(saved) {
            if (gen != generation) return
            runCatching {
                val target = File(saved, name)
                val tmp = File(saved, "$name.tmp")
                tmp.writeText(json.encodeToString(serializer, value))
                // The live file is replaced only by a fully written one; if the rename fails, the
                // old record stays.
                tmp.renameTo(target)
            }
        }
    }

    /** Where a track's audio lives on disk. */
    fun file(id: String): File = File(dir, trackFileName(id))

    fun isDownloaded(id: String): Boolean = file(id).exists()

    suspend fun ensure(id: String): File = withContext(Dispatchers.IO) {
        // The map itself is guarded by synchronized; the per-id Mutex then serializes the whole
        // check-and-download, so two callers for one id never both see the file missing.
        val lock = synchronized(fileLocks) { fileLocks.getOrPut(id) { Mutex() } }
        lock.withLock {
            val f = file(id)
            // An existing file counts as complete, so this path never touches the download state
            // and never trims the store.
            if (f.exists()) {
                used(id) // recently used -> newest eviction slot
                return@withContext f
            }
            _downloads.update { it.with(id, Download.Running(0f)) }
            try {
                val d = detail(id)
                client.download(d, f) { done, total ->
                    val frac = if (total > 0) done.toFloat() / total else 0f
                    _downloads.update { it.with(id, Download.Running(frac)) }
                }
                // Levels are requested only after the audio has finished, and before the state
                // turns Done.
                requestLevels(id)
                _downloads.update { it.with(id, Download.Done) }
                // Trimming runs after Done is published and while the lock is still held, so the
                // new file is already on disk when the limit is applied.
                keepToLimit()
                f
            } catch (e: Exception) {
                // The failure is recorded in the state for the UI and then rethrown, so callers
                // still see the exception.
                _downloads.update { it.with(id, Download.Failed(failure(e, "Download failed"))) }
                fail(e); throw e
            }
        }
    }

    internal fun stemDir(id: String) = File(stemsDir, trackFileName(id))

    /**
     * On-disk kit files for a recording, keyed by file name without extension.
     * Prefers `.flac` when lossless stems are on and `.opus` otherwise; falls back
     * to whichever file of that name is present.
     */
    fun stemFiles(id: String): Map<String, File> {
        // If a name has only the other extension, that file is used instead; e.g. with lossless
        // on, "drums.opus" alone still maps to "drums".
        val want = if (PhoneSettings.losslessStems.value) ".flac" else ".opus"
        // A missing or unreadable directory yields an empty map rather than null.
        return stemDir(id).listFiles().orEmpty()
            .filter { it.name.endsWith(".flac") || it.name.endsWith(".opus") }
            .groupBy { it.name.substringBeforeLast('.') }
            .mapValues { (_, files) -> files.firstOrNull { it.name.endsWith(want) } ?: files.first() }
    }

    /** The kind of kit file to download for a recording: `.opus` when lossless stems
     *  are off and the Console publishes a compact archive, `.flac` otherwise. */
    internal fun stemKind(d: TrackDetail) =
        if (!PhoneSettings.losslessStems.value && d.compactStemsBytes != null) ".opus" else ".flac"

    // Makes sure a track's stems exist locally, downloading the missing ones.
    suspend fun ensureStems(id: String, quiet: Boolean, onNames: (List<String>) -> Unit = {},
                            onReady: (String, File) -> Unit = { _, _ -> }, onStem: (String, Float) -> Unit = { _, _ -> }): Map<String, File> = withContext(Dispatchers.IO) {
        // One mutex per track so only one ensure runs at a time.
        val lock = synchronized(fileLocks) { fileLocks.getOrPut("stems:$id") { Mutex() } }
        lock.withLock {
        used(id)
        var track = detail(id)

        var names = track.stemNames
        if (track.stemsStatus.isEmpty()) {
            // If the fetch fails, names become empty, so nothing counts as missing and no download
            // starts.
            names = runCatching { fetchDetail(id, "details/${trackFileName(id)}.json") }.getOrNull()?.stemNames ?: emptyList()
        }
        // Keep only non-empty names made of lowercase letters a-z.
        names = names.filter { it.isNotEmpty() && it.all { c -> c in 'a'..'z' } }

        // Report stems already on disk right away.
        val have = stemFiles(id)
        val missing = names.filter { it !in have }
        // onNames is called before any onReady, so callers know the full list first.
        onNames(names)
        names.forEach { n -> have[n]?.let { onReady(n, it) } }

        if (missing.isEmpty()) {
            // Nothing to download.
            if (track.stemsStatus.isNotEmpty() && !track.settled) {
                // Stems still in progress on the server: drop a Done mark.
                _downloads.update { if (it.get(id) == Download.Done) it.without(id) else it }
            } else if (track.settled && isDownloaded(id)) {
                // A Running state is left unchanged rather than overwritten with Done.
                _downloads.update { if (it.get(id) !is Download.Running) it.with(id, Download.Done) else it }
            }
            // Only stems that are still listed are returned.
            return@withContext have.filterKeys { it in names }
        }

        // Progress starts at 0 before any part is fetched.
        _downloads.update { it.with(id, Download.Running(0f)) }
        try {
            // Download the missing stems; revs collects the stem revisions seen.
            val parts = ConcurrentHashMap<String, File>()
            val revs = ConcurrentHashMap.newKeySet<Int>()
            // coroutineScope waits for every child download; if one fails, its siblings are
            // cancelled and the error surfaces here.
            coroutineScope { downloadMissing(track, missing, id, revs, onStem, onReady, parts) }
            // More than one revision means the stems came from different server revisions, so -1
            // is stored.
            if (revs.size > 1) {
                // Mixed revisions are stored as -1.
                writeStemsRev(id, MIXED_REV)
            } else if (have.isEmpty()) {
                // A single revision is written only when no stem was on disk before, since older
                // files may belong to another revision.
                writeStemsRev(id, revs.first())
            }
            _downloads.update { it.with(id, Download.Done) }
            keepToLimit()
            // Disk is read again so that newly downloaded stems are included in the result.
            stemFiles(id).filterKeys { it in names }
        } catch (e: Exception) {
            // Cancelled or quiet downloads don't show a failure.
            if (e is CancellationException || quiet) {
                _downloads.update { it.without(id) }
                // A quiet run hides failures, but a console signed-out error is still passed to
                // fail.
                if (quiet && e is ConsoleException && e.signedOut) fail(e)
            } else {
                _downloads.update { it.with(id, Download.Failed(failure(e, "Download failed"))) }
                // Visible failures are also reported.
                fail(e)
            }
            // Rethrow after the status is recorded, so callers still see the failure and
            // cancellation keeps propagating.
            throw e
        }
        }
    }

    /** Starts one download per missing stem in this scope, each reporting its own progress and
     *  the track's overall progress as the mean of its stems. */
    private fun CoroutineScope.downloadMissing(
        track: TrackDetail, missing: List<String>, id: String, revs: MutableSet<Int>,
        onStem: (String, Float) -> Unit, onReady: (String, File) -> Unit, parts: MutableMap<String, File>,
    ) {
        val kind = stemKind(track)
        val into = stemDir(id).apply { mkdirs() }
        val fractions = ConcurrentHashMap<String, Float>()
        for (name in missing) launch {
            val file = File(into, name + kind)
            revs += client.downloadStem(id, name, file) { done, total ->
                val f = if (total > 0) done.toFloat() / total else 0f
                fractions[name] = f
                onStem(name, f)
                _downloads.update { it.with(id, Download.Running(fractions.values.sum() / missing.size)) }
            }
            parts[name] = file
            onStem(name, 1f)
            onReady(name, file)
        }
    }

    public fun trackMap(id: String): TrackMap? = maps[id]?.map

    // Loads the saved map of a track and, when due, asks the console for a newer one.
    public fun requestMap(id: String, fresh: Boolean = false) {
        if (fresh) mapAsked.remove(id)
        // Nothing to do only when the console is not due and the map is either held in memory
        // already or has no saved file to load; otherwise a fetch is launched.
        if (!askConsole(id) && (id in maps || !(trackFileName(id) in mapsOnDisk))) return
        if (!mapFetching.add(id))
            // Already being fetched; the eventual result emits the update.
            return

        scope.launch {
            try {
                // Asked again inside the job, so a request that only had to load the saved file
                // does not reach the console.
                fetchMap(id, askConsole(id))
            } finally {
                mapFetching.remove(id)
            }
        }
    }

    // The console is asked for a map at most once every three minutes.
    private fun askConsole(id: String): Boolean {
        // Not signed in: there is no console to ask.
        if (client.token == null) return false
        val last = mapAsked[id] ?: return true
        // Monotonic milliseconds, so a clock change cannot shorten or stretch the wait: an ask at
        // 10_000 is due again from 190_000 on.
        return System.nanoTime() / 1_000_000 - last >= MAP_RETRY_MS
    }

    private fun fetchMap(id: String, ask: Boolean) {
        val gen = generation
        val name = trackFileName(id)
        val file = File(mapsDir, "$name.json")
        // The in-memory map wins over the file; a card read from disk is kept only if no
        // generation change happened meanwhile.
        val have = maps[id] ?: readSavedMap(name, file)?.also { card ->
            synchronized(saved) {
                if (gen == generation) maps[id] = card
            }
            _mapRevision.update { it + 1 }
        }
        if (!ask) return
        // Stamped before the call, so a failing or slow request still counts and the three-minute
        // wait applies to it too.
        mapAsked[id] = System.nanoTime() / 1_000_000
        try {
            // The saved etag lets the console answer Unchanged instead of sending the same map
            // again.
            val answer = client.trackMap(id, have?.etag)
            // A change of generation while the console answered drops the answer.
            synchronized(saved) {
                // Checked under the same lock as the loading step, so results fetched for an
                // earlier generation never land in the map.
                if (gen != generation) return
                when (answer) {
                    is MapAnswer.Fresh -> {
                        maps[id] = answer.saved
                         _mapRevision.update { it + 1 }
                        // …And see if we can write it on disk properly
                        mapsDir.mkdirs()
                        // To play it safe, we use a temp file
                        val tmp = File(mapsDir, "$name.json.tmp")
                        // The file is only recorded as on disk when both the write and the rename
                        // succeed; any failure leaves no temp file behind.
                        if (runCatching {
                                tmp.writeText(json.encodeToString(SavedTrackMap.serializer(), answer.saved))
                                tmp.renameTo(file)
                            }.getOrDefault(false)) mapsOnDisk.add(name) else tmp.delete()
                    }
                    // Nothing to do, then.
                    MapAnswer.Unchanged -> {}
                    // The console no longer has a map for this track: forget the saved one.
                    MapAnswer.None -> if (have != null) {
                        maps.remove(id)
                        _mapRevision.update { it + 1 }
                        mapsOnDisk.remove(name)
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            // Other failures are silent, and the three-minute wait still holds before the next
            // ask.
            if (e is ConsoleException && e.signedOut && gen == generation) fail(e)
        }
    }

    private fun readSavedMap(name: String, file: File): SavedTrackMap? {
        // Only names known to be on disk are read, so an absent map costs no file access.
        if (name !in mapsOnDisk) return null
        return runCatching { json.decodeFromString(SavedTrackMap.serializer(), file.readText()) }.getOrNull()
            ?.takeIf { it.map.valid }
            ?: run {
                // …Corrupted, or absent? Then let's stop remembering it.
                mapsOnDisk.remove(name)
                file.delete()
                null
            }
    }

    // Saved levels first, otherwise one shared console request, waited for at most three seconds.
    public suspend fun zoomLevels(id: String): TrackLevels? =
        withContext(Dispatchers.IO) {
            // Saved levels are returned without a network request, even when nobody is signed in.
            savedZoomLevels(id)?.let { return@withContext it }
            // Not signed in: there is no console to ask.
            client.token ?: return@withContext null
            // One deduplicated fetch. Both the failures and the timeout are null.
            val ask = levelsAsk(id)
            // A track without levels would otherwise ask again on every tap.
            if (missedLevels(id)) return@withContext null
            val got = withTimeoutOrNull(LEVELS_WAIT_MS) { ask.await() }
            // A timeout leaves the request running; marking it missed keeps later taps from
            // waiting three seconds again for ten minutes.
            if (got == null && ask.isActive)
                // Still running after the timeout: back off for a while.
                levelsMissed[id] = System.nanoTime() / 1_000_000
            got
        }

    // Starts fetching the levels in the background, unless they are saved or nobody is signed in.
    private fun requestLevels(id: String) {
        if (client.token == null || savedZoomLevels(id) != null) return
        levelsAsk(id)
    }

    // A missed track is not asked again for ten minutes.
    private fun missedLevels(id: String): Boolean {
        val at = levelsMissed[id] ?: return false
        return System.nanoTime() / 1_000_000 - at < LEVELS_RETRY_MS
    }

    // One request per track at a time; it forgets itself once done.
    private fun levelsAsk(id: String): Deferred<TrackLevels?> =
        synchronized(levelsAsks) {
            // Created under the lock, so two concurrent callers for one id always share the same
            // Deferred.
            levelsAsks[id] ?: scope.async { fetchLevels(id) }.also { ask ->
                levelsAsks[id] = ask
                // A request finishing late must not drop the one that replaced it.
                ask.invokeOnCompletion { synchronized(levelsAsks) { levelsAsks.remove(id, ask) } }
            }
        }

    private fun levelsFile(id: String): File = File(levelsDir, "${trackFileName(id)}.bin")

    // Reads the saved levels of a track without the network; null if missing or unreadable.
    public fun savedZoomLevels(id: String): TrackLevels? = runCatching {
        levelsFile(id).takeIf { it.exists() }?.let { TrackLevels.unpack(it.readBytes()) }
    }.getOrNull()

    private fun fetchLevels(id: String): TrackLevels? {
        // A change of generation while the console answers drops the result.
        val gen = generation
        val levels = try {
            client.zoomLevels(id)
        } catch (e: Exception) {
            // Any failure yields null and falls into the miss below, so a failing console is asked
            // again only after ten minutes.
            if (e is ConsoleException && e.signedOut && gen == generation) fail(e)
            null
        } ?: run {
            // Remember the miss, so that the console is not asked again right away.
            levelsMissed[id] = System.nanoTime() / 1_000_000
            return null
        }
        // A success clears an earlier miss, so the track is no longer held back.
        levelsMissed.remove(id)
        // Keep a copy on disk, written through a temp file.
        synchronized(saved) {
            // Levels fetched before a generation change are neither saved nor returned.
            if (gen != generation) return null
            val file = levelsFile(id)
            val tmp = File(levelsDir, "${file.name}.tmp")
            if (!runCatching {
                    levelsDir.mkdirs()
                    tmp.writeBytes(levels.pack())
                    tmp.renameTo(file)
                }.getOrDefault(false)) tmp.delete()
        }
        return levels
    }

    // Marks a track as recently used: its file, or else its stem folder.
    public fun used(id: String) {
        val at = System.currentTimeMillis()
        // setLastModified returns false when the file cannot be touched, and only then is the stem
        // folder marked instead.
        file(id).setLastModified(at).also { set -> if (!set) stemDir(id).setLastModified(at) }
    }

    fun onDeck(deck: String, id: String?) {
        if (id == null) onDecks.remove(deck) else {
            // The deck stores the file name rather than the id, because stored and the eviction
            // check compare against file names.
            onDecks[deck] = trackFileName(id)
            used(id) // loading it counts as using it
        }
    }

    /** Last-used time for a stored track: the master's mtime, or the stems folder's when
     *  there is no master. */
    private fun lastUsed(name: String): Long {
        val master = File(dir, name)
        // A track with neither master nor stems folder reads as 0, the oldest possible time, so it
        // sorts first for eviction.
        return if (master.exists()) master.lastModified() else File(stemsDir, name).lastModified()
    }

    /** The user's storage cap in bytes, or null for unlimited (the last stop). */
    private fun limitBytes(): Long? {
        val chosen = PhoneSettings.maxStorageGb.value
        val stops = StorageStops.of(totalBytes())
        // Only the last stop means unlimited; every other choice is taken as decimal gigabytes, so
        // 64 becomes 64,000,000,000 bytes.
        return if (StorageStops.indexOf(stops, chosen) == stops.lastIndex) null else chosen * 1_000_000_000L
    }

    /** The phone's total internal storage, in bytes. */
    fun totalBytes(): Long = runCatching {
        // If the statistics cannot be read, the total is 0 rather than an exception.
        StatFs(context.filesDir.path).totalBytes
    }.getOrDefault(0L)

    private fun sizeOf(f: File): Long =
        if (f.isDirectory) f.listFiles().orEmpty().sumOf { sizeOf(it) } else f.length()

    fun measure() {
        // Measuring runs on the single-thread housekeeping dispatcher, so it never overlaps
        // eviction or another measure.
        scope.launch(housekeeping) {
            val master = sizeOf(dir) + sizeOf(levelsDir) + sizeOf(mapsDir)
            // Alongside each stem set's size, estimate what re-encoding would change: FLAC stems
            // shrunk to the compact share (savings) and Opus stems grown back to full size
            // (growth). The share comes from the track's saved detail, or 0.27 without one.
            var stemsBytes = 0L
            var savings = 0L
            var growth = 0L
            val growthOf = HashMap<String, Long>()
            val stemsOf = HashMap<String, Long>()
            stemsDir.listFiles().orEmpty().forEach { stemDir ->
                val files = stemDir.listFiles().orEmpty()
                val here = files.sumOf { it.length() }
                stemsBytes += here
                stemsOf[stemDir.name] = here
                val flac = files.filter { it.name.endsWith(".flac") }.sumOf { it.length() }
                val opus = files.filter { it.name.endsWith(".opus") }.sumOf { it.length() }
                // A folder with neither FLAC nor Opus still counts toward stem bytes but has no
                // re-encoding estimate and no growth entry.
                if (flac + opus == 0L) return@forEach
                val detail = readSaved("details/${stemDir.name}.json", TrackDetail.serializer())
                // The compact share is compact stem bytes over full stem bytes, clamped to
                // 0.05..1.0. With 270 MB compact and 1,000 MB full the share is 0.27, so 100 MB of
                // FLAC counts 73 MB of savings and 27 MB of Opus counts 73 MB of growth.
                val ratio = detail
                    ?.let { d -> d.compactStemsBytes?.let { it to d.stemsBytes } }
                    ?.let { (compact, full) ->
                        if (compact > 0 && full > 0) (compact.toDouble() / full).coerceIn(0.05, 1.0) else .27
                    } ?: .27
                // Savings are counted only when the detail is missing or records a compact size,
                // so a detail without one adds no savings, although its Opus growth still uses the
                // 0.27 share.
                if (detail == null || detail.compactStemsBytes != null) {
                    savings += (flac * (1 - ratio)).toLong().coerceAtLeast(0)
                }
                (opus / ratio - opus).toLong().coerceAtLeast(0).let {
                    growth += it
                    growthOf[stemDir.name] = it
                }
            }
            // Per-track sizes including the growth of their Opus stems.
            val perTrack = stored(stemsOf).map { it.copy(bytes = it.bytes + (growthOf[it.name] ?: 0L)) }
            _storage.value = StorageUse(master, stemsBytes, savings, growth, perTrack)
        }
    }

    // What's stored and how recently it was last used — the input to eviction decisions. The master
    // recency leads; the stems folder's mtime covers tracks without a master.
    private fun stored(stemBytes: Map<String, Long>? = null) = (dir.list().orEmpty()
        .filter { name -> !name.endsWith(".part") } + stemsDir.list().orEmpty())
        .toSet()
        .map { name ->
            StoredTrack(
                name,
                File(dir, name).length() +
                    // measure already walked the stems; reuse its sizes instead of walking again
                    (if (stemBytes != null) stemBytes[name] ?: 0L else sizeOf(File(stemsDir, name))) +
                    File(levelsDir, "$name.bin").length() +
                    File(mapsDir, "$name.json").length(),
                lastUsed(name),
            )
        }
        .filterNot { it.name in onDecks.values } // a deck's loaded track is never evicted

    /**
     * Evicts tracks until the library fits the storage cap, deleting each track's master, stems,
     * levels and map. Skips anything used in the last hour, anything loaded on a deck, and any
     * track whose files are locked.
     */
    fun keepToLimit() {
        scope.launch(housekeeping) {
            // An unlimited cap means there is nothing to evict.
            val limit = limitBytes() ?: return@launch
            val files = stored()
            // Usage is measured over the whole directories, including partial downloads that
            // stored leaves out, so eviction compares the cap with everything actually on disk.
            val used = sizeOf(dir) + sizeOf(levelsDir) + sizeOf(mapsDir) + sizeOf(stemsDir)
            // Anything touched within the last 60 × 60 × 1000 ms, one hour, is kept even when over
            // the cap.
            val keepFrom = System.currentTimeMillis() - 60 * 60 * 1000
            for (gone in evictions(files, used, limit, keepFrom)) {
                // Hold both locks for the whole delete; skip the track if either is taken.
                val gate = synchronized(fileLocks) { fileLocks.getOrPut(gone.name) { Mutex() } }
                val stemGate = synchronized(fileLocks) { fileLocks.getOrPut("stems:${gone.name}") { Mutex() } }
                // Both locks are taken with tryLock so eviction never waits on a track in use; a
                // busy track is skipped this round. The per-track lock is taken first, and
                // continue inside the inner try still runs its finally, so each held lock is
                // released exactly once.
                if (!gate.tryLock()) continue
                try {
                    if (!stemGate.tryLock()) continue
                    try {
                        // Re-check under the lock: the track may have been used or loaded on a deck since.
                        if (lastUsed(gone.name) < keepFrom && gone.name !in onDecks.values) {
                            File(dir, gone.name).delete()
                            File(stemsDir, gone.name).deleteRecursively()
                            File(levelsDir, "${gone.name}.bin").delete()
                            File(mapsDir, "${gone.name}.json").delete()
                            mapsOnDisk.remove(gone.name)
                            _downloads.update { it.without(gone.name) }
                        }
                    } finally {
                        stemGate.unlock()
                    }
                } finally {
                    gate.unlock()
                }
            }
            // Evictions change what's stored: refresh the storage use.
            measure()
        }
    }

    fun switchStems(restart: Boolean) {
        synchronized(this) {
            val last = switching
            // Without restart, a new pass starts only when none is running; restart cancels the running
            // one and waits for it before starting.
            if (restart || last?.isActive != true) {
                switching = scope.launch {
                    last?.cancelAndJoin()
                    if (restart) upgrading?.cancelAndJoin()
                    upgradeStems(_tracks.value)
                }
            }
        }
    }

    /** The stems revision recorded in [dir]'s `rev` file, or 0 when it can't be read. */
    private fun stemsRevHere(dir: File): Int =
        runCatching { File(dir, "rev").readText().trim().toInt() }.getOrDefault(0)

    private fun writeStemsRev(id: String, rev: Int) {
        runCatching { File(stemDir(id), "rev").writeText(rev.toString()) }
    }

    /**
      * Re-downloads the stems of every ready track whose revision on disk differs from the
      * library's. New stems are fetched into [stemsUpgrading] and swapped in place of the old ones;
      * tracks that are loaded on a deck are left alone.
      */
    private fun upgradeStems(tracks: List<Track>) {
        val revs = tracks.filter { it.stemsStatus == "ready" }
            .associate { trackFileName(it.id) to it.stemsRev }
        synchronized(this) {
            // At most one upgrade job runs at a time; a second call returns while one is active.
            if (upgrading?.isActive == true) return
            upgrading = scope.launch {
                // Finish or drop swaps that were interrupted halfway.
                for (old in stemsUpgrading.listFiles().orEmpty().filter { it.name.endsWith(".old") }) {
                    val home = File(stemsDir, old.name.removeSuffix(".old"))
                    // A leftover ".old" is put back only when no stems folder took its place; otherwise it
                    // is stale and deleted.
                    if (!home.exists() && old.renameTo(home)) continue
                    old.deleteRecursively()
                }
                val todo = stemsDir.listFiles().orEmpty()
                    .filter { d -> revs[d.name]?.let { it != stemsRevHere(d) } == true }
                    .sortedByDescending { stemsRevHere(it) }
                for (d in todo) {
                    val id = d.name
                    // Shares the per-file lock map, keyed "stems:<id>", so this swap can't overlap other
                    // work holding the same key.
                    val lock = synchronized(fileLocks) { fileLocks.getOrPut("stems:$id") { Mutex() } }
                    val incoming = File(stemsUpgrading, id)
                    try {
                        lock.withLock {
                            if (d.isDirectory && id !in onDecks.values) {
                                val detail = fetchDetail(id, "details/$id.json")
                                val have = stemFiles(id).values
                                if (detail.stemsStatus == "ready" && detail.stemsRev != stemsRevHere(d) && have.isNotEmpty()) {
                                    val got = have.map { f ->
                                        client.downloadStem(id, f.name.substringBeforeLast('.'), File(incoming, f.name))
                                    }.toSet()
                                    // Checked again after the downloads because a deck may have loaded the track
                                    // while they ran; if so, the fetched files stay in the upgrading folder.
                                    if (id !in onDecks.values) {
                                        // Mixed revisions across the files are recorded as -1.
                                        File(incoming, "rev").writeText((got.singleOrNull() ?: MIXED_REV).toString())
                                        val old = File(stemsUpgrading, "$id.old")
                                        old.deleteRecursively()
                                        // Moving the live folder aside first means a crash leaves it as "<id>.old",
                                        // which the recovery loop at the start restores or drops.
                                        check(d.renameTo(old)) { "The stems are in use" }
                                        // If the new folder can't take the old one's place, the old stems are moved
                                        // back so the track keeps playable files.
                                        if (!incoming.renameTo(d)) {
                                            old.renameTo(d)
                                            error("Couldn't put the new stems in place")
                                        }
                                        old.deleteRecursively()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so cancelAndJoin in switchStems can stop this job.
                        if (e is CancellationException) throw e
                        if (e is ConsoleException && e.signedOut) fail(e)
                        // A transient failure ends the whole pass and keeps any partial download; other
                        // failures discard it and move on.
                        if (transient(e)) return@launch
                        incoming.deleteRecursively()
                    }
                    measure()
                }
            }
        }
    }

    fun downloadAll(ids: List<String>) {
        scope.launch {
            // The master first, so a track without stems is done too; one failure leaves the rest.
            for (id in ids) runCatching { ensure(id); ensureStems(id, quiet = false) }
        }
    }

    /** Applies a changed storage cap or stem quality: trims to the cap, re-measures and
     *  restarts the stem pass. */
    private fun maintain() {
        keepToLimit()
        measure()
        switchStems(restart = true)
    }

    private fun fail(e: Exception) {
        if (e is ConsoleException && e.signedOut) {
            retry?.cancel()
            store.clear()
            client.token = null
            _signIn.value = SignInState.SignedOut
            _message.value = "Your library sign-in ended. Sign in again."
        } else if (!transient(e) || _tracks.value.isEmpty() && _sets.value.isEmpty()) {
            _message.value = failure(e, "Couldn't reach your library")
        }
    }
}


// The first and the longest retry delays.
private const val RETRY_FIRST_MS = 5_000L
/**
 * Delays run from five seconds up to this cap of five minutes.
 */
private const val RETRY_MAX_MS = 300_000L

/**
 * The message to show for a failure: the caller's [fallback] for a network failure or one with
 * no message of its own, the exception's message otherwise.
 */
fun failure(e: Exception, fallback: String): String =
    if (e.network()) fallback else e.message ?: fallback

/**
 * A console failure counts as network only when it is transient; other exceptions count by their
 * type alone.
 */
private fun Exception.network(): Boolean =
    if (this is ConsoleException) transient(this) else this is UnknownHostException ||
        this is SocketException || this is SocketTimeoutException || this is SSLException

/**
 * Whether a failure is worth retrying: a console timeout, rate limit or server error, or any
 * other I/O failure.
 */
fun transient(e: Exception): Boolean {
    // Any non-console I/O failure is retried, whatever its kind.
    if (e !is ConsoleException) return e is IOException
    // 408 timeout, 429 rate limit and every 5xx status are worth retrying; other console statuses
    // are not.
    return e.status == 408 || e.status == 429 || e.status >= 500
}

// Stem file extensions.
private const val FLAC = ".flac"
private const val OPUS = ".opus"

/**
 * Name under which the stems revision is kept.
 */
private const val STEMS_REV = "rev"

/**
 * Revision value marking stems that do not share one revision.
 */
private const val MIXED_REV = -1

private const val UNSETTLED_WAIT_MS = 5_000L

// Console statuses that mark a cue as one to drop.
internal val DROP_CUES = setOf(400, 404, 422)

private const val CUE_SAVE_DELAY_MS = 3_000L

private const val LEVELS_WAIT_MS = 3_000L

private const val LEVELS_RETRY_MS = 600_000L

private const val MAP_RETRY_MS = 180_000L

/**
 * A claim lasts ten minutes and is tried every two seconds.
 */
private const val CLAIM_FOR_MS = 600_000L
private const val CLAIM_EVERY_MS = 2_000L

/**
 * Upper bound on the maps kept at once.
 */
private const val MAX_MAPS_HELD = 64

/** Whether a stem of this name is among [files], in either codec. */
internal fun hasStem(files: Set<String>, name: String): Boolean =
    files.contains(name + FLAC) || files.contains(name + OPUS)

/**
 * The cues with the changes applied: a changed pad loses its old cue, and a change with a
 * position puts one back — the existing cue at that spot if there is one, a fresh one otherwise.
 * Sorted by pad.
 */
fun withChanges(cues: List<HotCue>, changes: List<CueChange>): List<HotCue> =
    (cues.filter { c -> changes.none { it.pad == c.pad } } +
        changes.mapNotNull { ch ->
            ch.ms?.let { ms ->
                cues.firstOrNull { it.pad == ch.pad && it.ms == ms } ?: HotCue(ch.pad, "Cue ${ch.pad}", ms)
            }
        }).sortedBy { it.pad }

/** The id reduced to letters, digits, '-' and '_', safe to use as a file name. */
fun trackFileName(id: String): String =
    id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
