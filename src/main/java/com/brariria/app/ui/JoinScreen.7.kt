package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brariria.app.audio.DeckLoad
import com.brariria.link.Role

@Composable
private fun joinSurfacePicker(shown: Shown, room: Room, picked: MutableState<Role>) {
            remember(picked, shown, room) { { role: Role -> pickPrimary(shown, room, picked, role) } },
            remember(picked, shown, room) { { role: Role -> pickSecondary(shown, room, picked, role) } }
}

private fun joinSurface(
    loads: State<Map<Role, DeckLoad>>,
    zoomWaves: State<Map<Role, ZoomWave>>,
        controlsOf(controls),
        remember(session) { session::onInput },
        decksOf(decks),
        // Only failed loads carry their text to the surface.
        loadsOf(loads).mapValues { (_, load) -> load.text.takeIf { load.failed } },
        zoomWavesOf(zoomWaves),
        remember(session) { session::levels }
    ) {
        // The panel gets a remembered lambda that calls decksOf(decks) each time it runs, rather
        // than a map read here.
        LibraryPanel(session.playlist, controlsOf(controls), remember(decks) { { decksOf(decks) } })
    }
}
