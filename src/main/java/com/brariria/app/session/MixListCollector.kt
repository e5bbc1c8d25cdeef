/*
 * Publishes each emitted mix list on the MIXES channel, wrapped in SharedMixes and packed with its
 * serializer.
 */
package com.brariria.app.session

internal class MixListCollector(
    private val share: PlaylistShare,
) : kotlinx.coroutines.flow.FlowCollector<List<MixSummary>> {
    override suspend fun emit(list: List<MixSummary>) {
        share.publish(Channel.MIXES, pack(SharedMixes.serializer(), SharedMixes(list)))
    }
}
