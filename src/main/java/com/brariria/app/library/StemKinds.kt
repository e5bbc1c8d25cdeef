package com.brariria.app.library

import android.content.Context

/**
 * The mixer slot of each stem name: one of eight, the same on every device so a deck's stem
 * mask means the same stems on both ends of a link.
 */
class StemKinds private constructor(private val names: List<String>) {
    /** The slot for [name], or -1 for a stem this app has no slot for. */
    fun slot(name: String): Int = names.indexOf(name)

    /** The stem name of [slot], or null. */
    fun name(slot: Int): String? = names.getOrNull(slot)

    companion object {
        private val shared = StemKinds(listOf("drums", "bass", "other", "vocals", "piano", "guitar"))

        /** The app's one table. */
        @Suppress("UNUSED_PARAMETER")
        fun get(context: Context): StemKinds = shared
    }
}
