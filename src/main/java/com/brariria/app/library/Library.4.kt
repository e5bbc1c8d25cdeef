package com.brariria.app.library

import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.CueChange
import com.brariria.console.TrackDetail
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class Library(
    private val client: ConsoleClient,
    private val dir: File,
    private val saved: File,
    internal val scope: CoroutineScope,
) {
    private val json: Json = Json
    @Volatile
    internal var generation = 0
    internal val details = ConcurrentHashMap<String, TrackDetail>()
    private val cueSaves = HashMap<String, Job>()    // pending debounced send, per track
    private val cueSending = Mutex()                 // serializes flushes store-wide
    private val cueSends = AtomicInteger()
    private fun cuesName(id: String): String = "cues/" + trackFileName(id) + ".json"

    /** Merge [changes] into the saved unsent cues for [id] — by pad, so a re-assign replaces —
     *  and into the saved detail, then send 3s after the last change so a burst of pads costs
     *  one call. The merge runs under the record lock and is skipped when the generation
     *  changed since [gen]. */
    private fun keepCues(id: String, changes: List<CueChange>, gen: Int) {
        val detailName = "details/${trackFileName(id)}.json"
        synchronized(saved) {
            // Checked under the same lock that writes, so a reset between the check and the writes
            // can't slip through.
            if (gen != generation) return
            val kept = readSaved(cuesName(id), UnsentCues.serializer())?.changes.orEmpty()
                .filterNot { old -> changes.any { it.pad == old.pad } } + changes
            writeSaved(cuesName(id), UnsentCues.serializer(), UnsentCues(id, kept), gen)
            // The cached copy wins over disk; with neither, only the unsent pile is kept.
            val detail = details[id] ?: readSaved(detailName, TrackDetail.serializer())
            if (detail != null) {
                val updated = detail.copy(cues = detail.cues.withChanges(changes))
                details[id] = updated
                writeSaved(detailName, TrackDetail.serializer(), updated, gen)
            }
        }
        // A different lock from the store's, so scheduling never waits behind file writes.
        synchronized(cueSaves) {
            // Cancelling before relaunching gives one pending send per track: changes at 0s, 1s
            // and 2s send once, at 5s.
            cueSaves.remove(id)?.cancel()
            cueSaves[id] = scope.launch {
                delay(3_000)
                sendCues(id)
            }
        }
    }

    /** Flush every track's unsent cues, found by listing the saved cue files. */
    private fun sendSavedCues() {
        // A missing or unreadable directory yields null, which counts as nothing to send.
        val pending = File(saved, "cues").list()?.filter { it.endsWith(".json") } ?: return
        if (pending.isEmpty()) return
        scope.launch {
            for (name in pending) {
                // A record that is corrupt or already deleted by an earlier send in this loop is
                // skipped.
                val cues = readSaved("cues/$name", UnsentCues.serializer()) ?: continue
                sendCues(cues.trackId)
            }
        }
    }

    /** Send whatever this device still holds for [id]. Afterwards exactly the changes that were
     *  sent are removed from the store — so an edit made mid-flight survives — and what the
     *  console returned is merged into the saved detail. Cues rejected with a status in
     *  [DROP_CUES] are removed the same way; any other failure keeps them. Nothing is stored
     *  when the generation changed during the call. Flushes are serialized store-wide and a
     *  waiter re-reads the store, so an empty pile returns without a call. */
    internal suspend fun sendCues(id: String): Unit = cueSending.withLock {
        val gen = generation
        val name = cuesName(id)
        // A waiter on the mutex reads the store after the previous flush emptied it, and returns
        // here without a call.
        val pile = readSaved(name, UnsentCues.serializer()) ?: return@withLock
        val accepted = try {
            client.saveCues(id, pile.changes)
        } catch (e: ConsoleException) {
            // Only a sign-out seen in the same generation is reported; one from before a reset is
            // stale.
            if (e.signedOut && gen == generation) fail(e)
            if (e.status !in DROP_CUES) return@withLock   // other statuses: keep
            // Null means nothing to merge into the detail, but the pile is still trimmed below.
            null                                          // dropped: removed from the pile below
        } catch (e: Exception) {
            // Any other failure, including a network error, leaves the file untouched, so the next
            // keepCues or sendSavedCues retries it.
            return@withLock                               // the pile waits for the next change
        }
        synchronized(saved) {
            // A generation bump while the call flew means the store was reset; writing the old
            // pile or detail back would revive cleared state.
            if (gen != generation) return@synchronized
            cueSends.incrementAndGet()
            // Under the lock: take off what was sent and nothing else, so edits made while the
            // call flew stay.
            val still = readSaved(name, UnsentCues.serializer())?.changes.orEmpty()
                .filter { it !in pile.changes }
            if (still.isEmpty()) File(saved, name).delete()
            else writeSaved(name, UnsentCues.serializer(), UnsentCues(id, still), gen)
            if (accepted != null) {
                val detailName = "details/${trackFileName(id)}.json"
                val detail = details[id] ?: readSaved(detailName, TrackDetail.serializer())
                if (detail != null) {
                    // The console's answer is the base and the still-unsent edits are replayed on
                    // top, so the detail shows what the user last set.
                    val updated = detail.copy(cues = accepted.withChanges(still))
                    details[id] = updated
                    writeSaved(detailName, TrackDetail.serializer(), updated, gen)
                }
            }
        }
    }

    /** A saved record, or null. A missing or corrupt one is a miss, not a crash. */
    internal fun <T> readSaved(name: String, serializer: KSerializer<T>): T? = runCatching {
        json.decodeFromString(serializer, File(saved, name).readText())
    }.getOrNull()

    /** Write a record — atomically (write to `.tmp`, then rename over the live file) so a kill
     *  mid-write can't leave a truncated one. Serialized under the record lock and skipped when
     *  the generation changed since [gen], the generation the work started in (defaults to
     *  now). Failures are ignored. */
    private fun <T> writeSaved(
        name: String,
        serializer: KSerializer<T>,
        value: T,
        gen: Int = generation,
    ) {
        synchronized(saved) {
            if (gen != generation) return
            runCatching {
                val target = File(saved, name)
                val tmp = File(saved, "$name.tmp")
                tmp.writeText(json.encodeToString(serializer, value))
                // The live file is replaced only by a fully written one; if the rename fails, the
                // old record stays.
                tmp.renameTo(target)
            }
        }
    }

    /** Where a track's audio lives on disk. */
    fun file(id: String): File = File(dir, trackFileName(id))

    fun isDownloaded(id: String): Boolean = file(id).exists()

}
