package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brariria.app.audio.Player
import com.brariria.app.session.HostSession
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * One booth window: reduce the live maps into views, then hand them to the shared [Booth].
 */
@Composable
fun HostScreenWindow(
    session: HostSession,
    page: @Composable RowScope.() -> Unit,
    player: Player,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    soundBody: @Composable () -> Unit,
    peers: State<Map<DeviceId, Peer>>,
    setBody: @Composable () -> Unit,
    handover: State<SetHandover?>,
    controls: State<Map<Int, Float>>,
    decks: State<Map<Role, DeckView>>,
) {
    BoothWindow {
        // Callbacks and the input reference are remembered per session, so recomposition keeps the
        // same instances and a new session gets fresh ones rather than ones still bound to the old
        // session. Pause and record state are read back from the controls map, so the buttons
        // reflect the session's values instead of a local flag.
        Booth(
            sound = {
                HostScreenRowContent(
                    player = player,
                    session = session,
                    showSound = showSound,
                    showPairing = showPairing,
                    showSet = showSet,
                    soundBody = soundBody,
                    peers = peers,
                    setBody = setBody,
                )
            },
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
            page = page,
        )
    }
}

/** One hit on the MIXER recording button. */
private fun sendRecordingInput(session: HostSession, enabled: Boolean) {
    // The flag becomes an absolute value, 1f when on and 0f when off.
    session.input(Control.id(Role.MIXER, 14), if (enabled) 1f else 0f, true)
}
