package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.AppState
import com.brariria.app.controller.Controllers
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState

/**
 * The caller owns the dialog flags; this row only ever sets them true, so closing them is left to
 * the dialogs.
 */
@Composable
private fun HostHeaderRow(
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    peers: State<List<PeerInfo>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Badge("Host", Palette.Text)
        Spacer(Modifier.width(10.dp))
        val list = peers.value
        // Only CONNECTED peers are counted, so peers in any other state are left out of the
        // number; an empty list shows 0.
        val liveCount = list.count { it.state == PeerState.CONNECTED }
        val controllers by Controllers.connected.collectAsState()
        // Weight 1f gives this text all leftover width, so the icon buttons keep their size and
        // long controller names are cut to one ellipsized line.
        Text(
            controllers.joinToString(" · "),
            modifier = Modifier.weight(1f),
            color = Palette.Text2,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Clip comes before clickable so the press ripple stays inside the rounded shape, and
        // padding after clickable keeps the padded area tappable. The 48dp height matches the
        // standard touch target.
        Row(
            Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .clickable { showSet.value = true }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SetGlyph()
            Spacer(Modifier.width(6.dp))
            Text(
                "$liveCount",
                color = Palette.Text2,
                fontSize = 15.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        IconButton(onClick = { showSound.value = true }) {
            Icon(Icons.Filled.GraphicEq, "Sound", tint = Palette.Text)
        }
        IconButton(onClick = { showPairing.value = true }) {
            Icon(Icons.Filled.QrCode, "Pairing", tint = Palette.Text)
        }
        IconButton(onClick = { AppState.settingsOpen = true }) {
            Icon(Icons.Filled.Settings, "Settings", tint = Palette.Text)
        }
        // Ends the set at once, with no confirmation step.
        TextButton(onClick = { AppState.leave() }) {
            Text("End set", color = Palette.Record, fontSize = 15.sp)
        }
    }
}
