package com.brariria.app.library

import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.MapAnswer
import com.brariria.console.SavedTrackMap
import com.brariria.console.TrackLevels
import com.brariria.console.TrackMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

public class Library(
    private val scope: CoroutineScope,
    public val client: ConsoleClient,
    private val mapsDir: File,
    private val levelsDir: File,
    private val saved: File,
    private val json: Json,
) {
    // Concurrent calls for the same id wait for the same request.
    private val levelsAsks = HashMap<String, Deferred<TrackLevels?>>()

    // Failed lookups stay away for a while, so that a track
    // without levels cannot ask the console on every tap.
    private val levelsMissed = ConcurrentHashMap<String, Long>()

    @Volatile
    private var generation = 0
    private val maps: MutableMap<String, SavedTrackMap> = HashMap()
    private val mapsOnDisk: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // When each map was last asked from the console, in monotonic milliseconds.
    private val mapAsked = ConcurrentHashMap<String, Long>()
    private val mapFetching: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private val _mapRevision = MutableStateFlow(0)
    public val mapRevision: StateFlow<Int> = _mapRevision

    public fun trackMap(id: String): TrackMap? = maps[id]?.map

    // Loads the saved map of a track and, when due, asks the console for a newer one.
    public fun requestMap(id: String, fresh: Boolean = false) {
        if (fresh) mapAsked.remove(id)
        // Nothing to do only when the console is not due and the map is either held in memory
        // already or has no saved file to load; otherwise a fetch is launched.
        if (!askConsole(id) && (id in maps || !(trackFileName(id) in mapsOnDisk))) return
        if (!mapFetching.add(id))
            // Already being fetched; the eventual result emits the update.
            return

        scope.launch {
            try {
                // Asked again inside the job, so a request that only had to load the saved file
                // does not reach the console.
                fetchMap(id, askConsole(id))
            } finally {
                mapFetching.remove(id)
            }
        }
    }

    // The console is asked for a map at most once every three minutes.
    private fun askConsole(id: String): Boolean {
        // Not signed in: there is no console to ask.
        if (client.token == null) return false
        val last = mapAsked[id] ?: return true
        // Monotonic milliseconds, so a clock change cannot shorten or stretch the wait: an ask at
        // 10_000 is due again from 190_000 on.
        return System.nanoTime() / 1_000_000 - last >= 180_000L
    }

    private fun fetchMap(id: String, ask: Boolean) {
        val gen = generation
        val name = trackFileName(id)
        val file = File(mapsDir, "$name.json")
        // The in-memory map wins over the file; a card read from disk is kept only if no
        // generation change happened meanwhile.
        val have = maps[id] ?: readSavedMap(name, file)?.also { card ->
            synchronized(saved) {
                if (gen == generation) maps[id] = card
            }
            _mapRevision.update { it + 1 }
        }
        if (!ask) return
        // Stamped before the call, so a failing or slow request still counts and the three-minute
        // wait applies to it too.
        mapAsked[id] = System.nanoTime() / 1_000_000
        try {
            // The saved etag lets the console answer Unchanged instead of sending the same map
            // again.
            val answer = client.trackMap(id, have?.etag)
            // A change of generation while the console answered drops the answer.
            synchronized(saved) {
                // Checked under the same lock as the loading step, so results fetched for an
                // earlier generation never land in the map.
                if (gen != generation) return
                when (answer) {
                    is MapAnswer.Fresh -> {
                        maps[id] = answer.saved
                         _mapRevision.update { it + 1 }
                        // …And see if we can write it on disk properly
                        mapsDir.mkdirs()
                        // To play it safe, we use a temp file
                        val tmp = File(mapsDir, "$name.json.tmp")
                        // The file is only recorded as on disk when both the write and the rename
                        // succeed; any failure leaves no temp file behind.
                        if (runCatching {
                                tmp.writeText(json.encodeToString(SavedTrackMap.serializer(), answer.saved))
                                tmp.renameTo(file)
                            }.getOrDefault(false)) mapsOnDisk.add(name) else tmp.delete()
                    }
                    // Nothing to do, then.
                    MapAnswer.Unchanged -> {}
                    // The console no longer has a map for this track: forget the saved one.
                    MapAnswer.None -> if (have != null) {
                        maps.remove(id)
                        _mapRevision.update { it + 1 }
                        mapsOnDisk.remove(name)
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            // Other failures are silent, and the three-minute wait still holds before the next
            // ask.
            if (e is ConsoleException && e.signedOut && gen == generation) fail(e)
        }
    }

    private fun readSavedMap(name: String, file: File): SavedTrackMap? {
        // Only names known to be on disk are read, so an absent map costs no file access.
        if (name !in mapsOnDisk) return null
        return runCatching { json.decodeFromString(SavedTrackMap.serializer(), file.readText()) }.getOrNull()
            ?.takeIf { it.map.valid }
            ?: run {
                // …Corrupted, or absent? Then let's stop remembering it.
                mapsOnDisk.remove(name)
                file.delete()
                null
            }
    }

    // Saved levels first, otherwise one shared console request, waited for at most three seconds.
    public suspend fun zoomLevels(id: String): TrackLevels? =
        withContext(Dispatchers.IO) {
            // Saved levels are returned without a network request, even when nobody is signed in.
            savedZoomLevels(id)?.let { return@withContext it }
            // Not signed in: there is no console to ask.
            client.token ?: return@withContext null
            // One deduplicated fetch. Both the failures and the timeout are null.
            val ask = levelsAsk(id)
            // A track without levels would otherwise ask again on every tap.
            if (missedLevels(id)) return@withContext null
            val got = withTimeoutOrNull(3000L) { ask.await() }
            // A timeout leaves the request running; marking it missed keeps later taps from
            // waiting three seconds again for ten minutes.
            if (got == null && ask.isActive)
                // Still running after the timeout: back off for a while.
                levelsMissed[id] = System.nanoTime() / 1_000_000
            got
        }

    // Starts fetching the levels in the background, unless they are saved or nobody is signed in.
    private fun requestLevels(id: String) {
        if (client.token == null || savedZoomLevels(id) != null) return
        levelsAsk(id)
    }

    // A missed track is not asked again for ten minutes.
    private fun missedLevels(id: String): Boolean {
        val at = levelsMissed[id] ?: return false
        return System.nanoTime() / 1_000_000 - at < 600_000L
    }

    // One request per track at a time; it forgets itself once done.
    private fun levelsAsk(id: String): Deferred<TrackLevels?> =
        synchronized(levelsAsks) {
            // Created under the lock, so two concurrent callers for one id always share the same
            // Deferred.
            levelsAsks[id] ?: scope.async { fetchLevels(id) }.also { ask ->
                levelsAsks[id] = ask
                // A request finishing late must not drop the one that replaced it.
                ask.invokeOnCompletion { synchronized(levelsAsks) { levelsAsks.remove(id, ask) } }
            }
        }

    private fun levelsFile(id: String): File = File(levelsDir, "${trackFileName(id)}.bin")

    // Reads the saved levels of a track without the network; null if missing or unreadable.
    public fun savedZoomLevels(id: String): TrackLevels? = runCatching {
        levelsFile(id).takeIf { it.exists() }?.let { TrackLevels.unpack(it.readBytes()) }
    }.getOrNull()

    private fun fetchLevels(id: String): TrackLevels? {
        // A change of generation while the console answers drops the result.
        val gen = generation
        val levels = try {
            client.zoomLevels(id)
        } catch (e: Exception) {
            // Any failure yields null and falls into the miss below, so a failing console is asked
            // again only after ten minutes.
            if (e is ConsoleException && e.signedOut && gen == generation) fail(e)
            null
        } ?: run {
            // Remember the miss, so that the console is not asked again right away.
            levelsMissed[id] = System.nanoTime() / 1_000_000
            return null
        }
        // A success clears an earlier miss, so the track is no longer held back.
        levelsMissed.remove(id)
        // Keep a copy on disk, written through a temp file.
        synchronized(saved) {
            // Levels fetched before a generation change are neither saved nor returned.
            if (gen != generation) return null
            val file = levelsFile(id)
            val tmp = File(levelsDir, "${file.name}.tmp")
            if (!runCatching {
                    levelsDir.mkdirs()
                    tmp.writeBytes(levels.pack())
                    tmp.renameTo(file)
                }.getOrDefault(false)) tmp.delete()
        }
        return levels
    }

    // Marks a track as recently used: its file, or else its stem folder.
    public fun used(id: String) {
        val at = System.currentTimeMillis()
        // setLastModified returns false when the file cannot be touched, and only then is the stem
        // folder marked instead.
        file(id).setLastModified(at).also { set -> if (!set) stemDir(id).setLastModified(at) }
    }
}
