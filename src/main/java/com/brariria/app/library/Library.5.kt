package com.brariria.app.library

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.brariria.app.session.PhoneSettings
import com.brariria.console.TrackDetail
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Immutable
sealed class Download {
    data class Running(val progress: Float) : Download()
    data object Done : Download()
    data class Failed(val message: String) : Download()
}

/** One downloaded track found on disk. */
@Immutable
data class OfflineTrack(val id: String, val sizeBytes: Long)


/**
 * The phone's own offline copy of the track library: downloaded track audio
 * plus per-track stem files.
 */
class Library private constructor(context: Context) {

    class Factory(private val app: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(cls: Class<T>, extras: CreationExtras): T {
            // Every requested type gets a Library; the cast is unchecked.
            return Library(app) as T
        }
    }

    private val rootDir = File(context.getExternalFilesDir(null), "library")
    private val audioDir = File(rootDir, "audio")
    private val timingDir = File(rootDir, "timing")

    /** All kit files for a track live under one per-recording dir. */
    internal val stemsDir = File(rootDir, "stems")

    /** Track ids whose audio is on disk (mix-ready). */
    private val _downloaded = MutableStateFlow<Set<String>>(scanDownloaded())

    /** Download state per track id. */
    internal val _downloads = MutableStateFlow(Downloads())

    // One row per on-disk track for the Library screen's offline section.
    private val _offline = MutableStateFlow<Pair<List<OfflineTrack>, Long>>(emptyList<OfflineTrack>() to 0L)

    // Per-track mutexes so a single-track download and a bulk whole-library
    // pull of the same id can't fetch the same audio twice.
    internal val fileLocks = HashMap<String, Mutex>()

    /** Download a track's audio for offline use (idempotent — already on disk short-circuits).
     *  Also requests the track's levels data and trims the offline store to its limit
     *  once the download is done. */
    suspend fun ensure(id: String): File = withContext(Dispatchers.IO) {
        // The map itself is guarded by synchronized; the per-id Mutex then serializes the whole
        // check-and-download, so two callers for one id never both see the file missing.
        val lock = synchronized(fileLocks) { fileLocks.getOrPut(id) { Mutex() } }
        lock.withLock {
            val f = file(id)
            // An existing file counts as complete, so this path never touches the download state
            // and never trims the store.
            if (f.exists()) {
                used(id) // recently used -> newest eviction slot
                return@withContext f
            }
            _downloads.update { it.with(id, Download.Running(0f)) }
            try {
                val d = detail(id)
                client.download(d, f) { done, total ->
                    val frac = if (total > 0) done.toFloat() / total else 0f
                    _downloads.update { it.with(id, Download.Running(frac)) }
                }
                // Levels are requested only after the audio has finished, and before the state
                // turns Done.
                requestLevels(id)
                _downloads.update { it.with(id, Download.Done) }
                // Trimming runs after Done is published and while the lock is still held, so the
                // new file is already on disk when the limit is applied.
                keepToLimit()
                f
            } catch (e: Exception) {
                // The failure is recorded in the state for the UI and then rethrown, so callers
                // still see the exception.
                _downloads.update { it.with(id, Download.Failed(e.failure("Download failed"))) }
                fail(e); throw e
            }
        }
    }

    internal fun stemDir(id: String) = File(stemsDir, trackFileName(id))

    /**
     * On-disk kit files for a recording, keyed by file name without extension.
     * Prefers `.flac` when lossless stems are on and `.opus` otherwise; falls back
     * to whichever file of that name is present.
     */
    fun stemFiles(id: String): Map<String, File> {
        // If a name has only the other extension, that file is used instead; e.g. with lossless
        // on, "drums.opus" alone still maps to "drums".
        val want = if (PhoneSettings.losslessStems.value) ".flac" else ".opus"
        // A missing or unreadable directory yields an empty map rather than null.
        return stemDir(id).listFiles().orEmpty()
            .filter { it.name.endsWith(".flac") || it.name.endsWith(".opus") }
            .groupBy { it.name.substringBeforeLast('.') }
            .mapValues { (_, files) -> files.firstOrNull { it.name.endsWith(want) } ?: files.first() }
    }

    /** The kind of kit file to download for a recording: `.opus` when lossless stems
     *  are off and the Console publishes a compact archive, `.flac` otherwise. */
    internal fun stemKind(d: TrackDetail) =
        if (!PhoneSettings.losslessStems.value && d.compactStemsBytes != null) ".opus" else ".flac"
}
