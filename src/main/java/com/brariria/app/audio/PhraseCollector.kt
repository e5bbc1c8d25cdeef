package com.brariria.app.audio

import com.brariria.console.TrackMap
import com.brariria.link.Role
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Publishes the phrases of a track map, as long as the deck still holds the same load. */
internal class PhraseCollector(private val player: Player, private val deck: Role, private val loadId: Int) :
    FlowCollector<TrackMap?> {
    override suspend fun emit(value: TrackMap?) {
        val phrases = Phrases.of(0, value)
        synchronized(player.lock) {
            // A newer load on the deck changes loadIds, so maps from an older load are dropped
            // rather than published over the current track.
            val track = player.tracks[deck]?.takeIf { !player.released && player.loadIds[deck] == loadId } ?: return
            // The phrases take the serial of the track found under the lock, not one captured
            // before the map arrived.
            player._phrases.update { it + (deck to phrases.withSerial(track.serial)) }
        }
    }
}
