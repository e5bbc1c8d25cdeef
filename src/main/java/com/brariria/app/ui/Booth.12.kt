package com.brariria.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

@Composable
private fun BoothScrollContent(
    scroll: ScrollState,
    across: Dp,
    room: Dp,
    shown: Set<Role>,
    strip: @Composable (Role, Modifier) -> Unit,
    saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
    ) {
        val setDecks = LocalSetDecks.current
        val layer = BoothShown.layer(setDecks)
        // The same flag picks the layout and the height sum below, so the two always agree.
        val stacked = across < STRIPS_SIDE_BY_SIDE
        if (layer != null) {
            // With a set layer loaded, the decks outside the layer fill the
            // strip row; on a narrow window they stack.
            Row(
                Modifier.fillMaxWidth().padding(bottom = GAP),
                horizontalArrangement = Arrangement.spacedBy(GAP),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LayerSwitch()
                val stripFor: @Composable (Role, Modifier) -> Unit = { deck, modifier ->
                    strip(deck, modifier)
                }
                if (stacked) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(GAP / 2),
                    ) {
                        for (deck in Role.DECKS - layer) {
                            stripFor(deck, Modifier.fillMaxWidth())
                        }
                    }
                } else {
                    for (deck in Role.DECKS - layer) {
                        // Equal weights split the row width evenly among the strips.
                        stripFor(deck, Modifier.weight(1f))
                    }
                }
            }
        }
        // Height the strip row takes above the waveform column.
        val strips =
            when {
                // No layer means no strip row is drawn, so it takes no height.
                layer == null -> 0.dp
                // Sized for two stacked strips GAP / 2 apart plus the row's bottom padding of GAP;
                // this must follow the spacing used in the row above.
                stacked -> STRIP_ROW * 2 + GAP / 2 + GAP
                else -> STRIP_ROW + GAP
            }
        // 32.dp is the 16.dp padding above and below, so the column gets what is left of room
        // after padding and the strip row.
        BoothColumn(room - 32.dp - strips, Role.WAVEFORM in shown) {
            boothPanels(shown, saved, page, setDecks)
        }
    }
}
