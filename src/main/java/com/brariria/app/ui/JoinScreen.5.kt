/*
 * Builds three composable pieces of the join screen from a JoinSession and Compose State holders:
 * the booth toolbar row, the handover strip for a device move, and a deck's control strip. Each
 * reads the value of its State arguments during composition, so it recomposes when those change.
 * User actions go back through the session or through the MutableState flags it was given.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.brariria.app.AppState
import com.brariria.app.controller.Controllers
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.JoinSession
import com.brariria.app.session.SharedDevice
import com.brariria.link.DeckView
import com.brariria.link.JoinerInfo
import com.brariria.link.Role

/**
 * The show flags are owned by the caller and handed to the toggle handlers, so opening or closing
 * a popover updates shared state; the set toggle also receives showPairing.
 */
@Composable
private fun RowScope.boothTools(
    session: JoinSession,
    showSound: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    deckRows: State<Map<Role, DeckView>>,
    audioLink: State<AudioLinkStats?>,
    lineUp: State<JoinLineUp?>,
    devices: State<List<SharedDevice>>,
    transports: State<List<TransportState>>,
) {
    // One chip per connected controller.
    for (controller in Controllers.connected.collectAsState().value) {
        ToolChip(text = controller, help = "$controller is connected.")
    }
    // A function reference is passed instead of the current levels, so the meter can read them
    // itself.
    MasterMeter(session::levels)
    // The host's link chip, named after the host device (id 0).
    HostLinkChip(info.value, devices.value.firstOrNull { device -> device.id == 0 }?.name ?: "Host")
    // Each tool opens a popover from its own chip.
    ToolPopover(
        open = showSound.value,
        onOpenChange = { onSoundToggled(session, showSound, it) },
        content = { toolPopoverRows(deckRows, this) },
        popover = { toolPopoverAudio(session, deckRows, audioLink, lineUp) },
    )
    ToolPopover(
        open = showSet.value,
        onOpenChange = { onSetToggled(session, showSet, showPairing, it) },
        content = { toolPopoverDevices(devices, this) },
        popover = { toolPopoverPairing(session, showPairing, info, transports) },
    )
    ToolButton(
        onClick = { AppState.settingsOpen = true },
        help = "Settings",
    ) { Text("Settings") }
    ToolButton(
        onClick = leaveBooth,
        help = "Leave the set and go back to the start (Ctrl+Shift+L).",
    ) { Text("Leave") }
}

/**
 * The handover strip for a move in progress, colored by the target device's surface.
 * Only the device the move is addressed to gets the tap action.
 */
@Composable
private fun handoverStripBody(
    handover: HandoverStatus,
    session: JoinSession,
    devices: State<List<SharedDevice>>,
) {
    // If no device matches handover.to, moveColor gets null; for example, to = 3 while the devices
    // have ids 0 and 1.
    val color = moveColor(devices.value.firstOrNull { it.id == handover.to }?.surface)
    // With session.id 1 and handover.to 1 the tap calls handoverTapped; a null onTap leaves the
    // strip without a tap action.
    val onTap: (() -> Unit)? = if (handover.to == session.id) {
        { session.handoverTapped() }
    } else {
        null
    }
    HandoverStrip(
        status = handover,
        localSession = session.id,
        surfaceColor = color,
        onTap = onTap,
    )
}

@Composable
private fun deckStripBody(
    session: JoinSession,
    controls: State<Map<Int, Float>>,
    deckRole: Role,
    decks: State<Map<Role, DeckView>>,
) {
    val values = controls.value
    // view is null when decks has no entry for deckRole, and edits flow back through
    // session::input.
    DeskDeckStrip(
        role = deckRole,
        values = values,
        input = session::input,
        view = decks.value[deckRole],
    )
}
