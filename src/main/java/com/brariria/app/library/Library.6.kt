package com.brariria.app.library

import android.content.Context
import com.brariria.console.ConsoleException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part of the Library class. It covers the flow that makes sure a track's
// stems are present: it reads the track details, fetches stem names, reports what is
// ready, downloads what is missing and records the outcome. The members it uses that are
// declared elsewhere in the class are:
//   suspend fun detail(id: String): TrackDetail
//   fun fetchDetail(id: String, name: String): TrackDetail
//   fun isDownloaded(id: String): Boolean
//   fun stemFiles(id: String): Map<String, File>
//   fun used(id: String)
//   fun keepToLimit()
//   fun writeStemsRev(id: String, rev: Int)
//   fun fail(e: Exception)
class Library(ctx: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val saved    = File(ctx.filesDir, "saved.json")

    // Per-track stem download status.
    private val _downloads = MutableStateFlow(Downloads())

    /**
     * Accessed only inside synchronized(fileLocks), because ensureStems runs on several IO
     * threads.
     */
    private val fileLocks = HashMap<String, Mutex>()

    // Makes sure a track's stems exist locally, downloading the missing ones.
    suspend fun ensureStems(id: String, quiet: Boolean, onNames: (List<String>) -> Unit = {},
                            onReady: (String, File) -> Unit = { _, _ -> }, onStem: (String, Float) -> Unit = { _, _ -> }): Map<String, File> = withContext(Dispatchers.IO) {
        // One mutex per track so only one ensure runs at a time.
        val lock = synchronized(fileLocks) { fileLocks.getOrPut("stems:$id") { Mutex() } }
        lock.withLock {
        used(id)
        var track = detail(id)

        var names = track.stemNames
        if (track.stemsStatus.isEmpty()) {
            // If the fetch fails, names become empty, so nothing counts as missing and no download
            // starts.
            names = runCatching { fetchDetail(id, "details/${trackFileName(id)}.json") }.getOrNull()?.stemNames ?: emptyList()
        }
        // Keep only non-empty names made of lowercase letters a-z.
        names = names.filter { it.isNotEmpty() && it.all { c -> c in 'a'..'z' } }

        // Report stems already on disk right away.
        val have = stemFiles(id)
        val missing = names.filter { it !in have }
        // onNames is called before any onReady, so callers know the full list first.
        onNames(names)
        names.forEach { n -> have[n]?.let { onReady(n, it) } }

        if (missing.isEmpty()) {
            // Nothing to download.
            if (track.stemsStatus.isNotEmpty() && !track.settled) {
                // Stems still in progress on the server: drop a Done mark.
                _downloads.update { if (it.get(id) == Download.Done) it.without(id) else it }
            } else if (track.settled && isDownloaded(id)) {
                // A Running state is left unchanged rather than overwritten with Done.
                _downloads.update { if (it.get(id) !is Download.Running) it.with(id, Download.Done) else it }
            }
            // Only stems that are still listed are returned.
            return@withContext have.filterKeys { it in names }
        }

        // Progress starts at 0 before any part is fetched.
        _downloads.update { it.with(id, Download.Running(0f)) }
        try {
            // Download the missing stems; revs collects the stem revisions seen.
            val parts = ConcurrentHashMap<String, File>()
            val revs = ConcurrentHashMap.newKeySet<Int>()
            // coroutineScope waits for every child download; if one fails, its siblings are
            // cancelled and the error surfaces here.
            coroutineScope { downloadMissing(track, missing, id, revs, onStem, onReady, parts) }
            // More than one revision means the stems came from different server revisions, so -1
            // is stored.
            if (revs.size > 1) {
                // Mixed revisions are stored as -1.
                writeStemsRev(id, -1)
            } else if (have.isEmpty()) {
                // A single revision is written only when no stem was on disk before, since older
                // files may belong to another revision.
                writeStemsRev(id, revs.first())
            }
            _downloads.update { it.with(id, Download.Done) }
            keepToLimit()
            // Disk is read again so that newly downloaded stems are included in the result.
            stemFiles(id).filterKeys { it in names }
        } catch (e: Exception) {
            // Cancelled or quiet downloads don't show a failure.
            if (e is CancellationException || quiet) {
                _downloads.update { it.with(id, Download.Done) }
                // A quiet run hides failures, but a console signed-out error is still passed to
                // fail.
                if (quiet && e is ConsoleException && e.signedOut) fail(e)
            } else {
                _downloads.update { it.with(id, Download.Failed(failure(e, "Download failed"))) }
                // Visible failures are also reported.
                fail(e)
            }
            // Rethrow after the status is recorded, so callers still see the failure and
            // cancellation keeps propagating.
            throw e
        }
        }
    }
}
