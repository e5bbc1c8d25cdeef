package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brariria.link.Control

fun HostScreenWindow(
    page: @Composable RowScope.() -> Unit,
    peers: State<Map<DeviceId, Peer>>,
    setBody: @Composable () -> Unit,
    handover: State<SetHandover?>,
            sound = {
                HostScreenRowContent(
            handover = { HostScreenHandover(session = session, handover = handover, peers = peers) },
            working = { HostScreenPage(page = page) },
            deck = { role -> HostScreenDeck(session = session, controls = controls, decks = decks, role = role) },
            keyTarget = rememberKeyTarget(
                controls = controlValues(controls),
                inputs = remember(session) { session::input },
                decks = deckViews(decks),
                playlist = session.playlist,
            ),
            paused = Control.paused(controlValues(controls)),
            onPause = remember(session) { { enabled -> sendPauseInput(session, enabled) } },
            isRecording = Control.recording(controlValues(controls)),
            onToggleRecord = remember(session) { { enabled -> sendRecordingInput(session, enabled) } },
}
