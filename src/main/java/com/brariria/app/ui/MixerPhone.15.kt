package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Draws one deck's mixer strip: the deck name in the given color, a cue button, a fader and a
 * level meter. Tapping anywhere on the card calls onPick.
 */
@Composable
private fun Strip(deck: Role, values: Map<Int, Float>, input: Input, color: Color, meters: Meters, needle: Int, outerLeft: Boolean, onPick: () -> Unit, modifier: Modifier) {
    // The strip's control ids are offsets from this base within Role.MIXER: +5 is the cue and +0
    // is the fader.
    val base = 0x20
    // The first padding leaves a 4dp margin outside the rounded card. The second padding, applied
    // after clickable, insets the contents by 6dp while the whole card stays tappable.
    Column(Modifier.padding(4.dp).thoneBackground(0xFF1E2229, shape = RoundedCornerShape(14.dp)).clickable(onClick = onPick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(deckName(deck), color = color, fontWeight = FontWeight.Heavy, fontSize = 16.sp)
        Gap(4)
        Column(Modifier.width(58.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            // With base 0x20, this is Control.id(Role.MIXER, 0x25).
            val cue = Control.id(Role.MIXER, base + 5)
            // Tapping toggles the cue control between 0 and 1
            CueButton(on = values[cue] == 1f) {
                // A missing value counts as 0, so the first tap sends 1. Any value other than
                // exactly 1 also sends 1.
                input.invoke(cue, if ((values[cue] ?: 0f) == 1f) 0f else 1f, true)
                // needle picks which entry of meters.levels the meter shows and which clipping
                // flag it checks.
                val meter: @Composable () -> Unit = {
                    VerticalMeter(info = meters.levels[needle], clipped = meters.clipping.contains(needle), orientation = Control.ORIENT_VERTICAL, color = color)
                }
                // The meter sits on the outer side of the fader
                if (!outerLeft) meter()
                VerticalFader(id = Control.id(Role.MIXER, base + 0), values = values, input = input, color = color, modifier = Modifier.weight(1f))
                if (outerLeft) meter()
            }
        }
    }
}
