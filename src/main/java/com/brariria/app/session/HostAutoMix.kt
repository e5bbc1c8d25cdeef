package com.brariria.app.session

import com.brariria.app.audio.NativeEngine
import com.brariria.app.audio.Player
import com.brariria.app.library.Library
import com.brariria.console.ConsoleException
import com.brariria.console.Track
import com.brariria.console.TrackMap
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.HostEngine
import com.brariria.link.Role

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The on-device AutoMix. Drives the native solver against the engine's
 * controls on a step loop, writing its actions back as control inputs, and
 * records the transitions the decks play into [mixes].
 */
class HostAutoMix(
    private val scope: CoroutineScope,
    private val library: Library,
    private val player: Player,
    private val engine: HostEngine,
    /** The mix recordings this device keeps. */
    val mixes: MixStore = MixStore(null),
) {
    private val nativeHandle: Long = NativeEngine.automixCreate()

    /** Every recording's summary, as the mix store emits them. */
    val mixSummaries: StateFlow<List<MixSummary>> = mixes.mixes
        .map { all -> all.map { it.summary() } }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Serialises the server I/O ([shareMix]/[syncMixes]). */
    private val syncing = Mutex()

    private val _status = MutableStateFlow<AutoStatus?>(null)
    val status: StateFlow<AutoStatus?> = _status.asStateFlow()
    val mixing: Boolean get() = _status.value?.mixing ?: false

    /** Guards the step loop's host state. */
    private val lock = Any()

    /** Orders the input-writing ([apply]) sites, so batches written by
     *  [start], [stop] and the loop do not interleave. */
    private val applying = Any()

    private var job: Job? = null
    private var setId: String? = null
    private var order: List<Track> = emptyList()
    private val used = HashSet<String>()
    private var loading: Pair<Role, String>? = null
    private var failures = 0
    private var closed = false

    /** The track maps pushed to the solver, one per deck. */
    private val maps = DeckMaps(
        { deck, serial, m ->
            NativeEngine.automixSetMap(
                nativeHandle, deck, serial,
                m.bpm, m.firstBeatMs, m.meter, m.bars,
                TrackMap.levels(m.drums), TrackMap.levels(m.bass),
                TrackMap.levels(m.other), TrackMap.levels(m.vocals),
                TrackMap.levels(m.energy), TrackMap.bytes(m.section, MAX_SECTION),
                TrackMap.bytes(m.phrase, 1), m.bleedBytes(),
            )
        },
        { deck -> NativeEngine.automixClearMap(nativeHandle, deck) },
    )
    private val how = ByteArray(NativeEngine.AUTOMIX_HOW)
    /** `automix_options` scratch: 4 slots × (technique·score·start·primary),
     *  their names (32 B each), and their lane sets (128 B each). */
    private val optionValues = DoubleArray(NativeEngine.AUTOMIX_OPTIONS * NativeEngine.AUTOMIX_OPTION)
    private val optionHow = ByteArray(NativeEngine.AUTOMIX_OPTIONS * NativeEngine.AUTOMIX_OPTION_HOW)
    private val optionLanes = ByteArray(NativeEngine.AUTOMIX_OPTIONS * NativeEngine.AUTOMIX_LANES)
    /** The last poll's names and lanes, rebuilt only when the serial or the
     *  option count changes. */
    private var optionsSerial = -1L
    private var optionNames: List<Pair<String, String>> = emptyList()

    /** The recorded mix that was picked, until it engages or its load fails. */
    private var wanted: String? = null

    /** The deck and track a picked mix still needs loaded. */
    private var pendingTo: Pair<Role, Track>? = null

    /** The last key pushed by [offerRecording]; the push only happens when
     *  this changes. */
    private var offered: List<Any?> = emptyList()

    /** The recording whose tape is currently offered to the solver. */
    private var offeredId: String? = null

    /** The deck last seen playing alone, when both or neither play. */
    private var lastOut = -1

    /** The native tape built for [tapeOf]. */
    private var offeredTape = 0L

    private var tapeOf: String? = null

    /** Serial of the tape currently playing; 0 while none plays. */
    private var tapeSerial = 0

    private var tapeDecks: List<Role> = emptyList()

    private var tapeFrames = 0L

    private val tapeFrame = LongArray(1)

    /** What each engine track was, by engine track id, for the recordings. */
    private class Seen(val id: String, val title: String)
    private val seen = LinkedHashMap<Long, Seen>()

    /** The loop was parked by [hold]. */
    private var held = false

    /** The set it was running, so [resume] can start it again. */
    private var heldSet: String? = null

    init {
        scope.launch {
            library.refreshes.collect { syncMixes() }
        }
        scope.launch {
            var steps = 0
            while (currentCoroutineContext().isActive && record()) {
                steps++
                if (steps % PRUNE_STEPS == 0) mixes.prune()
                delay(STEP_MS)
            }
        }
    }

    /** Notes what each deck carries by engine track id, then turns every tape
     *  the player finished recording into a [RecordedMix]. False once closed. */
    private fun record(): Boolean {
        // Each engine id is removed before it is re-put so the LinkedHashMap moves it to the
        // newest end; the trim below then drops the oldest first.
        synchronized(lock) {
            if (closed) return false
            player.tapeTracks().forEachIndexed { k, on ->
                if (on == null) return@forEachIndexed
                val (engineId, id) = on
                val title = player.decks.value[Role.DECKS[k]]?.track?.title ?: ""
                seen.remove(engineId)
                seen[engineId] = Seen(id, title)
            }
            // At most 16 engine ids are remembered; with more, the first-inserted (least recently
            // seen) goes, so a tape whose tracks were loaded long ago may come back with null
            // entries.
            while (seen.size > 16) seen.remove(seen.keys.first())
        }
        // The recordings are packaged outside the first lock so the player call does not run under
        // it; each packaging then takes the lock only briefly.
        val tapes = player.recordTapes(mixing)
        val done = ArrayList<RecordedMix>()
        for (t in tapes) {
            try {
                val mix = synchronized(lock) { recorded(t) }
                if (mix != null) done.add(mix)
            } finally {
                // Every finished tape handle is destroyed, whether packaging returned a mix,
                // returned null or threw.
                NativeEngine.tapeDestroy(t)
            }
        }
        // Mixes are added only after all tapes are freed, so a failing add cannot leak native
        // handles.
        done.forEach(mixes::add)
        return true
    }

    /** Packages a finished tape, or null when its ends are unknown or it is
     *  too long to keep. */
    private fun recorded(t: Long): RecordedMix? {
        val info = DoubleArray(NativeEngine.TAPE_INFO)
        NativeEngine.tapeInfo(t, info)
        // Each of the four slots' engine track id sits at info index 8 + 7·slot, so slot 0 is at 8
        // and slot 3 at 29; an id not in [seen] gives null.
        val tracks = List(4) { seen[info[8 + it * NativeEngine.TAPE_DECK].toLong()] }
        val loadNumbers = NativeEngine.tapeLoads(t)
        // Loads come as 8 numbers each, with the engine track id third; 0 there means no track and
        // maps to null. 24 numbers make 3 loads.
        val loaded = List(loadNumbers.size / NativeEngine.TAPE_LOAD) { i ->
            loadNumbers[i * NativeEngine.TAPE_LOAD + 2].toLong().takeIf { it != 0L }?.let { seen[it] }
        }
        val loads = TapeLoad.of(loadNumbers, loaded.map { it?.id ?: "" })
        val (out, inn) = tapeEnds(
            tracks, loads, loaded,
            info[2].toInt(), info[3].toInt(), info[4].toLong(), info[5].toLong(),
        ) ?: return null
        val ops = NativeEngine.tapeOps(t)
        // A tape with more than MAX_TAPE_NUMBERS op numbers is not kept at all.
        if (ops.size > MAX_TAPE_NUMBERS) return null
        val tape = TapeData.of(info, NativeEngine.tapeStart(t), ops).copy(loads = loads)
        val levels = FloatArray(32)
        NativeEngine.tapeLevels(t, levels)
        return RecordedMix(
            MixStore.newId(),
            out.id,
            inn.id,
            out.title,
            inn.title,
            System.currentTimeMillis(),
            v = TAPE_VERSION,
            beats = tapeBeats(tape),
            tracks = tracks.map { it?.id ?: "" },
            preview = previewHex(levels),
            tape = tape,
        )
    }

    /** Offers the solver the recorded mix for the pair now on the decks (the
     *  picked one first), rebuilding its native tape only when it changes. */
    private fun offerRecording(ids: List<String?>, input: DoubleArray) {
        // Deck k's playing flag is input[k·31 + 5], the value written from control 64 in
        // [fillInput].
        val playing = (0..1).filter { input[it * NativeEngine.AUTOMIX_DECK + 5] != 0.0 }
        // When both or neither deck plays, the last deck seen playing alone stays the outgoing
        // one; before any such deck is seen nothing is offered.
        val out = if (playing.size == 1) playing[0] else lastOut
        if (out < 0) return
        lastOut = out
        val inn = 1 - out
        val from = ids[out]
        val to = ids[inn]
        val m = if (from != null && to != null) {
            wanted?.let { mixes.get(it) }
                ?.takeIf { it.from == from && it.to == to && it.livePlayable }
                ?: mixes.forPair(from, to)
        } else {
            null
        }
        // The picked recording wins only if it still matches the pair on the decks and is
        // live-playable; otherwise the stored mix for the pair is used.
        val pick = m != null && m.id == wanted
        val outSerial = input[out * NativeEngine.AUTOMIX_DECK].toInt()
        val inSerial = input[inn * NativeEngine.AUTOMIX_DECK].toInt()
        // The key covers the mix, its saved flag, both deck serials, the direction and the pick,
        // so a change to any of them re-offers, and an unchanged tick does nothing native.
        val key = listOf(m?.id, m?.saved, outSerial, inSerial, out, pick)
        if (key == offered) return
        offered = key
        if (offeredId != m?.id || m == null) {
            // A tape that is playing (tapeSerial ≠ 0) is never destroyed or replaced here; only
            // [stopTape] frees it once playback ends.
            if (offeredTape != 0L && tapeSerial == 0) NativeEngine.tapeDestroy(offeredTape)
            if (tapeSerial == 0) {
                offeredTape = 0L
                tapeOf = null
            }
            offeredId = m?.id
            val t = m?.tape
            if (m != null && t != null && tapeSerial == 0) {
                offeredTape = NativeEngine.tapeCreate(t.info(), t.start.toDoubleArray(), t.ops.toDoubleArray(), t.loadNumbers())
                tapeOf = m.id
            }
        }
        val t = m?.tape
        // The solver gets a tape only when the native handle really belongs to this mix; otherwise
        // it is cleared with zero serials.
        if (m != null && t != null && tapeFor(offeredTape, tapeOf, m.id) != 0L) {
            NativeEngine.automixSetTape(
                nativeHandle, outSerial, inSerial,
                doubleArrayOf(t.startMs[t.from], t.startMs[t.to], m.beats),
                pick,
            )
            return
        }
        NativeEngine.automixSetTape(nativeHandle, 0, 0, null, false)
    }

    /** Plays the recorded mix [id] next: loads its incoming track onto the
     *  deck opposite the one playing its outgoing track, starting AutoMix on
     *  [setId] when it is not running. */
    fun playNext(id: String, setId: String?) {
        val m = mixes.get(id) ?: return
        scope.launch {
            // The incoming track is looked up in the whole library first, then in the set; a
            // failed set fetch counts as not found, but cancellation still propagates.
            val track = library.tracks.value.firstOrNull { it.id == m.to }
                ?: run {
                    try {
                        setId?.let { library.setTracks(it) }?.firstOrNull { it.id == m.to }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
                ?: return@launch
            val values = engine.controls()
            // The outgoing track must be on a deck whose play control (64) is non-zero; if it is
            // loaded but stopped, nothing happens.
            val live = DECKS.firstOrNull {
                player.trackIdOn(it) == m.from && (values[Control.id(it, 64)] ?: 0f) != 0f
            } ?: return@launch
            val next = if (live == Role.DECK_A) Role.DECK_B else Role.DECK_A
            synchronized(lock) {
                if (closed) return@launch
                // A deck already carrying the incoming track needs no pending load; a deck that
                // cannot load now drops the whole request.
                if (player.trackIdOn(next) != m.to) {
                    if (!player.canLoad(next)) return@launch
                    pendingTo = next to track
                }
                wanted = id
            }
            // [start] takes [applying] and the lock itself, so it is called between the two locked
            // sections rather than inside one.
            if (job == null) start(setId)
            synchronized(lock) {
                val p = pendingTo
                if (!closed && p != null) {
                    // The load is skipped when the player already has this track loading or loaded
                    // on that deck.
                    if (player.loads.value[p.first]?.trackId != p.second.id) load(p.first, p.second)
                }
            }
        }
    }

    fun saveMix(id: String) {
        mixes.save(id)
        syncMixes()
    }

    fun deleteMix(id: String) {
        synchronized(lock) {
            if (wanted == id) wanted = null
        }
        mixes.delete(id)
        syncMixes()
    }

    /** Saves the mix and gets it a share link, uploading it first when the
     *  server does not have it. */
    fun shareMix(id: String) {
        mixes.save(id)
        scope.launch(Dispatchers.IO) {
            syncing.withLock {
                try {
                    val m = mixes.get(id)
                    if (m != null && m.shareUrl == null) {
                        if (!m.uploaded) {
                            library.client.saveMix(m.id, MixStore.uploadJson(m))
                            mixes.uploaded(m.id)
                        }
                        val url = try {
                            library.client.shareMix(m.id)
                        } catch (e: ConsoleException) {
                            // A 404 from sharing means the server lost the upload, so the mix is
                            // uploaded again and the share retried once; other errors abandon the
                            // share.
                            if (e.status != 404) throw e
                            library.client.saveMix(m.id, MixStore.uploadJson(m))
                            library.client.shareMix(m.id)
                        }
                        mixes.shared(m.id, url)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        }
    }

    /** Pushes local deletes and saved mixes to the server, then adopts the
     *  server's list, fetching whole mixes where the store needs them. */
    fun syncMixes() {
        scope.launch(Dispatchers.IO) {
            syncing.withLock {
                try {
                    // Deletes go first so a mix deleted here is not re-adopted from the server's
                    // list; a 404 means it is already gone and still counts as forgotten.
                    for (id in mixes.deletedHere()) {
                        try {
                            library.client.deleteMix(id)
                        } catch (e: ConsoleException) {
                            if (e.status != 404) throw e
                        }
                        mixes.forgotten(id)
                    }
                    for (m in mixes.mixes.value.filter { it.saved && !it.uploaded }) {
                        library.client.saveMix(m.id, MixStore.uploadJson(m))
                        mixes.uploaded(m.id)
                    }
                    val listed = mixJson.decodeFromString(ListSerializer(RecordedMix.serializer()), library.client.mixes())
                    // A mix the server lists but can no longer return (404) is dropped from the
                    // adopted list.
                    val full = listed.mapNotNull { m ->
                        if (!mixes.needsWhole(m.id)) {
                            m
                        } else {
                            try {
                                mixJson.decodeFromString(RecordedMix.serializer(), library.client.mix(m.id))
                            } catch (e: ConsoleException) {
                                if (e.status != 404) throw e
                                null
                            }
                        }
                    }
                    mixes.adopt(full)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun forgetWanted() {
        wanted = null
        pendingTo = null
    }

    fun start(id: String?, played: Collection<String> = emptyList()) {
        synchronized(applying) {
            val off = DoubleArray(MAX_ACTIONS * NativeEngine.AUTOMIX_ACTION)
            var offN = 0
            synchronized(lock) {
                // Starting the set that is already running does nothing; a different set replaces
                // the running one.
                if (closed || (job != null && setId == id)) return
                held = false
                if (job != null) {
                    stopTape()
                    // The old run's closing actions are collected under the lock but written only
                    // after it is released, still inside [applying].
                    offN = NativeEngine.automixOff(nativeHandle, off).coerceAtMost(MAX_ACTIONS)
                }
                job?.cancel()
                setId = id
                job = scope.launch {
                    val me = currentCoroutineContext()[Job]
                    try {
                        run(id, me, played)
                    } finally {
                        synchronized(applying) {
                            var handed: DoubleArray? = null
                            var n = 0
                            synchronized(lock) {
                                // Only the job that is still current clears the shared state; a
                                // run replaced by a newer [start] or parked by [hold] leaves it
                                // alone.
                                if (job == me) {
                                    job = null
                                    setId = null
                                    forgetWanted()
                                    stopTape()
                                    _status.value = null
                                    // Cancelled by a Stop or a swap: write the
                                    // solver's closing actions; otherwise only
                                    // disable it.
                                    if (!closed) {
                                        // A cancelled run writes the solver's closing actions; a
                                        // run that ended by itself (set fetch failed, crossfader
                                        // moved, solver ended) only disables the solver.
                                        if (me?.isCancelled == true) {
                                            val actions = DoubleArray(MAX_ACTIONS * NativeEngine.AUTOMIX_ACTION)
                                            handed = actions
                                            n = NativeEngine.automixOff(nativeHandle, actions).coerceAtMost(MAX_ACTIONS)
                                        } else {
                                            NativeEngine.automixEnable(nativeHandle, false)
                                        }
                                    }
                                }
                            }
                            // The closing actions are applied outside the lock but inside
                            // [applying], so they cannot interleave with another batch.
                            handed?.let { apply(it, n) }
                        }
                    }
                }
            }
            apply(off, offN)
        }
    }

    private suspend fun run(id: String?, me: Job?, played: Collection<String>) {
        val tracks = try {
            if (id == null) library.tracks.value else library.setTracks(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        val input = DoubleArray(NativeEngine.AUTOMIX_INPUT)
        val out = DoubleArray(MAX_ACTIONS * NativeEngine.AUTOMIX_ACTION)
        val st = DoubleArray(6)
        synchronized(lock) {
            if (closed || job != me) return
            order = tracks
            used.clear()
            loading = null
            failures = 0
            val onDecks = DECKS.mapNotNull { player.autoMixDeck(it, input, 0) }
            used.addAll(onDecks)
            used.addAll(played)
            // Everything up to the furthest track already on a deck counts as played.
            val from = onDecks.maxOfOrNull { on -> tracks.indexOfFirst { it.id == on } } ?: -1
            for (i in 0..from) {
                used.add(tracks[i].id)
            }
            // Reset the solver for the new run.
            NativeEngine.automixEnable(nativeHandle, false)
            // Disabling and then re-enabling clears whatever the solver kept from an earlier run.
            NativeEngine.automixEnable(nativeHandle, true)
        }
        val values = engine.controls()
        for (deck in DECKS) {
            val assign = Control.id(Role.MIXER, Control.xfAssign(deck))
            if (values[assign] != Control.startSide(deck)) {
                // Each deck's crossfader assignment is forced to its start side, since [step] ends
                // the run as soon as either differs.
                engine.input(assign, Control.startSide(deck), true)
            }
        }
        while (currentCoroutineContext().isActive && step(me, input, out, st)) {
            delay(STEP_MS)
        }
    }

    /** Stops the run and writes the solver's closing actions. */
    fun stop() {
        synchronized(applying) {
            val out = DoubleArray(MAX_ACTIONS * NativeEngine.AUTOMIX_ACTION)
            val n = synchronized(lock) {
                stopTape()
                held = false
                job?.cancel()
                job = null
                setId = null
                forgetWanted()
                _status.value = null
                if (closed) 0 else NativeEngine.automixOff(nativeHandle, out).coerceAtMost(MAX_ACTIONS)
            }
            apply(out, n)
        }
    }

    /** Writes the solver's control actions (5 numbers each) to the engine. */
    private fun apply(out: DoubleArray, n: Int) {
        if (endsTape(out, n)) {
            synchronized(lock) { stopTape() }
        }
        for (i in 0 until n) {
            val a = i * NativeEngine.AUTOMIX_ACTION
            if (out[a].toInt() != NativeEngine.AUTOMIX_SET) continue
            val control = out[a + 2].toInt()
            // A control whose code is 1 is written with time 0; all others pass no time.
            val at = if (Control.code(control) == 1) 0L else null
            // A mixer echo switched on turns its echo kind back to 7 first.
            if (Control.section(control) == Role.MIXER &&
                Control.echoOffset(Control.code(control)) == 0 && out[a + 3] >= 0.5
            ) {
                // The echo kind control sits 3 ids after the echo switch; an absent kind counts as
                // 7.
                val kind = control + 3
                if ((engine.controls()[kind] ?: 7f).toInt() != 7) {
                    engine.input(kind, 7f, true)
                }
            }
            engine.input(control, out[a + 3].toFloat(), out[a + 4] != 0.0, at)
        }
    }

    /** (running or held, its set id, the tracks used) for carrying the run over. */
    fun carry(): Triple<Boolean, String?, List<String>> = synchronized(lock) {
        // A held run reports the set it parked, a running one its live set, so carrying over works
        // in both states.
        Triple(job != null || held, if (held) heldSet else setId, used.toList())
    }

    /** Parks the run so [resume] can start the same set again. */
    fun hold() {
        synchronized(applying) {
            synchronized(lock) {
                if (closed || job == null) return
                held = true
                heldSet = setId
                val hand = job
                job = null
                setId = null
                forgetWanted()
                stopTape()
                _status.value = null
                // The job is cleared before being cancelled, so its finally block sees it is no
                // longer current and writes no closing actions.
                hand?.cancel()
                NativeEngine.automixEnable(nativeHandle, false)
            }
        }
    }

    fun resume() {
        val (was, id) = synchronized(lock) {
            val r = held to heldSet
            held = false
            heldSet = null
            r
        }
        if (was) start(id)
    }

    /** Asks the solver for a technique; 100 picks the offered recording. */
    fun pick(technique: Int) {
        synchronized(lock) {
            if (closed || job == null) return
            // Techniques from -1 to MAX_TECHNIQUE and 100 are accepted; anything else is ignored.
            if (technique !in -1..MAX_TECHNIQUE && technique != NativeEngine.AUTOMIX_RECORDED) return
            // A non-recording pick drops the picked mix and any load it still needed.
            wanted = if (technique == NativeEngine.AUTOMIX_RECORDED) offeredId else null
            if (wanted == null) pendingTo = null
            NativeEngine.automixPick(nativeHandle, technique)
        }
    }

    /** The solver's current options, or null when it has none. */
    private fun options(serial: Long): List<AutoOption>? {
        val n = NativeEngine.automixOptions(nativeHandle, optionValues, optionHow, optionLanes).coerceIn(0, NativeEngine.AUTOMIX_OPTIONS)
        // The names and lane hex strings are rebuilt only when the serial or count changes,
        // sparing the string work on every 20 ms tick.
        if (serial != optionsSerial || optionNames.size != n) {
            optionsSerial = serial
            optionNames = List(n) {
                (
                    howText(optionHow.copyOfRange(it * NativeEngine.AUTOMIX_OPTION_HOW, (it + 1) * NativeEngine.AUTOMIX_OPTION_HOW))
                        ?: ""
                    ) to lanesHex(optionLanes, it * NativeEngine.AUTOMIX_LANES)
            }
        }
        if (n == 0) return null
        return List(n) {
            AutoOption(
                startsInBars(optionValues[it * NativeEngine.AUTOMIX_OPTION + 2]),
                optionValues[it * NativeEngine.AUTOMIX_OPTION + 1].toFloat(),
                optionNames[it].first,
                optionNames[it].second,
                optionValues[it * NativeEngine.AUTOMIX_OPTION + 3] != 0.0,
                optionValues[it * NativeEngine.AUTOMIX_OPTION].toInt(),
            )
        }
    }

    fun mixNow() {
        synchronized(lock) {
            if (closed || job == null) return
            NativeEngine.automixMixNow(nativeHandle)
        }
    }

    /** Loads the next track onto the incoming deck (or the one not playing),
     *  unless the solver is in state 0 or 4. */
    fun skip() {
        synchronized(lock) {
            if (closed || job == null) return
            val solver = DoubleArray(5)
            NativeEngine.automixStatus(nativeHandle, solver, null)
            // The incoming deck from solver slot 2 is used if valid; otherwise the deck opposite
            // slot 1's deck.
            val target = deck(solver[2].toInt()) ?: deck(1 - solver[1].toInt()) ?: return
            val dying = solver[0].toInt() == NativeEngine.AUTOMIX_MIXING || solver[0].toInt() == NativeEngine.AUTOMIX_OFF
            if (!dying && player.canLoad(target)) nextTrack()?.let { load(target, it) }
        }
    }

    fun close() {
        synchronized(applying) {
            synchronized(lock) {
                job?.cancel()
                job = null
                closed = true
                stopTape()
                _status.value = null
                // The native handles are freed under both locks, and [closed] is set in the same
                // section, so no locked path uses them afterwards.
                NativeEngine.automixDestroy(nativeHandle)
                if (offeredTape != 0L) NativeEngine.tapeDestroy(offeredTape)
                offeredTape = 0L
                tapeOf = null
            }
        }
    }

    private fun deck(i: Int): Role? = when (i) {
        0 -> Role.DECK_A
        1 -> Role.DECK_B
        else -> null
    }

    /** The next track in set order not used yet; none after [MAX_FAILURES]
     *  failed loads in a row. */
    private fun nextTrack(): Track? {
        // After MAX_FAILURES (3) failed loads in a row nothing more is offered until a load
        // arrives and resets the count.
        if (failures >= MAX_FAILURES) return null
        return order.firstOrNull { it.id !in used }
    }

    private fun load(deck: Role, t: Track) {
        // The track is marked used before the load completes, so a failed load is not retried and
        // the next track follows it.
        used.add(t.id)
        loading = deck to t.id
        player.load(deck, t)
    }

    /** One tick. Returns false to end the run. */
    private fun step(
        me: Job?,
        input: DoubleArray,
        out: DoubleArray,
        st: DoubleArray,
    ): Boolean {
        val values = engine.controls()
        // A crossfader assignment moved off its start side: the run ends.
        if (DECKS.any { d -> values[Control.id(Role.MIXER, Control.xfAssign(d))] != Control.startSide(d) }) {
            return false
        }
        val stepped = synchronized(applying) { stepAndApply(me, values, input, out, st) }
        if (!stepped) return false
        synchronized(lock) {
            // A run replaced or stopped during the step sets no status.
            if (job == null || job != me) return false
            val state = st[0].toInt()
            val next = deck(st[2].toInt())?.let { player.decks.value[it]?.track?.title?.ifEmpty { null } }
            _status.value = AutoStatus(
                setId,
                state == NativeEngine.AUTOMIX_MIXING,
                next,
                if (state == NativeEngine.AUTOMIX_READY) startsInBars(st[3]) else null,
                when (state) {
                    NativeEngine.AUTOMIX_READY, NativeEngine.AUTOMIX_MIXING -> howText(how)
                    else -> null
                },
                options(st[5].toLong()),
            )
            return true
        }
    }

    /** Fills the solver's input from the decks and controls (31 numbers per
     *  deck, then the crossfader and beat FX); returns each deck's track id. */
    private fun fillInput(values: Map<Int, Float>, input: DoubleArray): List<String?> {
        fun fxValue(code: Int, absent: Float = 0f): Double =
            (values[Control.id(Role.BEAT_FX, code)] ?: absent).toDouble()

        val ids = DECKS.mapIndexed { k, deck ->
            fun v(id: Int): Double = (values[id] ?: 0f).toDouble()

            val at = k * NativeEngine.AUTOMIX_DECK
            val id = player.autoMixDeck(deck, input, at)
            // The deck's five mixer channel controls start at 16 for deck A and 32 for deck B.
            val ch = if (deck == Role.DECK_A) 16 else 32
            input[at + 5] = v(Control.id(deck, 64))
            input[at + 6] = v(Control.id(deck, 65))
            input[at + 7] = v(Control.id(deck, 67))
            input[at + 8] = v(Control.id(deck, 5))
            for (c in 0 until 5) {
                input[at + 9 + c] = v(Control.id(Role.MIXER, ch + c))
            }
            input[at + NativeEngine.AUTOMIX_KEY_SHIFT] = v(Control.id(deck, 9))
            input[at + NativeEngine.AUTOMIX_TEMPO_SPAN] = Control.tempoSpan(deck, values).toDouble()
            for (slot in 0 until 8) {
                // Stem levels default to 1 when absent, unlike the other inputs, which default to
                // 0.
                input[at + NativeEngine.AUTOMIX_STEM_LEVEL + slot] = (values[Control.id(Role.MIXER, Control.stemLevel(deck, slot))] ?: 1f).toDouble()
            }
            val echoKind = values[Control.echo(deck, 3)]?.toInt() ?: 7
            // The echo on/off is reported only when its kind is 7; any other kind reads as off.
            input[at + NativeEngine.AUTOMIX_ECHO] = if (echoKind == 7) v(Control.echo(deck, 0)) else 0.0
            input[at + 27] = (values[Control.echo(deck, 1)] ?: 4f).toDouble()
            input[at + 28] = (values[Control.echo(deck, 2)] ?: 0.5f).toDouble()
            id
        }
        input[62] = (values[Control.id(Role.MIXER, 1)] ?: -1f).toDouble() // crossfader
        val fx = 64
        input[fx] = fxValue(16)
        input[fx + 1] = fxValue(18)
        input[fx + 2] = fxValue(17, 2f)
        // One bit per deck whose beat FX assign is on.
        input[fx + 3] = Role.DECKS.sumOf { d -> if (fxValue(20 + d.deckIndex) != 0.0) 1 shl d.deckIndex else 0 }.toDouble()
        for (i in BeatFx.NAMES.indices) input[fx + 4 + i] = fxValue(32 + i)
        return ids
    }

    private fun stepAndApply(
        me: Job?,
        values: Map<Int, Float>,
        input: DoubleArray,
        out: DoubleArray,
        st: DoubleArray,
    ): Boolean {
        var n = 0
        var endTape = false
        var showing: List<Role> = emptyList()
        synchronized(lock) {
            if (closed || job == null || job != me) return false
            val ids = fillInput(values, input)
            DECKS.forEachIndexed { k, _ ->
                val id = ids[k]
                val map = id?.let { library.trackMap(it) }
                // Deck serials come from input[k·31], the slot [player.autoMixDeck] fills.
                maps.update(k, input[k * NativeEngine.AUTOMIX_DECK].toInt(), map)
                if (id != null && map == null) library.requestMap(id)
            }
            for (id in ids) {
                if (id != null) used.add(id)
            }
            // A load that arrived resets the failure count; one that failed
            // counts and is replaced by the next track.
            loading?.let { (deck, id) ->
                val l = player.loads.value[deck]
                if (ids[DECKS.indexOf(deck)] == id) {
                    loading = null
                    failures = 0
                } else if (l?.trackId == id && l.failed) {
                    loading = null
                    failures += 1
                    nextTrack()?.let { load(deck, it) }
                }
            }
            pendingTo?.let { (deck, want) ->
                val l = player.loads.value[deck]
                if (ids[DECKS.indexOf(deck)] == want.id) {
                    pendingTo = null
                } else if (l?.trackId == want.id && l.failed) {
                    forgetWanted()
                }
            }
            // Whether anything is left to load.
            input[63] = if (nextTrack() == null && pendingTo == null) 0.0 else 1.0
            offerRecording(ids, input)
            val tape = if (tapeSerial != 0) player.tapeStatus(tapeSerial, tapeFrame) else 0
            input[NativeEngine.AUTOMIX_TAPE] = tape.toDouble()
            input[81] = if (tapeFrames > 0L) tapeFrame[0].toDouble() / tapeFrames else 0.0
            n = NativeEngine.automixStep(nativeHandle, input, out).coerceAtMost(MAX_ACTIONS)
            NativeEngine.automixStatus(nativeHandle, st, how)
            // Solver state 4 drops the picked mix, since its choice is no longer pending.
            if (st[0].toInt() == NativeEngine.AUTOMIX_MIXING) forgetWanted()
            for (i in 0 until n) {
                val a = i * NativeEngine.AUTOMIX_ACTION
                when (out[a].toInt()) {
                    // Load a deck: the picked mix's track if it is for that deck.
                    NativeEngine.AUTOMIX_LOAD -> deck(out[a + 1].toInt())?.let { d ->
                        val p = pendingTo
                        if (p != null && p.first == d) {
                            if (player.loads.value[d]?.trackId != p.second.id) load(d, p.second)
                        } else {
                            nextTrack()?.let { load(d, it) }
                        }
                    }
                    // The run ended.
                    NativeEngine.AUTOMIX_DONE -> {
                        job = null
                        forgetWanted()
                        endTape = true
                        _status.value = null
                    }
                    // Play the offered tape from one deck to the other.
                    NativeEngine.AUTOMIX_PLAY_TAPE -> {
                        val from = deck(out[a + 1].toInt())
                        val to = deck(out[a + 2].toInt())
                        val t = offeredId?.let { mixes.get(it) }?.tape
                        val handle = tapeFor(offeredTape, tapeOf, offeredId)
                        if (from != null && to != null && t != null && handle != 0L) {
                            // The play-tape action is ignored unless the offered mix still has a
                            // tape and a native handle that belongs to it.
                            tapeSerial = player.playTape(handle, from, to)
                            tapeDecks = listOf(from, to)
                            tapeFrames = t.frames
                        }
                    }
                    NativeEngine.AUTOMIX_TAPE_OFF -> endTape = true
                    else -> {}
                }
            }
        }
        // The actions are applied outside the lock, so state changed above, such as a tape started
        // or ended, is already in place.
        apply(out, n)
        synchronized(lock) {
            if (endTape) {
                stopTape()
            } else if (tapeSerial != 0) {
                showing = tapeDecks
            }
        }
        if (showing.isNotEmpty()) player.showTape(showing)
        return true
    }

    /** Stops the playing tape and drops the offered one. */
    private fun stopTape() {
        // With no tape playing, the offered tape and key are left as they are.
        if (tapeSerial == 0) return
        player.stopTape()
        player.tapeOver()
        tapeSerial = 0
        tapeDecks = emptyList()
        if (offeredTape != 0L) NativeEngine.tapeDestroy(offeredTape)
        offeredTape = 0L
        tapeOf = null
        offeredId = null
        offered = emptyList()
    }

    private companion object {
        val DECKS = listOf(Role.DECK_A, Role.DECK_B)

        const val STEP_MS = 20L
        const val MAX_ACTIONS = 32
        const val MAX_FAILURES = 3
        const val MAX_TECHNIQUE = 35
        const val MAX_SECTION = 5
        const val MAX_TAPE_NUMBERS = 150000
        const val PRUNE_STEPS = 3000

        /** Parses the mix wire's JSON, ignoring fields this build doesn't carry. */
        val mixJson = Json { ignoreUnknownKeys = true }
    }
}
