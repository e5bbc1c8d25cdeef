package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.HostSession
import com.brariria.app.session.SharedDevice
import com.brariria.app.session.TransportStatus
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState

@Composable
private fun hostSheet(session: HostSession, peers: androidx.compose.runtime.State<List<PeerInfo>>,
                      transports: androidx.compose.runtime.State<List<TransportStatus>>,
                      handover: androidx.compose.runtime.State<HandoverStatus?>) {
    SetSheetBody {
        val shown = hostScreenPeers(peers)
        val others = shown.filter { it.state != PeerState.REFUSED }
        // Only connected, non-refused peers are offered as host candidates.
        val candidates = others
            .filter { it.state == PeerState.CONNECTED }
            .map { HostCandidate(it.id, it.name, it.surface, session.canHost(it)) }
        val ho = hostScreenHandover(handover)
        // onChoose reads peers on each call, so it resolves ids against the current list rather
        // than this composition's copy. onOpenHost stays null unless the handover target is shown
        // and can host.
        HostCard(
            localSurface = null,
            candidates = candidates,
            handover = ho,
            channelBytesPerSec = 0,
            onChoose = remember(peers) { { id: Int -> hostScreenPeers(peers).firstOrNull { it.id == id }?.name } },
            onSetLink = remember(session) { session::setLink },
            onInitiateHandover = remember(session) { session::initiateHandover },
            onOpenHost = ho?.let { h ->
                shown.firstOrNull { it.id == h.to }?.takeIf { session.canHost(it) }
                    ?.let { m -> remember(session, m) { { session.moveHost(m.id) } } }
            },
        )

        // Links
        SectionTitle("Links on this PC")
        LinkRows(emptyList(), hostScreenTransports(transports), null)

        // Devices
        SectionTitle("Devices")
        // The local device is shown with id 0 and the session's name; its click handlers do
        // nothing.
        GuestDeviceCard(SharedDevice(0, session.name), canManage = true, busy = false,
            onClick = remember {{}}, onLongClick = remember {{}})
        Gap(8)
        // Built from all shown peers, refused ones included, so a name lookup for any shown id
        // succeeds; getValue throws for an id outside this map.
        val names = shown.associate { it.id to it.name }
        others.forEach { p ->
            // Connected peers that have a link up going through this peer.
            val relaying = shown.filter { peer ->
                peer.state == PeerState.CONNECTED &&
                    peer.links.any { l -> l.up && l.via == p.id }
            }.map { r -> r.name }
            val nameOf = remember(names) { names::getValue }
            val remove = remember(session, p) { { session.remove(p.id) } }
            PeerCard(p, nameOf, relaying, remove)
            Gap(8)
        }
    }
}
