package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.app.session.HostSession

/**
 * The host's screen, with the Set, Sound and pairing sheets shown over it.
 */
fun HostScreen(session: HostSession) {
    var showSet by remember { mutableStateOf(false) }
    var showSound by remember { mutableStateOf(false) }
    var showPairing by remember { mutableStateOf(false) }
    // Collecting as state makes the chrome and handover target recompose whenever the peer list
    // changes.
    val peers by session.organizer.peers.collectAsState()
    val handover by session.handover.collectAsState()
    // `remember` keeps the choice across recompositions but not across configuration changes,
    // where it resets to StartShown.
    var shown by remember { mutableStateOf(StartShown) }
    val room = Room.Tesseras
    // The pick callbacks build the next value from this composition's snapshot, so a pick always
    // starts from what is on screen now.
    val now = shown
    val page: @Composable (Int) -> Unit = { HostPage(session, it) }
    val setBody: @Composable () -> Unit = { SetSheet(session) }
    val soundBody: @Composable () -> Unit = { SoundSheet(session) }
    TesseraUi(
        side = true,
        overlay = {
            Column(
                Modifier.fillMaxSize().then(sideways(now.sideways(room))).padding(horizontal = 16.dp)
            ) {
                AutoHideBars(
                    true,
                    {
                        HostChrome(
                            peers = peers,
                            onSet = { showSet = true },
                            onSound = { showSound = true },
                            onPairing = { showPairing = true },
                        )
                    },
                            { shown = now.pickPair(room, it) },
                            { shown = now.pick(room, it) },
                        )
                    },
                ) {
                    JoinedNotice(session)
                    // The strip appears only while a handover is in progress. If the target id is
                    // not among the current peers, `to` is null, so the colour gets null and no
                    // move action is passed.
                    handover?.let { h ->
                        val to = peers.firstOrNull { it.id == h.to }
                            session::cancelMove,
                            // The move is only offered when the target peer can host.
                            to?.takeIf { session.canHost(it) }?.let { { session.moveHost(it.id) } },
                        )
                    }
                    Pages(now, room, page)
                }
            }
        },
    )
    // The sheets sit outside TesseraUi, so the sideways modifier on the overlay column does not
    // apply to them.
    if (showSet) {
        ModalBottomSheet(onDismissRequest = { showSet = false }) {
            setBody()
        }
    }
    if (showSound) {
        // Closing the sound sheet also dismisses the calibrator.
        ModalBottomSheet(onDismissRequest = {
            showSound = false
            session.calibrator.dismiss()
        }) {
            soundBody()
        }
    }
    if (showPairing) {
        ModalBottomSheet(onDismissRequest = { showPairing = false }) {
            PairingSheet(session)
        }
    }
}
