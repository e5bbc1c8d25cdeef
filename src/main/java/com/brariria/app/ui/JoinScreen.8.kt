/*
 * Draws the joining device's screen for the current join session and draws nothing when there is
 * none. Session flows are read as Compose state, and the connection state picks the content. While
 * connecting or joining, an empty scrolling column is shown. Once connected, an optional handover
 * strip sits above the paged deck content. After being denied, ended or lost, a back press leaves
 * the session. The page and room choices are saved across recreation.
 */
package com.brariria.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.app.AppState
import com.brariria.link.JoinState

@Composable
fun JoinScreen() {
    // Returns before composing anything if no join session exists.
    val session = AppState.joinSession ?: return
    val info = session.state.collectAsState()
    val decks = session.deckStates.collectAsState()
    val controls = session.controls.collectAsState()
    var shown by rememberSaveable { mutableStateOf(Shown.PAD) }
    var room by rememberSaveable { mutableStateOf(Room.CHILL) }
    val transports = session.transports.collectAsState()

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Topbar(
            sub = "joined · ${session.host.name}",
            onMenuClick = { AppState.drawerOpen = true },
            onLeave = { AppState.leave() },
            leaveTitle = "Disconnect from host",
        )

        PendingHandoverBanner(AppState.pendingHandover) { AppState.declinePendingHandover() }

        AutoHideBars {
            when (info.value.state) {
                JoinState.CONNECTING, JoinState.JOINING ->
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                    }

                JoinState.CONNECTED -> {
                    // These are collected only inside the connected branch, so they are observed
                    // only while connected.
                    val handover = session.handover.collectAsState().value
                    val devices = session.devices.collectAsState().value
                    if (handover != null) {
                        // If the handover target is not in the device list, device is null and
                        // moveColor receives a null surface.
                        val device = devices.firstOrNull { it.id == handover.to }
                        val color = moveColor(device?.surface)
                        HandoverStrip(
                            handover,
                            session.id,
                            color,
                            // Only a handover aimed at this device can be accepted from here.
                            if (handover.to == session.id)
                                remember(session) { session::acceptHandover }
                            else null,
                        )
                    }
                    val loads = session.playlist.loads.collectAsState()
                    val zoomWaves = session.playlist.zoomWaves.collectAsState()
                    // The lambda receives a role and passes it to pagesContent along with the
                    // latest collected values.
                    Pages(shown, room) { role ->
                        pagesContent(session, controls.value, decks.value, loads.value, zoomWaves.value, role)
                    }
                }

                JoinState.DENIED, JoinState.ENDED, JoinState.LOST -> Column(Modifier.padding(top = 48.dp)) {
                    // While this end state is shown, the system back press calls AppState.leave
                    // instead of the default back behavior.
                    BackHandler(onBack = { AppState.leave() })
                }
            }
        }
    }
}
