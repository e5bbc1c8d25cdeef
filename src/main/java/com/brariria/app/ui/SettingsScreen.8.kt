package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brariria.app.controller.Controllers
import com.brariria.app.session.PhoneSettings
import com.brariria.link.Control
import com.brariria.link.controller.ControllerDecks
import kotlinx.coroutines.flow.StateFlow

@Composable
fun SettingsRoute(onBack: () -> Unit) {
    val controls: StateFlow<Map<Int, Float>> = Control.values
    val input: (Boolean, Control) -> Unit = Control::send
    Column {
        val values by controls.collectAsState()
        val plugged by Controllers.plugged.collectAsState()
        // Recomputed from the whole values map on every recomposition.
        val fourDecks = Control.fourDecks(values)
        // Keyed on input, so the same callback survives recompositions until the send function
        // changes.
        val onFourDecks = remember(input) { { on: Boolean -> input(true, Control.fourDecks(on)) } }
        val onPick = remember { Controllers::pick }
        SetSettings(fourDecks, onFourDecks, plugged, onPick)
        Switch(
            checked = PhoneSettings.desktopMode,
            onCheckedChange = { on ->
                if (on) {
                    // Only switching desktop mode on resets the booth, and the reset runs before
                    // the flag flips.
                    BoothShown.startFresh()
                }
                PhoneSettings.desktopMode = on
            },
        )
    }
}

@Composable
private fun SetSettings(
    onPick: (Any, ControllerDecks) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    controllers.forEach { c ->
        Segments(
            labels = ControllerDecks.entries.map { it.name },
            picked = ControllerDecks.entries.indexOf(c.decks),
            modifier = Modifier.fillMaxWidth(),
        ) {
            onPick(c.key, ControllerDecks.entries[it])
        }
    }
}
