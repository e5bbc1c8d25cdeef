/*
 * Tracks whether any peer in each emitted list is connected.
 */
package com.brariria.app.session

import com.brariria.link.PeerInfo
import com.brariria.link.PeerState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

private class PeersConnectedCollector(private val others: MutableStateFlow<Boolean>) : FlowCollector<List<PeerInfo>> {
    override suspend fun emit(value: List<PeerInfo>) {
        // Offline peers do not count; an empty list gives false.
        others.value = value.any { it.state == PeerState.CONNECTED }
    }
}
