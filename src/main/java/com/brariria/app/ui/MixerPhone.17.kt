/*
 * Draws rotary knobs and a vertical fader on a Compose Canvas and routes their pointer gestures
 * into an Input object. Each control reads its level from a map keyed by integer id and clamps it
 * to 0..1 before drawing. The controls never write that map themselves. A drag calls input.begin,
 * then input.drag with the vertical delta negated and scaled so that moving up raises the value,
 * then input.end on finish or cancel.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// ======================================================================== PHONE

private fun Modifier.vDrag(id: Int, input: Input, step: Float, onTap: (() -> Unit)? = null): Modifier =
    pointerInput(id) {
        // The detector is keyed on id, so it restarts when the id changes. onTap runs before begin
        // on every drag start.
        detectDragGestures(
            onDragStart = { onTap?.invoke(); input.begin(id) },
            onDrag = { _, d -> input.drag(id, -d.y * step) },
            onDragEnd = { input.end(id) },
            onDragCancel = { input.end(id) },
        )
    }

/**
 * Lays out three knobs with consecutive ids base, base+1 and base+2. The larger middle knob sits
 * between two smaller ones. Only the third is bipolar, and it resets to centre (0.5). Starting a
 * drag on any knob calls input.tap with that knob's id and then onPick.
 */
@Composable
private fun Knobs(deck: Role, values: Map<Int, Float>, input: Input, color: Color, base: Int,
                  onPick: () -> Unit, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        Knob(base + 0, values, input, color, 44.dp, bipolar = false, default = 0f) { input.tap(it); onPick() }
        Knob(base + 1, values, input, color, 52.dp, bipolar = false, default = 0f) { input.tap(it); onPick() }
        Knob(base + 2, values, input, color, 44.dp, bipolar = true, default = 0.5f) { input.tap(it); onPick() }
    }
}

@Composable
private fun KnobLabel(text: String, color: Color) =
    Text(text, color = color, fontSize = 10.sp)

/**
 * Rotary knob — vertical drag only. Starting a drag calls [snap] with the knob's id; double-tap
 * resets to [default]. Angular range 135°→405° (open at the bottom). Bipolar knobs fill from
 * 12 o'clock in either direction; unipolar fill from the left.
 */
@Composable
fun Knob(
    id: Int, values: Map<Int, Float>, input: Input, color: Color,
    size: Dp, bipolar: Boolean, default: Float,
    snap: (Int) -> Unit,
) {
    // A missing id shows as 0. The clamp keeps the pointer inside the 270° arc even when the
    // stored value is out of range.
    val shown = (values[id] ?: 0f).coerceIn(0f, 1f)
    Canvas(
        Modifier.size(size)
            .pointerInput(id) {
                // At 0.006 per pixel, about 167 px of upward drag sweeps the full 0..1 range.
                detectDragGestures(
                    onDragStart = { snap(id); input.begin(id) },
                    onDrag = { _, d -> input.drag(id, -d.y * 0.006f) },  // up = more
                    onDragEnd = { input.end(id) },
                    onDragCancel = { input.end(id) },
                )
            }
            .pointerInput(id) {
                // This is a separate pointerInput, so double-tap detection runs alongside the drag
                // detector.
                detectTapGestures(onDoubleTap = { input.set(id, default) })
            }
    ) {
        val stroke = 3.dp.toPx()
        // The radius is inset by the stroke width so the stroked arc stays inside the canvas.
        val r = this.size.minDimension / 2f - stroke
        val tl = Offset(center.x - r, center.y - r)
        val arc = Size(r * 2, r * 2)
        drawArc(Palette.line, 135f, 270f, false, tl, arc, style = Stroke(stroke, cap = StrokeCap.Round))
        // Both formulas give the same angle (135 + shown·270): 0 maps to 135°, 0.5 to 270° (12
        // o'clock) and 1 to 405°. Only the fill's starting point differs.
        val angle = if (bipolar) 270f + (shown - 0.5f) * 270f else 135f + shown * 270f
        val base = if (bipolar) 270f else 135f
        val sweep = angle - base
        // The fill is skipped under half a degree, so a bipolar knob at exactly 0.5 draws no fill.
        if (abs(sweep) > 0.5f)
            // Starting at the smaller angle keeps the sweep positive. For example, bipolar 0.25
            // gives angle 202.5, so the fill draws from 202.5 with a sweep of 67.5.
            drawArc(color, min(base, angle), abs(sweep), false, tl, arc, style = Stroke(stroke, cap = StrokeCap.Round))
        drawCircle(Palette.surface2, r - stroke * 1.6f, center)  // hub
        // The value is converted to radians. Screen y grows downward, which matches drawArc's
        // clockwise angles.
        val rad = angle * PI.toFloat() / 180f
        val inner = (r - stroke * 1.6f) * 0.25f
        val outer = (r - stroke * 1.6f) * 0.85f
        drawLine(
            Palette.text,
            Offset(center.x + cos(rad) * inner, center.y + sin(rad) * inner),
            Offset(center.x + cos(rad) * outer, center.y + sin(rad) * outer),
            strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round,
        )
    }
}

/** Vertical fader, fill grows upward from the bottom. Drag to adjust. */
@Composable
private fun VerticalFader(id: Int, values: Map<Int, Float>, input: Input, color: Color, modifier: Modifier) {
    val v = (values[id] ?: 0f).coerceIn(0f, 1f)
    // At 0.0064 per pixel, about 156 px of drag covers the full range.
    Canvas(
        modifier
            .vDrag(id, input, 0.0064f)
    ) {
        val cap = 22.dp.toPx()
        val track = 4.dp.toPx()
        val cx = size.width / 2f
        // The track is inset by half the cap height at each end, so the cap stays in bounds at
        // both 0 and 1.
        val top = cap / 2f
        val bot = size.height - cap / 2f
        // For example, with top 10, bot 190 and v 0.25, fy = 190 − 180·0.25 = 145.
        val fy = bot - (bot - top) * v
        drawRoundRect(Palette.line, Offset(cx - track / 2, top), Size(track, bot - top), CornerRadius(track / 2))
        drawRoundRect(color, Offset(cx - track / 2, fy), Size(track, bot - fy), CornerRadius(track / 2))
        // The cap width is limited to the canvas width or 48 dp, whichever is smaller.
        val capW = min(size.width, 48.dp.toPx())
        drawRoundRect(Palette.text, Offset(cx - capW / 2, fy - cap / 2), Size(capW, cap), CornerRadius(4.dp.toPx()))
        drawLine(Palette.ground, Offset(cx - capW * 0.36f, fy), Offset(cx + capW * 0.36f, fy), strokeWidth = 2.dp.toPx())
    }
}

// ======================================================================== SOUNDBOARD

data class SlotAction(val slot: Int?, val loadUrl: String?, val recordClip: Boolean = false, val goLive: Boolean = false)
