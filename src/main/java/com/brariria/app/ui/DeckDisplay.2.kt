package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.ZoomWave
import com.brariria.link.DeckView
import com.brariria.link.Role

@Composable
private fun BoothRoutes(deck: Role, values: Map<Int, Float>, input: Input?) {
    // Tags are top-aligned with a 4dp gap, so tags of different heights line up along their tops.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        OutputTags(deck, values)
        // The FX tag needs an input, so it is drawn only when one is given; output tags always
        // show.
        if (input != null) FxDeckTag(deck, values, input)
    }
}

/**
 * Header card for a deck, drawn in the deck's role colour. [loading], [input], [zoomWave]
 * and [lead] are optional and default to null.
 */
@Composable
fun DeckHeader(
    deck: Role,
    view: DeckView?,
    values: Map<Int, Float>,
    loading: String? = null,
    input: Input? = null,
    zoomWave: ZoomWave? = null,
    lead: (@Composable (Dp) -> Unit)? = null
) {
    val color = role(Palette, deck)
    Card {
DeckHeaderContent( view,lead, loading,color, values,deck, input,zoomWave )
    }
}
