package com.brariria.app.audio

import android.content.Context
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.ReceivedEvent
import com.brariria.link.Role
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class Player(context: Context, private val host: HostEngine) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val engine: Long = NativeEngine.create(context)
    private val decks: StateFlow<Map<Role, DeckView>> = host.decks

    /** Held while driving the tape recorder. */
    private val nativeLock = Any()

    /** Guards the deck and control state below. */
    private val lock = Any()
    private var applied = HashMap<Int, Float>()
    private val tracks = HashMap<Role, DeckTrack>()
    /** When each deck last loaded a track; events sent before that don't edit it. */
    private val loadedAt = HashMap<Role, Long>()
    private val onDeck = HashMap<Role, Pair<String, Long>>()
    /** Bit n set = engine stem slot n holds a usable stem, per deck. */
    private val stemsReady = HashMap<Role, Int>()
    /** Borrowed stems as control ids of the borrowing deck's stem slots; at most four at a time. */
    private val borrowed = HashSet<Int>()
    /** Decks whose cues were edited after their track loaded. */
    private val cuesEdited = HashSet<Role>()
    @Volatile private var released = false
    @Volatile private var frozen = false
    private val playPressedAt = LongArray(DECKS.size)
    private var fxActive = 0
    private var tapeRecorder = 0L

    /** Engine control ids as (id, channel) pairs, one pair per heard control. */
    private val controlIds: IntArray = NativeEngine.controlIds(engine)
    private val controlCount = controlIds.size / 2
    private val heardNow = FloatArray(controlCount)
    private val shown = FloatArray(controlCount) { Float.NaN }
    private val showed = BooleanArray(controlCount)
    private val tapeStatus = DoubleArray(NativeEngine.DECK_STATUS_SIZE)
    private val recordWanted = AtomicBoolean()
    private var recordingByHand = false

    /**
     * Applies one control event from the link to the engine.
     */
    fun event(ev: ReceivedEvent) {
        // Beat FX pads: BeatFx works out the next set of active effects from the press
        // and from whether the hold control (18) is on.
        if (Control.section(ev.control) == Role.BEAT_FX) {
            val fx = Control.code(ev.control)
            if (Control.isFxPad(fx) == true) {
                synchronized(lock) {
                    if (released || frozen) return
                    val shift = applied[Control.id(Role.BEAT_FX, 18)] != 0f
                    // A negative fxActive is treated as no active effects.
                    val current = fxActive.coerceAtLeast(0)
                    val next = BeatFx.next(current, fx, ev.value != 0f, shift)
                    if (next != current) {
                        val turnOn = BeatFx.isOn(next, fx)
                        // The engine is only commanded when the active set actually changes.
                        // fxActive is updated after the command.
                        NativeEngine.command(engine, 0, 14, fx,
                            if (turnOn) 1f else 0f)
                        fxActive = next
                    }
                }
            }
            return
        }
        val section = Control.section(ev.control) ?: return
        if (!section.isDeck) return
        val deck = section
        var grabSustain = false
        var borrowedHere = emptyList<Pair<Int, Float>>()
        synchronized(lock) {
            if (released || frozen) return
            val deckIndex = index(deck)
            val slot = Control.code(ev.control)
            when (slot) {
                // Only presses record their send time. Releases leave the last press time in
                // place.
                1 -> if (ev.value != 0f) playPressedAt[deckIndex] = ev.sentAt
                2 -> {
                    // Pressing cue while control 64 is on turns it off; the host is told
                    // after the lock is released.
                    grabSustain = ev.value != 0f
                        && applied[Control.id(deck, 64)] == 1f
                    // The local value is cleared now so later events see control 64 off before the
                    // host confirms.
                    if (grabSustain) applied[Control.id(deck, 64)] = 0f
                    NativeEngine.command(engine, deckIndex, 2, 0, ev.value)
                }
                3 ->
                    NativeEngine.commandAt(engine, deckIndex, 3, 0, ev.value, ev.sentAt)
                8 ->
                    NativeEngine.commandAt(engine, deckIndex, 3, 1, ev.value, ev.sentAt)
                4 ->
                    NativeEngine.commandAt(engine, deckIndex, 4, 0, ev.value, ev.sentAt)
                // Cue pads. An event sent before the current track loaded doesn't mark
                // its cues as edited.
                in 16 until 24 -> {
                    // A deck with no load time counts from 0, so any event marks its cues edited.
                    if (ev.sentAt >= (loadedAt[deck] ?: 0L)) cuesEdited.add(deck)
                    NativeEngine.commandAt(engine, deckIndex, 5,
                        slot - 16, ev.value, ev.sentAt)
                }
                in 24 until 32 -> if (ev.value != 0f &&
                    ev.sentAt >= (loadedAt[deck] ?: 0L)) {
                    cuesEdited.add(deck)
                    NativeEngine.command(engine, deckIndex, 6, slot - 24, -1f)
                }
                in 32 until 32 + Control.LOOP_BEATS.size,
                in 56 until 56 + Control.SHORT_LOOP_BEATS.size ->
                    if (ev.value != 0f) {
                        // Loop length goes to the engine in 1/64 beats.
                        val beats = Control.loopPadBeats(slot)!!
                        // For example, a half-beat pad sends 32 and a four-beat pad sends 256.
                        NativeEngine.commandAt(engine, deckIndex, 9, Math.round(beats * 64), 1f, ev.sentAt)
                    }
                in 40 until 48 -> if (ev.value != 0f) {
                    val stemRole = slot - 40
                    val target = deck.partner
                    val borrowedId = Control.id(deck, 96 + stemRole)
                    // A stem can be borrowed again if this deck already holds it, or newly if
                    // fewer than four are borrowed in total. In both cases the partner's
                    // stemsReady bit must also be set.
                    val alreadyBorrowed = borrowed.contains(borrowedId) || borrowed.size < 4
                    if (alreadyBorrowed && ((stemsReady[target] ?: 0) and (1 shl stemRole)) != 0) {
                        borrowed.add(borrowedId)
                        // The partner's mixer level for this stem, or full when unset or off.
                        val kept = (applied[Control.id(Role.MIXER, Control.stemLevel(target, stemRole))]
                            ?: 1f)
                            .takeIf { it > 0f } ?: 1f
                        // Mixer slot 16 takes one entry per deck stem, eight per deck. Deck index
                        // 1 with stem 3 uses entry 11.
                        NativeEngine.mix(engine, 16, deckIndex * 8 + stemRole, kept)
                        NativeEngine.command(engine, deckIndex, 10, stemRole, 1f)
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
                        NativeEngine.command(engine, deckIndex, 11, stemRole, 1f)
                        borrowedHere = listOf(Control.id(deck, 96 + stemRole) to 0f)
                    }
                }
                120 -> NativeEngine.command(engine, deckIndex, 15, 0, ev.value)
                121 -> NativeEngine.command(engine, deckIndex, 16, 0, ev.value)
                122 -> if (ev.value != 0f) NativeEngine.command(engine, deckIndex, 17, 0, 1f)
                7 -> {
                    val track = tracks[deck]
                    if (track != null && ev.sentAt >= (loadedAt[deck] ?: 0L)) {
                        val length = track.durationMs
                        NativeEngine.command(engine, deckIndex, 7,
                            0,(ev.value.coerceIn(0f, 1f) * length)
                                .coerceAtMost((length - 1f).coerceAtLeast(.0f)))
                    }
                }
            }
        }
        // The host is told after lock is released, so host callbacks cannot run under lock.
        if (grabSustain) host.setState(Control.id(deck, 64), 0f)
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

    companion object {
        private val DECKS: List<Role> = Role.entries.filter { it.isDeck }
    }
}
