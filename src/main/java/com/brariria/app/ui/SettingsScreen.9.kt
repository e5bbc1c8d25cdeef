/*
 * Builds the settings screen in Compose: a fixed top bar whose Done button calls onBack, above a
 * scrolling column of sections. The desktop cleanup picker reads its selection from the view
 * model's desktopCleanup flow, but reports a pick upward through onDesktop instead of writing to
 * the view model. SetSettings renders the deck and hardware sections and reports each controller's
 * deck layout choice through a callback. State flows down from parameters and the view model, and
 * changes go up through callbacks.
 */
package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brariria.app.controller.Controllers
import com.brariria.link.controller.ControllerDecks

@Composable
fun SettingsScreen(
    vm: TesseraViewModel,
    onBack: () -> Unit,
    fourDecks: Boolean,
    onFourDecks: (Boolean) -> Unit,
    onDesktop: (Boolean) -> Unit = {},
    controllers: List<Controllers.Plugged> = emptyList(),
    onSetDecks: (Controllers.Plugged, ControllerDecks) -> Unit = { _, _ -> },
) {
    // The black background fills the whole screen, while the bar paddings keep the top bar and
    // content clear of the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.black)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        TopBar(
            title = "Settings",
            right = {
                Button(
                    onClick = onBack,
                    colors = ButtonDefaults.textButtonColors(contentColor = Palette.text),
                ) { Text("Done", letterSpacing = 0.6.sp) }
            },
        )
        // weight(1f) gives this column all the height left under the top bar, so only the body
        // scrolls and the bar stays in place.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            Section("General") {
                // Labels and the picked index both come from CleanOption.entries, so a label's
                // position always matches its constant's ordinal.
                SettingsRow(
                    "Desktop cleanup",
                    "Tidy the glasses on close",
                )
                // The second segment selects the desktop option
                Segments(
                    labels = CleanOption.entries.map { it.label },
                    picked = vm.desktopCleanup.collectAsStateWithLifecycle().value.ordinal,
                    modifier = Modifier.padding(start = 20.dp),
                    onPick = { onDesktop(it == 1) },
                )
            }
            SetSettings(fourDecks, onFourDecks, controllers, onSetDecks)
        }
    }
}

/**
 * Draws the deck toggle and one row per plugged controller; an empty controllers list leaves only
 * the Controllers heading.
 */
@Composable
private fun SetSettings(
    onPick: (Controllers.Plugged, ControllerDecks) -> Unit,
) {
    Section("Decks") {
        SettingsToggleRow("Four decks", "Show all four decks", fourDecks, onFourDecks)
    }
    Section("Hardware") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Controllers", color = Palette.text, fontSize = 15.sp)
            // One row per plugged controller with a picker for its deck layout
            for (c in controllers) {
                // The name takes the remaining width and is cut to one line, so the 150 dp picker
                // keeps its size.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        c.name,
                        Modifier.weight(1f),
                        color = Palette.text2,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(12.dp))
                    // A picked index maps back through ControllerDecks.entries, so index 1 becomes
                    // the second constant. The lambda captures c, so each row reports its own
                    // controller.
                    Segments(
                        ControllerDecks.entries.map { it.label },
                        c.decks.ordinal,
                        Modifier.width(150.dp),
                        onPick = { onPick(c, ControllerDecks.entries[it]) },
                    )
                }
            }
        }
    }
}
