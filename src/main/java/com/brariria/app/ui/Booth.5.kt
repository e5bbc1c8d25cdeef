package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

/**
 * The toolbar above the board: the surface chips, a restart button once an
 * update is ready, the layout switch, the pause and record controls and the
 * caller's items, with a thin divider underneath.
 */
@Suppress("LongMethod")
@Composable
private fun BoothToolbar(
    paused: Boolean,
    onPause: (Boolean) -> Unit,
    recording: Boolean,
    onRecord: (Boolean) -> Unit,
    items: @Composable RowScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The scroll state is hoisted out of the inner Row so the fade reads canScrollForward
            // from the same state that horizontalScroll moves.
            val chips = rememberScrollState()
            Row(
                // The chips scroll instead of squeezing; the end fades while
                // there is more to scroll.
                Modifier
                    .weight(1f)
                    .fadeEnd(chips.canScrollForward)
                    .horizontalScroll(chips),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip per surface of the two-deck set.
                for (base in surfaces(TWO_DECKS)) {
                    // The chip names the role on the set's current layer; whether
                    // it is lit comes from the base surface.
                    val role = BoothShown.onLayer(base, localSetDecks.current)
                    val on = BoothShown.isOn(base)
                    // Toggling goes by the base surface, not the shown role, so a chip keeps
                    // toggling the same surface whatever layer the set is on.
                    RoleChip(role, on) { BoothShown.toggle(base) }
                }
            }
            // Offered only once an update is ready.
            val updateReady by remember { derivedStateOf { BoothUpdate.isReady() } }
            if (updateReady) {
                ToolButton(
                    BoothUpdate.restart,
                    "A new version is ready. Restarting leaves the set.",
                ) {
                    BasicText("Restart")
                }
            }
            // The layout picker is always shown.
            LayoutSwitch()
            // Pause and record show in practice, or while they are active.
            if (BoothShown.practice || paused) PauseButton(paused, onPause)
            // Without the active check, leaving practice mid-take would hide the button that turns
            // recording off.
            if (BoothShown.practice || recording) RecordButton(recording, onRecord)
            // The chips row takes all width the fixed controls leave, so the caller's items always
            // sit at the far end.
            items()
        }
        // The divider adds to the 52dp row, so the toolbar is 53dp tall in all.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Palette.surface3),
        )
    }
}
