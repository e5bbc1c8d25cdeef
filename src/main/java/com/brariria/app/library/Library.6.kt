/*
 * Keeps a path to saved.json in the app's private files directory.
 */
package com.brariria.app.library

import android.content.Context
import java.io.File

class Library(ctx: Context) {

    /**
     * This only builds the path; nothing here creates or reads the file.
     */
    private val saved    = File(ctx.filesDir, "saved.json")
}
