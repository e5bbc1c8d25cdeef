package com.brariria.app.audio

import android.content.Context
import android.util.Log
import com.brariria.app.WinNative
import com.brariria.link.AudioBus
import com.brariria.link.CalText
import com.brariria.link.Chirp
import com.brariria.link.LineUp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

// Owns the audio outputs: lists the endpoints, maps them to buses, drives
// the native engine and publishes each output's state in [rows].
class SoundOutputs(
    context: Context,
    private val outputs: Long,
    defaultMain: Boolean,
    setup: OutputsSetup? = null,
    private val onBuses: (Set<AudioBus>) -> Unit = {},
) {

    // Every native call is serialized onto one worker thread.
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "tessera-outputs") }
    private val lock = Any()
    // Endpoint key -> the buses it plays.
    private val assigned = linkedMapOf<String, Set<AudioBus>>()
    // Trim per endpoint key, in microseconds.
    private val trims = HashMap<String, Int>()
    // Last reported slack per device id, in ms.
    private val slackMs = HashMap<Int, Int>()
    // The last endpoint set seen, so a refresh that finds nothing new does
    // not reconfigure the engine.
    private var present: List<AudioOutput> = emptyList()
    private var lastBuses: Set<AudioBus>? = null
    private var lastSpec: IntArray? = null
    @Volatile private var released = false

    // What the screen shows.
    private val _rows = MutableStateFlow<List<OutputRow>>(emptyList())
    val rows: StateFlow<List<OutputRow>> = _rows.asStateFlow()

    // Stream delay and per-output needs, as read by the last poll.
    @Volatile var timing: OutputTiming = OutputTiming(null, emptyList())
        private set

    private val _playing = MutableStateFlow<List<Pair<String, CalText.Output>>>(emptyList())
    val playing: StateFlow<List<Pair<String, CalText.Output>>> = _playing.asStateFlow()

    // False while an assigned output can't be opened.
    private val _ok = MutableStateFlow(true)
    val ok: StateFlow<Boolean> = _ok.asStateFlow()

    @Volatile var holdDelayUntil: Long

    init {
        // Show what is plugged in without opening anything.
        val first = list()
        present = first.map { it.output }
        // An explicit setup beats the single-device default.
        if (setup != null) {
            assigned.putAll(setup.assigned)
            trims.putAll(setup.trims)
        } else if (defaultMain) {
            first.firstOrNull { it.isDefault }?.let { assigned[it.output.key] = setOf(AudioBus.MAIN) }
        }
        // The first apply is queued before the polls, so the engine is configured before it is
        // first read.
        worker.execute { apply() }
        // Truth comes from the engine, not from what we last asked for.
        worker.scheduleWithFixedDelay({ poll() }, 1, 1, TimeUnit.SECONDS)
        // Outputs plugged in later show up without a manual refresh.
        worker.scheduleWithFixedDelay({ if (!released) refreshNow() }, 2, 2, TimeUnit.SECONDS)
        holdDelayUntil = Long.MIN_VALUE
    }

    // A copy of the current mapping and trims.
    fun setup(): OutputsSetup = synchronized(lock) {
        OutputsSetup(LinkedHashMap(assigned), HashMap(trims))
    }

    // Point an endpoint at a set of buses; an empty set unassigns it.
    fun assign(key: String, buses: Set<AudioBus>) {
        synchronized(lock) {
            // The set is copied so later changes to the caller's set do not reach the mapping.
            if (buses.isEmpty()) assigned.remove(key) else assigned[key] = buses.toSet()
        }
        post { apply() }
    }

    // Trim for an endpoint, in ms.
    fun setTrim(key: String, ms: Int) = setTrimMicros(key, ms * 1000)

    fun setTrimMicros(key: String, micros: Int) {
        synchronized(lock) {
            // Symmetric: trims may be negative as well.
            val v = micros.coerceIn(-MAX_TRIM_MS * 1000, MAX_TRIM_MS * 1000)
            if (v == 0) trims.remove(key) else trims[key] = v
        }
        post { apply() }
    }

    // Play a calibration chirp on each playing output, if [play] matches
    // the current outputs. Returns the keys chirped, or null on a mismatch.
    fun chirp(play: CalText.Play): List<String>? {
        // The gate and the labels are taken under one lock, so the keys
        // returned are the ones that were gated on.
        val (outs, plays) = synchronized(lock) {
            val now = playingLocked()
            val outs = CalText.parseOutputs(CalText.outputs(now.map { it.second })) ?: return null
            if (!play.matches(outs)) return null
            // Only the first play.count outputs are chirped; plays maps every present assigned key
            // to its endpoint for the worker to look up.
            now.take(play.count) to present.filter { assigned.containsKey(it.key) }.associateBy { it.key }
        }
        post {
            outs.forEachIndexed { j, (key, _) ->
                val o = plays[key] ?: return@forEachIndexed
                // The cue is deterministic in (run, slot).
                val slot = play.base + j
                // Each slot starts play.gap after the previous one, beginning at play.start.
                NativeEngine.chirp(
                    outputs, o.deviceId, o.offset, play.start + slot * play.gap,
                    Chirp.seedOf(play.run, slot),
                )
            }
        }
        // The keys are returned at once; the chirps run later on the worker and are skipped if it
        // has been shut down.
        return outs.map { it.first }
    }

    // The stream timeline, read on the worker; null when there is no live
    // stream or the read does not finish in time. Call off the UI thread.
    fun timeline(): Triple<Long, Double, Double>? {
        if (released) return null
        return try {
            worker.submit(Callable {
                val v = DoubleArray(3)
                if (!released && NativeEngine.timeline(outputs, v))
                    Triple(v[0].toLong(), v[1], v[2]) else null
            }).get(2, TimeUnit.SECONDS)
        } catch (e: Exception) { null }
    }

    // Caller holds [lock].
    private fun playingLocked(): List<Pair<String, CalText.Output>> =
        present.filter { it.key in assigned }.take(4)
            .map { o -> o.key to CalText.Output(trims[o.key] ?: 0, o.name, slackMs[o.deviceId] ?: -9999) }

    // The buses that actually reach a present output right now.
    fun buses(): Set<AudioBus> = synchronized(lock) {
        present.flatMap { assigned[it.key].orEmpty() }.toSet()
    }

    private fun refreshNow() {
        val now = list()
        // present is swapped under the lock; apply runs outside it because it takes the lock
        // itself.
        val changed = synchronized(lock) {
            (now.map { it.output } != present).also { if (it) present = now.map { o -> o.output } }
        }
        if (changed) apply()
    }

    private fun post(block: () -> Unit) {
        // The released check is a shortcut; the catch below covers a release that lands after it.
        if (released) return
        try {
            worker.execute(block)
        } catch (e: RejectedExecutionException) {
            // Release won the race; after shutdown there is nothing left to update.
        }
    }

    private fun apply() {
        if (released) return
        // Snapshot under the lock, call the engine outside it.
        val (newSpec, buses) = synchronized(lock) {
            spec() to present.flatMap { assigned[it.key].orEmpty() }.toSet()
        }
        // Reconfigure only when the spec actually changed.
        if (!newSpec.contentEquals(lastSpec)) {
            lastSpec = newSpec
            NativeEngine.configure(outputs, newSpec)
        }
        _playing.value = synchronized(lock) { playingLocked() }
        // onBuses fires only on a change, and always on the first apply since lastBuses starts
        // null.
        if (buses != lastBuses) {
            lastBuses = buses
            onBuses(buses)
        }
        poll(audible = false) // the stream can refuse to open; don't wait a second to say so
    }

    // Layout: device count, then per device its id, width, pair count and
    // an (offset, wire, trim) triple per pair.
    private fun spec(): IntArray {
        // Devices are sorted by id so the spec compares equal across refreshes that only reorder
        // the list.
        val assignedByDevice = present.filter { it.key in assigned }.groupBy { it.deviceId }.entries.sortedBy { it.key }
        val s = ArrayList<Int>().apply { add(assignedByDevice.size) }
        for ((deviceId, os) in assignedByDevice) {
            // The card is as wide as its widest assigned endpoint.
            s += deviceId; s += os.maxOf { it.channels }
            // Pairs across all endpoints of a device are capped at MAX_PAIRS; buses are sorted so
            // the same assignment always gives the same spec.
            val pairs = os.flatMap { o -> assigned.getValue(o.key).sorted().map { o to it } }.take(MAX_PAIRS)
            s += pairs.size
            for ((o, bus) in pairs) { s += o.offset; s += bus.wire; s += trims[o.key] ?: 0 }
        }
        return s.toIntArray()
    }

    // Read the engine's outputs, derive what the screen needs, and
    // publish. Runs on the worker only.
    private fun poll(audible: Boolean = true) {
        if (released) return
        if (audible) NativeEngine.maintain(outputs)
        // One engine status record: seven doubles per output.
        class PollStatus(
            val requested: Int,
            val actual: Int,
            val driver: Boolean,
            val running: Boolean,
            val latencyMs: Double,
            val lateMs: Double,
            val slackMs: Double,
        )
        val buf = DoubleArray(17 * 7)
        // Up to 17 records fit in buf; a larger count from the engine is cut to 17 so indexing
        // stays inside the buffer.
        val n = NativeEngine.status(outputs, buf).coerceAtMost(17)
        val status = List(n) { i ->
            val b = i * 7
            PollStatus(
                buf[b].toInt(),
                buf[b + 1].toInt(),
                buf[b + 2] != 0.0,
                buf[b + 3] != 0.0,
                buf[b + 4],
                buf[b + 5],
                buf[b + 6],
            )
        }
        // Per device, the smallest trim among its assigned endpoints.
        val earliest = synchronized(lock) {
            present.filter { it.key in assigned }
                .groupBy { it.deviceId }
                .mapValues { (_, os) -> os.minOf { trims[it.key] ?: 0 }.toLong() }
        }
        // The running driver output sets the stream delay.
        val main = status.firstOrNull { it.driver && it.running && it.latencyMs >= 0 }
        val mainUs = main?.let { (it.latencyMs * 1000).toLong() }
        val needs = status.filter { !it.driver && it.running && it.requested >= 0 && it.latencyMs >= 0 }.map {
            // The second value is the negated smallest trim on that device, so a trim of -20000 µs
            // gives 20000 here.
            LineUp.Need((it.latencyMs * 1000).toLong() + CALLBACK_MARGIN, -(earliest[it.requested] ?: 0L))
        }
        val mainNeed = main?.let { m ->
            (earliest[m.requested] ?: 0L).takeIf { it < 0L }?.let { t -> LineUp.Need(mainUs!!, -t) }
        }
        timing = OutputTiming(mainUs, needs + listOfNotNull(mainNeed))
        _rows.value = synchronized(lock) {
            // Rebuilt from scratch each poll, so a device that stops running loses its slack
            // entry.
            slackMs.clear()
            // Slack is clamped to ±9999 ms before rounding; -9999 is also the value playingLocked
            // uses when a device has no reading.
            for (s in status) if (s.running && s.requested >= 0) slackMs[s.requested] = s.slackMs.coerceIn(-9999.0, 9999.0).roundToInt()
            _playing.value = playingLocked()
            present.map { o ->
                val buses = assigned[o.key].orEmpty()
                val s = status.firstOrNull { it.requested == o.deviceId }
                val row = when {
                    buses.isEmpty() -> OutputRow(o, emptySet(),
                        if (o.kind == OutputKind.BLUETOOTH) "Bluetooth is too far behind to cue with" else null, warn = false)
                    // No status record, or one not running, for an assigned device counts as a
                    // failure to open.
                    s == null || !s.running -> OutputRow(o, buses, "Can't open this output", warn = true)
                    // An actual of 0 is not treated as a mismatch.
                    s.actual != 0 && s.actual != o.deviceId -> OutputRow(o, buses, "Windows is playing this somewhere else", warn = true)
                    s.lateMs > LATE_MS -> OutputRow(o, buses, "About %.0f ms behind the other outputs".format(s.lateMs), warn = true)
                    o.kind == OutputKind.BLUETOOTH -> OutputRow(
                        o, buses,
                        "Bluetooth: %.0f ms behind what you do".format(s.latencyMs),
                        warn = true,
                    )
                    else -> OutputRow(o, buses, "Playing · %.0f ms".format(s.latencyMs.coerceAtLeast(0.0)), warn = false)
                }
                // Trims are held in microseconds and shown in whole ms, truncated toward zero.
                row.copy(trimMs = (trims[o.key] ?: 0) / 1000)
            }
        }
        // OK unless an assigned output failed to open.
        _ok.value = _rows.value.none { it.buses.isNotEmpty() && it.warn && it.note == "Can't open this output" }
    }

    private fun list(): List<Listed> {
        if (!WinNative.available) return simulated()
        val names = arrayOfNulls<String>(MAX_DEVICES)
        val ints = IntArray(MAX_DEVICES * 4)
        val n = try {
            WinNative.outputs(names, ints).coerceAtMost(MAX_DEVICES)
        } catch (e: Throwable) {
            // UnsatisfiedLinkError is an Error, so Throwable is caught.
            Log.w("Tessera", "couldn't list outputs", e)
            0
        }
        val out = ArrayList<Listed>()
        val seen = HashMap<String, Int>()
        for (i in 0 until n) {
            val id = ints[i * 4]
            val kind = when (ints[i * 4 + 2]) {
                0 -> OutputKind.SPEAKER; 1 -> OutputKind.WIRED
                2 -> OutputKind.USB; 3 -> OutputKind.BLUETOOTH
                else -> OutputKind.OTHER
            }
            // A missing or blank name falls back to "Audio output".
            val name = names[i]?.trim().orEmpty().ifEmpty { "Audio output" }
            val base = "$kind:$name"
            // Occurrence count of this kind:name pair, starting at 1, so a second "USB:Interface"
            // gets keys like "USB:Interface#2:0".
            val nth = seen.merge(base, 1, Int::plus)!!
            // The key carries the occurrence count so two identically
            // named cards never collapse onto one assignment or trim.
            val keyBase = if (nth > 1) "$base#$nth" else base
            val label = if (nth > 1) "$name $nth" else name
            // The engine opens stereo pairs: clamp to 2..8 channels and
            // round down to an even count.
            val channels = ints[i * 4 + 1].coerceIn(2, 8) and 0xfe
            val isDefault = ints[i * 4 + 3] != 0
            // Only non-speaker cards with four or more channels are split into stereo pairs; a
            // 6-channel USB card yields keys ending :0, :1 and :2 at offsets 0, 2 and 4.
            if (channels >= 4 && kind != OutputKind.SPEAKER) {
                // Each pair of channels is its own endpoint.
                for (p in 0 until channels / 2) {
                    val first = p * 2 + 1
                    out.add(Listed(
                        AudioOutput("$keyBase:$p", "$label · ch $first-${first + 1}", kind, id, channels, p * 2),
                        isDefault && p == 0,
                    ))
                }
            } else {
                out.add(Listed(AudioOutput("$keyBase:0", label, kind, id, 2, 0), isDefault))
            }
        }
        // Sorting is stable, so devices of the same kind keep the order the platform listed them
        // in.
        return out.sortedBy { RANK[it.output.kind] }
    }

    // With -Dtessera.sim set, a simulated speaker stands in for real
    // hardware; -Dtessera.sim.headphones adds a second output.
    private fun simulated(): List<Listed> {
        // Without tessera.sim and without the native library, no outputs are listed at all.
        if (System.getProperty("tessera.sim") == null) return emptyList()
        val out = mutableListOf(
            Listed(AudioOutput("SPEAKER:Speakers:0", "Speakers", OutputKind.SPEAKER, 1, 2, 0), isDefault = true),
        )
        if (System.getProperty("tessera.sim.headphones") != null)
            out.add(Listed(AudioOutput("WIRED:Headphones:0", "Headphones", OutputKind.WIRED, 2, 2, 0), isDefault = false))
        return out.sortedBy { RANK[it.output.kind] }
    }

    private class Listed(val output: AudioOutput, val isDefault: Boolean)

    // Stop the worker. True when it finished within the wait.
    fun release(): Boolean {
        if (!released) {
            released = true
            worker.shutdown()
        }
        /**
         * Called again after release, this still waits on the same worker and reports whether it
         * has stopped.
         */
        return worker.awaitTermination(30, TimeUnit.SECONDS)
    }

    private companion object {
        // Added to each non-driver output's latency, in microseconds.
        const val CALLBACK_MARGIN = 8_000L

        // An output further behind than this gets a warning.
        const val LATE_MS = 5.0
        const val MAX_DEVICES = 32
        // Trim limit either way, in ms.
        const val MAX_TRIM_MS = 300
        const val MAX_EARLIER_MS = 300
        const val MAX_PAIRS = 8
        // Listing order by output kind.
        val RANK = mapOf(
            OutputKind.USB to 0, OutputKind.WIRED to 1, OutputKind.SPEAKER to 2,
            OutputKind.OTHER to 3, OutputKind.BLUETOOTH to 4,
        )
    }
}
