package com.brariria.app.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

import com.brariria.app.AppState
import com.brariria.app.session.HostSession
import com.brariria.link.Role

// Main host composable: collects session and player state, tracks which
// booth or mixer surface is shown, and lays out the bottom sheets.
@Composable
fun HostScreen(session: HostSession) {
    val peers by session.peers.collectAsState()
    val transports by session.transports.collectAsState()
    val controls by session.controls.collectAsState()
    val decks by player.decks.collectAsState()
    val loads by player.loads.collectAsState()
    val zoomWaves by player.zoomWaves.collectAsState()
    val phrases by player.phrases.collectAsState()
    val handover by session.handover.collectAsState()
    val booth = inBooth()
    // Pairing opens by itself on the main screen, not in the booth.
    var showPairing by rememberSaveable { mutableStateOf(!booth) }
    var showSound by rememberSaveable { mutableStateOf(false) }
    var showSet by rememberSaveable { mutableStateOf(false) }
    // What this surface shows, kept across recreation; starts from the last
    // published value, or the mixer.
    var shownState by rememberSaveable(stateSaver = Shown.saver) { mutableStateOf<Shown?>(AppState.shownNow ?: Shown(Role.MIXER)) }
    val room = screenRoom()
    // The saver may restore null, so fall back to the mixer here too.
    val now = shownState ?: Shown(Role.MIXER)
    val role = if (booth) BoothShown.surface(setDecks(controls)) else now.role(room)
    val inSet = setDecks(controls)
            if (booth) BoothShown.fitTo(inSet) else shownState = now.fitTo(inSet)
        }
    }
    // Sheet and page contents shared by the booth and the main layout.
    val setBody: @Composable () -> Unit = { peersBody(peers, session, handover, transports) }
    val soundBody: @Composable () -> Unit = { soundPage(player, session, peers) }
    val page: @Composable (Role) -> Unit = { role ->
        boothPage(session, player, controls, decks, loads, zoomWaves, role)
            boothContent(session, page, player, showSound, showPairing, showSet, soundBody, peers, setBody, handover, controls, decks)
        contentBody(now, room, showSet, showSound, showPairing, peers, shownState, session, page, handover)
    }
    if (showSet) {
        ModalBottomSheet(
            onDismissRequest = { showSet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { sheetBody(setBody, this) }
    }
    if (showSound) {
        ModalBottomSheet(
            onDismissRequest = { soundDismissed(session, handover = { showSound = it }) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { soundSheetBody(soundBody, this) }
    }
    if (showPairing) {
        ModalBottomSheet(
            onDismissRequest = { showPairing = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { pairingSheetBody(session, this) }
    }
}
