package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.OutputRow
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.app.session.HandoverStatus
import com.brariria.app.session.HostSession
import com.brariria.app.session.LineUpState
import com.brariria.app.session.TransportStatus
import com.brariria.link.DeckView
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.Role

@Composable
private fun JoinedNotice(session: HostSession) {

    val live = readJoinedPeers(peers)

    readJoined(joined).filter { it.id in live }.forEach { p ->
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A peer that reported no version still gets a notice, with fallback text in
                    // place of the version.
                    Text(
                        "✓ ${p.name} whoami → ${Peers.displayLabel(p)} — ${p.versionText ?: "version not reported"}.",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = Emerald
                    )
                    IconButton(onClick = { session.dismissJoined(p.id) }) {
                        Text("✕", color = TxtDim)
                    }
                }
            }
        }
    }
}

@Composable
fun PeerCard(p: PeerInfo, names: (Int) -> String, relayingFor: List<String>, onRemove: () -> Unit) {
    Card {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier
                .weight(1f)
                .padding(end = 8.dp)) {
                Text(
                    "${p.name} → ${Peers.displayLabel(p)}",
                    fontWeight = FontWeight.Bold,
                    color = TxtWhite,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only CONNECTED shows green; OFFLINE and every other state show red.
                    val ok = p.state == PeerState.CONNECTED
                    Text(
                        "●",
                        color = if (ok) Emerald else Red,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(end = 3.dp)
                    )
                    Text(
                        when {
                            // Order matters here. An unassigned role reads "not playing" even when
                            // connected, and "playing" means connected with a role. Any state
                            // other than OFFLINE falls back to its lowercased enum name.
                            p.role == Role.NONE -> "not playing"; ok -> "playing"; p.state == PeerState.OFFLINE -> "offline"; else -> p.state.name.lowercase()
                        },
                        color = TxtWhite,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "audio ${p.latency} · control ${p.ping}",
                    color = TxtDim,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This line appears only when a version was reported, and long text is cut at two
                // lines.
                p.versionText?.let {
                    Text(
                        "VERSION: $it",
                        color = TxtDim,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The tone generator line appears only for peers on the LEFT or RIGHT deck.
                if (p.role == Role.LEFT || p.role == Role.RIGHT) {
                    // Any value other than true or false is shown as "?". The text is green only
                    // when this is exactly true.
                    val g = p.toneGenerator
                    // The output type is matched by its enum name, and the first wired headphone
                    // or headset output is used. With no match, the volume part is left off.
                    val vol = p.devices.filterIsInstance<com.brariria.link.AudioDevice.Output>().firstOrNull { it.type.name == "WIRED_HEADPHONES" || it.type.name == "WIRED_HEADSET" }
                    Text(
                        "tone gen ${
                            when (g) {
                                true -> "ON"; false -> "off"; else -> "?"
                            }
                        }${vol?.let { "  vol ${it.volume}/${it.maxVolume}" } ?: ""}",
                        color = if (g == true) Emerald else TxtDim,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Nothing is drawn when this peer relays for no one.
                if (relayingFor.isNotEmpty()) {
                    Text("⇄ relaying for ${relayingFor.joinToString(", ")}", color = TxtDim, style = MaterialTheme.typography.labelSmall)
                }
            }
            IconButton(onClick = onRemove) { Text("✕", color = TxtDim) }
        }
    }
}

/**
 * Each of these helpers only reads or writes `.value`. Reading it during composition subscribes
 * the calling composable, so a change recomposes it.
 */
@Suppress("FunctionNaming")
private fun readRows(rows: State<List<OutputRow>>) = rows.value

@Suppress("FunctionNaming")
private fun readLineUp(lineUp: State<LineUpState>) = lineUp.value

@Suppress("FunctionNaming")
private fun readControllers(controllers: State<List<String>>) = controllers.value

@Suppress("FunctionNaming")
private fun readBuses(buses: State<List<OutputRow>>) = buses.value

@Suppress("FunctionNaming")
private fun readControllersAlt(controllers: State<List<String>>) =
    controllers.value

fun readPeers(peers: State<List<PeerInfo>>) = peers.value

@Suppress("FunctionNaming")
private fun readTransports(transports: State<List<TransportStatus>>) = transports.value

@Suppress("FunctionNaming")
private fun readControls(controls: State<Map<Int, Float>>) = controls.value

@Suppress("FunctionNaming")
private fun readDecks(decks: State<Map<Role, DeckView>>) = decks.value

@Suppress("FunctionNaming")
private fun readLoads(loads: State<Map<Role, DeckLoad>>) = loads.value

@Suppress("FunctionNaming")
private fun readZoomWaves(zoomWaves: State<Map<Role, ZoomWave>>) = zoomWaves.value

@Suppress("FunctionNaming")
private fun readPhrases(phrases: State<Map<Role, Phrases>>) = phrases.value

@Suppress("FunctionNaming")
private fun readHandover(handover: State<HandoverStatus>) = handover.value

@Suppress("FunctionNaming")
private fun readShowPairing(showPairing: MutableState<Boolean>) = showPairing.value

@Suppress("FunctionNaming")
private fun writeShowPairing(showPairing: MutableState<Boolean>, value: Boolean) {
    showPairing.value = value
}

@Suppress("FunctionNaming")
private fun readShowSound(showSound: MutableState<Boolean>) = showSound.value

@Suppress("FunctionNaming")
private fun writeShowSound(showSound: MutableState<Boolean>, value: Boolean) {
    showSound.value = value
}

@Suppress("FunctionNaming")
private fun readShowSet(showSet: MutableState<Boolean>) = showSet.value

@Suppress("FunctionNaming")
private fun writeShowSet(showSet: MutableState<Boolean>, value: Boolean) {
    showSet.value = value
}

@Suppress("FunctionNaming")
private fun readShown(shown: MutableState<Shown>) = shown.value

@Suppress("FunctionNaming")
private fun writeShown(shown: MutableState<Shown>, value: Shown) {
    shown.value = value
}

@Suppress("FunctionNaming")
private fun readHadFour(hadFour: MutableState<Boolean>) = hadFour.value

@Suppress("FunctionNaming")
private fun writeHadFour(hadFour: MutableState<Boolean>, value: Boolean) {
    hadFour.value = value
}

@Suppress("FunctionNaming")
private fun readUri(uri: MutableState<String>) = uri.value

@Suppress("FunctionNaming")
private fun writeUri(uri: MutableState<String>, value: String) {
    uri.value = value
}

@Suppress("FunctionNaming")
private fun readLanAddress(lanAddress: State<String>) = lanAddress.value

@Suppress("FunctionNaming")
private fun readJoinCount(joinCount: State<Int>) = joinCount.value

@Suppress("FunctionNaming")
private fun readJoined(joined: State<List<PeerInfo>>) = joined.value

@Suppress("FunctionNaming")
private fun readJoinedPeers(peers: State<List<PeerInfo>>) = peers.value
