/*
 * Builds the host sheet from a session and its peer state, passing session methods as HostCard
 * callbacks and listing transports, the local device and peer cards.
 */
package com.brariria.app.ui

import androidx.compose.runtime.remember
import com.brariria.app.session.HostSession
import com.brariria.app.session.SharedDevice
import com.brariria.link.PeerInfo

/**
 * onChoose reads the peers state when called, so it returns the current name for an id, or null if
 * no peer matches.
 */
private fun hostSheet(session: HostSession, peers: androidx.compose.runtime.State<List<PeerInfo>>,
        val shown = hostScreenPeers(peers)
        val ho = hostScreenHandover(handover)
        HostCard(
            localSurface = null,
            candidates = candidates,
            handover = ho,
            channelBytesPerSec = 0,
            onChoose = remember(peers) { { id: Int -> hostScreenPeers(peers).firstOrNull { it.id == id }?.name } },
            onSetLink = remember(session) { session::setLink },
            onInitiateHandover = remember(session) { session::initiateHandover },
            onOpenHost = ho?.let { h ->

        LinkRows(emptyList(), hostScreenTransports(transports), null)

        // The local session is shown as device 0; its click handlers are remembered no-ops.
        GuestDeviceCard(SharedDevice(0, session.name), canManage = true, busy = false,
            onClick = remember {{}}, onLongClick = remember {{}})
            PeerCard(p, nameOf, relaying, remove)
            // Adds 8 units of space after each peer card.
            Gap(8)
        }
    }
}
