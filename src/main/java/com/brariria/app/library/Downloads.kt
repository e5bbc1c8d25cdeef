package com.brariria.app.library

import androidx.compose.runtime.Immutable

@Immutable
sealed class Download {
    data class Running(val fraction: Float) : Download()
    data object Done : Download()
    data class Failed(val message: String) : Download()
}

/** Download state per track; a track with no entry has not been fetched. */
@Immutable
data class Downloads(val all: Map<String, Download> = emptyMap()) {
    operator fun get(id: String): Download? = all[id]

    fun with(id: String, d: Download) = Downloads(all + (id to d))

    fun without(id: String) = Downloads(all - id)

    companion object {
        /** Every finished file in the tracks folder counts as done; partial ones do not. */
        fun onDisk(names: List<String>) =
            Downloads(names.filterNot { it.endsWith(".part") }.associateWith { Download.Done })
    }
}
