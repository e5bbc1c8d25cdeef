/*
 * Builds the host's screen from a HostSession and its Player. HostScreen collects their flows into
 * Compose state and works out which role surface this screen shows. It publishes that choice to
 * AppState and to session.setSurface, then renders one of two layouts: the booth window with
 * toolbar popovers, or the main column with a header row and modal bottom sheets. Both layouts
 * share the same showSet, showSound and showPairing MutableState flags, so a trigger and its sheet
 * or popover stay in step. The pairing view issues a fresh invite QR every 30 seconds, and the set
 * view lists handover candidates, links and one card per peer.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HostSession
import kotlinx.coroutines.delay
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveable
import com.brariria.app.AppState
import com.brariria.link.Role
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.OutputRow
import com.brariria.app.audio.Player
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import com.brariria.link.PeerInfo
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.SharedDevice
import com.brariria.app.session.TransportStatus
import com.brariria.link.PeerState
import com.brariria.app.controller.Controllers
import com.brariria.link.Control
import com.brariria.link.DeckView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import com.brariria.link.AudioBus
import com.brariria.app.audio.ZoomWave
import com.brariria.app.library.Playlist
import com.brariria.app.library.SignInState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.key
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material3.ExperimentalMaterial3Api

@Composable
internal fun PairingSheet(session: HostSession) {
    // Starts as null, so PairingCode shows its placeholder until the effect below stores the first
    // invite on its first pass through the loop.
    var uri by remember { mutableStateOf<String?>(null) }
    val lanAddress by session.lanAddress.collectAsState()
    val joinCount by session.joinCount.collectAsState()

    // Issues a new invite every 30 seconds; restarts when the address or join count changes.
    LaunchedEffect(lanAddress, joinCount) {
        while (true) {
            // Changing either key cancels the running loop and starts a new one, which issues an
            // invite at once instead of waiting out the delay. For example, a join count going
            // from 0 to 1 replaces the QR immediately. Leaving composition also cancels the loop.
            uri = session.newInvite(null).toUri()
            delay(30_000)
        }
    }

    // No waiting text is passed, so the default empty string leaves the placeholder box blank
    // until the first invite is ready.
    PairingCode(uri = uri) { PairingNotice(session) }
}

@Composable
fun PairingCode(
    uri: String?,
    waiting: String = "",
    notice: @Composable () -> Unit = {},
) {
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The notice slot is drawn above the title, so joined-peer notices appear at the top of
        // the pairing view.
        notice()
        Text("Add a device", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Gap(16)
        // The placeholder has the same 85% width and square shape as the QR, so the layout does
        // not jump when the URI arrives.
        if (uri == null) {
            Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth(0.85f)
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(waiting, color = Palette.text3, fontSize = 14.sp)
            }
        } else {
            JoinQr(uri, androidx.compose.ui.Modifier.fillMaxWidth(0.85f))
        }
    }
}

// Main host composable: collects session and player state, tracks which
// booth or mixer surface is shown, and lays out the bottom sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostScreen(session: HostSession) {
    // These are kept as State objects rather than delegated values, so the children that receive
    // them read .value at the moment they compose.
    val peers = session.peers.collectAsState()
    val transports = session.transports.collectAsState()
    val controls = session.controls.collectAsState()
    // Throws IllegalStateException when the session has no player, because every surface below
    // needs one.
    val player = checkNotNull(session.player)
    val decks = player.decks.collectAsState()
    val loads = player.loads.collectAsState()
    val zoomWaves = player.zoomWaves.collectAsState()
    val phrases by player.phrases.collectAsState()
    val handover = session.handover.collectAsState()
    val booth = inBooth()
    // Pairing opens by itself on the main screen, not in the booth.
    val showPairing = rememberSaveable { mutableStateOf(!booth) }
    val showSound = rememberSaveable { mutableStateOf(false) }
    val showSet = rememberSaveable { mutableStateOf(false) }
    // What this surface shows, kept across recreation; starts from the last
    // published value, or the mixer.
    val shownState = rememberSaveable(stateSaver = Shown.saver) { mutableStateOf<Shown?>(AppState.shownNow ?: Shown(Role.MIXER)) }
    val room = screenRoom()
    // The saved value can be null, and null falls back to the mixer in the same way as the initial
    // value.
    val now = shownState.value ?: Shown(Role.MIXER)
    // Entering the booth with nothing published starts its shown state fresh, once.
    remember { if (booth && AppState.shownNow == null) BoothShown.startFresh() }
    // The booth picks its surface from the decks in the set; other screens from
    // what is shown and the screen room.
    val role = if (booth) BoothShown.surface(setDecks(controls.value)) else now.role(room)
    // Publish what this screen shows.
    SideEffect {
        // SideEffect runs after every successful composition, so AppState always holds the latest
        // choice. In the booth it publishes only the role, wrapped in a new Shown.
        AppState.shownNow = if (booth) Shown(role) else now
    }
    // Tell the session which surface this screen holds.
    LaunchedEffect(role) { session.setSurface(role) }
    // The same set of decks is passed into the composition locals and the fit effect below.
    val inSet = setDecks(controls.value)
    // Whether the set has held more than two decks since the last fit.
    var hadFour by remember { mutableStateOf(false) }
    // This re-runs whenever the set changes. Example: with 2, then 4, then 3 decks, hadFour
    // becomes true and stays true, because 3 is still more than 2. Dropping to 2 then clears the
    // flag and fits the surface once.
    LaunchedEffect(inSet) {
        if (inSet.size > 2) hadFour = true
        // Back down to two decks: fit the shown surface to the set, once.
        else if (hadFour) {
            hadFour = false
            // Outside the booth the fitted value goes into shownState, so it is saved and then
            // published by the SideEffect above.
            if (booth) BoothShown.fitTo(inSet) else shownState.value = now.fitTo(inSet)
        }
    }
    // Sheet and page contents shared by the booth and the main layout.
    val setBody: @Composable () -> Unit = { hostSheet(session, peers, transports, handover) }
    val soundBody: @Composable () -> Unit = { sound(player, session, peers) }
    val surfacePage: @Composable (Role) -> Unit = { role ->
        page(session, player, controls, decks, loads, zoomWaves, role)
    }
    // The booth branch returns early, so the bottom sheets below are never shown there; the booth
    // shows the same bodies in toolbar popovers instead.
    if (booth) {
        CompositionLocalProvider(
            LocalPhrases provides phrases,
            LocalSetDecks provides inSet,
            LocalBooth provides true,
        ) {
            HostScreenWindow(session, surfacePage, player, showSound, showPairing, showSet, soundBody, peers, setBody, handover, controls, decks)
        }
        return
    }
    CompositionLocalProvider(
        LocalPhrases provides phrases,
        LocalSetDecks provides inSet,
    ) {
        contentBody(now, room, showSet, showSound, showPairing, peers, shownState, session, surfacePage, handover)
    }
    // Each sheet is present only while its flag is true, and dismissing it clears the flag. The
    // sound sheet goes through soundToggled so that closing it also dismisses the calibrator.
    if (showSet.value) {
        ModalBottomSheet(
            onDismissRequest = { showSet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { setBodySlot(setBody) }
    }
    if (showSound.value) {
        ModalBottomSheet(
            onDismissRequest = { soundToggled(session, showSound, false) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { soundBodySlot(soundBody) }
    }
    if (showPairing.value) {
        ModalBottomSheet(
            onDismissRequest = { showPairing.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.surface1,
        ) { pairingSheetSlot(session) }
    }
}

@Composable
private fun sound(player: Player, session: HostSession, peers: State<List<PeerInfo>>) {
    val rows by player.outputs.rows.collectAsState()
    val lineUp by session.calibrator.state.collectAsState()
    // Method references let the sheet call the outputs and the calibrator directly, with no
    // wrappers made in this file.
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
    // The decks are passed as a lambda, so the panel gets the current map each time it calls it
    // rather than a copy taken at composition.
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
        Input(session::input),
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
    // Gathers the buses from every row, then removes duplicates and sorts them, so each bus gets
    // exactly one tag in a stable order however many rows use it.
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
    // Adds one to the count passed in; with two live peers the label reads "Set · 3".
    ToolText("Set · ${live + 1}")
}

@Composable private fun setBodySlot(setBody: @Composable () -> Unit) { setBody() }

// Notice slot handed to the pairing code view.
@Composable
private fun PairingNotice(session: HostSession) = JoinedNotice(session)

// One row per joined peer, letting the host remove or dismiss it.
@Composable
private fun JoinedNotice(peer: PeerInfo, session: HostSession) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RoleBadge(peer.surface)
        Spacer(Modifier.width(10.dp))
        Text(
            "${peer.name} joined",
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Remove both removes the peer and clears its notice. Dismiss only clears the notice and
        // leaves the peer connected.
        TextButton(onClick = { session.remove(peer.id); session.dismissJoined(peer.id) }) {
            Text("Remove")
        }
        TextButton(onClick = { session.dismissJoined(peer.id) }) { Text("Dismiss") }
    }
}

@Composable
private fun hostSheet(session: HostSession, peers: androidx.compose.runtime.State<List<PeerInfo>>,
                      transports: androidx.compose.runtime.State<List<TransportStatus>>,
                      handover: androidx.compose.runtime.State<HandoverStatus?>) {
    SetSheetBody {
        val shown = peers.value
        // Refused peers are left out of both the handover candidates and the device cards.
        // Candidates are further limited to connected peers, each with its own canHost result.
        val others = shown.filter { it.state != PeerState.REFUSED }
        val candidates = others
            .filter { it.state == PeerState.CONNECTED }
            .map { HostCandidate(it.id, it.name, it.surface, session.canHost(it)) }
        val ho = handover.value
        // The colour lookup reads peers on each call, so it resolves ids against the current list
        // rather than this composition's copy. The retry stays null unless the handover target is
        // shown and can host.
        HostCard(
            null,
            candidates,
            ho,
            0,
            remember(peers) { { id: Int -> moveColor(peers.value.firstOrNull { it.id == id }?.surface) } },
            remember(session) { session::moveHost },
            remember(session) { session::cancelMove },
            ho?.let { h ->
                shown.firstOrNull { it.id == h.to }?.takeIf { session.canHost(it) }
                    ?.let { m -> remember(session, m) { { session.moveHost(m.id) } } }
            },
        )

        // Links
        SectionTitle("Links on this PC")
        // The host's own link list is passed empty; only the transport statuses fill this section.
        LinkRows(emptyList(), transports.value)

        // Devices
        SectionTitle("Devices")
        // The host's own card, marked as self. Its remove handlers do nothing and are remembered
        // so their identity stays the same across recompositions.
        GuestDeviceCard(SharedDevice(0, session.name), self = true, removing = false,
            onRemove = remember {{}}, onRemoveConfirmed = remember {{}})
        Gap(8)
        // Built from every peer, refused ones included, so link rows can name any peer in the list
        // by id.
        val names = shown.associate { it.id to it.name }
        others.forEach { p ->
            // Connected peers that have a link up going through this peer.
            val relaying = shown.filter { peer ->
                peer.state == PeerState.CONNECTED &&
                    peer.links.any { l -> l.up && l.via == p.id }
            }.map { r -> r.name }
            // Remembered per names map, so the lookup reference is rebuilt only when the set of
            // names changes.
            val nameOf = remember(names) { names::getValue }
            val remove = remember(session, p) { { session.remove(p.id) } }
            PeerCard(p, nameOf, remove, relaying)
            Gap(8)
        }
    }
}

@Composable
internal fun BoothTools(
    player: Player,
    session: HostSession,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    soundBody: @Composable () -> Unit,
    peers: State<List<PeerInfo>>,
    setBody: @Composable () -> Unit,
) {
    val controllers by Controllers.connected.collectAsState()
    // One chip for each connected controller, using its name for both the label and the help text.
    for (who in controllers) ToolChip(who, help = "$who is connected.")
    MasterMeter(remember(player) { player::levels })
    BoothAccount(session.playlist)
    val buses = player.outputs.rows.collectAsState()
    ToolPopover(
        open = showSound.value,
        onOpen = remember(showSound, session) { { open: Boolean -> soundToggled(session, showSound, open) } },
        label = { soundPopoverContent(buses) },
    ) {
        soundBodySlot(soundBody)
    }
    ToolPopover(
        open = showPairing.value,
        onOpen = remember(showPairing) { { open: Boolean -> pairingToggled(showPairing, open) } },
        width = 360.dp,
        help = "Add a device: show the QR a phone scans to join.",
        label = { Text("📱") },
    ) {
        pairingSheetSlot(session)
    }
    // The set trigger counts peers that are connected or offline.
    val liveCount = peers.value.count { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE }
    ToolPopover(
        open = showSet.value,
        onOpen = remember(showSet) { { open: Boolean -> setToggled(showSet, open) } },
        label = { setLabel(liveCount) },
    ) {
        setBodySlot(setBody)
    }
    // Only sets the flag in AppState; the settings view itself is opened elsewhere.
    ToolButton(remember { { AppState.settingsOpen = true } }, "Settings") { Text("⚙") }
    // Leave-booth sits last, after the everyday toggles.
    ToolButton(
        leaveBooth,
        "End the set for everyone and go back to the start (Ctrl+Shift+L).",
    ) { Text("↩") }
}

/** The playlist's page. */
@Composable
private fun PlaylistPage(page: @Composable (Role) -> Unit) = page(Role.PLAYLIST)

/** Switches mixer control 13 on (1) or off (0). */
private fun HostSession.setPaused(on: Boolean) {
    input(Control.id(Role.MIXER, 13), if (on) 1f else 0f, true)
}

/** One deck's strip on the desk, fed by the session's input. */
@Composable
private fun deckStrip(session: HostSession, controls: State<Map<Int, Float>>, decks: State<Map<Role, DeckView>>, d: Role) {
    // The Input wrapper is remembered per session, so each strip keeps the same handler object
    // across recompositions.
    DeskDeckStrip(
        role = d,
        values = controls.value,
        input = remember(session) { Input(session::input) },
        view = decks.value[d],
    )
}

/** The joined notice, plus the handover strip while a handover is shown. */
@Composable
private fun peerSection(session: HostSession, handover: State<HandoverStatus?>, peers: State<List<PeerInfo>>) {
    JoinedNotice(session)
    handover.value?.let { h ->
        val to = peers.value.firstOrNull { it.id == h.to }
        BoothNotice {
            HandoverStrip(
                h,
                0,
                moveColor(to?.surface),
                remember(session) { session::cancelMove },
                to?.takeIf { session.canHost(it) }?.let { target ->
                    remember(session, target) { { session.moveHost(target.id) } }
                },
            )
        }
    }
}

/**
 * One booth window: reduce the live maps into views, then hand them to the shared [Booth].
 */
@Composable
fun HostScreenWindow(
    session: HostSession,
    page: @Composable (Role) -> Unit,
    player: Player,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    soundBody: @Composable () -> Unit,
    peers: State<List<PeerInfo>>,
    setBody: @Composable () -> Unit,
    handover: State<HandoverStatus?>,
    controls: State<Map<Int, Float>>,
    decks: State<Map<Role, DeckView>>,
) {
    BoothWindow {
        Booth(
            toolbar = {
                BoothTools(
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
            notices = { peerSection(session = session, handover = handover, peers = peers) },
            playlist = { PlaylistPage(page = page) },
            strip = { role -> deckStrip(session = session, controls = controls, decks = decks, d = role) },
            keys = rememberKeyTarget(
                values = controls.value,
                input = remember(session) { Input(session::input) },
                decks = decks.value,
                playlist = session.playlist,
            ),
            paused = Control.paused(controls.value),
            onPause = remember(session) { { enabled -> session.setPaused(enabled) } },
            recording = Control.recording(controls.value),
            onRecord = remember(session) { { enabled -> sendRecordingInput(session, enabled) } },
            page = page,
        )
    }
}

/** One hit on the MIXER recording button. */
private fun sendRecordingInput(session: HostSession, enabled: Boolean) {
    // Uses the same encoding as setPaused: 1f for on, 0f for off, with the third argument true.
    session.input(Control.id(Role.MIXER, 14), if (enabled) 1f else 0f, true)
}

@Composable
private fun HostHeaderRow(
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    peers: State<List<PeerInfo>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Badge("Host", Palette.text)
        Spacer(Modifier.width(10.dp))
        val list = peers.value
        // Only connected peers count here, unlike the booth's set label, which also counts offline
        // peers and adds one.
        val liveCount = list.count { it.state == PeerState.CONNECTED }
        val controllers by Controllers.connected.collectAsState()
        // Controller names are joined with " · " onto a single line and cut off with an ellipsis
        // when they do not fit.
        Text(
            controllers.joinToString(" · "),
            modifier = Modifier.weight(1f),
            color = Palette.text2,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .clickable { showSet.value = true }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SetGlyph()
            Spacer(Modifier.width(6.dp))
            Text(
                "$liveCount",
                color = Palette.text2,
                fontSize = 15.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        IconButton(onClick = { showSound.value = true }) {
            Icon(Icons.Filled.GraphicEq, "Sound", tint = Palette.text)
        }
        IconButton(onClick = { showPairing.value = true }) {
            Icon(Icons.Filled.QrCode, "Pairing", tint = Palette.text)
        }
        IconButton(onClick = { AppState.settingsOpen = true }) {
            Icon(Icons.Filled.Settings, "Settings", tint = Palette.text)
        }
        // Calls AppState.leave directly, with no confirmation step in this row.
        TextButton(onClick = { AppState.leave() }) {
            Text("End set", color = Palette.clip, fontSize = 15.sp)
        }
    }
}

@Composable
private fun PeerCard(
    peer: PeerInfo,
    names: (Int) -> String?,
    onRemove: () -> Unit,
    relayingFor: List<String>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoleBadge(peer.surface)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(peer.name, color = Palette.text, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val state = when (peer.state) {
                    // Example: a latency of 3.46 becomes "Press to here: 3.5 ms", and a null
                    // latency shows "Connected". The format uses the default locale, so the
                    // decimal separator can change.
                    PeerState.CONNECTED -> peer.eventLatencyMs?.let { "Press to here: %.1f ms".format(it) } ?: "Connected"
                    PeerState.OFFLINE -> "Not heard from recently"
                    PeerState.LEFT -> "Left"
                    PeerState.REFUSED -> "Refused: QR already used"
                }
                Text(state, color = Palette.text3, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (relayingFor.isNotEmpty()) {
                    // Example: ["A", "B"] becomes "Relaying for A and B".
                    Text("Relaying for ${relayingFor.joinToString(" and ")}", color = Palette.text3, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Tags for the audio buses this peer listens to.
            AudioBus.entries.filter { it in peer.listening }.forEach { BusTag(it) }
            // Left and refused peers get no Remove action.
            if (peer.state == PeerState.CONNECTED || peer.state == PeerState.OFFLINE) {
                Text("Remove", color = Palette.text3, fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onRemove).padding(8.dp))
            }
        }
        if (peer.links.isNotEmpty()) {
            Gap(10)
            LinkRows(peer.links, names = names)
        }
        // Shown only when at least one press went unconfirmed; a count of zero adds nothing.
        if (peer.deliveryFailures > 0) {
            Gap(6)
            Text("${peer.deliveryFailures} presses never confirmed",
                color = Palette.clip, fontSize = 12.sp)
        }
    }
}

@Composable
private fun JoinedNotice(session: HostSession) {
    val joined = session.joined.collectAsState()
    val peers = session.peers.collectAsState()

    // Ids of peers that are connected or offline
    val live = peers.value
        .filter { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE }
        .map { it.id }
        .toSet()

    // Notices show only for peers that are still connected or offline. A peer that left loses its
    // card at once, even though dismissJoined is not called for it here.
    joined.value.filter { it.id in live }.forEach { p ->
        key(p.id) {
            // The notice dismisses itself after 20 seconds
            LaunchedEffect(p.id) {
                delay(20_000)
                session.dismissJoined(p.id)
            }
            Card(Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)) {
                // Calls the per-peer overload above, which holds that peer's Remove and Dismiss
                // buttons.
                JoinedNotice(p, session)
            }
        }
    }
}

/** The toolbar's account chip: sign in, cancel a sign-in still waiting, or sign out. */
@Composable
private fun BoothAccount(playlist: Playlist) {
    val signIn by playlist.signIn.collectAsState()
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Each sign-in state gets a different control: sign in, cancel the sign-in still waiting, or
    // an account popover with a sign-out action.
    when (val s = signIn) {
        SignInState.SignedOut -> ToolButton({ playlist.beginSignIn(context) }, "Sign in to your library.") { ToolText("Sign in") }
        SignInState.Waiting -> ToolButton({ playlist.cancelSignIn() }, "Cancel the sign-in.") { ToolText("Signing in…", Palette.text2) }
        is SignInState.SignedIn -> ToolPopover(open, { open = it }, 240.dp, label = {
            Box(Modifier.size(7.dp).clip(CircleShape).background(Palette.ok))
            ToolText(s.account.displayName)
        }) {
            // Closes the popover before signing out.
            ToolButton({ open = false; playlist.signOut() }) { ToolText("Sign out") }
        }
    }
}

/** The host's own layout off the booth: the header and the surface picker over the pages. */
@Composable
private fun contentBody(
    now: Shown,
    room: Room,
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    peers: State<List<PeerInfo>>,
    shownState: MutableState<Shown?>,
    session: HostSession,
    page: @Composable (Role) -> Unit,
    handover: State<HandoverStatus?>,
) {
    // The sideways modifier is worked out from the shown state and the screen room, so it changes
    // whenever the pick changes.
    Column(Modifier.fillMaxSize().then(sideways(now.sideways(room))).padding(horizontal = 16.dp)) {
        AutoHideBars(
            true,
            { HostHeaderRow(showSet, showSound, showPairing, peers) },
            {
                SurfacePicker(
                    now.lit(room),
                    now.litPair(room),
                    { shownState.value = now.pickPair(room, it) },
                    { shownState.value = now.pick(room, it) },
                )
            },
        ) {
            // In the main layout the notices and the handover strip sit inline above the pages,
            // rather than in the booth's notices slot.
            JoinedNotice(session)
            handover.value?.let { h ->
                val to = peers.value.firstOrNull { it.id == h.to }
                // Same logic as peerSection, but here the callbacks are not remembered, so new
                // lambdas are made on every recomposition.
                HandoverStrip(h, 0, moveColor(to?.surface), session::cancelMove, to?.takeIf { session.canHost(it) }?.let { { session.moveHost(it.id) } })
            }
            Pages(now, room, page)
        }
    }
}
