package com.brariria.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.brariria.app.session.JoinSession
import com.brariria.app.session.TransportStatus
import com.brariria.link.JoinerInfo
import kotlinx.coroutines.delay

@Composable
private fun GuestPairingSheet(
    session: JoinSession,
    hostSilent: Boolean,
) {
    val trustCode by session.pairingCode.collectAsState()
    val devices by session.devices.collectAsState()
    // Keeps asking the host for an invite every 30 seconds; the loop restarts
    // whenever the number of known devices changes.
    val deviceCount = devices.size
    LaunchedEffect(deviceCount) {
        while (true) {
            session.requestInvite()
            delay(30000)
        }
    }
    PairingCode(
        // No code is shown while the host is silent.
        code = if (hostSilent) null else trustCode,
        status = when {
            hostSilent -> "The host isn't answering."
            else -> "Getting a code from the host…"
        },
    )
}

@Composable
private fun SetPanel(
    session: JoinSession,
    info: JoinerInfo,
    transports: List<TransportStatus>,
) {
    val devices by session.devices.collectAsState()
    // Holds the id of the one device awaiting removal confirmation; null means none, and
    // confirming clears it.
    val removals = remember { mutableStateOf<Int?>(null) }
    val handover by session.handover.collectAsState()

    // Falls back to a generic name when device 0 is not in the list.
    val hostName = devices.firstOrNull { it.id == 0 }?.name ?: "The host"

    // Device 0 is the current host, so it and offline devices are left out of the candidates for a
    // move.
    val hosts: List<HostCandidate> = devices
        .filter { it.id != 0 && it.online }
        .map {
            HostCandidate(
                id = it.id,
                label = if (it.id == session.id) "${it.name} (this PC)" else it.name,
                surface = it.surface,
                canHost = it.canHost,
            )
        }

    HostCard(
        hostName = hostName,
        hosts = hosts,
        handover = handover,
        deviceId = session.id,
        surfaceOf = { id -> moveColor(devices.firstOrNull { it.id == id }?.surface) },
        onMove = session::moveHost,
        onCancel = if (handover?.to == session.id) session::cancelMove else null,
        null,
    )

    SectionTitle("Links on this PC")
    LinkRows(info.links, transports)
    // The failure line appears only for a positive count.
    if (info.deliveryFailures > 0) {
        Gap(6)
        Text(
            "${info.deliveryFailures} presses never confirmed",
            color = Palette.clip,
            fontSize = 12.sp,
        )
    }

    SectionTitle("Devices")
    devices.forEach { d ->
        GuestDeviceCard(
            d = d,
            self = d.id == session.id,
            removing = removals.value == d.id,
            onRemove = { removals.value = d.id },
            onRemoveConfirmed = { session.removeDevice(d.id); removals.value = null },
        )
        Gap(8)
    }
}
