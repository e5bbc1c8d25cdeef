package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

// The order in which the shown role panels are laid out in the panel row. Roles in
// BoothShown.FOUR_DECK_ROLES are left out of that row; only shown roles become panels.
private val PANEL_ORDER = listOf(
    Role.VIDEO,
    Role.PLATTER, Role.RATE_TRIM,
    Role.KNOBS_3BAND, Role.FX1,
    Role.FADER_LEFT, Role.FADER_RIGHT, Role.CROSSFADER,
    Role.LIBRARY,
)

// One per-deck strip: a rounded, padded card keyed by its deck that also acts as a load target
// for that deck.
@Composable
private fun DeckStripCell(
    deck: Role,
    mod: Modifier,
    strip: @Composable (Role) -> Unit,
) {
    // Keying by deck keeps each strip's composition state with its deck when the strips are
    // reordered.
    key(deck) {
        Box(
            mod.then(loadTarget(deck, 2))
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface1)
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            strip(deck)
        }
    }
}

// The waveform, if shown, above a row of the other shown panels, each mapped onto its layer
// for the given decks. Each panel keeps its saved state keyed by its role.
@Composable
private fun ShownPanels(
    shown: Set<Role>,
    setDecks: List<Role>?,
    saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit,
) {
    if (Role.WAVEFORM in shown) {
        Box {
            saved.SaveableStateProvider(Role.WAVEFORM) { page(Role.WAVEFORM) }
        }
    }
    // Filtering runs on the unmapped roles, so a role in FOUR_DECK_ROLES is dropped even if
    // onLayer would map it to another role.
    val panels = PANEL_ORDER
        .filter { it in shown && it !in BoothShown.FOUR_DECK_ROLES }
        .map { BoothShown.onLayer(it, setDecks) }
    // No row is composed when every shown role is filtered out.
    if (panels.isNotEmpty()) {
        // Saved state is keyed by the role onLayer returned, not by the role listed in
        // PANEL_ORDER.
        PanelRow(panels) { role -> saved.SaveableStateProvider(role) { page(role) } }
    }
}
