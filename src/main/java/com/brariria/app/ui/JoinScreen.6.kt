/*
 * Composes the booth window for a join session by handing state holders and session callbacks into
 * Booth's slots: the sound row, handover panel, decks panel and per-role content. A one-time
 * disposable effect wires the pairing and set toggles, and each role's Surface hosts the library
 * panel.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brariria.app.audio.DeckLoad
import com.brariria.app.session.JoinSession
import com.brariria.link.Control

/**
 * Reads each State through its value helper during composition, so the values passed down come
 * from the same composition pass.
 */
@Composable
private fun boothWindow(
    session: JoinSession,
    showPairing: MutableState<Boolean>,
    showSet: MutableState<Boolean>,
    showSound: MutableState<Boolean>,
    info: androidx.compose.runtime.State<com.brariria.app.net.HostInfo?>,
    devices: androidx.compose.runtime.State<Map<com.brariria.link.Role, String>>,
    rows: androidx.compose.runtime.State<List<Int>>,
    audioLink: androidx.compose.runtime.State<String?>,
    lineUp: androidx.compose.runtime.State<List<String>>,
    transports: androidx.compose.runtime.State<Map<com.brariria.link.Role, String>>,
    handover: androidx.compose.runtime.State<HandoverView?>,
    decks: androidx.compose.runtime.State<Map<com.brariria.link.Role, DeckView>>,
    controls: androidx.compose.runtime.State<Map<Int, Float>>,
    loads: androidx.compose.runtime.State<Map<com.brariria.link.Role, DeckLoad>>,
    zoomWaves: androidx.compose.runtime.State<Map<com.brariria.link.Role, ZoomWave>>,
) {
    BoothWindow {
        // Keyed on Unit, this runs once on entering composition, and showPairingEffect must return
        // the effect's disposal result.
        DisposableEffect(Unit) {
            showPairingEffect(showPairing, showSet, this)
        }

        // The paused and recording flags are derived from the current controls map, and their
        // change callbacks forward the new value to the session.
        Booth(
            {
                // Passes the enclosing lambda's receiver scope through as this.
                soundRow(
                    session, showSound, showSet,
                    showPairing,
                    info, devices, rows, audioLink,
                    lineUp, transports,
                    this,
                )
            },
            { handoverPanel(handover, session, devices) },
            { decksPanel(session, decks, controls) },
            { role -> roleContent(session, controls, decks, role) },
            rememberKeyTarget(
                controlsValue(controls),
                Input(remember(session) { session::input }),
                decksValue(decks),
                session.playlist,
            ),
            Control.paused(controlsValue(controls)),
            { pausedChanged(session, it) },
            Control.recording(controlsValue(controls)),
            { recordingChanged(session, it) },
        ) { role ->
            Surface(
                role,
                controlsValue(controls),
                Input(remember(session) { session::input }),
                decksValue(decks),
                // Only failed loads put their text on the surface.
                loadsValue(loads).mapValues {
                    // Every role keeps its key: a failed load with text "x" maps to "x", while a
                    // load that has not failed maps to null.
                    if (it.value.failed) it.value.text else null
                },
                zoomWavesValue(zoomWaves),
                remember(session) { session::levels },
            ) {
                // Remembering session::input and session::levels keyed on session keeps the same
                // references across recompositions until the session changes.
                LibraryPanel(session.playlist, controlsValue(controls)) {
                    // Decks are read only when the panel invokes this lambda, not when the panel
                    // is built.
                    decksValue(decks)
                }
            }
        }
    }
}
