package com.brariria.app.session

import android.util.Log

import com.brariria.app.audio.Decoder
import com.brariria.app.audio.NativeEngine
import com.brariria.app.library.Library
import com.brariria.app.library.StemKinds
import com.brariria.app.library.failure

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Decodes upcoming tracks into native engine handles ahead of a handover, so [take] can hand them over ready to play.
 * Loaded handles are retained here until they are taken or released.
 */
class HandoverPreparer(
    private val scope: CoroutineScope,
    internal val library: Library,
    internal val kinds: StemKinds,
    private val progress: (Float, String) -> Unit,
    private val ready: (Int) -> Unit,
    private val failed: (String) -> Unit,
) {
    private val lock = Any()
    private val have = HashMap<PrepareDeck, PreparedDeck>()
    private var job: Job? = null
    private var closed = false

    /** Start preparing [p], cancelling any preparation already running. */
    fun prepare(p: HandoverPrepare) {
        synchronized(lock) {
            if (closed) return
            // The old job is cancelled and the new one stored under the same lock as close, so
            // close always cancels whichever job is current.
            job?.cancel()
            job = scope.launch(Dispatchers.IO) {
                try {
                    run(p)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a prepare superseded by a newer one, or stopped
                    // by close, never reports a failure.
                    throw e
                } catch (e: Exception) {
                    Log.w("Tessera", "handover prepare failed", e)
                    failed(failure(e, "Couldn't get the tracks ready").take(80))
                }
            }
        }
    }

    /** Adopt the shared sign-in if there is one, then prepare every deck not prepared yet. */
    private suspend fun run(p: HandoverPrepare) {
        p.signIn?.let { if (!library.adopt(it.toSignIn())) throw IOException("Signed in to another library") }
        // Drop decks that are no longer wanted, then work out what is left.
        synchronized(lock) { have.keys.filter { it !in p.decks }.forEach { have.remove(it)?.release() } }
        // Decks still held from an earlier prepare are skipped; their weight counts as already
        // done below.
        val todo = p.decks.filter { d -> synchronized(lock) { d !in have } }
        // Floored at 1 so an empty deck list divides safely and goes straight to "Ready".
        val steps = p.decks.sumOf { weight(it) }.coerceAtLeast(1f)
        var done = p.decks.filter { it !in todo }.sumOf { weight(it) }
        for (d in todo) {
            val base = done
            // base is captured because done moves on after this deck. With plain, stems and plain
            // decks, steps is 5; halfway through the last deck gives (4 + 0.5) / 5 = 0.9.
            val got = get(d) { fraction, note -> progress(((base + fraction * weight(d)) / steps).coerceIn(0f, 1f), note) }
            synchronized(lock) {
                // close may have run during the decode and already cleared the map, so this handle
                // would otherwise never be freed.
                if (closed) {
                    got.release()
                    return
                }
                // Release whatever entry this one replaces.
                have.put(d, got)?.release()
            }
            done += weight(d)
        }
        currentCoroutineContext().ensureActive()
        progress(1f, "Ready")
        ready(p.version)
    }

    // A deck with stems weighs three times a plain one in the overall progress.
    private fun weight(d: PrepareDeck) = if (d.stems != 0) 3f else 1f

    /**
     * A Float sum over the decks, used for the progress weights.
     */
    private fun Iterable<PrepareDeck>.sumOf(f: (PrepareDeck) -> Float): Float = fold(0f) { s, d -> s + f(d) }

    /** Prepare one deck: the track, then its stems. */
    private suspend fun get(
        d: PrepareDeck,
        part: (Float, String) -> Unit,
    ): PreparedDeck {
        val label = d.deck.label
        // With stems, the track takes a third of the bar and the stems the rest.
        val trackShare = if (d.stems != 0) 1f / 3f else 1f
        part(0f, "Getting $label's track")
        val detail = library.detail(d.trackId)
        val file = library.ensure(d.trackId)
        // Seed the decoder with the track's beat grid, if it has one.
        val seededBpm = detail.grid?.bpm ?: 0.0
        val seededFirst = detail.grid?.firstBeatMs ?: 0.0
        var handle = 0L
        var length = 0L
        val decoder = Decoder(file, seededBpm, seededFirst, withLevels = false)
        // Stop the decode when the job completes or is cancelled.
        val me = currentCoroutineContext()[Job]
        // The handler fires on cancellation as well as completion. It is disposed in finally so it
        // cannot cancel the decoder after this deck is finished.
        val stop = me?.invokeOnCompletion { decoder.cancel() }
        try {
            decoder.run(
                onStart = { h, ms ->
                    // Hold an extra reference so the handle outlives the decoder's own.
                    NativeEngine.retain(h)
                    handle = h
                    length = ms
                },
                onProgress = { ms ->
                    // Stop decoding once the job is no longer active.
                    if (me != null && !me.isActive) {
                        decoder.cancel()
                        return@run
                    }
                    if (length > 0) part(trackShare * (ms.toFloat() / length).coerceIn(0f, 1f), "Getting $label's track")
                },
            )
        } catch (e: Throwable) {
            // done retained the handle, so any failure after that must drop this reference.
            if (handle != 0L) NativeEngine.release(handle)
            throw e
        } finally {
            stop?.dispose()
        }
        // A zero handle means done was never called.
        if (handle == 0L) throw IOException("Couldn't decode $label's track")
        // A cancelled prepare frees its handle here, as nothing else holds it.
        if (me != null && !me.isActive) {
            NativeEngine.release(handle)
            throw CancellationException()
        }
        if (d.stems != 0) {
            try {
                // With stems, half the stems loaded gives 1/3 + 2/3 × 0.5 = 2/3 of this deck.
                getStems(d, handle) { fraction -> part(trackShare + (1f - trackShare) * fraction, "Getting stems for $label") }
            } catch (e: Exception) {
                // No PreparedDeck owns the handle yet, so a stem failure must free it here.
                NativeEngine.release(handle)
                throw e
            }
        }
        part(1f, "Getting $label's track")
        return PreparedDeck(d, handle)
    }

    /**
     * Claim the prepared decks for [decks], or null if any single one is not ready. The whole group is taken under
     * one lock.
     */
    fun take(decks: List<PrepareDeck>): List<PreparedDeck>? {
        synchronized(lock) {
            // Returning from inside map leaves before any retain, so a partial group takes no
            // references.
            val got = decks.map { have[it] ?: return null }
            // The caller gets its own references; the prepared references stay.
            got.forEach { NativeEngine.retain(it.handle) }
            return got
        }
    }

    /** Stop preparing and free everything prepared. */
    fun close() {
        synchronized(lock) {
            closed = true
            job?.cancel()
            have.values.forEach { it.release() }
            have.clear()
        }
    }
}
