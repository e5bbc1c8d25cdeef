package com.brariria.app.library

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** One downloaded track found on disk. */
@Immutable
data class OfflineTrack(val id: String, val sizeBytes: Long)

/**
 * The phone's own offline copy of the track library: downloaded track audio
 * plus per-track stem files.
 */
class Library private constructor(context: Context) : ViewModel() {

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

    // One row per on-disk track for the Library screen's offline section.
    private val _offline = MutableStateFlow<Pair<List<OfflineTrack>, Long>>(emptyList<OfflineTrack>() to 0L)
}
