/*
 * Builds the joiner's screen for a shared set from the flows of a JoinSession, and picks between
 * two layouts: the booth window, shown only while in the booth and connecting, joining or
 * connected, and the regular join screen otherwise. JoinScreen collects each session flow once and
 * passes the State handles down, so the child composables read values at their own recomposition.
 * Saveable flags for the set, sound and pairing panels are shared by the status row, the booth
 * tool popovers and the bottom sheets, and are flipped through onSetToggle and onSoundToggle so
 * that closing also clears the invite or dismisses the calibrator. The surface to drive is tracked
 * in the saveable picked value and mirrored into AppState.shownNow, and it is sent to the host
 * with setSurface only once the join state is CONNECTED.
 */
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
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.brariria.app.session.TransportStatus
import com.brariria.link.JoinerInfo
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brariria.app.session.SharedDevice
import com.brariria.link.LinkInfo
import com.brariria.link.LinkKind
import kotlin.math.roundToInt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.OutputRow
import com.brariria.app.audio.ZoomWave
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.LineUpState
import com.brariria.link.Role
import com.brariria.app.controller.Controllers
import com.brariria.link.Control
import com.brariria.link.DeckView
import androidx.compose.runtime.DisposableEffect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinScreen(session: JoinSession) {
    // The raw State is kept next to the delegated value because child composables such as
    // JoinerScreen and SetSheet take State<JoinerInfo> and read it themselves.
    val infoState = session.info.collectAsState()
    val info      by infoState
    val rows      = session.outputs.rows.collectAsState()
    val audioLink = session.audioLink.collectAsState()
    val lineUp    = session.calibrator.state.collectAsState()
    // These three flags are shared between the status row buttons, the booth popovers and the
    // bottom sheets, so opening a panel in one place is seen by all of them.
    val showSound = rememberSaveable { mutableStateOf(false) }
    val transports = session.transports.collectAsState()

    val controls  = session.controls.collectAsState()
    val decks = session.decks.collectAsState()
    val phrases by session.playlist.phrases.collectAsState()
    val showPairing = rememberSaveable { mutableStateOf(false) }
    val showSet     = rememberSaveable { mutableStateOf(false) }

    // The surface the joiner means to drive, saved with [Shown.Saver] so it survives
    // configuration changes. It starts from AppState.shownNow, which the SideEffect below
    // keeps current.
    val picked = rememberSaveable(stateSaver = Shown.Saver) { mutableStateOf(AppState.shownNow) }

    val room  = screenRoom()
    // While nothing has been picked, the shown surface follows whatever surface the host reports
    // in info.
    val shown = picked.value ?: Shown(info.surface)
    val booth = inBooth()

    // In the booth the surface comes from BoothShown, which is seeded once on first entry
    // when nothing was shown before.
    remember {
        if (booth && AppState.shownNow == null) BoothShown.startFresh()
    }
    // In the booth the role comes from BoothShown for the current set decks, and [shown] is
    // ignored. Off the booth it is resolved from [shown] for this screen's room.
    val role  = if (booth) BoothShown.surface(setDecks(controls.value)) else shown.role(room)

    // Keep AppState in sync — used to restore [picked].
    SideEffect { AppState.shownNow = if (booth) Shown(role) else shown }

    LaunchedEffect(role, info.state) {
        // The first time the resolved role differs from the host-reported surface, the current
        // choice is pinned into [picked]. After that, later changes to info.surface no longer move
        // the shown surface.
        if (picked.value == null && role != info.surface) picked.value = shown
        // The effect is keyed on both role and state, so a change of role, or a reconnect that
        // brings the state back to CONNECTED, sends the role to the host again.
        if (info.state == JoinState.CONNECTED) session.setSurface(role)
    }

    val devices = session.devices.collectAsState()
    val inSet = setDecks(controls.value)

    // Once the set has had more than two decks and drops back to two or fewer, fit the
    // shown surface to the smaller set.
    var hadFour by remember { mutableStateOf(false) }
    // hadFour lives in remember rather than rememberSaveable, so it starts out false again after a
    // configuration change. For example, going from 4 decks to 3 only sets the flag again, and
    // going from 3 to 2 clears it and fits the surface to the 2 decks.
    LaunchedEffect(inSet) {
        if (inSet.size > 2) hadFour = true
        else if (hadFour) {
            hadFour = false
            if (booth) BoothShown.fitTo(inSet)
            else picked.value = shown.fitTo(inSet)
        }
    }

    // The states listed here are the ones in which the booth window replaces the regular screen.
    // DENIED, ENDED and LOST fall through to JoinerScreen even in the booth.
    if (booth && info.state in listOf(JoinState.CONNECTING, JoinState.JOINING, JoinState.CONNECTED)) {
        val handover  = session.handover.collectAsState()
        val loads     = session.playlist.loads.collectAsState()
        val zoomWaves = session.playlist.zoomWaves.collectAsState()
        // LocalBooth is provided only on this path, so composables that read it see true here and
        // their default elsewhere.
        CompositionLocalProvider(
            LocalPhrases provides phrases,
            LocalSetDecks provides inSet,
            LocalBooth   provides true,
        ) {
            boothWindow(
                session, showPairing, showSet, showSound,
                infoState, devices, rows, audioLink, lineUp, transports, handover,
                decks, controls, loads, zoomWaves,
            )
        }
        // In these states the booth renders only its window. Nothing below, including the
        // sheets, is composed.
        return
    }

    CompositionLocalProvider(
        LocalPhrases provides phrases,
        LocalSetDecks provides inSet,
    ) {
    // ---- Main join screen ----
    val loads = session.playlist.loads.collectAsState()
    val zoomWaves = session.playlist.zoomWaves.collectAsState()
    // The trailing lambda renders each role's page. JoinerScreen decides which roles are paged,
    // and this lambda supplies the surface content for each of them.
    JoinerScreen(
        screen = shown,
        room = room,
        info = infoState,
        rows = rows,
        transports = transports,
        showSet = showSet,
        showSound = showSound,
        showPairing = showPairing,
        picked = picked,
    ) { role -> joinSurface(session, controls, decks, loads, zoomWaves, role) }
    } // CompositionLocalProvider

    // The sheets are gated on CONNECTED as well as on their flag. If the link drops, the sheet
    // disappears but the flag stays true, so the same sheet comes back when the state returns to
    // CONNECTED.
    if (showPairing.value && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = {
            showPairing.value = false
            session.clearInvite()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        // The sheet renders the pairing code. Its onDismissRequest also calls clearInvite, so the
        // invite does not outlive the sheet.
        GuestPairingSheet(session, info.hostSilent)
    }

    if (showSet.value && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = { showSet.value = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        // SetSheet gets the showPairing state, so "Add device" inside it can swap in the pairing
        // code without opening a second sheet.
        SetSheet(session, showPairing, infoState, transports)
    }

    // Dismissing the sheet also dismisses the calibrator.
    if (showSound.value && info.state == JoinState.CONNECTED) ModalBottomSheet(
        onDismissRequest = { onSoundToggle(session, showSound, false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        // Unlike the other sheets, this one closes through onSoundToggle, so the calibrator is
        // dismissed along with it.
        SoundSheetSection(session, rows, audioLink, lineUp)
    }
}

@Composable
private fun GuestPairingSheet(
    session: JoinSession,
    hostSilent: Boolean,
) {
    val trustCode by session.pairingCode.collectAsState()
    val devices by session.devices.collectAsState()
    // Keeps asking the host for an invite every 30 seconds; the loop restarts
    // whenever the number of known devices changes.
    val deviceCount = devices.size
    // delay is cancellable, so the loop stops when the sheet leaves composition or when
    // deviceCount changes. A change sends a fresh request right away before the 30000 ms wait
    // starts again.
    LaunchedEffect(deviceCount) {
        while (true) {
            session.requestInvite()
            delay(30000)
        }
    }
    PairingCode(
        // No code is shown while the host is silent.
        if (hostSilent) null else trustCode,
        when {
            hostSilent -> "The host isn't answering."
            else -> "Getting a code from the host…"
        },
    )
}

@Composable
private fun SetPanel(
    session: JoinSession,
    info: JoinerInfo,
    transports: List<TransportStatus>,
) {
    val devices by session.devices.collectAsState()
    // Holds the id of the one device waiting for removal to be confirmed, or null. Only one device
    // can be in the confirming state at a time.
    val removals = remember { mutableStateOf<Int?>(null) }
    val handover by session.handover.collectAsState()

    // The device with id 0 is treated as the host everywhere in this file. Its name falls back to
    // "The host" when no such device is listed.
    val hostName = devices.firstOrNull { it.id == 0 }?.name ?: "The host"

    // The candidates for a host move leave out the current host and any device that is offline.
    // This device is marked "(this PC)".
    val hosts: List<HostCandidate> = devices
        .filter { it.id != 0 && it.online }
        .map {
            HostCandidate(
                id = it.id,
                name = if (it.id == session.id) "${it.name} (this PC)" else it.name,
                role = it.surface,
                canHost = it.canHost,
            )
        }

    HostCard(
        hostName,
        hosts,
        handover,
        session.id,
        { id -> moveColor(devices.firstOrNull { it.id == id }?.surface) },
        session::moveHost,
        if (handover?.to == session.id) session::cancelMove else null,
        null,
    )

    SectionTitle("Links on this PC")
    LinkRows(info.links, transports)
    // The counter is shown only when it is above zero. For example, 3 gives the line "3 presses
    // never confirmed".
    if (info.deliveryFailures > 0) {
        Gap(6)
        Text(
            "${info.deliveryFailures} presses never confirmed",
            color = Palette.clip,
            fontSize = 12.sp,
        )
    }

    SectionTitle("Devices")
    devices.forEach { d ->
        GuestDeviceCard(
            d = d,
            self = d.id == session.id,
            removing = removals.value == d.id,
            onRemove = { removals.value = if (removals.value == d.id) null else d.id },
            onRemoveConfirmed = { session.remove(d.id); removals.value = null },
        )
        Gap(8)
    }
}

/**
 * A guest device's row. Only the guest running here can remove their own slot.
 */
@Composable
fun GuestDeviceCard(
    d: SharedDevice,
    self: Boolean,                 // this is you (running here)
    removing: Boolean,
    onRemove: () -> Unit,          // ask; a second tap confirms
    onRemoveConfirmed: () -> Unit,
) {
    Card { GuestDeviceCardContent(d, self, removing, onRemoveConfirmed, onRemove) }
}

@Composable
private fun HostLinkChip(info: JoinerInfo, host: String) {
    val live = info.links.filter { it.up }
    // Links that are up are ranked by their position in this list, so USB wins over LAN, LAN over
    // Wi-Fi Aware, and so on down to LOCAL. When no link is up, best is null.
    val best = live.minByOrNull { listOf(LinkKind.USB, LinkKind.LAN, LinkKind.WIFI_AWARE, LinkKind.BLUETOOTH, LinkKind.LOCAL).indexOf(it.kind) }
    val silent = info.hostSilent
    // Only USB and Bluetooth get their own word. LAN, Wi-Fi Aware, LOCAL and a null best all read
    // "Wi-Fi".
    val how = when (best?.kind) {
        LinkKind.USB -> "cable"; LinkKind.BLUETOOTH -> "Bluetooth"; else -> "Wi-Fi"
    }
    // The checks run in order, so the connecting and joining states win over silence. For example,
    // a connected host on USB with rttMs 0.4 reads "Host · cable · 1 ms", because the round trip
    // is floored at 1 before rounding.
    val text = when {
        info.state == JoinState.CONNECTING -> "Finding $host"
        info.state == JoinState.JOINING -> "Joining"
        silent -> "Host not responding"
        best == null -> "$host · reconnecting"
        else -> "$host · $how" + (best.rttMs?.let { " · %.0f ms".format(maxOf(1f, it)) } ?: "")
    }
    // Live colour: cue while connecting or on a lossy link, ok when the link is good, clip when
    // the host has gone quiet.
    val tone = when {
        info.state != JoinState.CONNECTED -> Palette.cue
        silent -> Palette.clip
        best == null -> Palette.cue
        (best.lossPercent ?: 0) <= 10 -> Palette.ok
        else -> Palette.cue
    }
    // This builds the chip's help text, with one line per up link. For example, "LAN  12 ms  loss
    // 0%", or "USB  —  loss 0%" when no round trip has been measured. The formatting lambda is
    // remembered so the same instance is reused across recompositions.
    val links = info.links.filter { it.up }.joinToString("\n", transform = remember {
        { link: LinkInfo ->
            "${link.kind.name}  ${link.rttMs?.let { r -> "${r.roundToInt()} ms" } ?: "—"}  loss ${link.lossPercent ?: 0}%"
        }
    })
    ToolChip(text, tone, if (silent) Palette.clip else Palette.text, links)
}

// Content of the card for one device in the guest list: its badges, name, listening tags and
// the remove or keep actions.
@Composable
private fun GuestDeviceCardContent(
    d: SharedDevice,
    self: Boolean,
    removing: Boolean,
    onRemoveConfirmed: () -> Unit,
    onRemove: () -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The host gets a fixed "Host" badge. A guest shows its role badge only when it has a
            // surface, and a guest without one gets no badge.
            if (d.id == 0) Badge("Host", Palette.text) else d.surface?.let { RoleBadge(it) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (self) "${d.name} (this PC)" else d.name,
                    color = Palette.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!d.online) {
                    Text(
                        "Not heard from recently",
                        color = Palette.text3,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Each bus the device is listening on gets its own tag, placed after the name column.
            d.listening.forEach { b -> BusTag(b) }
            // Remove controls appear only for other guests. The host (id 0) and the device running
            // this screen never get them.
            if (d.id != 0 && !self) {
                // In the confirming state "Remove" performs the removal and "Keep" calls onRemove,
                // which toggles the pending mark back off.
                if (removing) {
                    Text("Remove", color = Palette.clip, fontSize = 13.sp, modifier = Modifier.clickable { onRemoveConfirmed() }.padding(8.dp))
                    Text("Keep", color = Palette.text2, fontSize = 13.sp, modifier = Modifier.clickable { onRemove() }.padding(8.dp))
                } else {
                    Text("Remove", color = Palette.text3, fontSize = 13.sp, modifier = Modifier.clickable { onRemove() }.padding(8.dp))
                }
            }
        }

    }
}

/**
 * The cleanup returned here closes the set and pairing panels when the booth window leaves
 * composition, so they do not reopen on the regular screen. The sound flag is left as it is.
 */
private fun DisposableEffectScope.disposeShowState(
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
): DisposableEffectResult = onDispose {
    showPairing.value = false
    showSet.value = false
}

/**
 * Every close path for the sound panel goes through here, so the calibrator is never left running
 * after its panel is closed.
 */
private fun onSoundToggle(session: JoinSession, showSound: MutableState<Boolean>, next: Boolean) {
    showSound.value = next
    if (!next) session.calibrator.dismiss()
}

@Composable
private fun RowScope.SoundToolPopover(rows: State<List<OutputRow>>) {
    SpeakerGlyph()
    ToolText("Sound")
    // The label lists each bus used by any output row once, in sorted order. For example, rows
    // using buses [2, 1] and [1] give tags 1 and 2.
    val buses = rows.value.flatMap { it.buses }.distinct().sorted()
    buses.forEach { bus -> BusTag(bus) }
}

@Composable
private fun SoundSheetSection(
    session: JoinSession,
    rows: State<List<OutputRow>>,
    audioLink: State<Boolean>,
    lineUp: State<LineUpState>,
) {
    // The assign, trim and line-up callbacks are passed as references to the session's outputs and
    // calibrator, so actions in the sheet go straight to the session.
    SoundSheet(
        rows = rows.value,
        onAssign = session.outputs::assign,
        onTrim = session.outputs::setTrim,
        audioLink = audioLink.value,
        lineUp = lineUp.value,
        onLineUp = session.calibrator::start,
    )
}

private fun onSetToggle(
    session: JoinSession,
    showSet: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    next: Boolean,
) {
    // Closing the set panel also closes the inline pairing view and drops the invite. Opening it
    // touches nothing else.
    showSet.value = next
    if (!next) {
        showPairing.value = false
        // Closing the panel drops any pending invite.
        session.clearInvite()
    }
}

@Composable
private fun RowScope.SetToolPopover(devices: State<List<SharedDevice>>) {
    // The count is clamped to at least 1, so an empty device list still reads "Set · 1".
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
    // "Add device" swaps the button for the pairing view inside the same sheet. The view stays
    // open until onSetToggle closes the panel.
    if (!showPairing.value) {
        // The click handler is remembered per showPairing state, so the same lambda is reused
        // across recompositions.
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

@Composable
private fun RowScope.boothTools(
    session: JoinSession,
    showSound: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    rows: State<List<OutputRow>>,
    audioLink: State<Boolean>,
    lineUp: State<LineUpState>,
    devices: State<List<SharedDevice>>,
    transports: State<List<TransportStatus>>,
) {
    // One chip per connected controller.
    for (controller in Controllers.connected.collectAsState().value) {
        ToolChip(text = controller, help = "$controller is connected.")
    }
    // The meter gets the levels function rather than a value, so it can read levels itself without
    // going through this composable.
    MasterMeter(session::levels)
    // The host's link chip, named after the host device (id 0).
    HostLinkChip(info.value, devices.value.firstOrNull { device -> device.id == 0 }?.name ?: "Host")
    // Each tool opens a popover from its own chip.
    ToolPopover(
        open = showSound.value,
        onOpen = { onSoundToggle(session, showSound, it) },
        label = { SoundToolPopover(rows) },
        content = { SoundSheetSection(session, rows, audioLink, lineUp) },
    )
    // Opening or closing this popover goes through onSetToggle, so closing it also resets
    // showPairing and clears the invite.
    ToolPopover(
        open = showSet.value,
        onOpen = { onSetToggle(session, showSet, showPairing, it) },
        label = { SetToolPopover(devices) },
        content = { SetSheet(session, showPairing, info, transports) },
    )
    // Settings opens through a flag on AppState rather than through local state, so it does not
    // depend on this row.
    ToolButton(
        onClick = { AppState.settingsOpen = true },
        help = "Settings",
    ) { Text("Settings") }
    ToolButton(
        onClick = leaveBooth,
        help = "Leave the set and go back to the start (Ctrl+Shift+L).",
    ) { Text("Leave") }
}

/**
 * The handover strip for a move in progress, colored by the target device's surface.
 * Only the device the move is addressed to gets the tap action.
 */
@Composable
private fun handoverStripBody(
    handover: HandoverStatus,
    session: JoinSession,
    devices: State<List<SharedDevice>>,
) {
    // This uses the same colour rule as the host card: the target's surface, or null when the
    // target is not listed.
    val color = moveColor(devices.value.firstOrNull { it.id == handover.to }?.surface)
    val onTap: (() -> Unit)? = if (handover.to == session.id) {
        { session.cancelMove() }
    } else {
        null
    }
    HandoverStrip(
        status = handover,
        ownId = session.id,
        color = color,
        onCancel = onTap,
    )
}

/** Shows the handover strip in a booth notice while a handover is in progress. */
@Composable
private fun handoverNotice(
    handover: State<HandoverStatus?>,
    session: JoinSession,
    devices: State<List<SharedDevice>>,
) {
    // The notice is composed only while a handover is pending. When the status is null, nothing is
    // drawn.
    handover.value?.let { h ->
        BoothNotice {
            handoverStripBody(h, session, devices)
        }
    }
}

/** The library panel for the session's playlist. */
@Composable
private fun libraryPanelBody(
    session: JoinSession,
    decks: State<Map<Role, DeckView>>,
    controls: State<Map<Int, Float>>,
) {
    val playlist = session.playlist
    val values = controls.value
    // Decks are handed over as a lambda, so the panel reads the current map whenever it calls it
    // instead of a copy taken at this point.
    LibraryPanel(
        playlist = playlist,
        values = values,
        decks = { decks.value },
    )
}

@Composable
private fun deckStripBody(
    session: JoinSession,
    controls: State<Map<Int, Float>>,
    deckRole: Role,
    decks: State<Map<Role, DeckView>>,
) {
    val values = controls.value
    DeskDeckStrip(
        role = deckRole,
        values = values,
        input = Input(session::input),
        view = decks.value[deckRole],
    )
}

// Mixer toggles are sent as control inputs: 1 when on, 0 when off.
private fun JoinSession.setPaused(on: Boolean) {
    // The toggle goes out as an ordinary control input through session.input, with the value 1f
    // when on and 0f when off.
    input(Control.id(Role.MIXER, 13), if (on) 1f else 0f, true)
}

private fun JoinSession.setRecording(on: Boolean) {
    input(Control.id(Role.MIXER, 14), if (on) 1f else 0f, true)
}

@Composable
private fun boothWindow(
    session: JoinSession,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    info: State<JoinerInfo>,
    devices: State<List<SharedDevice>>,
    rows: State<List<OutputRow>>,
    audioLink: State<Boolean>,
    lineUp: State<LineUpState>,
    transports: State<List<TransportStatus>>,
    handover: State<HandoverStatus?>,
    decks: State<Map<Role, DeckView>>,
    controls: State<Map<Int, Float>>,
    loads: State<Map<Role, DeckLoad?>>,
    zoomWaves: State<Map<Role, ZoomWave>?>,
) {
    // Every child of the booth receives the State handles rather than values, so each part
    // recomposes on its own when its flow changes.
    BoothWindow {
        // Keyed on Unit, so the effect runs once on entering composition and is not restarted on
        // recomposition. Its cleanup is whatever disposeShowState returns.
        DisposableEffect(Unit) {
            disposeShowState(showPairing, showSet)
        }

        // The arguments are given by position: the tools row, the handover notice, the library
        // panel, the per-role deck strip, the keyboard target, and then the paused and recording
        // flags, each followed by its setter. The trailing lambda renders each role's surface.
        Booth(
            {
                boothTools(
                    session, showSound, showSet,
                    showPairing,
                    info, rows, audioLink,
                    lineUp, devices, transports,
                )
            },
            { handoverNotice(handover, session, devices) },
            { libraryPanelBody(session, decks, controls) },
            { role -> deckStripBody(session, controls, role, decks) },
            rememberKeyTarget(
                controls.value,
                Input(remember(session) { session::input }),
                decks.value,
                session.playlist,
            ),
            Control.paused(controls.value),
            { session.setPaused(it) },
            Control.recording(controls.value),
            { session.setRecording(it) },
        ) { role ->
            Surface(
                role,
                controls.value,
                Input(remember(session) { session::input }),
                decks.value,
                // Only failed loads put their text on the surface.
                loads.value.mapValues {
                    // For example, a load with failed = true and text "missing file" passes that
                    // text, while a load that is still running, has succeeded or is null passes
                    // null.
                    if (it.value?.failed == true) it.value?.text else null
                },
                zoomWaves.value.orEmpty(),
                remember(session) { session::levels },
            ) {
                LibraryPanel(session.playlist, controls.value) {
                    decks.value
                }
            }
        }
    }
}

@Composable
private fun joinSurfacePicker(shown: Shown, room: Room, picked: MutableState<Shown?>) {
    Column {
        Gap(4)
        SurfacePicker(
            shown.lit(room),
            shown.litPair(room),
            remember(picked, shown, room) { { role: Role -> onPairRolePicked(shown, room, picked, role) } },
            remember(picked, shown, room) { { role: Role -> onRolePicked(shown, room, picked, role) } }
        )
    }
}

@Composable
private fun joinSurface(
    session: JoinSession,
    controls: State<Map<Int, Float>>,
    decks: State<Map<Role, DeckView>>,
    loads: State<Map<Role, DeckLoad?>>,
    zoomWaves: State<Map<Role, ZoomWave>?>,
    role: Role
) {
    // Off the booth each page builds its surface here, with the same failed-load filter and the
    // same empty-map default for zoom waves as the booth surface.
    Surface(
        role,
        controls.value,
        remember(session) { Input(session::input) },
        decks.value,
        // Only failed loads carry their text to the surface.
        loads.value.mapValues { (_, load) -> load?.text.takeIf { load?.failed == true } },
        zoomWaves.value.orEmpty(),
        remember(session) { session::levels }
    ) {
        // The panel gets a remembered lambda that reads decks each time it runs, rather
        // than a map read here.
        LibraryPanel(session.playlist, controls.value, remember(decks) { { decks.value } })
    }
}

/** Like [onRolePicked], but picks the role through [Shown.pickPair]. */
private fun onPairRolePicked(
    shown: Shown,
    room: Room,
    picked: MutableState<Shown?>,
    role: Role,
) { picked.value = shown.pickPair(room, role) }

private fun onRolePicked(
    shown: Shown,
    room: Room,
    picked: MutableState<Shown?>,
    role: Role,
) { picked.value = shown.pick(room, role) }

/** The top row of the join screen: role badge and status line, while
 *  connected the bus tags and the set, sound, pairing and settings buttons,
 *  and always a leave button. */
@Composable
private fun JoinStatusRow(
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    info: State<JoinerInfo>,
    rows: State<List<OutputRow>>,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleBadge(info.value.surface)
        Spacer(Modifier.width(10.dp))

        // The when has no else branch, so every JoinState value must be listed here, and a new
        // state will not compile until it is added.
        val status = when (info.value.state) {
            JoinState.CONNECTING -> "Looking for the host"
            JoinState.JOINING -> "Joining"
            JoinState.CONNECTED ->
                if (info.value.hostSilent) "Host not responding"
                else "Connected"
            JoinState.DENIED -> "QR used or expired"
            JoinState.ENDED -> "Disconnected"
            JoinState.LOST -> "Lost the host"
        }
        val connected = Controllers.connected.collectAsState()
        val names = connected.value
        // The status is followed by the names of the connected controllers, for example "Connected
        // · A · B". When no controller is connected, only the status remains.
        Text(
            listOf(status).plus(names).joinToString(" · "),
            Modifier.weight(1f),
            color = if (info.value.hostSilent) Palette.clip
            else Palette.text2,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The panel and settings buttons appear only while connected. Leave is outside this block
        // and is always offered.
        if (info.value.state == JoinState.CONNECTED) {
            // Every bus used by any output row, each shown once, in order.
            if (!info.value.hostSilent) rows.value.flatMap { it.buses }.distinct().sorted().forEach { b ->
                BusTag(b)
            }
            IconButton({ showSet.value = true }) {
                Icon(Icons.Outlined.SpaceDashboard, "Set")
            }
            IconButton({ showSound.value = true }) {
                Icon(Icons.Filled.Headphones, "This device's sound")
            }
            IconButton({ showPairing.value = true }) {
                Icon(Icons.Filled.Cast, "Casting this device")
            }
            IconButton({ AppState.settingsOpen = true }) {
                Icon(Icons.Filled.Settings, "Settings")
            }
        }
        // Leave calls AppState.leave directly, without confirmation and in every join state.
        TextButton(onClick = { AppState.leave() }) { Text("Leave") }
    }
}

/**
 * The join screen off the booth, and in the booth once the set is left behind: the status row,
 * then the links while connecting, the surfaces once connected, or why this device is out.
 */
@Composable
private fun JoinerScreen(
    screen: Shown,
    room: Room,
    info: State<JoinerInfo>,
    rows: State<List<OutputRow>>,
    transports: State<List<TransportStatus>>,
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    showPairing: MutableState<Boolean>,
    picked: MutableState<Shown?>,
    page: @Composable (Role) -> Unit,
) {
    val connected = info.value.state == JoinState.CONNECTED
    // The sideways layout is applied only while connected and only when the shown surface asks for
    // it in this room.
    Column(Modifier.fillMaxSize().then(sideways(connected && screen.sideways(room))).padding(horizontal = 16.dp)) {
        // Bars auto-hide only while connected and the host is answering. The surface picker is
        // passed only while connected, so other states show just the status row.
        AutoHideBars(
            connected && !info.value.hostSilent,
            { JoinStatusRow(showSet, showSound, showPairing, info, rows) },
            if (connected) ({ joinSurfacePicker(screen, room, picked) }) else null,
        ) {
            when (info.value.state) {
                // Before the join completes, the body shows the state of every link, in a
                // scrolling column.
                JoinState.CONNECTING, JoinState.JOINING -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    Gap(8)
                    Text("Trying every link at once. Keep the devices close.", color = Palette.text2)
                    SectionTitle("Links")
                    LinkRows(info.value.links, transports.value)
                }
                // Once connected, the body is the paged surfaces for the shown value, each filled
                // in by the page lambda from JoinScreen.
                JoinState.CONNECTED -> Pages(screen, room, page)
                JoinState.DENIED, JoinState.ENDED, JoinState.LOST -> Column(Modifier.padding(top = 48.dp)) {
                    // The else branch covers ENDED, because DENIED and LOST are handled above and
                    // the outer branch lets only these three states in.
                    val why = when (info.value.state) {
                        JoinState.DENIED -> "That QR was already used or has expired. Scan a fresh one from the host."
                        JoinState.LOST -> "Lost the host. Scan its QR again to rejoin."
                        else -> "This device isn't in the set any more."
                    }
                    Text(why, color = Palette.text, fontSize = 18.sp)
                    Gap(16)
                    // BACK uses the same AppState.leave call as the Leave button in the status
                    // row.
                    Button(onClick = { AppState.leave() }) { Text("BACK") }
                }
            }
        }
    }
}
