package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role

// Deck layer selector: one switch for the two base decks, one for decks C and D.
@Composable
private fun LayerSwitch() {
    // The Boolean is the value stored in BoothShown.cdLayer. Each deck list is read at [0] and
    // [1], so it must hold at least two roles.
    val pairs = listOf(false to TWO_DECKS, true to listOf(Role.DECK_C, Role.DECK_D))
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface2)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // cdLayer is a Boolean, so exactly one of the two segments is on at any time. Tapping a
        // segment only sets cdLayer to its value.
        pairs.forEach { (cd, pair) ->
            val on = BoothShown.cdLayer == cd
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .width(72.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (on) Palette.surface3 else androidx.compose.ui.graphics.Color.Transparent)
                    .selectable(selected = on) { BoothShown.cdLayer = cd }
                    // Announce the pair of decks as one switch.
                    .semantics { contentDescription = pair.joinToString(" · ") { it.letter } },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unselected segments keep each deck's role colour but dim it to 55% alpha.
                val alpha = if (on) 1f else 0.55f
                Text(
                    pair[0].letter,
                    color = Palette.role(pair[0]).copy(alpha = alpha),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
                // Same separator as the contentDescription, so what is shown matches what is
                // announced.
                Text(" · ", color = Palette.text3, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                Text(
                    pair[1].letter,
                    color = Palette.role(pair[1]).copy(alpha = alpha),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
