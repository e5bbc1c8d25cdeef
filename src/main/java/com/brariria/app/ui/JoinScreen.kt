package com.brariria.app.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.brariria.app.AppState
import com.brariria.app.session.JoinSession
import com.brariria.link.JoinState

@Composable
fun JoinScreen(session: JoinSession) {
    val info      by session.info.collectAsState()
    val rows      by session.outputs.rows.collectAsState()
    val audioLink by session.audioLink.collectAsState()
    val lineUp      by session.calibrator.state.collectAsState()
    var showSound   by rememberSaveable { mutableStateOf(false) }
    val transports    by session.transports.collectAsState()

    val controls      by session.controls.collectAsState()
    val decks by session.decks.collectAsState()
    val phrases by session.playlist.phrases.collectAsState()
    var showPairing by rememberSaveable { mutableStateOf(false) }
    var showSet     by rememberSaveable { mutableStateOf(false) }

    // The surface the joiner means to drive, saved with [Shown.Saver] so it survives
    // configuration changes. It starts from AppState.shownNow, which the SideEffect below
    // keeps current.
    var picked by rememberSaveable(stateSaver = Shown.Saver) { mutableStateOf(AppState.shownNow) }

    val room  = screenRoom()
    val shown = picked ?: Shown(info.surface)
    val booth = inBooth()

    // In the booth the surface comes from BoothShown, which is seeded once on first entry
    // when nothing was shown before.
    remember {
        // Runs only on the first composition of this screen, not on every recomposition.
        if (booth && AppState.shownNow == null) BoothShown.startFresh()
    }
    // In the booth, picked is ignored and the role is taken from BoothShown for the current set.
    val role  = if (booth) BoothShown.surface(setDecks(controls)) else shown.role(room)

    // Keep AppState in sync — used to restore [picked].
    SideEffect { AppState.shownNow = if (booth) Shown(role) else shown }

    LaunchedEffect(role, info.state) {
        // With nothing picked, shown follows info.surface. If the resolved role differs from it,
        // pin shown so later surface reports don't move the view. The effect is keyed on
        // info.state too, so the surface is sent again once the state reaches CONNECTED.
        if (picked == null && role != info.surface) picked = shown
        if (info.state == JoinState.CONNECTED) session.setSurface(role)
    }

    val devices by session.devices.collectAsState()
    val inSet = setDecks(controls)

    // Once the set has had more than two decks and drops back to two or fewer, fit the
    // shown surface to the smaller set.
    var hadFour by remember { mutableStateOf(false) }
    LaunchedEffect(inSet) {
        // Only the first drop to two or fewer after going above two refits. Clearing the flag
        // stops further drops from refitting again.
        if (inSet.size > 2) hadFour = true
        else if (hadFour) {
            hadFour = false
            if (booth) BoothShown.fitTo(inSet)
            else picked = shown.fitTo(inSet)
        }
    }

    if (booth && info.state in listOf(JoinState.CONNECTING, JoinState.JOINING, JoinState.CONNECTED)) {
        val handover  by session.handover.collectAsState()
        val loads     by session.playlist.loads.collectAsState()
        val zoomWaves by session.playlist.zoomWaves.collectAsState()
        CompositionLocalProvider(
            LocalPhrases provides phrases,
            LocalSetDecks provides inSet,
            LocalBooth   provides true,
        ) {
            BoothSurface(
                info = info,
                midi = Midi.current,
                devices = devices,
                lineUp = rows,
                audioLink = audioLink,
                calibration = lineUp,
                transports = transports,
                handover = handover,
                decks = decks, controls = controls,
                loads = loads, zoomWaves = zoomWaves,
                fitScreen = screenFit(),
                onScan = {
                    showPairing = true
                    session.reconnect()
                },
                onOpenSettings = { showSound = true },
                onRoute = { showSet = true },
            )
        }
        // In these states the booth renders only BoothSurface. Nothing below, including the
        // sheets, is composed.
        return
    }

    CompositionLocalProvider(
        LocalPhrases provides phrases,
        LocalSetDecks provides inSet,
    ) {
    // ---- Main join screen ----
    JoinerScreen(
        screen = shown,
        room = room,
        info = info,
        midi = Midi.current,
        lineUp = rows,
        transports = transports,
        controls = controls,
        decks = decks,
        boothFitsOnScreen = inBooth(),
        dropped = info.droppedBooth,
        onOpenSettings = { showSound = true },
        onScan = {
            showPairing = true
            session.reconnect()
        },
        onOpenSet = { showSet = true },
        onChooseDeck = { d ->
            if (d < 0) {
                // A negative deck clears the pick, so the shown surface falls back to
                // info.surface.
                picked = null
                if (inPortrait()) AppState.portraitChoosing = true
            } else {
                // The chosen deck becomes the default even though the surface steps from the
                // current one.
                session.defaultDeck = d
                val roles = Deck.roles
                // Step to the next deck after the current one, or start at the first.
                val dest = if (info.surface.isDeck)
                    // Wraps to the first role after the last; with four roles, index 3 gives (3 +
                    // 1) % 4 = 0. If the current surface is not among the roles, indexOf returns
                    // -1 and the step starts at 0.
                    roles.indexOf(info.surface).let { if (it >= 0) (it + 1) % roles.size else 0 }
                        .let(roles::elementAt)
                else roles.first()
                picked = Shown(dest)
                session.setSurface(dest)
                if (inPortrait()) AppState.portraitChoosing = false
            }
        },
        onStartDemo = if (inCypher()) { { session.startDemo() } } else null,
    )
    } // CompositionLocalProvider

    // Each sheet shows only while CONNECTED. Its flag stays set when the state changes, so the
    // sheet reappears on reconnect.
    if (showPairing && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = {
            showPairing = false
            session.stopScan()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        PairingSheet(
            info = info,
            onPair = { transport -> session.reconnect(transport) },
        )
    }

    if (showSet && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = { showSet = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        SetSheet(
            info = info,
            transports = transports,
            onPair  = { transport ->
                session.reconnect(transport)
            },
        )
    }

    // Dismissing the sheet is what saves the sound settings.
    if (showSound && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = {
            showSound = false
            session.saveSound()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        SoundSheet(
            lineUp = rows,
            audioLink = audioLink,
            calibration = lineUp,
            onCalibrate = { session.calibrator.start() },
        )
    }
}
