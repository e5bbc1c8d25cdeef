package com.brariria.app.audio

import android.util.Log
import com.brariria.app.library.Library
import com.brariria.app.session.camelotNumber
import com.brariria.console.Track
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.Role
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

// This excerpt shows the link-value mapping, deck lookups and the track loading pipeline of the Player class.
// Members declared in other parts, used here:
//   private fun index(deck: Role): Int
//   private fun channelOf(deck: Role): Int
//   private fun deckFor(ch: Int): Role
//   private fun mixerFor(code: Int): Int
//   private fun say(deck: Role, track: Track, text: String? = null, failed: Boolean = false)
//   private fun onDecoded(deck: Role, detail: TrackDetail, track: Track, decoder: Decoder, grid: BeatGrid?,
//                         wave: ByteArray, levels: TrackLevels?, start: Long, stop: Long): Int
//   private fun onLevelsFirst(deck: Role, loadedAs: Int, levels: ZoomLevels)
//   private fun onLevelsSecond(deck: Role, loadedAs: Int, levels: ZoomLevels)
class Player(
    private val library: Library,
    private val scope: CoroutineScope,
    private val engine: Long,
) {
    /** Everything shared between the UI and decode threads lives behind this object's lock. */
    private val lock = Any()

    private val tracks = hashMapOf<Role, DeckTrack>()
    private val loadIds = hashMapOf<Role, Int>()
    private val jobs = hashMapOf<Role, Job>()
    private val pending = hashMapOf<Role, Decoder>()

    private val stemJobs = hashMapOf<Role, Job>()
    private val onDeck = hashMapOf<Role, Pair<String, Long>>()
    private val stemsOn = IntArray(8)
    private val stemsReady = hashMapOf<Role, Int>()

    @Volatile
    private var released = false

    @Volatile
    private var frozen = false

    // Scratch buffer the native engine fills with a deck's status.
    private val autoStatus = DoubleArray(32)

    /** Maps a link control id and its value to the engine parameter writes it stands for. */
    private fun linkValues(
        id: Int,
        channel: Int,
        v: Float,
        values: Map<Int, Float>,
    ): List<Pair<Int, Float>> =
        when (id) {
            0 -> listOf(mixerFor(1) to v)
            1, 2, 3, 4, 5, 8, 9 -> {
                val offset =
                    when (id) {
                        1 -> 0
                        2 -> 1
                        3 -> 2
                        4 -> 3
                        5 -> 4
                        8 -> 5
                        else -> 6
                    }
                // Offsets 0..6 address consecutive mixer parameters starting at the deck's
                // channel.
                listOf(mixerFor(channelOf(deckFor(channel)) + offset) to v)
            }
            6 -> {
                val d = deckFor(channel)
                // Divides by the deck's tempo span and clamps to -1..1, e.g. a value of 4 with a
                // span of 8 writes 0.5.
                listOf(Control.id(d, 5) to (v / Control.tempoSpan(d, values)).coerceIn(-1.0f, 1.0f))
            }
            7 -> listOf(Control.id(deckFor(channel), 65) to v)
            11 -> listOf(mixerFor(4) to v)
            12 -> listOf(Control.id(deckFor(channel), 9) to v)
            13 -> {
                // The value carries one on/off bit per stem slot.
                val bits = v.toInt()
                stemsOn[channel] = bits
                // Always emits all eight slots so stems whose bit is clear are switched off, e.g.
                // bits 5 turns on slots 0 and 2 only.
                List(8) { slot ->
                    mixerFor(channelOf(deckFor(channel)) + 8 + slot) to (if (((bits shr slot) and 1) != 0) 1.0f else 0.0f)
                }
            }
            15 -> listOf(mixerFor(64 + channel) to v)
            17 -> listOf(Control.echo(deckFor(channel), 0) to v)
            // Sends the index of the closest ECHO_BEATS option, not the value itself.
            18 -> listOf(Control.echo(deckFor(channel), 1) to nearest(Control.ECHO_BEATS, v).toFloat())
            19 -> listOf(Control.echo(deckFor(channel), 2) to v)
            // Sends the index of the closest BeatFx.BEATS option.
            22 -> listOf(Control.id(Role.BEAT_FX, 17) to nearest(BeatFx.BEATS, v).toFloat())
            23 -> listOf(Control.id(Role.BEAT_FX, 20 + channel) to v)
            24 -> listOf(Control.echo(deckFor(channel), 3) to v)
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
                out[at + 14] = 0.0
                out[at + 15] = 0.0
                out[at + 29] = 0.0
                out[at + 30] = 0.0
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
            out[at + 14] =
                if ((stemsReady[deck] ?: 0) != 0) {
                    1.0
                } else if (stemJobs[deck]?.isActive == true) {
                    2.0
                } else {
                    0.0
                }
            out[at + 15] = camelotNumber(t.key).toDouble()
            // Scales the status value by 64 and rounds, e.g. 0.5 becomes 32.
            out[at + 29] = (autoStatus[15] * 64).roundToLong().toDouble()
            // Reported only while the value at status index 15 is positive; otherwise 0.
            out[at + 30] = if (autoStatus[15] > 0.0) autoStatus[16] else 0.0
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
                    bpmAdvert = grid?.bpm ?: 0.0,
                    initialFirstBeatMs = grid?.firstBeatMs ?: 0.0,
                    fetchLevels = levels == null,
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
                // Stays -1 until accept runs, so a level callback arriving before the first
                // decoded block passes -1 to onLevelsFirst or onLevelsSecond.
                var loadedAs = -1
                try {
                    decoder.run(
                        accept = { start, stop ->
                            loadedAs = onDecoded(deck, detail, track, decoder, grid, wave, levels, start, stop)
                        },
                        onLevels1 = {
                            onLevelsFirst(deck, loadedAs, it)
                        },
                        onLevels2 = {
                            onLevelsSecond(deck, loadedAs, it)
                        },
                    )
                } catch (e: Exception) {
                    Log.w("Tessera", "decode failed", e)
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
}
