package com.brariria.app.session

/**
 * Trasforma il flusso sorgente in liste di stringhe, inoltrando ogni valore a [MappedShareCollector].
 */
private class MappedShareFlow(
    private val source: kotlinx.coroutines.flow.Flow<Any?>,
    private val share: PlaylistShare,
) : kotlinx.coroutines.flow.Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        // Each collect call starts a new collection of the source, forwarding every value through
        // a fresh MappedShareCollector.
        source.collect(MappedShareCollector(collector, share))
    }
}
