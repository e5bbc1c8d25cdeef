package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brariria.app.audio.DeckLoad
import com.brariria.app.session.JoinSession
import com.brariria.link.Role

@Composable
private fun joinSurfacePicker(shown: Shown, room: Room, picked: MutableState<Role>) {
    Column {
        Gap(4)
        // Callbacks are remembered per picked, shown and room, so recomposition passes
        // SurfacePicker the same lambdas until one of those changes.
        SurfacePicker(
            shown.lit(room),
            shown.litPair(room),
            remember(picked, shown, room) { { role: Role -> pickPrimary(shown, room, picked, role) } },
            remember(picked, shown, room) { { role: Role -> pickSecondary(shown, room, picked, role) } }
        )
    }
}

@Composable
private fun joinSurface(
    session: JoinSession,
    controls: State<Map<Int, Float>>,
    decks: State<Map<Role, DeckView>>,
    loads: State<Map<Role, DeckLoad>>,
    zoomWaves: State<Map<Role, ZoomWave>>,
    role: Role
) {
    // Session handlers are remembered per session, so the surface gets the same callbacks across
    // recompositions.
    Surface(
        role,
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
