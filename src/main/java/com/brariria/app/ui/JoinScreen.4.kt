/*
 * Unwraps Compose state holders for the join screen and feeds a join session's sound controls into
 * SoundSheet. SoundSheetSection reads its rows, audio-link and line-up state while composing, so a
 * change to any of them recomposes it, and passes session methods on as callbacks.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

/**
 * Assigning the value, null included, notifies any composable that read it, so those readers
 * recompose.
 */
private fun setConfirm(confirm: MutableState<Int?>, value: Int?) {
    confirm.value = value
}

private fun handoverOf(handover: State<HandoverStatus>): HandoverStatus = handover.value

@Composable
private fun SoundSheetSection(
    session: JoinSession,
    rows: State<List<OutputRow>>,
    audioLink: State<Boolean>,
    lineUp: State<LineUpState?>,
) {
    // Bound method references capture session.outputs and session.calibrator as they are during
    // this composition, and the sheet calls their toggle, solo and sendTone directly.
    SoundSheet(
        rows = rows.value,
        onToggleOutput = session.outputs::toggle,
        onSolo = session.outputs::solo,
        audioLink = audioLink.value,
        lineUp = lineUp.value,
        onTestTone = session.calibrator::sendTone,
    )
}
