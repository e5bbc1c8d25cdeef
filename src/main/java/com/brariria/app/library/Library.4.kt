/*
 * Groups a console client, two files, a coroutine scope and a JSON codec.
 */
package com.brariria.app.library

import com.brariria.console.ConsoleClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

class Library(
    private val client: ConsoleClient,
    private val dir: File,
    private val saved: File,
    internal val scope: CoroutineScope,
) {
    /**
     * Uses the default Json configuration, with no custom settings.
     */
    private val json: Json = Json
}
