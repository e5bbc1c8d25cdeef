package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.OutputRow
import com.brariria.app.audio.ZoomWave
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.JoinSession
import com.brariria.app.session.LineUpState
import com.brariria.app.session.SharedDevice
import com.brariria.link.Role

private fun loadsOf(loads: State<Map<Role, DeckLoad>>): Map<Role, DeckLoad> = loads.value
private fun zoomWavesOf(zoomWaves: State<Map<Role, ZoomWave>>): Map<Role, ZoomWave> = zoomWaves.value
private fun inviteOf(invite: State<String?>): String? = invite.value

private fun guestDevicesOf(devices: State<List<SharedDevice>>): List<SharedDevice> = devices.value

private fun setPanelDevicesOf(devices: State<List<SharedDevice>>): List<SharedDevice> = devices.value

private fun confirmOf(confirm: MutableState<Int?>): Int? = confirm.value

private fun setConfirm(confirm: MutableState<Int?>, value: Int?) {
    confirm.value = value
}

private fun handoverOf(handover: State<HandoverStatus>): HandoverStatus = handover.value

private fun DisposableEffectScope.disposeShowState(
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
): DisposableEffectResult = onDispose {
    // Leaving composition resets both flags, so a later composition starts with the pairing and
    // set sheets closed.
    showPairing.value = false
    showSet.value = false
}

private fun onSoundToggle(session: JoinSession, showSound: MutableState<Boolean>, next: Boolean) {
    showSound.value = next
    // Only closing dismisses the calibrator; opening the sound tool leaves it as it is.
    if (!next) session.calibrator.dismiss()
}

@Composable
private fun RowScope.SoundToolPopover(rows: State<List<OutputRow>>) {
    SpeakerGlyph()
    ToolText("Sound")
    // Buses are pooled across every row, then deduplicated and sorted, so a bus used by several
    // outputs gets one tag and the tag order is stable. No rows means no tags.
    val buses = rows.value.flatMap { it.buses }.distinct().sorted()
    buses.forEach { bus -> BusTag(bus) }
}

@Composable
private fun SoundSheetSection(
    session: JoinSession,
    rows: State<List<OutputRow>>,
    audioLink: State<Boolean>,
    lineUp: State<LineUpState?>,
) {
    SoundSheet(
        rows = rows.value,
        onToggleOutput = session.outputs::toggle,
        onSolo = session.outputs::solo,
        audioLink = audioLink.value,
        lineUp = lineUp.value,
        onTestTone = session.calibrator::sendTone,
    )
}

private fun onSetToggle(
    session: JoinSession,
    showSet: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    next: Boolean,
) {
    showSet.value = next
    if (!next) {
        // Pairing is closed together with the panel, so reopening the panel shows the "Add device"
        // button again.
        showPairing.value = false
        // Closing the panel drops any pending invite.
        session.clearInvite()
    }
}

@Composable
private fun RowScope.SetToolPopover(devices: State<List<SharedDevice>>) {
    // The count never drops below 1, so an empty device list still reads "Set · 1"; three devices
    // read "Set · 3".
    ToolText("Set · ${devices.value.size.coerceAtLeast(1)}")
}

@Composable
private fun SetSheetContent(
    session: JoinSession,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    transports: State<List<TransportStatus>>,
) {
    SetPanel(session = session, info = info.value, transports = transports.value)
    // Divider
    Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.surface3))
    Gap(12)
    if (!showPairing.value) {
        // The remember key is the state object itself, so the same click lambda is reused across
        // recompositions and rebuilt only if a different MutableState is passed in.
        val onOpen = remember(showPairing) { { showPairing.value = true } }
        ToolButton(
            onClick = onOpen,
            content = { ToolText("Add device") },
        )
    } else {
        GuestPairingSheet(session = session, hostSilent = info.value.hostSilent)
    }
}

/** Body of the "Set" tool's sheet. */
@Composable
private fun SetSheet(
    session: JoinSession,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    transports: State<List<TransportStatus>>,
) {
    SetSheetBody {
        SetSheetContent(session, showPairing, info, transports)
    }
}
