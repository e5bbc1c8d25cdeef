package com.brariria.app.session

import com.brariria.app.library.Download
import com.brariria.app.library.Downloads

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class StatusPublisher(private val playlistShare: PlaylistShare) : FlowCollector<Pair<PlaylistShare.StatusInputs, AutoStatus>> {
    override suspend fun emit(value: Pair<PlaylistShare.StatusInputs, AutoStatus>) {

        // Shares the host's download progress and deck state with the players, then waits before the next round.
        val inputs = value.first
        val auto = value.second
        val d = inputs.component1()
        val loads = inputs.component2()
        val message = inputs.component3()
        val loading = inputs.component4()
        val ok = inputs.component5()

        // Only ids that playlistShare knows are reported; downloads neither running nor failed are
        // left out.
        val running = HashMap<String, Float>()
        val failed  = HashMap<String, String>()
        for (id in playlistShare.knownIds()) {
            when (val state = d[id]) {
                is Download.Running -> running[id] = ((state.fraction * 100).toInt()) / 100f
                is Download.Failed  -> failed[id]  = state.message
                else -> {}
            }
        }
        // Channel 3 carries the status, marked as coming from the host, which can auto-mix.
        playlistShare.publish(
            3,
            SharedStatus.serializer().pack(
                SharedStatus(running, failed, loads, message, loading, ok, auto, canAuto = true)
            )
        )
        // The collector suspends here, so rounds go out at most about every 250 ms.
        delay(250)
    }
}
