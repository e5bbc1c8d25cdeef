/*
 * Publishes each deck's zoom wave from every emitted map on that deck's zoom channel.
 */
package com.brariria.app.session

private class ZoomWaveCollector(
    private val share: PlaylistShare,
) : kotlinx.coroutines.flow.FlowCollector<Map<com.brariria.link.Role, com.brariria.app.audio.ZoomWave>> {
    override suspend fun emit(waves: Map<com.brariria.link.Role, com.brariria.app.audio.ZoomWave>) {
        // Entries go out one by one in map order; an empty map sends nothing.
        waves.forEach { (deck, w) -> share.publish(Channel.zoom(deck), w.pack()) }
    }
}
