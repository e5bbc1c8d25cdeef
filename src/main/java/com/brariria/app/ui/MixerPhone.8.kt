package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

// A three-segment switch row (A, THRU, B) drawn on a rounded surface. It
// reads the current value for the assigned control and wires each segment
// to a gesture handler.
@Composable private fun AssignSwitch(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
) {
    // The switch is a mixer control keyed per deck.
    val id = Control.id(Role.MIXER, Control.xfAssign(deck))
    // Until the map holds a value for this control, the deck's start side decides which segment
    // shows as active.
    val v = values[id] ?: Control.startSide(deck)
    Row(
        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(8.dp))
            .background(Palette.surface2).padding(3.dp),
    ) {
        // Segment values are -1, 0 and 1, and a segment lights only when the stored float equals
        // its value exactly, so an in-between value lights none. THRU gets 1.4 weight for its
        // longer label.
        listOf("A" to -1f, "THRU" to 0f, "B" to 1f).forEach { (label, side) ->
            val active = v == side
            Box(
                Modifier.weight(if (side == 0f) 1.4f else 1f).fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (active) color else Color.Transparent)
                    .pointerInput(side) { awaitEachGesture { awaitSwitchGesture(input, id, side) } },
                Alignment.Center,
            ) {
                Text(label, color = if (active) Palette.onAccent else Palette.text3,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
