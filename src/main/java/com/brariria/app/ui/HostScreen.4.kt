package com.brariria.app.ui

import androidx.compose.material.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.HostSession
import com.brariria.link.DeckView
import com.brariria.link.PeerInfo
import com.brariria.link.Role

internal fun BoothTools(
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
        shown = showSet.value,
        onShow = remember(showSet) { { open: Boolean -> onSetToggled(showSet, open) } },
        trigger = { setPopoverHeader(liveCount, this) },
    ) {
        setPopoverContent(setBody)
}

private fun deckStrip(session: HostSession, controls: State<Map<Int, Float>>, decks: State<Map<Role, DeckView>>, d: Role) {
        d = d,
        controls = controls.value,
        onInput = remember(session) { session::input },
        deck = decks.value[d],
}

private fun peerSection(session: HostSession, handover: State<HandoverStatus?>, peers: State<List<PeerInfo>>) {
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
