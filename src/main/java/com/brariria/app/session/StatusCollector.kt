/*
 * Turns each emitted pair of inputs and auto status into one SharedStatus snapshot, publishes it,
 * then waits 250 ms.
 */
package com.brariria.app.session

import com.brariria.app.library.Download

internal class StatusCollector(
    private val share: PlaylistShare,
) : kotlinx.coroutines.flow.FlowCollector<Pair<PlaylistShare.StatusInputs, AutoStatus?>> {
    override suspend fun emit(pair: Pair<PlaylistShare.StatusInputs, AutoStatus?>) {
        val (inputs, auto) = pair
        val (d, loads, message, loading, ok) = inputs
        val running = HashMap<String, Float>()
        val failed = HashMap<String, String>()
        // Only ids the share knows are reported; ids in neither Running nor Failed state appear in
        // neither map.
        for (id in share.knownIds()) {
            // Example: fraction 0.4567 gives 45.67, truncated to 45, then 0.45.
            when (val status = d[id]) {
                // avanzamento troncato a due decimali
                is Download.Running -> running[id] = (status.fraction * 100).toInt() / 100f
                is Download.Failed -> failed[id] = status.message
                else -> Unit
            }
        }
        share.publish(Channel.STATUS, pack(SharedStatus.serializer(), SharedStatus(running, failed, loads, message, loading, ok, auto, true)))
        // Keeps emit suspended, so the next pair waits.
        kotlinx.coroutines.delay(250)
    }
}
