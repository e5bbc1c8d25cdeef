package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.AudioBus
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState

@Composable
private fun PeerCard(
    peer: PeerInfo,
    names: (String) -> String,
    onRemove: () -> Unit,
    relayingFor: List<String>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoleBadge(peer.surface)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives this column the leftover width, so long text ellipsizes instead of
            // pushing out the tags.
            Column(Modifier.weight(1f)) {
                Text(peer.name, color = Palette.text, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This when must cover every PeerState, so a new state will not compile until it
                // gets a label here.
                val state = when (peer.state) {
                    // A null latency shows "Connected"; otherwise one decimal in the default
                    // locale, so 12.345 shows "12.3 ms".
                    PeerState.CONNECTED -> peer.eventLatencyMs?.let { "Press to here: %.1f ms".format(it) } ?: "Connected"
                    PeerState.OFFLINE -> "Not heard from recently"
                    PeerState.LEFT -> "Left"
                    PeerState.REFUSED -> "Refused: QR already used"
                }
                Text(state, color = Palette.text3, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (relayingFor.isNotEmpty()) {
                    // Names are all joined with " and ", so three give "A and B and C".
                    Text("Relaying for ${relayingFor.joinToString(" and ")}", color = Palette.text3, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Tags for the audio buses this peer listens to.
            AudioBus.entries.filter { it in peer.listening }.forEach { BusTag(it) }
            // Only connected or offline peers can be removed; left and refused peers get no
            // action.
            if (peer.state == PeerState.CONNECTED || peer.state == PeerState.OFFLINE) {
                Text("Remove", color = Palette.text3, fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onRemove).padding(8.dp))
            }
        }
        if (peer.links.isNotEmpty()) {
            Gap(10)
            LinkRows(peer.links, names = names)
        }
        if (peer.deliveryFailures > 0) {
            Gap(6)
            Text("${peer.deliveryFailures} presses never confirmed",
                color = Palette.clip, fontSize = 12.sp)
        }
    }
}
