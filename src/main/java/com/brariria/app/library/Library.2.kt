/*
 * Keeps two folders under the app's cache directory, one for audio and one for levels, plus a
 * thread-safe in-memory map of saved track maps.
 */
package com.brariria.app.library

import android.content.Context
import com.brariria.console.SavedTrackMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Library(private val context: Context) {
    private val mapsDir = File(context.cacheDir, "audio")
    private val levelsDir = File(context.cacheDir, "levels")

    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    private val maps: MutableMap<String, SavedTrackMap> = ConcurrentHashMap()
}
