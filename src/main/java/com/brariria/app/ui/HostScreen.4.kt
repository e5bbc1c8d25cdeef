package com.brariria.app.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brariria.app.AppState
import com.brariria.app.audio.Player
import com.brariria.app.controller.Controllers
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.HostSession
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.Role

@Composable
internal fun BoothTools(
    player: Player,
    session: HostSession,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    soundBody: @Composable () -> Unit,
    peers: State<List<PeerInfo>>,
    setBody: @Composable () -> Unit,
) {
    val controllers by Controllers.connected.collectAsState()
    for (who in controllers) ToolChip(who, help = "$who is connected.")
    // Remembering the reference per player hands MasterMeter the same function on every
    // recomposition, and a new one only when the player changes.
    MasterMeter(remember(player) { player::levels })
    BoothAccount(session.playlist)
    val buses = player.outputs.rows.collectAsState()
    ToolPopover(
        shown = showSound.value,
        onShow = remember(showSound, session) { { open: Boolean -> onSoundToggled(session, showSound, open) } },
        trigger = { busesPopoverContent(buses, this) },
    ) {
        soundPopoverContent(soundBody)
    }
    ToolPopover(
        shown = showPairing.value,
        onShow = remember(showPairing) { { open: Boolean -> onPairingToggled(showPairing, open) } },
        menuWidth = 360.dp,
        tooltip = "Add a device: show the QR a phone scans to join.",
        trigger = { Text("📱") },
    ) {
        pairingContent(session)
    }
    // The set trigger counts peers that are connected or offline.
    val liveCount = peers.value.count { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE }
    ToolPopover(
        shown = showSet.value,
        onShow = remember(showSet) { { open: Boolean -> onSetToggled(showSet, open) } },
        trigger = { setPopoverHeader(liveCount, this) },
    ) {
        setPopoverContent(setBody)
    }
    // Unkeyed remember keeps one lambda for the life of this composable.
    ToolButton(remember { { AppState.settingsOpen = true } }, "Settings") { Text("⚙") }
    // Leave-booth sits last, after the everyday toggles.
    ToolButton(
        leaveBooth,
        "End the set for everyone and go back to the start (Ctrl+Shift+L).",
    ) { Text("↩") }
}

/** The playlist's page. */
@Composable
private fun PlaylistPage(page: @Composable (Role) -> Unit) = page(Role.PLAYLIST)

/** Switches mixer control 13 on (1) or off (0). */
private fun HostSession.setMixerInput(on: Boolean) {
    // The third argument is always true here.
    input(Control.id(Role.MIXER, 13), if (on) 1f else 0f, true)
}

/** One deck's strip on the desk, fed by the session's input. */
@Composable
private fun deckStrip(session: HostSession, controls: State<Map<Int, Float>>, decks: State<Map<Role, DeckView>>, d: Role) {
    DeskDeckStrip(
        d = d,
        controls = controls.value,
        onInput = remember(session) { session::input },
        deck = decks.value[d],
    )
}

/** The joined notice, plus the handover strip while a handover is shown. */
@Composable
private fun peerSection(session: HostSession, handover: State<HandoverStatus?>, peers: State<List<PeerInfo>>) {
    JoinedNotice(session)
    // The strip shows only while a handover status is present; the target peer may not be in the
    // list, so `to` can be null.
    handover.value?.let { h ->
        val to = peers.value.firstOrNull { it.id == h.to }
        BoothNotice {
            HandoverStrip(
                h,
                now = 0,
                accent = moveColor(to?.surface),
                onRetry = remember(session) { session::retryHandover },
                onHost = to?.takeIf { session.canHost(it) }?.let { target ->
                    remember(session, target) { { session.moveHost(target.id) } }
                },
            )
        }
    }
}
