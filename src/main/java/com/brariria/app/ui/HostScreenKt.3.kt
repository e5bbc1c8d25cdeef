package com.brariria.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HostSession
import com.brariria.link.PeerInfo

// Content of the host's pairing bottom sheet.
@Composable
private fun SheetContent(session: HostSession) = PairingSheet(session)

// Notice slot handed to the pairing code view.
@Composable
private fun PairingNotice(session: HostSession) = JoinedNotice(session)

// One row per joined peer, letting the host remove or dismiss it.
@Composable
private fun JoinedNotice(peer: PeerInfo, session: HostSession) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RoleBadge(peer.surface)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text the width left after the badge and buttons, so long names wrap
        // or ellipsize instead of pushing the buttons off.
        Text(
            "${peer.name} joined",
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Remove also dismisses the notice, so the row for a removed peer goes away along with the
        // peer.
        TextButton(onClick = { session.remove(peer.id); session.dismissJoined(peer.id) }) {
            Text("Remove")
        }
        // Dismiss only hides this notice; the peer stays joined.
        TextButton(onClick = { session.dismissJoined(peer.id) }) { Text("Dismiss") }
    }
}
