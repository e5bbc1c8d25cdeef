/*
 * Groups a coroutine scope, a console client, two directories, a saved file and a JSON codec with
 * an in-memory map of saved track maps.
 */
package com.brariria.app.library

import com.brariria.console.ConsoleClient
import com.brariria.console.SavedTrackMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

public class Library(
    private val scope: CoroutineScope,
    public val client: ConsoleClient,
    private val mapsDir: File,
    private val levelsDir: File,
    private val saved: File,
    private val json: Json,
) {
    /**
     * Backed by a HashMap, so putting a key that is already present replaces its earlier entry.
     */
    private val maps: MutableMap<String, SavedTrackMap> = HashMap()
}
