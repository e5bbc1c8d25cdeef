/*
 * Holds a background coroutine scope and creates four folders under the app's private files
 * directory on construction.
 */
package com.brariria.app.library

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The phone's on-device track library.
 */
class Library(private val context: Context) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * mkdirs runs on the constructing thread and its result is ignored, so folders that already
     * exist pass silently.
     */
    private val dir = File(context.filesDir, "tracks").apply { mkdirs() }
    private val stemsDir = File(context.filesDir, "stems").apply { mkdirs() }
    private val mapsDir = File(context.filesDir, "maps").apply { mkdirs() }
    private val levelsDir = File(context.filesDir, "levels").apply { mkdirs() }
}
