package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

/**
 * A row of panels, each in its own rounded surface card. The row is at least
 * as wide as the available space, centres its panels and scrolls
 * horizontally when they don't fit. Decks share the width left over by the
 * other panels, clamped between DECK_LEAST and DECK_MAX.
 */
@Composable
private fun BoxWithConstraintsScope.panelRowContent(
    roles: List<Role>,
    page: @Composable (Role) -> Unit,
) {
    val nonDeck = nonDeckWidth(roles).dp
    val deckCount = roles.count { it.isDeck() }
    // With no decks this is never used; the branch avoids dividing by zero.
    val deck = if (deckCount == 0) {
        0.dp
    } else {
        // Every panel is separated by one gap, so n panels use n-1 gaps. For example, 900dp free
        // over 2 decks gives 450dp each before clamping. If the free width is negative, decks get
        // DECK_LEAST and the row scrolls.
        val free = maxWidth - nonDeck -
                GAP * (roles.size - 1)
        (free / deckCount).coerceIn(DECK_LEAST, DECK_MAX)
    }
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .widthIn(min = maxWidth),
        horizontalArrangement = Arrangement.spacedBy(GAP, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        roles.forEach { role ->
            key(role) {
                // This must map roles to widths the same way nonDeckWidth does, or the deck share
                // is miscalculated.
                val width = if (role.isDeck()) deck else when (role) {
                    Role.BEAT_FX -> FX_WIDTH
                    else -> MIXER_WIDTH
                }
                Column(
                    modifier = Modifier
                        .width(width)
                        // Every deck is a load zone.
                        .then(if (role.isDeck()) loadTarget(role, 1) else Modifier)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.surface1)
                        .padding(16.dp),
                ) { page(role) }
            }
        }
    }
}

/** The total width of the non-deck panels. */
private fun nonDeckWidth(roles: List<Role>): Double =
    roles.filterNot { it.isDeck() }.sumOf { (if (it == Role.BEAT_FX) FX_WIDTH else MIXER_WIDTH).value.toDouble() }

/** The layer switch's spoken description: the two panes it shows. */
private fun SemanticsPropertyReceiver.layerSwitchDescription(pair: List<Role>) {
    // The pair needs at least two roles, and any beyond the second are ignored.
    contentDescription = "Show ${pair[0].letter} and ${pair[1].letter}"
}
