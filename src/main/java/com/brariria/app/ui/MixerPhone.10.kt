package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * An echo-length control: the current length as a label above a row of step
 * dots, one per echo length, the current one drawn in [color].
 */
@Composable
private fun EchoLength(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    onPick: () -> Unit,
) {
    // pointerInput(Unit) never restarts, so the gesture reads the latest callback through this
    // state rather than the one captured on first composition.
    val pick by rememberUpdatedState(onPick)
    val id = Control.echo(deck, 1)
    // A missing value falls back to 4; toInt truncates any fraction.
    val length = (values[id] ?: 4f).toInt()
    // Same reason as pick: the running gesture must see the current length, not the one from when
    // the pointer block started.
    val now by rememberUpdatedState(length)
    val steps = Control.ECHO_BEATS.size
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surface2)
            .pointerInput(Unit) {
                // Converted here because toPx needs the pointer scope's density.
                val step = 28.dp.toPx()
                awaitEachGesture { echoLengthGesture(step, steps, input, id, pick, now) }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp).size(7.dp)) {
            val mid = size.height / 2
            drawLine(
                Palette.divider, Offset(0f, mid), Offset(size.width / 2, mid),
                strokeWidth = 2.5f, cap = StrokeCap.Round,
            )
            drawLine(
                Color(0xFFF5A623), Offset(size.width / 2, mid), Offset(size.width, mid),
                strokeWidth = 2.5f, cap = StrokeCap.Round,
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = Control.echoLabel(length),
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // Width is 7 * steps - 3 dp, e.g. 8 steps give 53 dp.
            Canvas(Modifier.width((steps * 7 + 4 - 7).dp).height(4.dp)) {
                val r = 1f
                Control.ECHO_BEATS.forEachIndexed { i, _ ->
                    val x = r + i * ((size.width - 2 * r) / (steps - 1))
                    // The length is a 1-based step position: a length of 4 lights the fourth dot.
                    drawCircle(
                        color = if (i + 1 == length) color else Palette.surface3,
                        radius = r,
                        center = Offset(x, size.height / 2),
                    )
                }
            }
        }
    }
}
