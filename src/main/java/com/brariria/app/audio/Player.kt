package com.brariria.app.audio

import android.content.Context
import android.util.Log
import com.brariria.app.library.Library
import com.brariria.app.library.StemKinds
import com.brariria.app.session.camelotNumber
import com.brariria.console.BeatGrid
import com.brariria.console.CueChange
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import com.brariria.console.TrackLevels
import com.brariria.link.AudioBus
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.DeckPlayhead
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.Levels
import com.brariria.link.LineUp
import com.brariria.link.ReceivedEvent
import com.brariria.link.Role
import com.brariria.link.systemMicros
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Player(
    context: Context,
    val host: HostEngine,
    val library: Library,
    over: TakeOver? = null,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Native handles; assigned during construction.
    private val engine = NativeEngine.create()
    internal val nativeOutputs = NativeEngine.outputs(engine)

    /** Live output nodes; audio streams to the same set. */
    val outputs: SoundOutputs = SoundOutputs(context, nativeOutputs, true, over?.setup)

    val lineUp: LineUp = LineUp.spread(emptyList(), 0)

    /**
     * Volatile so a write on one thread is seen by readers on other threads without taking a lock.
     */
    @Volatile var lead: Long = 0

    /**
     * A StateFlow only emits when the new value differs from the old one, so a changed map must be
     * assigned as a new map. Mutating the current map in place would notify no collector.
     */
    private val _decks = MutableStateFlow<Map<Role, DeckView>>(emptyMap())
    val decks: StateFlow<Map<Role, DeckView>> = _decks.asStateFlow()

    /** What each load in flight is doing, by deck. */
    private val _loads = MutableStateFlow<Map<Role, DeckLoad>>(emptyMap())
    val loads: StateFlow<Map<Role, DeckLoad>> = _loads.asStateFlow()

    /**
     * Stays false until a caller assigns its own check.
     */
    @Volatile var controllerInSet: () -> Boolean = { false }

    /** Per-deck zoom wave, tagged with the serial of the track the deck holds. */
    private val _zoomWaves = MutableStateFlow<Map<Role, ZoomWave>>(emptyMap())
    val zoomWaves: StateFlow<Map<Role, ZoomWave>> = _zoomWaves.asStateFlow()

    /**
     * Per-deck phrase layout for the stem strips. A deck's entry is dropped whenever a new map is
     * followed for it.
     */
    internal val _phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    val phrases: StateFlow<Map<Role, Phrases>> = _phrases.asStateFlow()

    private val phraseJobs = HashMap<Role, Job>()

    // False while an assigned output can't be opened.
    val outputOk: StateFlow<Boolean> = outputs.ok

    /** Held while driving the tape recorder. */
    internal val nativeLock = Any()
    /** Everything shared between the UI and decode threads lives behind this object's lock. */
    internal val lock = Any()
    /** Last value pushed to the engine per control id. */
    private var applied = HashMap<Int, Float>()

    // Counts loads up; its low 16 bits are the serial of a deck's track.
    private var serial = 0

    internal val tracks = HashMap<Role, DeckTrack>()
    // Per-deck load token; deferred work acts only while it still matches the load it was started for.
    internal val loadIds = HashMap<Role, Int>()
    /** When each deck last loaded a track; events sent before that don't edit it. */
    private val loadedAt = HashMap<Role, Long>()

    private val jobs = HashMap<Role, Job>()
    // Decoders waiting to load, and those whose track is on each deck.
    private val pending = HashMap<Role, Decoder>()
    private val active = HashMap<Role, Decoder>()
    // Per-deck stem-loader coroutine.
    private val stemJobs = HashMap<Role, Job>()
    // Per-deck currently loaded track: (trackId, engine handle).
    private val onDeck = HashMap<Role, Pair<String, Long>>()
    private val waiting = HashSet<Role>()

    /**
     * Bitmasks indexed by deck position in DECKS, rebuilt one bit at a time by apply.
     */
    private val stemsOn = IntArray(DECKS.size)
    private val copiesOn = IntArray(DECKS.size)
    /** Bit n set = engine stem slot n holds a usable stem, per deck. */
    private val stemsReady = HashMap<Role, Int>()
    /** Borrowed stems as control ids of the borrowing deck's stem slots; at most four at a time. */
    private val borrowed = HashSet<Int>()
    private val stemLoad = HashMap<Role, IntArray>()
    internal val kinds: StemKinds = StemKinds.get(context)

    private val cueShared = HashMap<Int, Float>()
    // Cue positions per deck, with the serial of the track they belong to.
    private val cuesKept = HashMap<Role, Pair<Int, LongArray>>()
    /** Decks whose cues were edited after their track loaded. */
    private val cuesEdited = HashSet<Role>()

    @Volatile internal var released = false
    @Volatile private var levelsNow = Levels()
    @Volatile internal var live = false
    @Volatile internal var frozen = false

    private val playPressedAt = LongArray(DECKS.size)
    @Volatile private var hadFour = false

    /**
     * Negative until the first effect selection has been applied.
     */
    private var fxActive = -1

    // Engine id of the tape recorder; 0 = none running.
    private var tapeRecorder = 0L

    private val controlCount: Int = NativeEngine.controls()
    /** Engine control ids as (id, channel) pairs, one pair per heard control. */
    private val controlIds: IntArray = IntArray(2 * controlCount).also { ids ->
        val pair = IntArray(2)
        for (i in 0 until controlCount) {
            NativeEngine.controlOf(i, pair)
            pair.copyInto(ids, 2 * i)
        }
    }
    private val heardNow = FloatArray(controlCount)
    private val shown = FloatArray(controlCount) { Float.NaN }
    private val showed = BooleanArray(controlCount)
    private val tapeStatus = DoubleArray(NativeEngine.DECK_STATUS_SIZE)

    /**
     * Atomic so a flag set on one thread can be read and cleared on another without a lock.
     */
    private val recordWanted = AtomicBoolean(false)

    private var recordingByHand = false

    // Scratch buffer the native engine fills with a deck's status.
    private val autoStatus = DoubleArray(NativeEngine.DECK_STATUS_SIZE)

    init {
        // A take-over goes live once the carried engine state has started; a new set is live now.
        if (over != null) goOnFrom(over) else live = true
        thread(name = "tessera-stream", isDaemon = true) { stream() }
        scope.launch { syncLine(over, this@Player) }
        scope.launch { poll() }
    }

    fun levels(): Levels = levelsNow

    /**
     * Pulls encoded audio blocks from the native outputs and forwards them
     * to the host for every bus that has listeners.
     */
    private fun stream() {
        val data = ByteArray(961)
        val meta = LongArray(2)
        val next = LongArray(2) { -1L }
        var streaming = true
        while (!released) {
            val want = if (live) host.audioListeners() else 0
            // Native streaming is toggled only when the wanted state flips, not on every pass;
            // streaming starts as true, so the first pass with no listeners turns it off.
            if ((want != 0) != streaming) {
                streaming = want != 0
                synchronized(nativeLock) {
                    if (!released) {
                        NativeEngine.setStreaming(nativeOutputs, streaming)
                    }
                }
            }
            var ready = 0L
            var liveBlock = 0L
            var rewound = -1L
            // All native reads happen under nativeLock and recheck released, so no call reaches
            // the outputs after release; returning from inside the lock ends the loop.
            synchronized(nativeLock) {
                if (released) return
                rewound = NativeEngine.takeRewound(nativeOutputs)
                ready = NativeEngine.blocksReady(nativeOutputs)
                liveBlock = NativeEngine.liveBlock(nativeOutputs)
            }
            for (bus in AudioBus.entries) {
                val i = bus.wire
                if ((want and bus.bit) == 0) {
                    next[i] = -1L
                    continue
                }
                // Start at, or catch up to, the live block when too far behind.
                if (next[i] < 0L || next[i] < liveBlock - MAX_BACKLOG) {
                    next[i] = liveBlock
                }
                // A rewind reported behind a listener's cursor moves it back, but never earlier
                // than the live block; takeRewound returns a negative value when nothing was
                // rewound.
                if (0L <= rewound && rewound < next[i]) {
                    next[i] = maxOf(rewound, liveBlock)
                }
                var sent = 0
                // At most four blocks per bus per pass, so one lagging bus cannot hold up the
                // others or delay the flush.
                while (next[i] < ready && sent < PER_PASS) {
                    val size = synchronized(nativeLock) {
                        if (released) return
                        NativeEngine.readBlock(nativeOutputs, i, next[i], data, meta)
                    }
                    // A zero or negative size stops this bus for the current pass; the same block
                    // is retried on the next pass.
                    if (size <= 0) break
                    // The block is copied to its reported size because data is reused for the next
                    // read.
                    host.sendAudio(bus, next[i], meta[1].toInt(), meta[0], lead.toInt(), data.copyOf(size))
                    next[i] += 1L
                    sent++
                }
            }
            host.flushAudio()
            try {
                Thread.sleep(2L)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** Mirrors a sync-driven rate on the deck's tempo slider and range switch. */
    private fun showSyncTempo(deck: Role, rate: Double) {
        val values = host.controls()
        val range = Control.id(deck, 10)
        val tempo = Control.id(deck, 5)
        val change = (rate - 1).toFloat()
        // Wide range is chosen when the change exceeds the narrow range or the switch is already
        // wide. Example: rate 1.05 gives change 0.05, narrow, slider 0.05 / 0.08 = 0.625; rate
        // 1.12 gives wide, slider 0.12.
        val wide = abs(change) > 0.080001f || values[range] == 1.0f
        val wanted = (change / (if (wide) 1.0f else 0.08f)).coerceIn(-1.0f, 1.0f)
        // Nothing is written when slider and range already match within tolerance, which avoids
        // echoing the same state back to the host.
        if (abs(wanted - (values[tempo] ?: 0.0f)) <= 0.0001f && wide == (values[range] == 1.0f)) {
            return
        }
        host.setStates(listOf(range to (if (wide) 1.0f else 0.0f), tempo to wanted))
    }

    fun controlsChanged(values: Map<Int, Float>) {
        synchronized(lock) {
            apply(values)
        }
        // Only a switch from four decks to two, or a hidden deck still showing play or 65 set,
        // triggers the reset; otherwise each update in two-deck mode would start a coroutine.
        if (!released && !frozen) {
            val four = Control.fourDecks(values)
            val wasFour = hadFour
            hadFour = four
            if (!four) {
                if (!wasFour && HIDDEN_DECKS.none {
                        values[Control.id(it, 64)] == 1.0f || values[Control.id(it, 65)] == 1.0f
                    }
                ) {
                    return
                }
                // Assignments are reset only on the transition out of four decks, so choices made
                // while in two-deck mode are kept.
                scope.launch { twoDecks(wasFour) }
            }
        }
    }

    /** Returns the hidden decks' controls to rest in the two-deck layout. */
    private fun twoDecks(resetAssigns: Boolean) {
        val values = host.controls()
        // The layout is read again because it may have changed back to four decks before this
        // coroutine ran.
        if (Control.fourDecks(values)) return
        val assigns = if (resetAssigns) {
            DECKS.map { Control.id(Role.MIXER, Control.xfAssign(it)) to Control.startSide(it) }
        } else {
            emptyList()
        }
        val back = assigns + HIDDEN_DECKS.flatMap {
            listOf(Control.id(it, 64) to 0.0f, Control.id(it, 65) to 0.0f)
        }
        // Only values that differ are sent, so a repeated reset produces no host traffic.
        val changed = back.filter { (id, v) -> values[id] != v }
        if (changed.isNotEmpty()) {
            host.setStates(changed)
        }
    }

    /** Pushes changed control values into the native engine. */
    private fun apply(values: Map<Int, Float>) {
        if (released || frozen) return
        for ((id, v) in values) {
            // Unchanged values are skipped, so each control reaches the engine only when its value
            // changes.
            if (applied[id] == v) continue
            applied[id] = v
            val section = Control.section(id) ?: continue
            val code = Control.code(id)
            when (section) {
                Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D -> {
                    val d = index(section)
                    when (code) {
                        64 -> {
                            // The recorded press time is passed once with the play command and
                            // then cleared, so a later change does not reuse it.
                            NativeEngine.commandAt(engine, d, NativeEngine.PLAY, 0, v, playPressedAt[d])
                            playPressedAt[d] = 0L
                        }
                        // Tempo and range both recompute the rate from the full value map, so
                        // either control alone yields the combined tempo.
                        5, 10 -> NativeEngine.mix(engine, NativeEngine.TEMPO, d, Control.tempoChange(section, values))
                        9 -> NativeEngine.mix(engine, NativeEngine.KEY, d, v)
                        in 104 until 112 -> {
                            val bit = 1 shl (code - 104)
                            // Each of the eight codes owns one bit of the deck's mask; the whole
                            // mask is resent on every change.
                            copiesOn[d] = if (v != 0.0f) copiesOn[d] or bit else copiesOn[d] and bit.inv()
                            NativeEngine.mix(engine, NativeEngine.COPIES_ON, d, copiesOn[d].toFloat())
                        }
                        65 -> NativeEngine.mix(engine, NativeEngine.SYNC, d, v)
                        in 112 until 120 -> NativeEngine.mix(engine, NativeEngine.COPY_LEVEL, d * 8 + code - 112, v)
                    }
                }
                Role.MIXER -> {
                    val global = when (code) {
                        1 -> NativeEngine.CROSSFADER
                        4 -> NativeEngine.MAIN_LEVEL
                        else -> -1
                    }
                    if (global >= 0) {
                        NativeEngine.mix(engine, global, 0, v)
                        continue
                    }
                    if (code == 13) {
                        NativeEngine.command(engine, 0, NativeEngine.PAUSE, 0, if (v != 0.0f) 1.0f else 0.0f)
                        continue
                    }
                    if (code == 14) {
                        recordWanted.set(v != 0.0f)
                        continue
                    }
                    if (Control.isXfAssign(code)) {
                        NativeEngine.mix(engine, NativeEngine.XF_ASSIGN, code - 8, v)
                        continue
                    }
                    if (Control.isStemLevel(code)) {
                        NativeEngine.mix(engine, NativeEngine.STEM_LEVEL, code - 64, v)
                        continue
                    }
                    val echo = Control.echoOffset(code)
                    if (echo >= 0) {
                        val ch = Control.echoChannel(code)
                        when (echo) {
                            0 -> NativeEngine.mix(engine, NativeEngine.ECHO_ON, ch, if (v >= 0.5f) 1.0f else 0.0f)
                            1 -> NativeEngine.mix(
                                engine, NativeEngine.ECHO_BEATS, ch,
                                Control.ECHO_BEATS[v.toInt().coerceIn(0, Control.ECHO_BEATS.size - 1)],
                            )
                            2 -> NativeEngine.mix(engine, NativeEngine.ECHO_LEVEL, ch, v)
                            3 -> NativeEngine.mix(engine, NativeEngine.ECHO_KIND, ch, v)
                        }
                        continue
                    }
                    val (chDeck, offset) = Control.channelOf(code) ?: continue
                    val ch = index(chDeck)
                    if (Control.isStem(offset)) {
                        val bit = 1 shl (offset - 8)
                        // Stem switches are kept as a bitmask per channel and the whole mask is
                        // sent, as with the copy bits.
                        stemsOn[ch] = if (v != 0.0f) stemsOn[ch] or bit else stemsOn[ch] and bit.inv()
                        NativeEngine.mix(engine, NativeEngine.STEMS, ch, stemsOn[ch].toFloat())
                        continue
                    }
                    val param = when (offset) {
                        0 -> NativeEngine.VOLUME
                        1 -> NativeEngine.EQ_HIGH
                        2 -> NativeEngine.EQ_MID
                        3 -> NativeEngine.EQ_LOW
                        4 -> NativeEngine.FILTER
                        5 -> NativeEngine.CUE_ON
                        6 -> NativeEngine.GAIN
                        else -> continue
                    }
                    NativeEngine.mix(engine, param, ch, v)
                }
                Role.BEAT_FX -> {
                    if (code == 17) {
                        NativeEngine.mix(
                            engine, NativeEngine.FX_BEATS, 0,
                            BeatFx.BEATS[v.toInt().coerceIn(0, BeatFx.BEATS.size - 1)],
                        )
                        continue
                    }
                    if (Control.isFxDeck(code)) {
                        NativeEngine.mix(engine, NativeEngine.FX_ON, code - 20, v)
                        continue
                    }
                    // First effect selection: switch on every effect it marks as active.
                    if (code == 16 && fxActive < 0) {
                        fxActive = v.toInt()
                        val size = BeatFx.NAMES.size
                        for (fx in 0 until size) {
                            if (BeatFx.isOn(fxActive, fx)) {
                                NativeEngine.command(engine, 0, NativeEngine.BEAT_FX, fx, 1.0f)
                            }
                        }
                    }
                }
                Role.PLAYLIST, Role.WAVEFORM, Role.MIXER_CD -> {}
            }
        }
    }

    /**
     * Follows the engine every 20 ms: each loaded deck's playhead goes to the decks and the host
     * when it strays from where the last one shown puts it, the meters go to [levels] and the host,
     * a deck the engine stopped at the track end shows paused, a synced deck's rate shows on its
     * tempo slider, the loop and the cue pads' positions show on the deck's controls (88 loop beats,
     * 89 loop start ms, 80..87 cue ms or -1), and edited cues go to the library.
     */
    private suspend fun poll() {
        val status = DoubleArray(NativeEngine.DECK_STATUS_SIZE)
        val meters = ByteArray(6)
        val heads = HashMap<Role, DeckPlayhead>()
        val syncRates = HashMap<Role, Double>()
        val stated = HashMap<Int, Float>()
        while (!released) {
            val now = systemMicros()
            val moved = ArrayList<Pair<Role, DeckPlayhead>>()
            val ended = ArrayList<Role>()
            val synced = ArrayList<Pair<Role, Double>>()
            val cues = ArrayList<Pair<String, List<CueChange>>>()
            val states = ArrayList<Pair<Int, Float>>()
            synchronized(lock) {
                if (released) return
                for (deck in DECKS) {
                    val t = tracks[deck] ?: continue
                    NativeEngine.deckStatus(engine, index(deck), status)
                    val head = DeckPlayhead(
                        t.serial, status[0], now,
                        status[1].coerceIn(-MAX_SHOWN_SPEED, MAX_SHOWN_SPEED).toFloat(), status[2] != 0.0,
                    )
                    val last = heads[deck]
                    if (last == null || last.serial != head.serial || last.playing != head.playing ||
                        abs(last.rate - head.rate) > HAND_RATE_CHANGE ||
                        abs(last.positionAt(now) - head.positionMs) > HELD_MOVE_MS
                    ) {
                        heads[deck] = head
                        moved.add(deck to head)
                    }
                    val play = Control.id(deck, 64)
                    if (status[2] == 0.0 && status[4] != 0.0 && applied[play] == 1f) {
                        applied[play] = 0f
                        ended.add(deck)
                    }
                    if (applied[Control.id(deck, 65)] == 1f && syncRates[deck] != status[1]) {
                        syncRates[deck] = status[1]
                        synced.add(deck to status[1])
                    }
                    if (deck in cuesEdited) editedCues(deck, status)?.let { cues.add(it) }
                    val looping = status[LOOP_AT] > 0.0
                    val shown = listOf(
                        Control.id(deck, 88) to status[LOOP_AT].toFloat(),
                        Control.id(deck, 89) to if (looping) status[LOOP_AT + 1].toFloat() else 0f,
                    ) + (0 until 8).map { Control.id(deck, 80 + it) to status[17 + it].toFloat().coerceAtLeast(-1f) }
                    for ((id, v) in shown) if (stated.put(id, v) != v) states.add(id to v)
                }
                if (moved.isNotEmpty()) {
                    _decks.value = DECKS.mapNotNull { d -> tracks[d]?.let { d to DeckView(it, heads[d]) } }.toMap()
                }
            }
            val heard = synchronized(nativeLock) { !released && NativeEngine.levels(nativeOutputs, meters) }
            if (heard) {
                val u = IntArray(6) { meters[it].toInt() and 0xFF }
                val got = Levels(u[0], u[1], u[2], u[3], u[4], u[5])
                if (got != levelsNow) {
                    levelsNow = got
                    host.setLevels(got)
                }
            }
            // The host is told outside the lock, as everywhere in this class.
            for ((deck, head) in moved) host.setPlayhead(deck, head)
            for (deck in ended) host.setState(Control.id(deck, 64), 0f)
            if (states.isNotEmpty()) host.setStates(states)
            for ((deck, rate) in synced) showSyncTempo(deck, rate)
            for ((id, changes) in cues) library.saveCues(id, changes)
            delay(20)
        }
    }

    /**
     * The cue pads of [deck] that moved since they were last kept, as changes for the library,
     * with the id of the track they belong to; null when none moved. The caller holds [lock].
     */
    private fun editedCues(deck: Role, status: DoubleArray): Pair<String, List<CueChange>>? {
        val (keptFor, kept) = cuesKept[deck] ?: return null
        val trackId = onDeck[deck]?.first ?: return null
        if (keptFor != loadIds[deck]) return null
        val changes = (0 until 8).mapNotNull { slot ->
            // Slots 17..24 of the status hold the pads' cue positions in ms, negative where none.
            val ms = status[17 + slot].let { if (it < 0.0) -1L else it.roundToLong() }
            if (ms == kept[slot]) return@mapNotNull null
            kept[slot] = ms
            // Pads are numbered from 1; a cleared pad sends no position.
            CueChange(slot + 1, ms.takeIf { it >= 0L })
        }
        return if (changes.isEmpty()) null else trackId to changes
    }

    /**
     * Applies one control event from the link to the engine.
     */
    fun event(ev: ReceivedEvent) {
        // Beat FX pads: BeatFx works out the next set of active effects from the press
        // and from whether the hold control (18) is on.
        if (Control.section(ev.control) == Role.BEAT_FX) {
            val fx = Control.code(ev.control)
            if (Control.isFxPad(fx) == true) {
                var active: Int? = null
                synchronized(lock) {
                    if (released || frozen) return
                    val hold = applied[Control.id(Role.BEAT_FX, 18)] != 0f
                    // A negative fxActive is treated as no active effects.
                    val current = fxActive.coerceAtLeast(0)
                    val next = BeatFx.next(current, fx, ev.value != 0f, hold)
                    if (next != current) {
                        val turnOn = BeatFx.isOn(next, fx)
                        // The engine is only commanded when the active set actually changes.
                        // fxActive is updated after the command, and the set is published once
                        // the lock is let go.
                        NativeEngine.command(engine, 0, NativeEngine.BEAT_FX, fx,
                            if (turnOn) 1f else 0f)
                        fxActive = next
                        active = next
                    }
                }
                active?.let { host.setState(Control.id(Role.BEAT_FX, 16), it.toFloat()) }
            }
            return
        }
        val section = Control.section(ev.control) ?: return
        if (!section.isDeck) return
        val deck = section
        var grabSustain = false
        var borrowedHere = emptyList<Pair<Int, Float>>()
        var played: Float? = null
        var synced: Float? = null
        synchronized(lock) {
            if (released || frozen) return
            val deckIndex = index(deck)
            val slot = Control.code(ev.control)
            when (slot) {
                // Only presses record their send time and flip play (64) on a loaded deck.
                // Releases leave the last press time in place.
                1 -> if (ev.value != 0f) {
                    playPressedAt[deckIndex] = ev.sentAt
                    if (tracks[deck] != null) played = if (applied[Control.id(deck, 64)] == 1f) 0f else 1f
                }
                // A sync press flips sync (65) the same way.
                6 -> if (ev.value != 0f && tracks[deck] != null) synced = if (applied[Control.id(deck, 65)] == 1f) 0f else 1f
                2 -> {
                    // Pressing cue while control 64 is on turns it off; the host is told
                    // after the lock is released.
                    grabSustain = ev.value != 0f
                        && applied[Control.id(deck, 64)] == 1f
                    // The local value is cleared now so later events see control 64 off before the
                    // host confirms.
                    if (grabSustain) applied[Control.id(deck, 64)] = 0f
                    NativeEngine.command(engine, deckIndex, NativeEngine.CUE, 0, ev.value)
                }
                3 ->
                    NativeEngine.commandAt(engine, deckIndex, NativeEngine.JOG, 0, ev.value, ev.sentAt)
                8 ->
                    NativeEngine.commandAt(engine, deckIndex, NativeEngine.JOG, 1, ev.value, ev.sentAt)
                4 ->
                    NativeEngine.commandAt(engine, deckIndex, NativeEngine.JOG_TOUCH, 0, ev.value, ev.sentAt)
                // Cue pads. An event sent before the current track loaded doesn't mark
                // its cues as edited.
                in 16 until 24 -> {
                    // A deck with no load time counts from 0, so any event marks its cues edited.
                    if (ev.sentAt >= (loadedAt[deck] ?: 0L)) cuesEdited.add(deck)
                    NativeEngine.commandAt(engine, deckIndex, NativeEngine.HOT_CUE,
                        slot - 16, ev.value, ev.sentAt)
                }
                in 24 until 32 -> if (ev.value != 0f &&
                    ev.sentAt >= (loadedAt[deck] ?: 0L)) {
                    cuesEdited.add(deck)
                    NativeEngine.command(engine, deckIndex, NativeEngine.SET_HOT_CUE, slot - 24, -1f)
                }
                in 32 until 32 + Control.LOOP_BEATS.size,
                in 56 until 56 + Control.SHORT_LOOP_BEATS.size ->
                    if (ev.value != 0f) {
                        // Loop length goes to the engine in 1/64 beats.
                        val beats = Control.loopPadBeats(slot)!!
                        // For example, a half-beat pad sends 32 and a four-beat pad sends 256.
                        NativeEngine.commandAt(engine, deckIndex, NativeEngine.LOOP, Math.round(beats * 64), 1f, ev.sentAt)
                    }
                in 40 until 48 -> if (ev.value != 0f) {
                    val stemRole = slot - 40
                    val target = deck.partner
                    val borrowedId = Control.id(deck, 96 + stemRole)
                    // A stem can be borrowed again if this deck already holds it, or newly if
                    // fewer than four are borrowed in total. In both cases the partner's
                    // stemsReady bit must also be set.
                    val canBorrow = borrowed.contains(borrowedId) || borrowed.size < 4
                    if (canBorrow && ((stemsReady[target] ?: 0) and (1 shl stemRole)) != 0) {
                        borrowed.add(borrowedId)
                        // The partner's mixer level for this stem, or full when unset or off.
                        val kept = (applied[Control.id(Role.MIXER, Control.stemLevel(target, stemRole))]
                            ?: 1f)
                            .takeIf { it > 0f } ?: 1f
                        // Mixer slot 16 takes one entry per deck stem, eight per deck. Deck index
                        // 1 with stem 3 uses entry 11.
                        NativeEngine.mix(engine, NativeEngine.COPY_LEVEL, deckIndex * 8 + stemRole, kept)
                        NativeEngine.command(engine, deckIndex, NativeEngine.BORROW, stemRole, 1f)
                        borrowedHere = listOf(
                            Control.id(deck, 96 + stemRole) to 1f,
                            Control.id(deck, 104 + stemRole) to 1f,
                            Control.id(deck, 112 + stemRole) to kept,
                        )
                    }
                }
                in 48 until 56 -> if (ev.value != 0f) {
                    val stemRole = slot - 48
                    // Releasing a stem that is not borrowed does nothing and sends nothing to the
                    // host.
                    if (borrowed.remove(Control.id(deck, 96 + stemRole))) {
                        NativeEngine.command(engine, deckIndex, NativeEngine.GIVE_BACK, stemRole, 1f)
                        borrowedHere = listOf(Control.id(deck, 96 + stemRole) to 0f)
                    }
                }
                120 -> NativeEngine.command(engine, deckIndex, NativeEngine.LOOP_IN, 0, ev.value)
                121 -> NativeEngine.command(engine, deckIndex, NativeEngine.LOOP_OUT, 0, ev.value)
                122 -> if (ev.value != 0f) NativeEngine.command(engine, deckIndex, NativeEngine.RELOOP, 0, 1f)
                7 -> {
                    val track = tracks[deck]
                    if (track != null && ev.sentAt >= (loadedAt[deck] ?: 0L)) {
                        val length = track.durationMs
                        NativeEngine.command(engine, deckIndex, NativeEngine.SEEK,
                            0,(ev.value.coerceIn(0f, 1f) * length)
                                .coerceAtMost((length - 1f).coerceAtLeast(.0f)))
                    }
                }
            }
        }
        // The host is told after lock is released, so host callbacks cannot run under lock.
        if (grabSustain) host.setState(Control.id(deck, 64), 0f)
        played?.let { host.setState(Control.id(deck, 64), it) }
        synced?.let { host.setState(Control.id(deck, 65), it) }
        if (borrowedHere.isNotEmpty()) host.setStates(borrowedHere)
    }

    /** Whether a track may be loaded onto this deck now. */
    fun canLoad(deck: Role): Boolean =
        synchronized(lock) { Control.canLoad(deck, applied) }

    /** Per deck, the engine track id and the name of what is on it, or null. */
    fun tapeTracks(): List<Pair<Long, String>?> = synchronized(lock) {
        DECKS.map { d ->
            onDeck[d]?.takeIf { !released }?.let { NativeEngine.trackId(it.second) to it.first }
        }
    }

    /** Steps the tape recorder and returns the tapes it has finished since the last call. */
    fun recordTapes(automix: Boolean): List<Long> {
        synchronized(nativeLock) {
            if (released) return emptyList()
            // The recorder is created lazily on first use, under nativeLock.
            if (tapeRecorder == 0L) tapeRecorder = NativeEngine.tapeRecorderCreate(engine)
            val want = recordWanted.get()
            val was = recordingByHand
            // The recorder is only told to start or stop when the wish differs from its last
            // reported state.
            if (want != was) NativeEngine.tapeRecorderRecord(tapeRecorder, want)
            NativeEngine.tapeRecorderStep(tapeRecorder, automix)
            recordingByHand = NativeEngine.tapeRecorderRecording(tapeRecorder)
            // The recorder stopped by itself while a recording was wanted: drop the wish
            // and turn the record control off.
            if (want && was && !recordingByHand && recordWanted.compareAndSet(true, false)) {
                scope.launch { host.setState(Control.id(Role.MIXER, 14), 0f) }
            }
            val out = ArrayList<Long>()
            while (true) {
                // Finished tapes are drained until the recorder returns 0.
                val tape = NativeEngine.tapeRecorderTake(tapeRecorder).takeIf { it != 0L } ?: break
                out.add(tape)
            }
            return out
        }
    }

    fun playTape(tape: Long, from: Role, to: Role): Int {
        synchronized(lock) {
            if (released || frozen) return 0
            // Clearing shown to NaN makes every heard value differ on the next showTape, since NaN
            // equals nothing. This makes the new tape's state get pushed in full.
            shown.fill(Float.NaN)
            showed.fill(false)
            return NativeEngine.playTape(engine, tape, index(from), index(to))
        }
    }

    fun stopTape() {
        synchronized(lock) {
            if (!released) NativeEngine.stopTape(engine)
        }
    }

    fun tapeStatus(serial: Int, frame: LongArray): Int =
        synchronized(lock) { if (released) 0 else NativeEngine.tapeStatus(engine, serial, frame) }

    /** Pushes the control values heard from a playing tape, and the decks' play state, to the host. */
    fun showTape(decks: List<Role>) {
        // The host is read before taking lock, and changes are pushed after releasing it, so no
        // host call runs while lock is held.
        val values = host.controls()
        val changes = ArrayList<Pair<Int, Float>>()
        synchronized(lock) {
            if (released || frozen || !NativeEngine.heardControls(engine, heardNow)) return
            for (i in 0 until controlCount) {
                val v = heardNow[i]
                // Controls for which tapeTaken reports true are left alone. Their shown value is
                // not updated, so they are checked again on later calls.
                if (v != shown[i] && !NativeEngine.tapeTaken(engine, i)) {
                    shown[i] = v
                    for ((id, x) in linkValues(controlIds[2 * i], controlIds[2 * i + 1], v, values)) {
                        // Only ids the host knows are changed, and only when the value differs.
                        // showed marks the engine control so tapeOver hands it back.
                        if (applied[id] != x && values[id] != null) {
                            applied[id] = x
                            showed[i] = true
                            changes.add(id to x)
                        }
                    }
                }
            }
            for (deck in decks) {
                NativeEngine.deckStatus(engine, index(deck), tapeStatus)
                val id = Control.id(deck, 64)
                // Deck control 64 follows whether status field 2 is nonzero.
                val p = if (tapeStatus[2] != 0.0) 1f else 0f
                if (applied[id] != p) {
                    applied[id] = p
                    changes.add(id to p)
                }
            }
        }
        if (changes.isNotEmpty()) host.setStates(changes)
    }

    /** Hands the controls a tape moved back to the engine at their heard values. */
    fun tapeOver() {
        synchronized(lock) {
            if (!released) {
                NativeEngine.heardControls(engine, heardNow)
                for (i in 0 until controlCount) {
                    // Only controls pushed during showTape and not taken are written back. Both
                    // arrays are then reset so the next tape starts fresh.
                    if (showed[i] && !NativeEngine.tapeTaken(engine, i)) {
                        NativeEngine.mix(engine, controlIds[2 * i], controlIds[2 * i + 1], heardNow[i])
                    }
                }
                showed.fill(false)
                shown.fill(Float.NaN)
            }
        }
    }

    /** Maps a link control id and its value to the engine parameter writes it stands for. */
    private fun linkValues(
        id: Int,
        channel: Int,
        v: Float,
        values: Map<Int, Float>,
    ): List<Pair<Int, Float>> =
        when (id) {
            NativeEngine.CROSSFADER -> listOf(mixerFor(1) to v)
            NativeEngine.VOLUME, NativeEngine.EQ_HIGH, NativeEngine.EQ_MID, NativeEngine.EQ_LOW, NativeEngine.FILTER, NativeEngine.CUE_ON, NativeEngine.GAIN -> {
                val offset =
                    when (id) {
                        NativeEngine.VOLUME -> 0
                        NativeEngine.EQ_HIGH -> 1
                        NativeEngine.EQ_MID -> 2
                        NativeEngine.EQ_LOW -> 3
                        NativeEngine.FILTER -> 4
                        NativeEngine.CUE_ON -> 5
                        else -> 6
                    }
                // Offsets 0..6 address consecutive mixer parameters starting at the deck's
                // channel.
                listOf(mixerFor(channelOf(deckFor(channel)) + offset) to v)
            }
            NativeEngine.TEMPO -> {
                val d = deckFor(channel)
                // Divides by the deck's tempo span and clamps to -1..1, e.g. a value of 4 with a
                // span of 8 writes 0.5.
                listOf(Control.id(d, 5) to (v / Control.tempoSpan(d, values)).coerceIn(-1.0f, 1.0f))
            }
            NativeEngine.SYNC -> listOf(Control.id(deckFor(channel), 65) to v)
            NativeEngine.MAIN_LEVEL -> listOf(mixerFor(4) to v)
            NativeEngine.KEY -> listOf(Control.id(deckFor(channel), 9) to v)
            NativeEngine.STEMS -> {
                // The value carries one on/off bit per stem slot.
                val bits = v.toInt()
                stemsOn[channel] = bits
                // Always emits all eight slots so stems whose bit is clear are switched off, e.g.
                // bits 5 turns on slots 0 and 2 only.
                List(8) { slot ->
                    mixerFor(channelOf(deckFor(channel)) + 8 + slot) to (if (((bits shr slot) and 1) != 0) 1.0f else 0.0f)
                }
            }
            NativeEngine.STEM_LEVEL -> listOf(mixerFor(64 + channel) to v)
            NativeEngine.ECHO_ON -> listOf(Control.echo(deckFor(channel), 0) to v)
            // Sends the index of the closest ECHO_BEATS option, not the value itself.
            NativeEngine.ECHO_BEATS -> listOf(Control.echo(deckFor(channel), 1) to nearest(Control.ECHO_BEATS, v).toFloat())
            NativeEngine.ECHO_LEVEL -> listOf(Control.echo(deckFor(channel), 2) to v)
            // Sends the index of the closest BeatFx.BEATS option.
            NativeEngine.FX_BEATS -> listOf(Control.id(Role.BEAT_FX, 17) to nearest(BeatFx.BEATS, v).toFloat())
            NativeEngine.FX_ON -> listOf(Control.id(Role.BEAT_FX, 20 + channel) to v)
            NativeEngine.ECHO_KIND -> listOf(Control.echo(deckFor(channel), 3) to v)
            else -> emptyList()
        }

    /** Index of the option closest to v, or 0 when there are none. */
    private fun nearest(options: FloatArray, v: Float): Int =
        options.indices.minByOrNull { abs(options[it] - v) } ?: 0

    /** Id of the track on this deck, or null. */
    fun trackIdOn(deck: Role): String? = synchronized(lock) { onDeck[deck]?.first }

    /** Writes this deck's auto-mix state into [out] from [at] on; returns the id of the track on it. */
    fun autoMixDeck(
        deck: Role,
        out: DoubleArray,
        at: Int,
    ): String? {
        synchronized(lock) {
            val t = tracks[deck]
            // Clears exactly the slots this method writes, so a caller reading a stale buffer sees
            // an empty deck.
            if (released || t == null) {
                out.fill(0.0, at, at + 5)
                out[at + NativeEngine.AUTOMIX_STEMS_READY] = 0.0
                out[at + NativeEngine.AUTOMIX_KEY] = 0.0
                out[at + NativeEngine.AUTOMIX_LOOP_LEN] = 0.0
                out[at + NativeEngine.AUTOMIX_LOOP_START] = 0.0
                return null
            }
            NativeEngine.deckStatus(engine, index(deck), autoStatus)
            // The load id is preferred over the track serial so the value changes with every load,
            // even of the same track.
            out[at] = (loadIds[deck] ?: t.serial).toDouble()
            out[at + 1] = (t.bpm ?: 0.0f).toDouble()
            out[at + 2] = t.firstBeatMs.toDouble()
            out[at + 3] = t.durationMs.toDouble()
            out[at + 4] = autoStatus[0]
            // 1 = stems ready, 2 = stems being prepared, 0 = neither.
            out[at + NativeEngine.AUTOMIX_STEMS_READY] =
                if ((stemsReady[deck] ?: 0) != 0) {
                    1.0
                } else if (stemJobs[deck]?.isActive == true) {
                    2.0
                } else {
                    0.0
                }
            out[at + NativeEngine.AUTOMIX_KEY] = camelotNumber(t.key).toDouble()
            // Scales the status value by 64 and rounds, e.g. 0.5 becomes 32.
            out[at + NativeEngine.AUTOMIX_LOOP_LEN] = (autoStatus[LOOP_AT] * 64).roundToLong().toDouble()
            // Reported only while the value at status index 15 is positive; otherwise 0.
            out[at + NativeEngine.AUTOMIX_LOOP_START] = if (autoStatus[LOOP_AT] > 0.0) autoStatus[LOOP_AT + 1] else 0.0
            return onDeck[deck]?.first
        }
    }

    fun load(
        deck: Role,
        track: Track,
    ) {
        // A newer load supersedes whatever this deck was still fetching or decoding.
        synchronized(lock) {
            if (released || frozen) return
            jobs[deck]?.cancel()
            // The decoder of an earlier load may already be running on its own thread; cancelling
            // it here stops it from delivering frames to a deck that now belongs to another track.
            pending.remove(deck)?.cancel()

            jobs[deck] =
                scope.launch {
                    loadNow(deck, track)
                }
        }
    }

    private suspend fun loadNow(
        deck: Role,
        track: Track,
    ) {
        try {
            say(deck, track)
            // Recorded before the file is fetched, so the library sees the deck choice even if the
            // load later fails.
            library.onDeck(deck.name, track.id)
            val detail = library.detail(track.id)
            // Fetch the zoom levels while the file is being made available.
            val levelsAsk = scope.async { library.zoomLevels(track.id) }
            val file =
                if (library.isDownloaded(track.id)) {
                    library.file(track.id)
                } else {
                    say(deck, track)
                    library.ensure(track.id)
                }
            say(deck, track)
            // When neither source has levels, the decoder is asked to compute them.
            val levels = levelsAsk.await() ?: library.savedZoomLevels(track.id)
            val grid = detail.grid
            val decoder =
                Decoder(
                    file,
                    bpm = grid?.bpm ?: 0.0,
                    firstBeatMs = grid?.firstBeatMs ?: 0.0,
                    withLevels = levels == null,
                )
            // Fall back to the track's mini wave, then to an empty one.
            val wave = detail.overviewWaveBytes() ?: track.miniWaveBytes() ?: ByteArray(0)

            // Only start decoding if this job is still the deck's current load.
            val me = currentCoroutineContext()[Job]
            synchronized(lock) {
                // The identity check against jobs[deck] drops a load that a newer load() replaced
                // while this one was still fetching; checking isActive alone would miss a job that
                // finished being replaced but was not yet cancelled.
                if (released || jobs[deck] !== me || me?.isActive != true) {
                    return
                }
                // Registering the decoder under the lock lets a later load() find and cancel it,
                // so the check above and this write must stay in one synchronized block.
                pending[deck] = decoder
            }

            // Decoding runs on a plain thread, not in the coroutine, so cancelling the job does
            // not stop it; only cancelling the decoder in pending does.
            thread(name = "decode-${deck.label}") {
                // Stays -1 until onStart runs, so a level callback arriving before the first
                // decoded block passes -1 to zoomReady or zoomDone.
                val loadedAs = Ref.IntRef().apply { element = -1 }
                try {
                    decoder.run(
                        onStart = { start, stop ->
                            finishLoad(deck, detail, track, decoder, grid, wave, loadedAs, levels, start, stop)
                        },
                        onPartial = {
                            zoomReady(deck, loadedAs, it)
                        },
                        onLevels = {
                            zoomDone(deck, loadedAs, it)
                        },
                    )
                } catch (e: Exception) {
                    Log.w("Tessera", "decode failed", e)
                    synchronized(lock) { if (pending[deck] === decoder) pending.remove(deck) }
                    // Only Exception is caught, so an Error thrown while decoding ends the thread
                    // without telling the deck.
                    say(deck, track, failed = true, text = "Couldn't play this file: ${e.message}")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation isn't a failure; let it propagate.
            throw e
        } catch (e: Exception) {
            // Tell the deck why the load failed.
            say(deck, track, failed = true, text = e.message ?: "Couldn't load this track")
        }
    }

    /** Shows `wave` on `deck`, as long as the deck still holds the load it was made for. */
    private fun showZoom(deck: Role, loadSerial: Int, wave: ZoomWave) {
        // The deck's track and load token are read together under the lock, so a reload in between
        // cannot attach this wave to the wrong track.
        synchronized(lock) {
            val t = tracks[deck]
            if (!released && t != null && loadIds[deck] == loadSerial) {
                // The wave takes the serial of the track now on the deck, not the one it was built
                // with.
                _zoomWaves.update { it + (deck to ZoomWave(t.serial, wave.mix, wave.bass, wave.binsPerSecond)) }
            }
        }
    }

    /**
     * Drops `deck`'s phrase layout, requests `trackId`'s phrase map and follows it as the library's
     * map revisions change.
     */
    private fun followMap(deck: Role, loadSerial: Int, trackId: String) {
        // Cancels the previous follower first, so two collectors never write the same deck's
        // layout.
        phraseJobs.remove(deck)?.cancel()
        _phrases.update { it - deck }
        // The job stays keyed by deck, so the next followMap for the deck cancels it.
        phraseJobs[deck] = scope.launch {
            library.requestMap(trackId)
            TrackMapFlow(library.mapRevision, this@Player, trackId)
                .distinctUntilChanged { prev, next -> prev === next }
                .collect(PhraseCollector(this@Player, deck, loadSerial))
        }
    }

    // Pins the engine handle while the stems load. The ATOMIC start makes the body, and with it the
    // finally that drops the pin, run even if the job is cancelled before it starts.
    private fun startStems(deck: Role, loadSerial: Int, handle: Long, trackId: String) {
        // Retained before the launch so the handle cannot be freed between this call and the
        // loader's first step.
        NativeEngine.retain(handle)
        stemJobs[deck] = scope.launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
            try {
                loadStems(deck, loadSerial, handle, trackId)
            } finally { NativeEngine.release(handle) }
        }
    }

    /**
     * Polls the track's detail until its analysis settles, giving up when the deck's load is
     * superseded or the watch limit passes. Once settled, the analyzed grid is applied if the track
     * loaded without one, and the loudness gain is set if the track loaded without a LUFS value.
     */
    private fun followAnalysis(
        deck: Role,
        loadSerial: Int,
        handle: Long,
        trackId: String,
        loaded: TrackDetail,
    ) {
        scope.launch {
            // Milliseconds from the monotonic clock; with the 15 s poll and 120 min limit this
            // allows about 480 polls.
            val deadline = System.nanoTime() / 1_000_000 + ANALYSIS_WATCH_LIMIT_MS
            var detail: TrackDetail? = null
            while (detail == null || !detail.settled) {
                delay(ANALYSIS_POLL_MS)
                // Checked after each delay so a superseded load or a release stops the poll before
                // it touches the library again.
                if (!synchronized(lock) { !released && loadIds[deck] == loadSerial }) return@launch
                if (System.nanoTime() / 1_000_000 > deadline) return@launch
                // A failed lookup counts as unsettled, so polling continues until the deadline.
                detail = runCatching { library.detail(trackId) }.getOrNull()
            }
            // The loop exits only once detail is non-null and settled, so the assertion cannot
            // fail here.
            val final = detail

            library.requestMap(trackId, true)

            // The analyzed grid only replaces a missing one; a grid known at load time is kept.
            val grid = final.grid.takeIf { loaded.grid == null }

            val fixed: DeckTrack? = synchronized(lock) {
                // Returning from inside the lock leaves the launch entirely, so neither the grid
                // nor the gain is applied when the deck was emptied or reloaded.
                val old = tracks[deck] ?: return@launch
                // The handle must still be the one this watch started for, so grid changes never
                // reach an engine handle of a later load.
                if (released || loadIds[deck] != loadSerial || onDeck[deck]?.second != handle) return@launch

                // Start the stem load if no stems are in and no loader is running.
                if ((stemsReady[deck] ?: 0) == 0
                    && stemJobs[deck]?.isActive != true
                ) startStems(deck, loadSerial, handle, trackId)

                if (grid == null) null else {
                    NativeEngine.setGrid(handle, grid.bpm, grid.firstBeatMs)
                    // Masking keeps the serial within 16 bits, so 65535 is followed by 0.
                    serial++
                    val fresh = old.copy(
                        serial = serial and 0xFFFF,
                        bpm = grid.bpm.toFloat(),
                        wave = final.overviewWaveBytes() ?: old.wave,
                        firstBeatMs = grid.firstBeatMs.toFloat(),
                        key = final.key ?: old.key,
                    )
                    tracks[deck] = fresh
                    // Re-tag the deck's zoom wave and phrase layout with the new serial.
                    _zoomWaves.update { waves ->
                        waves[deck]?.let { waves + (deck to ZoomWave(fresh.serial, it.mix, it.bass, it.binsPerSecond)) } ?: waves
                    }
                    _phrases.update { layouts ->
                        layouts[deck]?.let { layouts + (deck to it.withSerial(fresh.serial)) } ?: layouts
                    }
                    fresh
                }
            }
            // Host calls are made outside the lock, using the snapshot built while it was held.
            if (fixed != null) {
                // Passes null when there is no analyzed grid.
                host.setState(Control.id(deck, 69), Control.beatsPerBar(grid?.beatsPerBar))
                host.setDeckTrack(deck, fixed)
            }
            // The load-time detail had no loudness; apply the gain from the settled one.
            if (loaded.lufs == null && final.lufs != null) {
                val correction = Control.trackGain(deck, final.lufs, host.controls())
                // Read under the lock because the applied map is shared; when gated, only the
                // first control of the correction is sent.
                val ungated = synchronized(lock) { Control.canLoad(deck, applied) }
                host.setStates(if (ungated) correction else correction.take(1))
            }
        }
    }

    /**
     * Loads the stems of [trackId] into [dst]: waits for a deck still decoding the same track,
     * shares stems already decoded on another deck, and otherwise decodes them.
     */
    private suspend fun loadStems(
        role: Role,
        id: Int,
        dst: Long,
        trackId: String,
    ) {
        // Waiting is only arranged for a deck that is not itself waiting, so two decks on the same
        // track never join each other's jobs.
        val ahead =
            synchronized(lock) {
                // Another deck on this track whose stems are still being decoded.
                val other =
                    DECKS.firstNotNullOfOrNull { deck ->
                        if (deck == role) {
                            null
                        } else {
                            onDeck[deck]
                                ?.takeIf { (it.first == trackId) && (stemsReady[deck] ?: 0) == 0 && deck !in waiting }
                                ?.let { stemJobs[deck] }
                        }
                    }
                if (other != null) waiting += role
                other
            }
        if (ahead != null) {
            try {
                ahead.join()
            } finally {
                // Removed in finally so a cancelled join does not leave this deck marked as
                // waiting and block others from waiting on it.
                synchronized(lock) { waiting.remove(role) }
            }
        }
        // Reuse stems another deck already decoded for this track.
        val shared = shareStems(role, dst, trackId)
        if (shared != 0) {
            stemsIn(role, id, shared)
            return
        }
        // Each stem is decoded in its own job as soon as its file is ready.
        val done = ConcurrentHashMap.newKeySet<String>()
        var ready = 0
        try {
            coroutineScope {
                val queue = Channel<Pair<String, File>>(Channel.UNLIMITED)
                launch {
                    try {
                        ready = Ref.IntRef().also { loadStemsTask(trackId, queue, it, dst, done, role, id) }.element
                    } finally {
                        // Closing the queue ends the loop below even if fetching fails, letting
                        // the scope finish.
                        queue.close()
                    }
                }
                for ((stem, file) in queue) {
                    val slot = kinds.slot(stem)
                    if (slot < 0) continue
                    // A stem already in done starts its bar at 0.5, so progress below 0.55 is not
                    // shown and the bar never moves backwards visibly.
                    launch { decodeStem(role, id, dst, slot, file, if (stem in done) 0.5f else 0f) }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not logged or treated as a failed load.
            throw e
        } catch (e: Exception) {
            Log.w("Tessera", "stems unavailable", e)
            // Any failure in fetching or decoding resets the bar, and nothing is published as
            // ready.
            clearLoad(role, id)
            return
        }
        // A cancelled load publishes nothing.
        if (!currentCoroutineContext().isActive) return
        // A finished fetch with no stems leaves nothing to show, so the bar is reset.
        if (ready == 0) {
            clearLoad(role, id)
            return
        }
        stemsIn(role, id, ready)
    }

    /** Decodes one stem file into [slot] of the track held on [dst]. */
    private suspend fun decodeStem(
        role: Role,
        id: Int,
        dst: Long,
        slot: Int,
        file: File,
        from: Float,
    ) {
        // Without a Job there is nothing to watch for cancellation, so the stem is not decoded at
        // all.
        val me = currentCoroutineContext()[Job] ?: return
        val decoder = Decoder(file, 0.0, 0.0, true, false)
        // Stops the decoder as soon as this job completes or is cancelled.
        val stop = me.invokeOnCompletion { decoder.cancel() }
        var length = 0L
        try {
            decoder.run(
                { stem, ms ->
                    length = ms
                    NativeEngine.attachStem(dst, slot, stem)
                },
                { ms ->
                    if (!me.isActive) {
                        decoder.cancel()
                    } else if (length > 0) {
                        // Progress is only shown once the length is known.
                        val at = (ms.toFloat() / length).coerceIn(0f, 0.95f)
                        if (at >= from + 0.05f) showLoad(role, id, slot, at)
                    }
                },
            )
        } finally {
            stop.dispose()
        }
        // Marks the stem as fully loaded unless the job was cancelled.
        if (me.isActive) showLoad(role, id, slot, 1f)
    }

    /** Reuses stems decoded for this track on another deck instead of decoding them again. */
    private fun shareStems(
        role: Role,
        dst: Long,
        trackId: String,
    ): Int {
        // The source is picked under the lock only while it is not released, has this track and
        // has at least one stem ready; otherwise nothing is shared and 0 is returned.
        val (src, ready) =
            synchronized(lock) {
                if (released) return 0
                val other =
                    DECKS.firstOrNull {
                        it != role && (onDeck[it]?.first == trackId) && (stemsReady[it] ?: 0) != 0
                    }
                        ?: return 0
                val handle = onDeck[other]!!.second
                val ready = stemsReady[other] ?: 0
                // Retained under the lock so the source stays alive while its stems are copied.
                NativeEngine.retain(handle)
                handle to ready
            }
        return try {
            // Bit n of ready marks slot n as decoded; e.g. ready 0b101 asks for slots 0 and 2.
            val stems =
                (0 until 8)
                    .filter { (ready shr it) and 1 == 1 }
                    .associateWith { NativeEngine.stemOf(src, it) }
            // Shares only when every stem is there and the target accepts them.
            if (stems.values.any { it == 0L } || !NativeEngine.expectStems(dst, ready)) return 0
            stems.forEach { (slot, stem) -> NativeEngine.attachStem(dst, slot, stem) }
            ready
        } finally {
            // Balances the retain above on every path, including the early return.
            NativeEngine.release(src)
        }
    }

    private fun stemsIn(
        role: Role,
        id: Int,
        mask: Int,
    ) {
        // An empty mask means no stems arrived, which is treated as a failed load.
        if (mask == 0) {
            clearLoad(role, id)
            return
        }
        synchronized(lock) {
            // A newer load on this deck has replaced id, so stale results are dropped.
            if (released || loadIds[role] != id) return
            stemsReady[role] = mask
            stemLoad[role] = IntArray(8)
        }
        allStemsOn(role)
        publishStems(role)
        publishLoad(role)
    }

    /** Moves the load bar of one stem, only ever forwards. */
    internal fun showLoad(
        role: Role,
        id: Int,
        slot: Int,
        done: Float,
    ) {
        if (slot !in 0 until 8) return
        // Maps 0..1 onto 21 steps; e.g. 0.5 gives step 10 and 1.0 gives step 20.
        val step = (done * LOAD_STEPS).toInt().coerceIn(0, LOAD_STEPS)
        synchronized(lock) {
            if (released || loadIds[role] != id) return
            val load = stemLoad[role] ?: return
            // Steps only ever grow, so late or out-of-order progress cannot pull the bar back.
            if (step <= load[slot]) return
            load[slot] = step
        }
        publishLoad(role)
    }

    /** Resets the load bar of the deck's current load. */
    private fun clearLoad(
        role: Role,
        id: Int,
    ) {
        synchronized(lock) {
            if (released || loadIds[role] != id) return
            stemLoad[role] = IntArray(8)
        }
        publishLoad(role)
    }


    /** Publish the deck's per-stem load progress to the host, repeating until
     *  it stops changing. */
    private fun publishLoad(deck: Role) {
        // Starting from -1 makes the first read always differ, so at least one update is sent.
        var sent = IntArray(8) { -1 }
        while (true) {
            val now = synchronized(lock) { stemLoad[deck]?.copyOf() ?: IntArray(8) }
            // The state is re-read after each send, so progress that changes while the host is
            // being updated is sent again; the loop ends only once a read matches what was sent.
            if (now.contentEquals(sent)) return
            // Each stem's progress is divided by 20 for the host; a value of 10 is sent as 0.5.
            host.setStates(now.indices.map { Control.id(deck, 72 + it) to now[it] / 20f })
            now.copyInto(sent)
        }
    }

    /** Switch every stem of the deck on, and raise any stem level that sits
     *  at zero. */
    private fun allStemsOn(deck: Role) {
        val channel = Control.channel(deck)
        val snap = host.controls()
        host.setStates(
            (0 until 8).flatMap { c ->
                val level = Control.id(Role.MIXER, Control.stemLevel(deck, c))
                // Stem switches sit 8 controls above the deck's channel, one per stem; levels are
                // only raised when exactly zero, so user-set levels are kept.
                listOf(Control.id(Role.MIXER, channel + 8 + c) to 1f) +
                    if (snap[level] == 0f) listOf(level to 1f) else emptyList()
            }
        )
    }

    /** Publish the deck's ready stem count to the host, repeating until it
     *  stops changing. */
    private fun publishStems(deck: Role) {
        val id = Control.id(deck, 66)
        // -1 never equals a stored count, so the first pass always sends.
        var sent = -1
        while (true) {
            val now = synchronized(lock) { stemsReady[deck] ?: 0 }
            if (now == sent) return
            host.setState(id, now.toFloat())
            sent = now
        }
    }

    /** Take over hosting from [t]: adopt its serial and borrowed set, load its
     *  decks' handles into this engine, then start the output from its
     *  timeline on a background thread. */
    private fun goOnFrom(t: TakeOver) {
        synchronized(lock) {
            serial = t.serial
            borrowed.addAll(t.borrowed)
            val now = systemMicros()
            for ((deck, d) in t.decks) {
                NativeEngine.load(engine, index(deck), d.handle)
                // A previous handle on the deck is released once it is replaced, so each deck
                // keeps exactly one live handle.
                onDeck.put(deck, d.trackId to d.handle)?.let { NativeEngine.release(it.second) }
                tracks[deck] = d.track
                loadIds[deck] = d.loadId
                loadedAt[deck] = now
                stemsReady[deck] = d.stems
                stemLoad[deck] = IntArray(8)
                _loads.update { it + (deck to DeckLoad(d.trackId, null)) }
            }
            // The moved set's controls are in the engine already; the decks play by them.
            applied.putAll(host.controls())
            // Zoom waves are rebuilt from the taken decks alone; decks without a zoom drop out of
            // the map.
            _zoomWaves.value = t.decks.mapNotNull { (d, td) -> td.zoom?.let { d to it } }.toMap()
            for ((d, td) in t.decks) followMap(d, td.loadId, td.trackId)
        }
        thread(name = "tessera-take-over") {
            // Wait up to 3 s for the output to report its driver latency; the
            // start lead is that latency plus 80 ms, never below 120 ms.
            val deadline = System.nanoTime() + DRIVER_WAIT_NS
            var driverLatencyUs = outputs.timing.driver
            while (driverLatencyUs == null && System.nanoTime() < deadline && !released) {
                Thread.sleep(10)
                driverLatencyUs = outputs.timing.driver
            }
            // With no driver latency reported the lead falls back to 40 ms + 80 ms = 120 ms; a
            // reported 25 ms gives 105 ms, lifted to the 120 ms floor.
            val leadUs = max((driverLatencyUs ?: DRIVER_GUESS) + TAKE_OVER_MARGIN, MIN_TAKE_OVER_LEAD).toDouble()
            // The start runs under nativeLock and re-checks released, so it cannot reach an engine
            // that release() has already destroyed; -1 stands for "released" and is treated as a
            // failed start.
            val result = synchronized(nativeLock) {
                if (released) -1L
                else NativeEngine.startFrom(nativeOutputs, t.engine, t.clockShiftUs, t.f0, t.t0, t.rate, leadUs)
            }
            if (result < 0L) {
                Log.w("Tessera", "taking over hosting failed")
                t.started(false)
                return@thread
            }
            // Wait up to 3 s for the engine to report that it started.
            val wait = System.nanoTime() + 3_000_000_000L
            // The wait ends without error after 3 s even if the engine never reports started; the
            // take-over still goes live.
            while (!released && System.nanoTime() < wait) {
                val ok = synchronized(nativeLock) { !released && NativeEngine.started(nativeOutputs) }
                if (ok) break
                Thread.sleep(5)
            }
            // If the driver never reported, the lead counts no driver latency, unlike the 40 ms
            // assumed for the start lead.
            val driverUs = driverLatencyUs ?: 0L
            val delayUs = synchronized(nativeLock) { if (released) 0.0 else NativeEngine.delay(nativeOutputs) }
            // lead: driver latency plus the engine's own delay.
            lead = driverUs + delayUs.toLong()
            live = true
            t.started(true)
        }
    }

    /** Ramp the output gain to [gain] over [seconds]. */
    fun fade(gain: Float, seconds: Double) {
        synchronized(nativeLock) { if (!released) NativeEngine.setGain(nativeOutputs, gain, seconds) }
    }

    /** True when no load or stem job is active and no decoder is pending;
     *  the caller holds [lock]. */
    private fun settledLocked(): Boolean =
        jobs.values.none { it.isActive } &&
            pending.isEmpty() &&
            stemJobs.values.none { it.isActive }

    /** Once everything has settled, mark the player frozen and send zeroing
     *  commands to every deck; false if released or not settled. */
    fun freeze(): Boolean = synchronized(lock) {
        // Freezing while a load, stem job or decoder is still running is refused, since those
        // could still change deck state afterwards.
        if (released || !settledLocked()) return false
        frozen = true
        for (deck in DECKS) {
            val d = index(deck)
            NativeEngine.command(engine, d, NativeEngine.CUE, 0, 0f)
            for (pad in 0 until 8) NativeEngine.command(engine, d, NativeEngine.HOT_CUE, pad, 0f)
            NativeEngine.command(engine, d, NativeEngine.JOG_TOUCH, 0, 0f)
            NativeEngine.command(engine, d, NativeEngine.LOOP_IN, 0, 0f)
            NativeEngine.command(engine, d, NativeEngine.LOOP_OUT, 0, 0f)
        }
        true
    }

    /** Clear the frozen flag and re-apply the host's current control values. */
    fun thaw() {
        // Controls are read before taking lock, so the host call never runs while lock is held.
        val snapshot = host.controls()
        synchronized(lock) {
            frozen = false
            apply(snapshot)
        }
    }

    /** Decks holding a loaded track, with their track id and ready stem count. */
    fun handoverDecks(): List<Triple<Role, String, Int>> = synchronized(lock) {
        DECKS.mapNotNull { deck ->
            val trackId = onDeck[deck]?.first ?: return@mapNotNull null
            tracks[deck] ?: return@mapNotNull null
            Triple(deck, trackId, stemsReady[deck] ?: 0)
        }
    }

    /** [settledLocked] taken under [lock]. */
    fun settled(): Boolean = synchronized(lock) { settledLocked() }

    /** Decks holding a loaded track, described for a carry; the handle is
     *  left as 0. */
    fun carryDecks(): List<Pair<Role, TakenDeck>> = synchronized(lock) {
        val zooms = _zoomWaves.value
        DECKS.mapNotNull { deck ->
            val (trackId) = onDeck[deck] ?: return@mapNotNull null
            val track = tracks[deck] ?: return@mapNotNull null
            deck to TakenDeck(
                trackId,
                0L,
                track,
                loadIds[deck] ?: track.serial,
                stemsReady[deck] ?: 0,
                zooms[deck]
            )
        }
    }

    /** The current session serial. */
    fun carrySerial(): Int = synchronized(lock) { serial }

    /** A snapshot of the borrowed set. */
    fun carryBorrowed(): List<Int> = synchronized(lock) { borrowed.toList() }

    /** Ask the engine for a carry and wait up to a second for it: the carried
     *  bytes with the engine's timeline, or null if released or timed out. */
    fun takeCarry(): Pair<ByteArray, DoubleArray>? {
        // A 60 ms pause comes before the request, then results are polled every 5 ms for up to one
        // second.
        Thread.sleep(60)
        synchronized(nativeLock) {
            if (released) return null
            NativeEngine.wantCarry(nativeOutputs)
        }
        val deadline = System.nanoTime() + CARRY_WAIT_NS
        while (System.nanoTime() < deadline) {
            val got = synchronized(nativeLock) {
                if (released) return null
                NativeEngine.takeCarry(nativeOutputs)?.let { bytes ->
                    val tl = DoubleArray(3)
                    // A carry is returned only together with a timeline; if the timeline is
                    // unavailable, polling continues.
                    if (NativeEngine.timeline(nativeOutputs, tl)) bytes to tl else null
                }
            }
            if (got != null) return got
            Thread.sleep(5)
        }
        return null
    }

    fun release() {
        synchronized(lock) {
            // A second call returns at once, so handles are never released twice.
            if (released) return
            released = true
            pending.values.forEach { it.cancel() }
            active.values.forEach { it.cancel() }
            scope.cancel()
            onDeck.values.forEach { NativeEngine.release(it.second) }
            onDeck.clear()
        }
        // Tell the library that no deck holds a track any more.
        Role.entries.forEach { library.onDeck(it.name, null) }
        // When the outputs are not released, the engine stays alive and is only silenced; it is
        // destroyed only after a successful release.
        if (!outputs.release()) {
            // The engine is kept: silence its mix channels and decks instead
            // of destroying it.
            for (ch in 0 until DECKS.size) NativeEngine.mix(engine, NativeEngine.VOLUME, ch, 0f)
            for (d in 0 until DECKS.size) NativeEngine.command(engine, d, NativeEngine.PLAY, 0, 0f)
            return
        }
        synchronized(nativeLock) {
            // The tape recorder is destroyed before the engine and its handle zeroed, so it cannot
            // be destroyed again.
            if (tapeRecorder != 0L) NativeEngine.tapeRecorderDestroy(tapeRecorder)
            tapeRecorder = 0L
            NativeEngine.destroy(engine)
        }
    }

    private fun index(deck: Role) = deck.deckIndex

    private fun channelOf(deck: Role) = Control.channel(deck)


    /** Cancels the pending load when the deck is on Main, or when it started
     *  playing after being paused for the load, and tells the user why. */
    private fun refuseLoad(
        deck: Role, decoder: Decoder, detail: TrackDetail, track: Track, paused: Boolean = false,
    ): Boolean {
        // Main wins when the control state says the deck cannot load; the player wins only when the
        // deck was paused for this load and now plays again.
        val playingOnMain = !Control.canLoad(deck, applied)
        val playerWins = paused && applied[Control.id(deck, 64)] == 1f
        if (!playingOnMain && !playerWins) return false
        // The refused load is removed from pending and its decoder cancelled, so a later check sees no
        // pending load for this decoder.
        pending.remove(deck); decoder.cancel()
        val name = detail.title.ifEmpty { "the track" }
        say(deck, track, if (playingOnMain)
            "${deck.label} is playing on Main, so $name wasn't loaded. " +
            "Pause it or take it off Main and load again." else
            "${deck.label} started playing, so $name wasn't loaded. Load it again.", failed = true)
        return true
    }

    // Publishes the load state of the deck.
    private fun say(deck: Role, track: Track, text: String? = null, failed: Boolean = false) =
        _loads.update { it + (deck to DeckLoad(track.id, text, failed)) }

    private fun finishLoad(
        deck: Role, detail: TrackDetail, track: Track, decoder: Decoder,
        grid: BeatGrid?, wave: ByteArray, loadedAs: Ref.IntRef,
        levels: TrackLevels?, handle: Long, durationMs: Long,
    ) {
        var splicedBack = 0       // slots given back by this load
        val deckTrack: DeckTrack
        val wasPlaying: Boolean
        synchronized(lock) {
            // Checked again after taking the lock: a newer load for this deck replaces the pending
            // decoder, so a load that lost the race cancels its own decoder and stops here.
            if (released || pending[deck] !== decoder) { decoder.cancel(); return }
            if (refuseLoad(deck, decoder, detail, track)) return
            wasPlaying = applied[Control.id(deck, 64)] == 1f
        }
        // Pause the deck before its track is swapped.
        if (wasPlaying) host.setState(Control.id(deck, 64), 0f)
        // The lock is dropped while the deck is paused, so the pending decoder and the refusal are
        // checked again; passing wasPlaying lets a deck that started playing in that gap refuse the
        // load.
        synchronized(lock) {
            if (released || pending[deck] !== decoder) { decoder.cancel(); return }
            if (refuseLoad(deck, decoder, detail, track, wasPlaying)) return
            pending.remove(deck)
            // The decoder of the track being replaced is cancelled as the new one takes its place.
            active.put(deck, decoder)?.cancel()
            val d = index(deck)
            NativeEngine.load(engine, d, handle)
            applied[Control.id(deck, 64)] = 0f
            for (cue in detail.cues)
                if (cue.index >= 0) NativeEngine.command(engine, d, NativeEngine.SET_HOT_CUE, cue.index, cue.ms.toFloat())
            // Stems still decoding for the previous track are stopped.
            stemJobs.remove(deck)?.cancel()
            stemsReady[deck] = 0
            stemLoad[deck] = IntArray(8)
            // The handle is retained for the deck before the previous one is released, so the deck
            // always holds one retained handle per track.
            NativeEngine.retain(handle)
            val stale = onDeck.put(deck, track.id to handle)
            // The track that just left the deck is released.
            if (stale != null) NativeEngine.release(stale.second)
            // Stems are started with the serial the track is about to get, masked to 16 bits the same
            // way as the serial below, so their progress matches loadIds.
            startStems(deck, (serial + 1) and 0xFFFF, handle, track.id)
            serial++
            deckTrack = DeckTrack(
                serial = (serial) and 0xFFFF,
                title = detail.title, artist = detail.artist,
                durationMs = durationMs.toInt(), bpm = grid?.bpm?.toFloat(),
                wave = wave, firstBeatMs = grid?.firstBeatMs?.toFloat() ?: 0f,
                key = detail.key ?: "",
            )
            tracks[deck] = deckTrack; loadIds[deck] = deckTrack.serial
            cuesEdited.remove(deck)
            // Cue position per slot, -1 where the slot has no cue.
            val kept = LongArray(8) { i ->
                detail.cues.firstOrNull { it.index == i }
                    ?.let { java.lang.Math.round(it.ms.toFloat().toDouble()) } ?: -1L
            }
            cuesKept[deck] = deckTrack.serial to kept
            loadedAt[deck] = systemMicros()
            // Zoom callbacks read this to tag their levels with the serial of this load.
            loadedAs.element = deckTrack.serial
            if (levels != null) _zoomWaves.update {
                it + (deck to ZoomWave(deckTrack.serial, levels.mix, levels.bass, levels.rate))
            }
            followMap(deck, deckTrack.serial, track.id)

            // Each borrowed slot of this deck is spliced back on the engine and its bit set, so slot 2
            // given back adds 0b100 to splicedBack.
            for (slot in 0 until 8) if (borrowed.remove(Control.id(deck, 96 + slot))) {
                NativeEngine.command(engine, d, NativeEngine.GIVE_BACK, slot, 1f)
                splicedBack = splicedBack or (1 shl slot)
            }
        }
        // The play state is sent as paused again outside the lock, since the first pause was only sent
        // when the deck was playing.
        host.setState(Control.id(deck, 64), 0f)
        // Slots of this deck that are not borrowed now.
        val notBorrowedMask = synchronized(lock) {
            (0 until 8).filter { Control.id(deck, 96 + it) !in borrowed }.fold(0) { a, s -> a or (1 shl s) }
        }
        // Only slots given back by this load and still not borrowed get a fresh channel state.
        val fresh = Control.freshChannel(deck, splicedBack and notBorrowedMask, controllerInSet()) +
            Control.trackGain(deck, detail.lufs, host.controls())
        host.setStates(fresh + (Control.id(deck, 69) to Control.beatsPerBar(detail.grid?.beatsPerBar)))

        host.setDeckTrack(deck, deckTrack)

        allStemsOn(deck)
        publishStems(deck)
        publishLoad(deck)
        say(deck, track, null)

        // A track whose analysis is not settled keeps being followed under this serial and handle.
        if (!detail.settled) followAnalysis(deck, deckTrack.serial, handle, track.id, detail)
    }

    private fun zoomReady(deck: Role, loadedAs: Ref.IntRef, levels: ZoomLevels) =
        showZoom(deck, loadedAs.element, levels.finish(loadedAs.element))

    private fun zoomDone(deck: Role, loadedAs: Ref.IntRef, levels: ZoomLevels) =
        showZoom(deck, loadedAs.element, levels.finish(loadedAs.element))

    private companion object {
        val DECKS: List<Role> = Role.DECKS
        private val HIDDEN_DECKS: List<Role> = listOf(Role.DECK_C, Role.DECK_D)

        const val MAX_BACKLOG = 40
        const val PER_PASS = 4
        const val ALL_STEMS = 255
        const val LOOP_AT = 15
        const val MAX_SHOWN_SPEED = 4.0
        const val LOAD_STEPS = 20
        /** Interval between polls of the track's detail while its analysis is unsettled. */
        const val ANALYSIS_POLL_MS = 15_000L

        /** How long a track's analysis is followed before giving up. */
        const val ANALYSIS_WATCH_LIMIT_MS = 120L * 60 * 1_000
        const val EASE_STEP = 500.0
        /**
         * Nanoseconds: 12000000000 ns is 12 seconds.
         */
        const val EASE_AFTER_NS = 12000000000L
        /**
         * 60 ms.
         */
        const val RELEASES_PLAY_MS = 60L
        /**
         * 3000000000 ns is 3 seconds.
         */
        const val DRIVER_WAIT_NS = 3000000000L
        const val DRIVER_GUESS = 40000L
        const val TAKE_OVER_MARGIN = 80000L
        const val MIN_TAKE_OVER_LEAD = 120000L
        /**
         * 1000000000 ns is 1 second.
         */
        const val CARRY_WAIT_NS = 1000000000L
        const val HAND_RATE_CHANGE = 0.05f
        const val HELD_MOVE_MS = 5

        fun mixerFor(code: Int) = Control.id(Role.MIXER, code)

        fun deckFor(ch: Int) = Role.deck(ch)
    }
}
