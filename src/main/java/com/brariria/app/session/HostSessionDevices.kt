package com.brariria.app.session

import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.Role

/**
 * What this host shares, as one send: the host's own surface first,
 * as its own device entry, then every other surface that is connected
 * or offline on the link.
 */
internal class HostSessionDevices(
    private val hostName: String,
    private val session: HostSession,
) {
    /**
     * The host's own entry is always first and takes id 0; peers in any state other than connected
     * or offline are left out of the list.
     */
    operator fun invoke(peers: List<PeerInfo>, own: Role?): List<SharedDevice> = buildList {
        add(SharedDevice(id = 0, name = hostName, surface = own))
        peers.filter { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE }.forEach {
            // Listening is sorted so the same set always packs the same way.
            add(
                SharedDevice(
                    it.id,
                    it.name,
                    it.surface,
                    online = it.state == PeerState.CONNECTED,
                    listening = it.listening.sorted(),
                    canHost = session.canHost(it),
                )
            )
        }
    }
}
