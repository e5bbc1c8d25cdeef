package com.brariria.app.controller

import android.content.Context
import android.util.Log
import com.brariria.app.AppState
import com.brariria.app.session.HostSession
import com.brariria.app.session.JoinSession
import com.brariria.link.Control
import com.brariria.link.Role
import com.brariria.link.controller.ControllerDecks
import com.brariria.link.controller.ControllerEvent
import com.brariria.link.controller.ControllerMapping
import com.brariria.link.controller.ControllerOutput
import com.brariria.link.controller.ControllerSession
import com.brariria.link.systemMicros
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sound.midi.MidiDevice
import javax.sound.midi.MidiMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Receiver
import javax.sound.midi.Sequencer
import javax.sound.midi.ShortMessage
import javax.sound.midi.Synthesizer
import javax.sound.midi.SysexMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's MIDI controllers: a background scan opens the devices
 * a mapping recognises, and their sessions are ticked every
 * [TICK_MS] milliseconds.
 *
 * The ticking and the device callbacks run on one private thread.
 */
object Controllers {
    private const val TAG = "Controllers"
    private const val TICK_MS = 20L

    private lateinit var app: Context
    private val executor = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "controllers").apply { isDaemon = true }
    }
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    private val _connected = MutableStateFlow<List<String>>(emptyList())

    /** The names of the connected controllers. */
    val connected: StateFlow<List<String>> = _connected.asStateFlow()

    private val _plugged = MutableStateFlow<List<Plugged>>(emptyList())

    /** Each connected controller with the decks it drives. */
    val plugged: StateFlow<List<Plugged>> = _plugged.asStateFlow()

    /** One connected controller as the picker sees it. */
    data class Plugged(val key: Long, val name: String, val decks: ControllerDecks)

    private var plugs = 0L

    /** Whether the mix has four decks, read from the session's controls. */
    private var fourDecks = false

    /** The mappings, parsed once from the bundled files. */
    private val mappings: List<ControllerMapping> by lazy { loadMappings() }

    /** An opened controller and its session. */
    private class Opened(
        val name: String,
        val mapping: ControllerMapping,
        val fromDevice: MidiDevice?,
        val toDevice: MidiDevice?,
    ) {
        /**
         * A device with no receiver leaves the port null; write then sends nothing.
         */
        val port: Receiver? = runCatching { toDevice?.receiver }.getOrNull()

        /**
         * Keys only grow, so sorting by key gives plug-in order and a key is never reused after
         * unplugging.
         */
        val key: Long = ++plugs

        var picked: ControllerDecks? = null
        var given: ControllerDecks? = null

        var session: ControllerSession = ControllerSession(mapping)
        var connected = false

        /** Set when the device is unplugged; ticks must stop. */
        var closed = false
    }

    private val open = HashMap<String, Opened>()

    /** The session being played: the host's, or the join's. */
    private var target: ControllerTarget? = null
    private var sessionKey: Any? = null
    private var watch: Job? = null

    /**
     * Start scanning for MIDI devices, every two seconds. The ticks
     * start with the first opened device.
     */
    fun init(context: Context) {
        app = context.applicationContext
        // Fixed delay, so a slow scan never overlaps the next; scans, ticks and posts all share
        // the one thread.
        executor.scheduleWithFixedDelay(
            { runCatching(::scan).onFailure { Log.w(TAG, "MIDI scan failed", it) } },
            0, 2, TimeUnit.SECONDS,
        )
    }

    /**
     * Point the controllers at the app's new (or ended) session.
     * Releases anything held on the old one and connects the
     * controllers to the new one.
     */
    fun sessionChanged() = post {
        val session: Any? = AppState.host ?: AppState.join
        // Same session object as before: nothing to release or reconnect.
        if (session === sessionKey) return@post
        sessionKey = session
        val next: ControllerTarget? = AppState.host?.let { h -> HostTarget(h) }
            ?: AppState.join?.let { JoinTarget(it) }

        watch?.cancel()
        val previous = target
        target = next

        // Holds are released into the previous session before the swap, so no control stays
        // pressed on a session no longer played.
        for (o in open.values) {
            if (o.connected) {
                previous?.let { p ->
                    for (e in o.session.release(systemMicros())) {
                        p.input(e.control, e.value, e.reliable, e.at)
                    }
                }
                write(o, o.session.disconnect())
            }
            // A fresh session keeps its decks but drops all state from the old one; it reconnects
            // once the new target is set.
            o.session = ControllerSession(o.mapping, o.session.decks)
            o.connected = false
        }
        // With no session the mix counts as two decks, so reassign puts every controller on AB.
        fourDecks = next != null && Control.fourDecks(next.controls.value)
        reassign()
        Browser.reset()
        // The old watch is cancelled above, so only the current session's controls feed syncAll.
        if (next != null) watch = scope.launch { next.controls.collect { syncAll(it) } }
    }

    /**
     * Open the controllers present and close the ones gone. Run on
     * the executor, so it never touches a session being ticked.
     */
    private fun scan() {
        val devices = MidiSystem.getMidiDeviceInfo()
            .mapNotNull { runCatching { MidiSystem.getMidiDevice(it) }.getOrNull() }
            .filter { it !is Sequencer && it !is Synthesizer }
        val present = devices.groupBy { it.deviceInfo.name.trim() }

        // Close the controllers no longer present.
        for (name in open.keys - present.keys) close(name)

        for ((name, infos) in present) {
            if (name in open) continue
            val mapping = mappings.firstOrNull { it.matches(name) } ?: continue
            // Input and output may be separate devices sharing one name; the first with a
            // transmitter and the first with a receiver are used.
            val from = infos.firstOrNull { it.maxTransmitters != 0 }
            val to = infos.firstOrNull { it.maxReceivers != 0 }
            // Neither direction available: nothing to open.
            if (from == null && to == null) continue
            try {
                from?.open()
                to?.open()
            } catch (e: Exception) {
                Log.w(TAG, "couldn't open $name: ${e.message}")
                // One side may have opened before the other failed, so both are closed.
                runCatching { from?.close() }
                runCatching { to?.close() }
                continue
            }
            val o = Opened(name, mapping, from, to)
            // The receiver is attached after the Opened exists, so callbacks always have a session
            // to post to.
            from?.transmitter?.receiver = ScanReceiver(o)
            open[name] = o
            Log.i(TAG, "opened $name as ${mapping.name}")
            reassign()
            connectIfReady(o)
            startTicking()
        }
    }

    private fun close(name: String) {
        val o = open.remove(name) ?: return
        // An unconnected session holds nothing in the target, so only a connected one is released.
        if (o.connected) {
            target?.let { t ->
                for (e in o.session.release(systemMicros())) {
                    t.input(e.control, e.value, e.reliable, e.at)
                }
            }
        }
        // Set before closing the devices so pending callbacks and the ticker skip it.
        o.closed = true
        runCatching { o.fromDevice?.close() }
        runCatching { o.port?.close() }
        runCatching { o.toDevice?.close() }
        published()
    }

    private fun published() {
        _connected.value = open.values.map { it.mapping.name }.sorted()
        _plugged.value = open.values.sortedBy { it.key }
            .map { Plugged(it.key, it.mapping.name, it.session.decks) }
    }

    private fun connectIfReady(o: Opened) {
        val t = target ?: return
        if (!o.connected) {
            o.connected = true
            write(o, o.session.connect(t.controls.value, systemMicros()))
        }
    }

    /**
     * One sync for every controller: the session's values in, and
     * the controllers that still wait for a session connected.
     */
    fun syncAll(values: Map<Int, Float>) {
        val now = systemMicros()
        // A switch between two and four decks can move controllers, so decks are handed out again
        // before syncing.
        if (Control.fourDecks(values) != fourDecks) {
            fourDecks = Control.fourDecks(values)
            reassign()
        }
        for (o in open.values) {
            if (!o.connected) {
                // Connecting sends the full current values, so the sync below would only repeat
                // them.
                connectIfReady(o) // it waited for the session
                continue
            }
            write(o, o.session.sync(values, now))
        }
    }

    /** Assign a plugged controller decks by hand. */
    fun pick(key: Long, decks: ControllerDecks) = post {
        open.values.firstOrNull { it.key == key }?.let {
            it.picked = decks
            reassign()
        }
    }

    /**
     * Hand out the decks, in the order the controllers were
     * plugged in, to the ones without a pick. Moving a controller
     * releases its holds on the old decks and tells it its new
     * ones. On a two-deck mix every controller drives both.
     */
    private fun reassign() {
        val all = open.values.sortedBy { it.key }
        if (!fourDecks) {
            // Two-deck mixes clear every automatic pick, so a later switch to four hands decks out
            // fresh by plug order.
            for (b in all) b.given = null
        }
        for (b in all) {
            // A controller keeps its given decks across calls; only one without any is given the
            // next free set, avoiding the others' picks or gifts.
            if (fourDecks && b.given == null) b.given = ControllerDecks.next(
                all.filter { it !== b }.mapNotNull { it.picked ?: it.given },
            )
        }
        for (o in all) {
            val decks = if (fourDecks) o.picked ?: o.given ?: ControllerDecks.AB
            else ControllerDecks.AB
            // Unchanged decks keep the session and its connection as they are.
            if (o.session.decks == decks) continue
            if (o.connected) {
                target?.let { t ->
                    for (e in o.session.release(systemMicros())) {
                        t.input(e.control, e.value, e.reliable, e.at)
                    }
                }
                write(o, o.session.disconnect())
            }
            // A new session with the new decks; the old holds were released above so they don't
            // stick on the old decks.
            o.session = ControllerSession(o.mapping, decks)
            o.connected = false
            connectIfReady(o)
        }
        published()
    }

    private var ticking = false

    private fun startTicking() {
        if (ticking) return
        ticking = true
        executor.execute(Ticker())
    }

    private class Ticker : Runnable {
        override fun run() {
            for (o in open.values.toList()) {
                // The list is a copy, so a controller closed during this pass is still in it and
                // must be skipped.
                if (o.closed) continue // unplugged mid-scan
                val out = o.session.tick(systemMicros())
                handle(o, out)
            }
            // The flag is cleared here so the next opened device starts the loop again through
            // startTicking.
            if (open.isEmpty()) {
                ticking = false // no controllers, no ticks
            } else {
                // Rescheduled after each pass, so ticks are 20 ms apart plus the time a pass
                // takes.
                executor.schedule(this, TICK_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Apply a session step's output: its MIDI out and its events. */
    private fun handle(o: Opened, out: ControllerOutput) {
        write(o, out.midi)
        val t = target ?: return
        for (e in out.events) when (e) {
            is ControllerEvent.Input -> t.input(e.control, e.value, e.reliable, e.at)
            is ControllerEvent.Browse -> scope.launch { handleBrowse(e, t) }
            is ControllerEvent.BrowsePress -> Browser.press(e.back, t.playlist)
            is ControllerEvent.Load -> scope.launch { handleLoad(t, e, o) }
            is ControllerEvent.BeatJump -> beatJump(t, e.deck, e.beats)
        }
    }

    /** Move the library pick as the browse knob turned. */
    private suspend fun handleBrowse(e: ControllerEvent.Browse, t: ControllerTarget) = Browser.move(e.steps, t.playlist)

    /**
     * Load the library's pick onto the deck, as the booth keys do: only a playable track, and only
     * while the deck may take one.
     */
    private suspend fun handleLoad(t: ControllerTarget, e: ControllerEvent.Load, o: Opened) {
        val track = Browser.selectedTrack(t.playlist) ?: return
        if (!o.closed && Control.canLoad(e.deck, t.controls.value) && track.playable) t.playlist.load(e.deck, track)
    }

    /**
     * Jump the deck by a number of beats: the target position is
     * worked out from the deck's view and sent as a reliable input.
     */
    private fun beatJump(t: ControllerTarget, deck: Role, beats: Float) {
        val view = t.decks.value[deck] ?: return
        val fraction = com.brariria.app.ui.beatJump(view, t.controls.value, deck, beats)
        // The jump is sent as an absolute 0..1 track fraction on the deck's control 7, reliable so
        // it isn't lost.
        fraction?.let { t.input(com.brariria.link.Control.id(deck, 7), it, true, null) }
    }

    /** Send raw bytes out through a device's port. */
    private fun write(o: Opened, messages: List<ByteArray>) {
        val port = o.port ?: return
        for (m in messages) runCatching {
            port.send(message(m), -1)
        }.onFailure { Log.w(TAG, "send failed", it) }
    }

    /** Wrap raw MIDI bytes in a message. */
    private fun message(m: ByteArray): MidiMessage = when {
        // A leading 0xF0 marks a System Exclusive message, which is passed whole.
        m.isNotEmpty() && m[0].toInt() and 0xFF == 0xF0 -> SysexMessage(m, m.size)
        // Bytes past the third are ignored; a two-byte message gets a zero second data byte.
        m.size >= 3 -> ShortMessage(m[0].toInt() and 0xFF, m[1].toInt() and 0xFF, m[2].toInt() and 0xFF)
        m.size == 2 -> ShortMessage(m[0].toInt() and 0xFF, m[1].toInt() and 0xFF, 0)
        else -> ShortMessage(m[0].toInt() and 0xFF)
    }

    private fun loadMappings(): List<ControllerMapping> {
        val list = Controllers::class.java
            .getResourceAsStream("/controllers.list")
            ?.use { it.readBytes().decodeToString() }.orEmpty()
        return list.lines()
            .map { it.trim() }
            .filter { it.endsWith(".json") }
            .mapNotNull { file ->
                val text = app.assets.open(file).use { it.readBytes().decodeToString() }
                // Files without midiNames are skipped quietly instead of logged as bad mappings.
                if (!text.contains("\"midiNames\"")) return@mapNotNull null // not a MIDI mapping
                runCatching { ControllerMapping.parse(text) }
                    .onFailure { Log.e(TAG, "bad mapping $file", it) }
                    .getOrNull()
            }
    }

    private class HostTarget(private val s: HostSession) : ControllerTarget {
        override val controls get() = s.controls
        /**
         * A host without a player exposes a fresh empty map, so beat jumps find no deck.
         */
        override val decks get() = s.player?.decks ?: MutableStateFlow(emptyMap())
        override val playlist get() = s.playlist
        override fun input(control: Int, value: Float, reliable: Boolean, at: Long?) =
            s.input(control, value, reliable, at)
    }

    private class JoinTarget(private val s: JoinSession) : ControllerTarget {
        override val controls get() = s.controls
        override val decks get() = s.decks
        override val playlist get() = s.playlist
        override fun input(control: Int, value: Float, reliable: Boolean, at: Long?) =
            s.input(control, value, reliable, at)
    }

    /** Run a block on the controllers' executor, logging its failure. */
    private fun post(block: () -> Unit) {
        // Failures are logged so one bad task doesn't stop the executor's later tasks.
        executor.execute { runCatching(block).onFailure { Log.w(TAG, "controller task failed", it) } }
    }

    /** Receives the controllers' input and hands it to the executor. */
    private class ScanReceiver(private val o: Opened) : Receiver {
        override fun send(message: MidiMessage, timeStamp: Long) {
            if (o.closed) return
            // Stamped on arrival, not when the task runs, so queueing on the executor does not
            // delay the event time.
            val t = systemMicros()
            val bytes = when (message) {
                is ShortMessage -> byteArrayOf(message.status.toByte(), message.data1.toByte(), message.data2.toByte())
                is SysexMessage -> message.message
                else -> return
            }
            post {
                // Checked again on the executor: the device may have been closed between the MIDI
                // callback and this task.
                if (o.closed) return@post
                // Input on an unconnected controller is dropped except NOTE_OFF, so a key pressed
                // before a session swap still lets go.
                if (o.connected || (message is ShortMessage && message.command == ShortMessage.NOTE_OFF)) {
                    handle(o, o.session.receive(bytes, t, system = message !is ShortMessage))
                }
            }
        }

        override fun close() {}
    }
}
