package com.brariria.app.audio

import com.brariria.console.TrackMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every value of the [source] flow to the [TrackMap] of [trackId].
 */
internal class TrackMapFlow(
    private val source: Flow<Number>, private val player: Player, private val trackId: String
) : Flow<TrackMap?> {
    override suspend fun collect(collector: FlowCollector<TrackMap?>) {
        // Each collection of this flow collects the source again, and every collector gets its own
        // TrackIdCollector.
        source.collect(TrackIdCollector(collector, player, trackId))
    }
}
