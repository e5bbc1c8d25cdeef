package com.brariria.app.audio

import com.brariria.console.TrackMap
import kotlinx.coroutines.flow.FlowCollector

/** Emits the [TrackMap] of [trackId] for every value the source flow emits. */
internal class TrackIdCollector(
    private val downstream: FlowCollector<TrackMap?>, private val player: Player, private val trackId: String
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // The emitted number is ignored and serves only as a trigger, so the map is reloaded on
        // every emission, including repeated equal values.
        downstream.emit(player.library.trackMap(trackId))
    }
}
