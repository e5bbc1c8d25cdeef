package com.brariria.app.audio

import android.content.Context
import com.brariria.app.library.Library
import com.brariria.link.AudioBus
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.Levels
import com.brariria.link.Role
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class Player(
    context: Context,
    private val host: HostEngine,
    library: Library,
    over: TakeOver? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val engine = NativeEngine.create()
    internal val nativeOutputs = NativeEngine.createOutputs(engine)

    /** Live output nodes; audio streams to the same set. */
    val outputs: SoundOutputs = SoundOutputs(nativeOutputs)

    @Volatile
    private var lead: Long = 0L

    val decks: StateFlow<Map<Role, DeckView>> = MutableStateFlow(emptyMap())

    val loads: StateFlow<Map<Role, DeckLoad>> = MutableStateFlow(emptyMap())

    @Volatile
    var controllerInSet: () -> Boolean = { false }

    val zoomWaves: StateFlow<Map<Role, ZoomWave>> = MutableStateFlow(emptyMap())

    val phrases: StateFlow<Map<Role, Phrases>> = MutableStateFlow(emptyMap())

    val outputOk: StateFlow<Boolean> = MutableStateFlow(false)

    private val nativeLock = Any()
    private val lock = Any()

    /** Last value pushed to the engine per control id. */
    private var applied = HashMap<Int, Float>()
    /**
     * Bitmasks indexed by deck position in DECKS, rebuilt one bit at a time by apply.
     */
    private val stemsOn = IntArray(DECKS.size)
    private val copiesOn = IntArray(DECKS.size)

    @Volatile
    private var released = false

    @Volatile
    private var levelsNow = Levels()

    @Volatile
    private var live = false

    @Volatile
    private var frozen = false
    private val playPressedAt = LongArray(DECKS.size)

    @Volatile
    private var hadFour = false
    /**
     * Negative until the first effect selection has been applied.
     */
    private var fxActive = -1
    private val recordWanted = AtomicBoolean()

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
                if (next[i] < 0L || next[i] < liveBlock - 40) {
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
                while (next[i] < ready && sent < 4) {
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
                            NativeEngine.commandAt(engine, d, 1, 0, v, playPressedAt[d])
                            playPressedAt[d] = 0L
                        }
                        // Tempo and range both recompute the rate from the full value map, so
                        // either control alone yields the combined tempo.
                        5, 10 -> NativeEngine.mix(engine, 6, d, Control.tempoChange(section, values))
                        9 -> NativeEngine.mix(engine, 12, d, v)
                        in 104 until 112 -> {
                            val bit = 1 shl (code - 104)
                            // Each of the eight codes owns one bit of the deck's mask; the whole
                            // mask is resent on every change.
                            copiesOn[d] = if (v != 0.0f) copiesOn[d] or bit else copiesOn[d] and bit.inv()
                            NativeEngine.mix(engine, 14, d, copiesOn[d])
                        }
                        65 -> NativeEngine.mix(engine, 7, d, v)
                        in 112 until 120 -> NativeEngine.mix(engine, 16, d * 8 + code - 112, v)
                    }
                }
                Role.MIXER -> {
                    val global = when (code) {
                        1 -> 0
                        4 -> 11
                        else -> -1
                    }
                    if (global >= 0) {
                        NativeEngine.mix(engine, global, 0, v)
                        continue
                    }
                    if (code == 13) {
                        NativeEngine.command(engine, 0, 18, 0, if (v != 0.0f) 1.0f else 0.0f)
                        continue
                    }
                    if (code == 14) {
                        recordWanted.set(v != 0.0f)
                        continue
                    }
                    if (Control.isXfAssign(code)) {
                        NativeEngine.mix(engine, 20, code - 8, v)
                        continue
                    }
                    if (Control.isStemLevel(code)) {
                        NativeEngine.mix(engine, 15, code - 64, v)
                        continue
                    }
                    val echo = Control.echoOffset(code)
                    if (echo >= 0) {
                        val ch = Control.echoChannel(code)
                        when (echo) {
                            0 -> NativeEngine.mix(engine, 17, ch, if (v >= 0.5f) 1.0f else 0.0f)
                            1 -> NativeEngine.mix(
                                engine, 18, ch,
                                Control.ECHO_BEATS[v.toInt().coerceIn(0, Control.ECHO_BEATS.size - 1)],
                            )
                            2 -> NativeEngine.mix(engine, 19, ch, v)
                            3 -> NativeEngine.mix(engine, 24, ch, v)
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
                        NativeEngine.mix(engine, 13, ch, stemsOn[ch])
                        continue
                    }
                    val param = when (offset) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        3 -> 4
                        4 -> 5
                        5 -> 8
                        6 -> 9
                        else -> continue
                    }
                    NativeEngine.mix(engine, param, ch, v)
                }
                Role.BEAT_FX -> {
                    if (code == 17) {
                        NativeEngine.mix(
                            engine, 22, 0,
                            BeatFx.BEATS[v.toInt().coerceIn(0, BeatFx.BEATS.size - 1)],
                        )
                        continue
                    }
                    if (Control.isFxDeck(code)) {
                        NativeEngine.mix(engine, 23, code - 20, v)
                        continue
                    }
                    // First effect selection: switch on every effect it marks as active.
                    if (code == 16 && fxActive < 0) {
                        fxActive = v.toInt()
                        val size = BeatFx.NAMES.size
                        for (fx in 0 until size) {
                            if (BeatFx.isOn(fxActive, fx)) {
                                NativeEngine.command(engine, 0, 14, fx, 1.0f)
                            }
                        }
                    }
                }
                Role.PLAYLIST, Role.WAVEFORM, Role.MIXER_CD -> {}
            }
        }
    }

    private companion object {
        val DECKS: List<Role> = listOf(Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D)
        val HIDDEN_DECKS: List<Role> = listOf(Role.DECK_B, Role.DECK_C)
    }
}
