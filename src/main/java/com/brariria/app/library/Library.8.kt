package com.brariria.app.library

import android.content.Context
import android.os.StatFs
import com.brariria.app.session.PhoneSettings
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The phone's on-device track library.
 */
class Library(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir = File(context.filesDir, "tracks").apply { mkdirs() }
    private val stemsDir = File(context.filesDir, "stems").apply { mkdirs() }
    private val mapsDir = File(context.filesDir, "maps").apply { mkdirs() }
    private val levelsDir = File(context.filesDir, "levels").apply { mkdirs() }

    private val tracks: StateFlow<List<Track>> = MutableStateFlow(emptyList())

    private val _downloads = MutableStateFlow(Downloads())

    // Per-track file locks; stem folders are locked under "stems:<name>".
    private val fileLocks = HashMap<String, Mutex>()

    // Storage measuring and eviction run here, one at a time.
    private val housekeeping: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** The track file each deck has loaded, by deck. Eviction skips these. */
    private val onDecks = ConcurrentHashMap<String, String>()

    /** Record (or clear) deck [deck]'s loaded track. Called with the track being loaded. */
    fun onDeck(deck: String, id: String?) {
        if (id == null) onDecks.remove(deck) else {
            // The deck stores the file name rather than the id, because stored and the eviction
            // check compare against file names.
            onDecks[deck] = trackFileName(id)
            used(id) // loading it counts as using it
        }
    }

    /** Last-used time for a stored track: the master's mtime, or the stems folder's when
     *  there is no master. */
    private fun lastUsed(name: String): Long {
        val master = File(dir, name)
        // A track with neither master nor stems folder reads as 0, the oldest possible time, so it
        // sorts first for eviction.
        return if (master.exists()) master.lastModified() else File(stemsDir, name).lastModified()
    }

    private val mapsOnDisk = ConcurrentHashMap.newKeySet<String>()

    /** The user's storage cap in bytes, or null for unlimited (the last stop). */
    private fun limitBytes(): Long? {
        val chosen = PhoneSettings.maxStorageGb.value
        val stops = StorageStops.of(totalBytes())
        // Only the last stop means unlimited; every other choice is taken as decimal gigabytes, so
        // 64 becomes 64,000,000,000 bytes.
        return if (StorageStops.indexOf(stops, chosen) == stops.lastIndex) null else chosen * 1_000_000_000L
    }

    /** The phone's total internal storage, in bytes. */
    fun totalBytes(): Long = runCatching {
        // If the statistics cannot be read, the total is 0 rather than an exception.
        StatFs(context.filesDir.path).totalBytes
    }.getOrDefault(0L)

    private fun sizeOf(f: File): Long =
        if (f.isDirectory) f.listFiles().orEmpty().sumOf { sizeOf(it) } else f.length()

    /** Storage use, refreshed by [measure]. */
    private val _storage = MutableStateFlow(StorageUse())
    fun measure() {
        // Measuring runs on the single-thread housekeeping dispatcher, so it never overlaps
        // eviction or another measure.
        scope.launch(housekeeping) {
            val master = sizeOf(dir) + sizeOf(levelsDir) + sizeOf(mapsDir)
            // Alongside each stem set's size, estimate what re-encoding would change: FLAC stems
            // shrunk to the compact share (savings) and Opus stems grown back to full size
            // (growth). The share comes from the track's saved detail, or 0.27 without one.
            var stemsBytes = 0L
            var savings = 0L
            var growth = 0L
            val growthOf = HashMap<String, Long>()
            val stemsOf = HashMap<String, Long>()
            stemsDir.listFiles().orEmpty().forEach { stemDir ->
                val files = stemDir.listFiles().orEmpty()
                val here = files.sumOf { it.length() }
                stemsBytes += here
                stemsOf[stemDir.name] = here
                val flac = files.filter { it.name.endsWith(".flac") }.sumOf { it.length() }
                val opus = files.filter { it.name.endsWith(".opus") }.sumOf { it.length() }
                // A folder with neither FLAC nor Opus still counts toward stem bytes but has no
                // re-encoding estimate and no growth entry.
                if (flac + opus == 0L) return@forEach
                val detail = readSaved("details/${stemDir.name}.json", TrackDetail.serializer())
                // The compact share is compact stem bytes over full stem bytes, clamped to
                // 0.05..1.0. With 270 MB compact and 1,000 MB full the share is 0.27, so 100 MB of
                // FLAC counts 73 MB of savings and 27 MB of Opus counts 73 MB of growth.
                val ratio = detail
                    ?.let { d -> d.compactStemsBytes?.let { it to d.stemsBytes } }
                    ?.let { (compact, pull) ->
                        if (compact > 0 && pull > 0) (compact.toDouble() / pull).coerceIn(0.05, 1.0) else .27
                    } ?: .27
                // Savings are counted only when the detail is missing or records a compact size,
                // so a detail without one adds no savings, although its Opus growth still uses the
                // 0.27 share.
                if (detail == null || detail.compactStemsBytes != null) {
                    savings += (flac * (1 - ratio)).toLong().coerceAtLeast(0)
                }
                (opus / ratio - opus).toLong().coerceAtLeast(0).let {
                    growth += it
                    growthOf[stemDir.name] = it
                }
            }
            // Per-track sizes including the growth of their Opus stems.
            val perTrack = stored(stemsOf).map { it.copy(bytes = it.bytes + (growthOf[it.name] ?: 0L)) }
            _storage.value = StorageUse(master, stemsBytes, savings, growth, perTrack)
        }
    }

    // What's stored and how recently it was last used — the input to eviction decisions. The master
    // recency leads; the stems folder's mtime covers tracks without a master.
    private fun stored(stemBytes: Map<String, Long>? = null) = (dir.list().orEmpty()
        .filter { name -> !name.endsWith(".part") } + stemsDir.list().orEmpty())
        .toSet()
        .map { name ->
            StoredTrack(
                name,
                File(dir, name).length() +
                    // measure already walked the stems; reuse its sizes instead of walking again
                    (if (stemBytes != null) stemBytes[name] ?: 0L else sizeOf(File(stemsDir, name))) +
                    File(levelsDir, "$name.bin").length() +
                    File(mapsDir, "$name.json").length(),
                lastUsed(name),
            )
        }
        .filterNot { it.name in onDecks.values } // a deck's loaded track is never evicted

    /**
     * Evicts tracks until the library fits the storage cap, deleting each track's master, stems,
     * levels and map. Skips anything used in the last hour, anything loaded on a deck, and any
     * track whose files are locked.
     */
    fun keepToLimit() {
        scope.launch(housekeeping) {
            // An unlimited cap means there is nothing to evict.
            val limit = limitBytes() ?: return@launch
            val files = stored()
            // Usage is measured over the whole directories, including partial downloads that
            // stored leaves out, so eviction compares the cap with everything actually on disk.
            val used = sizeOf(dir) + sizeOf(levelsDir) + sizeOf(mapsDir) + sizeOf(stemsDir)
            // Anything touched within the last 60 × 60 × 1000 ms, one hour, is kept even when over
            // the cap.
            val keepFrom = System.currentTimeMillis() - 60 * 60 * 1000
            for (gone in evictions(files, used, limit, keepFrom)) {
                // Hold both locks for the whole delete; skip the track if either is taken.
                val gate = synchronized(fileLocks) { fileLocks.getOrPut(gone.name) { Mutex() } }
                val stemGate = synchronized(fileLocks) { fileLocks.getOrPut("stems:${gone.name}") { Mutex() } }
                // Both locks are taken with tryLock so eviction never waits on a track in use; a
                // busy track is skipped this round. The per-track lock is taken first, and
                // continue inside the inner try still runs its finally, so each held lock is
                // released exactly once.
                if (!gate.tryLock()) continue
                try {
                    if (!stemGate.tryLock()) continue
                    try {
                        // Re-check under the lock: the track may have been used or loaded on a deck since.
                        if (lastUsed(gone.name) < keepFrom && gone.name !in onDecks.values) {
                            File(dir, gone.name).delete()
                            File(stemsDir, gone.name).deleteRecursively()
                            File(levelsDir, "${gone.name}.bin").delete()
                            File(mapsDir, "${gone.name}.json").delete()
                            mapsOnDisk.remove(gone.name)
                            _downloads.update { it.without(gone.name) }
                        }
                    } finally {
                        stemGate.unlock()
                    }
                } finally {
                    gate.unlock()
                }
            }
            // Evictions change what's stored: refresh the storage use.
            measure()
        }
    }
}
