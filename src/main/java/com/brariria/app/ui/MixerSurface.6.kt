package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Sides are stored as 0, 0.5 and 1. A segment lights only when the stored value equals its side
 * exactly, so any other value lights none.
 */
private val ASSIGN_SIDES = listOf("A" to 0f, "THRU" to 0.5f, "B" to 1f)

// Crossfader assignment switch for one deck: one labelled segment per side, the current side lit.
@Composable
private fun CrossfaderAssign(deck: Role, values: Map<Int, Float>, input: Input, color: Color, modifier: Modifier) {
    // The assignment is a mixer control keyed per deck, so each deck reads its own entry in
    // values.
    val id = Control.id(Role.MIXER, Control.xfAssign(deck))
    // Until a value arrives, the deck's start side is shown as lit.
    val now = values[id] ?: Control.startSide(deck)
    Row(
        modifier.height(32.dp).clip(RoundedCornerShape(8.dp)).background(Palette.surface2),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        ASSIGN_SIDES.forEach { (label, side) ->
            val lit = now == side
            // The A segment takes 1.5 of 3.5 weight units, and THRU and B take 1 each.
            Box(
                Modifier
                    .weight(if (side == 0f) 1.5f else 1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (lit) color else Color.Transparent)
                    // Each new gesture is handled on its own by `awaitEachGesture`.
                    .pointerInput(side, remember(input, id, side) {
                        // The handler is rebuilt only when input, id or side changes.
                        PointerInputEventHandler { awaitEachGesture { crossfaderAssignGesture(input, id, side) } }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (lit) Palette.onAccent else Palette.text3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
