package com.brariria.app.library

import com.brariria.app.session.PhoneSettings
import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.CueChange
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer

class Library(
    internal val scope: CoroutineScope,
    val client: ConsoleClient,
    private val saved: File,
) {
    // Every fetch records the value it started with, and keeps its answer
    // only while the value is still the same. This check runs under the
    // lock on `saved`.
    @Volatile internal var generation = 0

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks

    private val _sets = MutableStateFlow<List<SetSummary>>(emptyList())
    val sets: StateFlow<List<SetSummary>> = _sets

    private val _message = MutableStateFlow<String?>(null)

    private val _loading = MutableStateFlow(false)

    // Counts the refreshes that finished.
    private val _refreshes = MutableStateFlow(0)

    // A played set is copied whole so it plays with no connection. This map
    // holds it for this run of the app.
    private val setCopies = ConcurrentHashMap<String, List<Track>>()
    private val setFetching = ConcurrentHashMap.newKeySet<String>()

    // How many set copies changed while the app was open.
    private val _setChanges = MutableStateFlow(0)

    // Track details held for this run of the app.
    internal val details = ConcurrentHashMap<String, TrackDetail>()

    // Saved cues are kept one at a time, in the order the saves happened in.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val cueWriter = Dispatchers.IO.limitedParallelism(1)

    private val cueSends = AtomicInteger()

    // Only one refresh runs at a time. A refresh sent while one is running is
    // kept and runs as soon as that one finishes.
    private val refreshing = AtomicBoolean()
    @Volatile private var refreshAgain = false

    // When the library could not be reached, the first retry waits five
    // seconds, each one after waiting twice as long, up to five minutes.
    @Volatile private var retry: Job? = null
    @Volatile private var retryDelayMs = 5_000L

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
                retryDelayMs = 5_000L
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
        retryDelayMs = (wait * 2).coerceAtMost(5 * 60_000L)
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
                val changed = setCopies.put(id, got)
                // A copy seen to change is counted.
                if (changed != null && changed != got) _setChanges.update { it + 1 }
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
        fetchDetail(id, "track-${trackFileName(id)}.json")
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
            val rig = fetched.takeIf { cueSends.get() == sends }
                ?: details[id]?.let {
                    fetched.copy(cues = it.cues)
                } ?: fetched
            // Cues not yet sent are applied on top of the answer.
            val unsent = readSaved(cuesName(id), UnsentCues.serializer())
            val mine = unsent?.let { rig.copy(cues = withChanges(rig.cues, it.changes)) } ?: rig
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
}
