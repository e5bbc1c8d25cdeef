/*
 * Publishes every deck's phrases from each emitted map, each on that deck's own phrases channel.
 */
package com.brariria.app.session

internal class PhrasesCollector(
    private val share: PlaylistShare,
) : kotlinx.coroutines.flow.FlowCollector<Map<com.brariria.link.Role, com.brariria.app.audio.Phrases>> {
    override suspend fun emit(all: Map<com.brariria.link.Role, com.brariria.app.audio.Phrases>) {
        // One publish per entry; an empty map publishes nothing.
        all.forEach { (deck, p) -> share.publish(Channel.phrases(deck), p.pack()) }
    }
}
