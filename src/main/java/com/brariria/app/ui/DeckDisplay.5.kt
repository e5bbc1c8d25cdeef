package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

@Composable
private fun LoopButtons(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    compact: Boolean,
    phone: Boolean = false,
) {
    val accent = Palette.role(deck)
    // Control 88 doubles as the loop size, so any positive value means a loop is active and a
    // missing value means none.
    val looping = (values[Control.id(deck, 88)] ?: 0f) > 0f
    // A missing value defaults to -1 so it counts as not pending, while a stored 0 does count as
    // pending.
    val pending = (values[Control.id(deck, 123)] ?: -1f) >= 0f
    // Only an exact 1 counts as a stored loop.
    val stored = (values[Control.id(deck, 125)] ?: 0f) == 1f
    if (phone) {
        val size = values[Control.id(deck, 88)] ?: 0f

        val gap = if (compact) 4.dp else 5.dp
        // IN stays lit while a loop is pending, not only while looping.
        LoopButton(accent, phone, input, deck, activate = 120, label = "IN", width = if (compact) 38 else 42,
            armed = looping || pending)
        Box(Modifier.size(gap))
        LoopButton(accent, phone, input, deck, activate = 121, label = "OUT", width = if (compact) 44 else 48,
            armed = looping)
        Box(Modifier.size(gap))
        // The loop glyph + the size when looping
        LoopButton(accent, phone, input, deck, activate = 122, label = if (looping) "EXIT" else "RELOOP", width = if (compact) 54 else 58,
            armed = looping, off = if (!looping && !stored) Palette.text3 else accent) { fg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                LoopGlyph(fg, Modifier.size(18.dp))
                // The size label shows only while looping and only when control 124 is anything
                // but exactly 1.
                if (looping && (values[Control.id(deck, 124)] ?: 0f) != 1f) {
                    Box(Modifier.size(3.dp))
                    Text(Control.loopLabel(size), color = fg, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        softWrap = false, maxLines = 1)
                }
            }
        }
        // Returning here keeps the phone layout from also drawing the regular button row.
        return
    }
    LoopButton(accent, phone, input, deck, activate = 120, label = "IN", width = if (compact) 36 else 40,
        armed = looping || pending)
    Box(Modifier.size(4.dp))
    LoopButton(accent, phone, input, deck, activate = 121, label = "OUT", width = if (compact) 36 else 40,
        armed = looping)
    Box(Modifier.size(4.dp))
    LoopButton(accent, phone, input, deck, activate = 122, label = if (looping) "EXIT" else "RELOOP", width = if (compact) 50 else 54,
        armed = looping, off = if (!looping && !stored) Palette.text3 else accent)
}

@Composable
private fun LoopGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val arcSize = Size(w * 0.78f, h * 0.78f)
        val topLeft = Offset(w * 0.14f, h * 0.20f)
        // most of a circle; the opening on the right receives the arrow
        drawArc(
            color, startAngle = -50f, sweepAngle = 280f, useCenter = false,
            topLeft = topLeft, size = arcSize, style = stroke,
        )
        val mid = h / 2f
        val head = 4.dp.toPx()
        // The two strokes meet at (0.86w, mid), 4dp above and below, to form the arrowhead.
        drawLine(color, Offset(w * 0.68f, mid - head), Offset(w * 0.86f, mid), 2.2.dp.toPx(), StrokeCap.Round)
        drawLine(color, Offset(w * 0.68f, mid + head), Offset(w * 0.86f, mid), 2.2.dp.toPx(), StrokeCap.Round)
    }
}
