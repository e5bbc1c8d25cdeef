package com.brariria.app.session

import com.brariria.app.library.Download
import com.brariria.app.library.Downloads
import kotlinx.coroutines.flow.FlowCollector

/** Maps each downloads state to the sorted known ids whose download is done. */
class PlaylistShareDownloadCollector<T>(private val collector: FlowCollector<List<String>>, private val share: PlaylistShare): FlowCollector<Downloads> {

    override suspend fun emit(value: Downloads) {
        // Sorting gives a stable order, so equal sets of ids produce equal lists.
        collector.emit(share.knownIds().filter { id -> value[id] == Download.Done }.sorted())
    }
}
