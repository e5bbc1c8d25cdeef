package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.OutputRow
import com.brariria.app.audio.Player
import com.brariria.app.session.HostSession
import com.brariria.link.Role

@Composable
private fun sound(player: Player, session: HostSession, peers: State<List<PeerInfo>>) {
    // Both flows are collected here so the sheet recomposes whenever the output rows or the
    // calibrator state change.
    val rows by player.outputs.rows.collectAsState()
    val lineUp by session.calibrator.state.collectAsState()
    SoundSheet(
        rows,
        player.outputs::assign,
        player.outputs::setTrim,
        null,
        peers.value,
        lineUp,
        session.calibrator::start,
    )
}
@Composable
private fun library(session: HostSession, decks: State<Map<Role, DeckView>>, controls: State<Map<Int, Float>>) {
    // The decks are handed over as a lambda, so the panel reads the current value each time it
    // calls it, not the map from when this composed.
    LibraryPanel(session.playlist, controls.value) { decks.value }
}
@Composable
private fun page(
    session: HostSession,
    player: Player,
    controls: State<Map<Int, Float>>,
    decks: State<Map<Role, DeckView>>,
    loads: State<Map<Role, DeckLoad>>,
    zoomWaves: State<Map<Role, ZoomWave>>,
    role: Role,
) {
    Surface(
        role,
        controls.value,
        Input(session::onInput),
        decks.value,
        // Only failed loads pass their message on.
        loads.value.mapValues { (_, l) -> if (l.failed) l.text else null },
        zoomWaves.value,
        player::levels,
    ) {
        library(session, decks, controls)
    }
}
// Closing the sound sheet also dismisses the calibrator.
private fun soundToggled(session: HostSession, showSound: MutableState<Boolean>, enabled: Boolean) {
    showSound.value = enabled
    if (!enabled) {
        session.calibrator.dismiss()
    }
}
@Composable
private fun RowScope.soundPopoverContent(buses: State<List<OutputRow>>) {
    SpeakerGlyph()
    ToolText("Sound")
    // Each bus is tagged once, in sorted order, even when several output rows share it.
    buses.value.flatMap { it.buses }.distinct().sorted().forEach { BusTag(it) }
}
@Composable private fun soundBodySlot(soundBody: @Composable () -> Unit) { soundBody() }
private fun pairingToggled(showPairing: MutableState<Boolean>, enabled: Boolean) {
    showPairing.value = enabled
}
@Composable private fun pairingSheetSlot(session: HostSession) { PairingSheet(session) }
private fun setToggled(showSet: MutableState<Boolean>, enabled: Boolean) {
    showSet.value = enabled
}
@Composable
private fun RowScope.setLabel(live: Int) {
    // live counts from zero, while the label counts from one: live 0 shows "Set · 1".
    ToolText("Set · ${live + 1}")
}
@Composable private fun setBodySlot(setBody: @Composable () -> Unit) { setBody() }
