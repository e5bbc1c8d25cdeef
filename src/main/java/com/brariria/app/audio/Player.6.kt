package com.brariria.app.audio

import android.util.Log
import com.brariria.app.library.StemKinds
import com.brariria.link.Role
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Player(
    private val kinds: StemKinds,
) {
    private val lock = Any()

    // Touched from several threads, so it only moves under `synchronized(lock)`.
    private val loadIds = HashMap<Role, Int>()
    private val stemJobs = HashMap<Role, Job>()
    private val onDeck = HashMap<Role, Pair<String, Long>>()
    private val waiting = HashSet<Role>()
    private val stemsReady = HashMap<Role, Int>()
    private val stemLoad = HashMap<Role, IntArray>()

    @Volatile
    private var released = false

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
                        ready = fetchStems(trackId, queue, dst, done, role, id)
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
        val stop = me.invokeOnCompletion { decoder.stop() }
        var length = 0L
        try {
            decoder.run(
                { stem, ms ->
                    length = ms
                    NativeEngine.attachStem(dst, slot, stem)
                },
                { ms ->
                    if (!me.isActive) {
                        decoder.stop()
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
                val id = onDeck[other]!!.second
                val ready = stemsReady[other] ?: 0
                // Retained under the lock so the source stays alive while its stems are copied.
                NativeEngine.retain(id)
                id to ready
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
    private fun showLoad(
        role: Role,
        id: Int,
        slot: Int,
        done: Float,
    ) {
        if (slot !in 0 until 8) return
        // Maps 0..1 onto 21 steps; e.g. 0.5 gives step 10 and 1.0 gives step 20.
        val step = (done * 20).toInt().coerceIn(0, 20)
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

    companion object {
        private val DECKS: List<Role> = Role.entries
    }
}
