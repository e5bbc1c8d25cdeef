/*
 * Builds the guest view of a joined session. It collects the session's flows with lifecycle-aware
 * collection and keeps the open or closed state of each of three sheets in a saveable flag. It
 * lays out a full-size column whose top bar, bottom bar and body are handed to AutoHideBars; the
 * top bar receives the sheet flags along with info and the player rows. After the column, each
 * ModalBottomSheet is composed only while its flag is true.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brariria.app.session.JoinSession
import com.brariria.link.JoinState

/**
 * Guest-side screen for a joined set: the set surface with auto-hiding bars,
 * plus the pairing, set and sound sheets.
 */
@Composable
fun JoinScreen(session: JoinSession) {
    val info = session.info.collectAsStateWithLifecycle()
    // st reads the current value of info, while info itself is passed on as state so the overlay
    // and the body can read it too.
    val st by info
    val playerRows = session.outputs.rows.collectAsStateWithLifecycle()
    val audioLink by session.audioLink.collectAsStateWithLifecycle()
    val lineUp by session.lineUp.collectAsStateWithLifecycle()
    val transports = session.transports.collectAsStateWithLifecycle()

    // Sheet visibility survives configuration changes
    val showSet = rememberSaveable { mutableStateOf(false) }
    val showSound = rememberSaveable { mutableStateOf(false) }
    val showPairing = rememberSaveable { mutableStateOf(false) }
    val pickFromBar = rememberSaveable { mutableStateOf<Any?>(null) }
    // room is kept with remember only, so unlike the sheet flags it is created anew after a
    // configuration change.
    val room = remember { Room() }
    val shown = rememberSaveable { Shown.CONTROLS }

    val controls = session.controls.collectAsStateWithLifecycle()
    val decks = session.decks.collectAsStateWithLifecycle()

    // The sideways modifier gets true only while connected and shown.sideways(room) holds; when
    // not connected, the && skips that check.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(sideways(st.state == JoinState.CONNECTED && shown.sideways(room)))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val connected = st.state == JoinState.CONNECTED
        // Bars auto-hide only while connected to a host that isn't silent;
        // the bottom bar exists only while connected.
        AutoHideBars(
            enabled = connected && !st.hostSilent,
            top = { overlayContent(showSet, showSound, showPairing, info, playerRows) },
            bottom = if (connected) ({ connectedOverlayContent(shown, room, pickFromBar) }) else null,
        ) {
            // this passes the receiver scope of the AutoHideBars content lambda on to the body.
            bottomSheetContent(session, shown, room, info, transports, controls, decks, this)
        }
    }
    // Dismissing the pairing sheet both hides it and calls session.clearInvite().
    if (showPairing.value) ModalBottomSheet(
        onDismissRequest = {
            showPairing.value = false
            session.clearInvite()
        },
        sheetState = rememberModalBottomSheetState(),
    ) {
        GuestPairingSheet(session, st.hostSilent)
    }
    if (showSet.value) ModalBottomSheet(
        onDismissRequest = { showSet.value = false },
        sheetState = rememberModalBottomSheetState(),
    ) {
        // The panel reads transports.value here, so the sheet recomposes when transports changes.
        SetSheetBody { SetPanel(session, st, transports.value) }
    }
    // Closing the sound sheet also dismisses the calibrator that the sheet starts through
    // session.calibrator::start.
    if (showSound.value) ModalBottomSheet(
        onDismissRequest = {
            showSound.value = false
            session.calibrator.dismiss()
        },
        sheetState = rememberModalBottomSheetState(),
    ) {
        // Slot and output setters are bound references to session.outputs, so the sheet changes
        // them without being given the session.
        SoundSheet(
            rows = playerRows.value,
            slotAt = session.outputs::setSlot,
            output = session.outputs::setOutput,
            linked = audioLink,
            lineUp = lineUp,
            calibrator = session.calibrator::start,
        )
    }
}
