package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brariria.app.session.SharedDevice
import com.brariria.link.JoinState
import com.brariria.link.JoinerInfo
import com.brariria.link.LinkInfo
import com.brariria.link.LinkKind
import kotlin.math.roundToInt

/**
 * A guest device's row. Only the guest running here can remove their own slot.
 */
@Composable
fun GuestDeviceCard(
    d: SharedDevice,
    self: Boolean,                 // this is you (running here)
    removing: Boolean,
    onRemove: () -> Unit,          // ask; a second tap confirms
    onRemoveConfirmed: () -> Unit,
) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BleDot(d.online)
            ControlSpacer(10.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    if (self) "${HostNames.of(d.deviceId)}-mobile" else d.name,
                    color = Palette.text, style = Type.body, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                Text(
                    if (self) "This phone, in your hand" else if (d.online) "On Wi-Fi" else "Seen moments ago",
                    color = Palette.subtle, style = Type.caption, maxLines = 1,
                )
            }
            if (!self && d.online) BleTone(BrOk, "Sharing")
            // Only your own slot is yours to drop; a second tap confirms.
            if (self) ToolButton(
                label = if (removing) "Tap again to remove" else "Remove me",
                primary = removing,
                modifier = Modifier.padding(start = 6.dp),
                onClick = { if (removing) onRemoveConfirmed() else onRemove() },
            )
        }
    }
}

@Composable
private fun HostLinkChip(info: JoinerInfo, host: String) {
    val live = info.links.filter { it.up }
    // The list order is the preference, cable first. With no live link this is null.
    val best = live.minByOrNull { listOf(LinkKind.USB, LinkKind.LAN, LinkKind.WIFI_AWARE, LinkKind.BLUETOOTH, LinkKind.LOCAL).indexOf(it.kind) }
    val silent = info.hostSilent
    // LAN, Wi-Fi Aware, local and no link all read as "Wi-Fi".
    val how = when (best?.kind) {
        LinkKind.USB -> "cable"; LinkKind.BLUETOOTH -> "Bluetooth"; else -> "Wi-Fi"
    }
    // Order matters: connecting and joining hide a silent host, and silence outranks a missing
    // link. Round-trip time is floored at 1 ms, so 0.3 shows "1 ms".
    val text = when {
        info.state == JoinState.CONNECTING -> "Finding $host"
        info.state == JoinState.JOINING -> "Joining"
        silent -> "Host not responding"
        best == null -> "$host · reconnecting"
        else -> "$host · $how" + (best.rttMs?.let { " · %.0f ms".format(maxOf(1f, it)) } ?: "")
    }
    // Live colour: cue while connecting or on a lossy link, ok when the link is good, clip when
    // the host has gone quiet.
    val tone = when {
        // Silence only turns the chip to clip once connected. When connected, missing loss counts
        // as 0%, so 10% is ok and 11% is cue.
        info.state != JoinState.CONNECTED -> Palette.cue
        silent -> Palette.clip
        best == null -> Palette.cue
        (best.lossPercent ?: 0) <= 10 -> Palette.ok
        else -> Palette.cue
    }
    // The tooltip has one line per live link. A missing round-trip time shows a dash.
    val links = info.links.filter { it.up }.joinToString("\n", transform = remember {
        { link: LinkInfo ->
            "${link.kind.name}  ${link.rttMs?.let { r -> "${r.roundToInt()} ms" } ?: "—"}  loss ${link.lossPercent ?: 0}%"
        }
    })
    // A silent host also turns the text colour to clip.
    ToolChip(text, tone, if (silent) Palette.clip else Palette.text, links)
}
