package com.brariria.app.session

import com.brariria.app.audio.ZoomWave
import com.brariria.link.Role

import kotlinx.coroutines.flow.FlowCollector

/**
 * Host to players: each deck's [ZoomWave] is packed and published on that deck's
 * zoom channel.
 */
class WaveForwarder(private val playlistShare: PlaylistShare) : FlowCollector<Map<Role, ZoomWave>> {
    /**
     * Each deck's wave goes to that deck's own zoom channel, so an empty map publishes nothing.
     */
    override suspend fun emit(value: Map<Role, ZoomWave>) {
        for ((deck, wave) in value) playlistShare.publish(Channel.zoom(deck), wave.pack())
    }
}
