package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.AppState
import com.brariria.app.audio.OutputRow
import com.brariria.app.controller.Controllers
import com.brariria.link.JoinState
import com.brariria.link.Role

/** Like [onRolePicked], but picks the role through [Shown.pickPair]. */
private fun onPairRolePicked(
    shown: Shown,
    room: Room,
    picked: MutableState<Shown?>,
    role: Role,
) { picked.value = shown.pickPair(room, role) }

/**
 * This replaces any earlier pick with the result of Shown.pick.
 */
private fun onRolePicked(
    shown: Shown,
    room: Room,
    picked: MutableState<Shown?>,
    role: Role,
) { picked.value = shown.pick(room, role) }

/** The top row of the join screen: role badge and status line, while
 *  connected the bus tags and the set, sound, pairing and settings buttons,
 *  and always a leave button. */
@Composable
private fun JoinStatusRow(
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    rows: State<List<OutputRow>>,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleBadge(infoOf(info).surface)
        Spacer(Modifier.width(10.dp))

        // There is no else branch, so every JoinState value needs its own label here, and a new
        // state will not compile until one is added.
        val status = when (infoOf(info).state) {
            JoinState.CONNECTING -> "Looking for the host"
            JoinState.JOINING -> "Joining"
            JoinState.CONNECTED ->
                if (infoOf(info).hostSilent) "Host not responding"
                else "Connected"
            JoinState.DENIED -> "QR used or expired"
            JoinState.ENDED -> "Disconnected"
            JoinState.LOST -> "Lost the host"
        }
        // Collecting as state redraws the row when Controllers.connected changes.
        val connected = Controllers.connected.collectAsState()
        val names = connectedNames(connected)
        // weight(1f) gives the text only the width left after the fixed items. A long status plus
        // names is cut to one line with an ellipsis rather than pushing the buttons off.
        Text(
            listOf(status).plus(names).joinToString(" · "),
            Modifier.weight(1f),
            color = if (infoOf(info).hostSilent) Palette.clip
            else Palette.text2,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The set, sound, pairing and settings buttons appear only while connected. Bus tags are
        // also hidden while the host is silent. Output rows with buses [3, 1] and [1, 2] give tags
        // 1, 2, 3.
        if (infoOf(info).state == JoinState.CONNECTED) {
            // Every bus used by any output row, each shown once, in order.
            if (!infoOf(info).hostSilent) rowsOf(rows).flatMap { it.buses }.distinct().sorted().forEach { b ->
                BusTag(b, source = true)
            }
            IconButton({ showSet.value = true }) {
                Icon(Icons.Outlined.SpaceDashboard, "Set")
            }
            IconButton({ showSound.value = true }) {
                Icon(Icons.Filled.Headphones, "This device's sound")
            }
            IconButton({ showPairing.value = true }) {
                Icon(Icons.Filled.Cast, "Casting this device")
            }
            IconButton({ AppState.settingsOpen = true }) {
                Icon(Icons.Filled.Settings, "Settings")
            }
        }
        // This sits outside the connected check, so Leave stays available while connecting, denied
        // or lost.
        TextButton(onClick = { AppState.leave() }) { Text("Leave") }
    }
}
