package com.brariria.app.session

import android.content.Context

import com.brariria.app.audio.MicRecorder
import com.brariria.app.audio.SoundOutputs
import com.brariria.app.session.LineUpState.Done
import com.brariria.app.session.LineUpState.Failed
import com.brariria.app.session.LineUpState.Idle
import com.brariria.app.session.LineUpState.Listening
import com.brariria.app.session.LineUpState.Starting
import com.brariria.link.CalRounds
import com.brariria.link.CalText
import com.brariria.link.ChirpFinder
import com.brariria.link.systemMicros

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A dispatcher that runs one task at a time.
 */
internal fun serialDispatcher(): CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

/**
 * Lines up the outputs playing on this device by listening to chirps on the
 * microphone and sending the resulting trims to the host.
 */
class Calibrator(
    private val context: Context,
    private val scope: CoroutineScope,
    internal val outputs: SoundOutputs,
    private val toHost: (kind: Int, arg: Int, text: String) -> Unit,
    private val localTime: (hostMicros: Long) -> Long,
) {
    private companion object {
        /** How long to wait for the host to answer a start, in ms. */
        const val START_TIMEOUT = 4_000L

        const val RESEND = 3_000_000L // µs between resends of an unchanged output list

        /** Recording tail after the whole window, in µs. */
        const val TAIL = 1_100_000L

        /** Recording tail after the latest expected chirp of a first spaced round, in µs. */
        const val QUICK_TAIL = 1_100_000L

        /** Recording tail after the latest expected chirp of a follow-up round, in µs. */
        const val CHECK_TAIL = 450_000L

        const val SLACK_CHANGE_MS = 15 // a smaller slack move does not count as a change

        /** Slack below minus this many ms is treated as this value when comparing. */
        const val SLACK_FAR_MS = 100

        /** A final spread above this many µs is reported to the user. */
        const val APART_US = 5_000L

        /** How many runs' output lists are remembered. */
        const val KEEP_RUNS = 4

        /**
         * Total lag in µs: slack in ms scaled to µs plus the trim, so slackMs 12 and trim 340 give
         * 12_340.
         */
        fun lagOf(s: CalText.Slot): Int = s.slackMs * 1000 + s.trim
    }

    /** One thread for the state below. */
    private val serial = serialDispatcher()

    internal val _state = MutableStateFlow<LineUpState>(LineUpState.Idle)
    val state: StateFlow<LineUpState> = _state.asStateFlow()

    /** Names of the outputs that were playing, by run. */
    internal val runs = LinkedHashMap<Int, List<String>>()

    /** Slot info from the host, by run and then by slot index. */
    internal val slots = LinkedHashMap<Int, HashMap<Int, CalText.Slot>>()

    /** Pending timeout for the current step. */
    internal var timeout: Job? = null

    /** The measurement in progress, if any. */
    internal var sync: Sync? = null

    init {
        // Keep the host informed about what this device is playing
        scope.launch(serial) {
            var last: List<CalText.Output>? = null
            var at = 0L
            while (isActive) {
                val outs = outputs.playing.value.map { it.second }
                val now = systemMicros()
                // With no list sent yet, this counts as changed, so the first pass always sends.
                val changed = last?.let { it.size != outs.size ||
                    it.zip(outs).any { (x, y) ->
                        // Small slack moves are ignored
                        x.trim != y.trim || x.name != y.name ||
                            abs(max(x.slackMs, -SLACK_FAR_MS) -
                                max(y.slackMs, -SLACK_FAR_MS)) > SLACK_CHANGE_MS
                    }} ?: true
                // Also resend periodically when nothing changed
                if (changed || now - at > RESEND) {
                    toHost(Command.CAL_OUTPUTS, 0, CalText.outputs(outs))
                    last = outs
                    at = now
                }
                delay(500)
            }
        }
    }

    fun start() {
        scope.launch(serial) {
            // State is read and written only on the serial dispatcher, so this check and the
            // update below cannot interleave with other commands.
            when (_state.value) {
                is Starting, is Listening -> return@launch // never two measurements at once
                else -> {}
            }
            _state.value = Starting
            // Any previous measurement is discarded; the next plan starts a new one.
            sync = null
            // Send our current outputs before asking the host to begin
            val outs = outputs.playing.value.map { it.second }
            toHost(Command.CAL_OUTPUTS, 0, CalText.outputs(outs))
            toHost(Command.CAL_START, 0, "")
            timeout?.cancel()
            timeout = scope.launch(serial) {
                delay(START_TIMEOUT)
                // Fails only if no plan has moved the state on in the meantime.
                if (_state.value is Starting) _state.value = Failed("Make sure this dancer is connected, then try again.")
            }
        }
    }

    fun dismiss() {
        scope.launch(serial) {
            val s = _state.value
            // Only finished results are cleared; a measurement in progress is left running.
            if (s is Done || s is Failed) _state.value = Idle
        }
    }

    /** Anything the host sends. */
    fun onCommand(kind: Int, arg: Int, text: String) {
        scope.launch(serial) { applyCommand(kind, text) }
    }

    /** Records the planned window on the microphone and looks for the chirps in it. */
    internal fun listen(plan: CalText.Plan, ongoing: Sync?) {
        val due = localTime(plan.due)
        // Spacing between slots, in µs
        val gap = plan.gap * 1_000_000L / 48_000
        val info = slots[plan.run].orEmpty()

        ongoing?.learn(info)
        val slotCount = plan.slots
        // Where each slot's chirp is expected, relative to its place in the window
        val shifts = List(slotCount) { k ->
            val s = info[k]
            val fallback = s?.let { it.trim + max(0, it.slackMs) * 1000 }

            // Prefers the position predicted by earlier rounds. Without one, it falls back to the
            // host's trim plus non-negative slack, and then to 0.
            ongoing?.rounds?.expected(k, ongoing.slack(k))?.toInt() ?: fallback ?: 0
        }

        // The latest expected chirp offset, never negative, so the recording is never cut before
        // the window start.
        val quick = max(0, shifts.maxOrNull() ?: 0).toLong()
        // A plan without spacing records the whole window. A first spaced round records up to the
        // latest expected chirp of the last slot. A follow-up round only covers one slot position
        // from due.
        val until = if (plan.spacing == null) due + plan.slots * gap + TAIL
            else if (ongoing == null) due + (plan.slots - 1) * gap + quick + QUICK_TAIL
            else due + quick + CHECK_TAIL
        // Records when listening began and when it ends, both in this device's µs clock.
        _state.value = Listening(systemMicros(), until)

        // Recording blocks, so it runs on IO. The result is handed back to the serial thread
        // before state is touched.
        scope.launch(Dispatchers.IO) {
            val rec = MicRecorder.record(context, until)
            val hits = rec?.let {
                when (ongoing) {
                    // A fresh search spans the slot gap. A follow-up search uses fixed narrow
                    // bounds around the expected shifts.
                    null -> ChirpFinder().find(it.samples, it.frameAt(due), plan.slots, plan.run, shifts, plan.gap)
                    else -> ChirpFinder().find(it.samples, it.frameAt(due), plan.slots, plan.run, shifts, 0, 100, 100)
                }
            }
            withContext(serial) { heard(plan, ongoing, hits) }
        }
    }

    /** Feeds what was heard into the measurement and sends the trims to the host. */
    private fun heard(plan: CalText.Plan, ongoing: Sync?, hits: List<ChirpFinder.Hit?>?) {
        // A null here means no recording was made; this differs from a recording in which nothing
        // was heard.
        if (hits == null) {
            // No recording: finish with what an ongoing measurement already has
            if (ongoing != null) done(ongoing)
            else _state.value = Failed("Couldn't use the microphone.")
            return
        }

        val info = slots[plan.run].orEmpty()

        val sync = ongoing ?: Sync(
            rounds = CalRounds(List(plan.slots) { info[it]?.trim ?: 0 }),
            labels = List(plan.slots) { info[it]?.label ?: "Output ${it + 1}" },
            left = plan.left,
            // Slots without info get a placeholder lag
            lag = IntArray(plan.slots) { info[it]?.let { s -> lagOf(s) } ?: -9_999_000 },
        )
        this.sync = sync
        sync.learn(info)

        // Arrival of each chirp in µs; a fresh measurement ignores slots without info
        sync.rounds.add(List(plan.slots) { k ->
            if (ongoing == null && info[k] == null) null
            else hits[k]?.let { (it.frames * 1E06 / 48_000).toLong() }
        }, sync.slack())
        // Trims need at least two heard outputs to align against each other.
        if (sync.rounds.heardAny >= 2) {
            toHost(Command.CAL_RESULT, 0, CalText.Trims(plan.run, sync.rounds.solve(sync.slack())).text())
        }

        // Another round is requested only for spaced plans, and only while the rounds ask for
        // more.
        if (plan.spacing != null && sync.rounds.again()) {
            sync.waiting = true
            // Ask the host for another round
            toHost(Command.CAL_START, 0, plan.run.toString())
            timeout?.cancel()
            timeout = scope.launch(serial) {
                delay(START_TIMEOUT)
                // Finishes only if this measurement is still current and no plan has arrived
                // since. A newer start or round leaves it alone.
                if (this@Calibrator.sync === sync && sync.waiting) done(sync)
            }
            return
        }
        done(sync)
    }

    internal fun done(sync: Sync) {
        // Clears the current measurement only when it is this one, so a newer one is never
        // dropped.
        if (this.sync === sync) this.sync = null
        val r = sync.rounds

        val rows = List(r.slots) { k ->
            LineUpRow(
                sync.labels[k],
                (r.before[k] / 1000.0).roundToInt(),
                if (r.wasHeard(k)) (r.trims[k] / 1000.0).roundToInt() else null,
            )
        }

        // A spread is only reported after more than one round and above APART_US, for example
        // 7_400 µs shown as 7 ms.
        val apart = r.spread?.takeIf { r.rounds > 1 && it > APART_US }
        val note = listOfNotNull(
            when (r.heardAny) {
                0 -> "Didn't hear anything. Turn it up, or bring the PC closer."
                1 -> "Only heard one output, so there was nothing to sync it with."
                else -> null
            },
            apart?.let {
                "They were still ${(it / 1000.0).roundToInt()} ms apart at the end. " +
                    "Try again closer to them."
            },
            when (sync.left) {
                0 -> null
                1 -> "One more output was left out: there's room for 8."
                else -> "${sync.left} more outputs were left out: there's room for 8."
            },
        ).joinToString(" ").takeIf { it.isNotEmpty() }

        _state.value = Done(rows, note)
    }

    /** A measurement in progress: its rounds, the output labels and each output's lag. */
    internal class Sync(
        val rounds: CalRounds,
        val labels: List<String>,
        val left: Int,
        val lag: IntArray,
    ) {
        /** Waiting on another round. */
        var waiting = false

        /** Lag of output [k] beyond its trim. */
        fun slack(k: Int): Int = lag[k] - rounds.trims[k]

        /**
         * Slack of every slot, in slot order, as passed to the rounds.
         */
        fun slack(): List<Int> = List(rounds.slots) { slack(it) }

        /** Takes each slot's lag from the host's info. */
        fun learn(info: Map<Int, CalText.Slot>) {
            // Slot indices outside this measurement's slot count are ignored.
            info.forEach { (k, s) -> if (k < lag.size) lag[k] = lagOf(s) }
        }
    }
}
