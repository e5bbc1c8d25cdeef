/*
 * Draws two settings widgets with Compose. StorageSlider turns presses on a bar into an index into
 * `stops`. Its gesture loop calls pick at the down and again at the up; pick reports each newly
 * chosen stop's size through onMove, and the end of the gesture sends the last pick through
 * onCommit. The Canvas redraws from `value`, and the gesture state (`down`, `width`, `picked`) is
 * keyed on `stops`, so a new list resets it. SwitchProgress reads two mixer time controls into
 * seconds and shows a looping twelve-step cross-fade animation with text readouts of the same
 * tick.
 */
package com.brariria.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A discrete storage-cap slider: a press or release anywhere on the bar picks the nearest stop, the thumb grows
 * while pressed, and reaching the last stop buzzes.
 */
@Composable
private fun StorageSlider(
    fit: Int,
    value: Int,
    onMove: (Int) -> Unit,
    onCommit: (Int) -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // rememberUpdatedState so the gesture restarts only when `stops` changes.
    val latest by rememberUpdatedState(value)
    val move by rememberUpdatedState(onMove)
    val commit by rememberUpdatedState(onCommit)
    // True only between the first down and the up or cancel of one gesture; it drives the thumb
    // size.
    var down by remember(stops) { mutableStateOf(false) }
    // Measured pixel width of the bar, read by the gesture when mapping x to a fraction; it holds
    // 1f only until the first onSizeChanged.
    var width by remember(stops) { mutableStateOf(1f) }
    // Index picked during the current gesture, -1 until one is picked.
    val picked = remember(stops) { intArrayOf(-1) }
    // Animates the thumb diameter between 24 dp at rest and 30 dp while pressed; the Canvas halves
    // it for the radius.
    val thumb by animateDpAsState(if (down) 30.dp else 24.dp, label = "storage thumb")

    /** Size in the stem toggles' units: "294 MB", or a whole-figure "3 GB" from a gigabyte up. */
    fun label(mb: Int) = if (mb >= 1024) "${mb / 1024} GB" else "$mb MB"

    // Maps an x position to the nearest stop. It reports the stop only if it differs from the last
    // one picked in this gesture, or from `value` before any pick.
    fun pick(x: Float, width: Float, radius: Float) {
        // The ends are inset by radius so presses near the edges clamp to 0 or 1; for width 200,
        // radius 10 and x 60 the fraction is 50 / 180, about 0.28.
        val fraction = ((x - radius) / (width - 2 * radius)).coerceIn(0f, 1f)
        val nearest = stops.indices
            .minBy { abs(stopAt(it, stops.size) - fraction) }
        // Skipping an unchanged index keeps onMove and the haptic from repeating, and leaves
        // picked at -1 when the press lands on the current value, so nothing is committed.
        if (nearest == if (picked[0] >= 0) picked[0] else latest) return
        picked[0] = nearest
        // The buzz fires once per change onto the last stop, not on every sample taken while
        // there.
        if (nearest == stops.lastIndex) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        move(stops[nearest])
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label(stops[value]), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace, modifier = Modifier.width(48.dp), maxLines = 1)
        Box(
            Modifier.weight(1f)
                .onSizeChanged { width = it.width.toFloat() }
                .pointerInput(stops) {
                    // Each pass handles one press, and only the down and final up positions are
                    // sampled, not the moves between them.
                    awaitEachGesture {
                        val radius = size.height / 2f
                        val first = awaitFirstDown()
                        first.consume()
                        // Reset per gesture, so pick's comparison falls back to `value` for the
                        // first sample.
                        picked[0] = -1
                        down = true
                        pick(first.position.x, width, radius)
                        // On cancel this yields null and no second pick happens, but a pick made
                        // at the down is still committed below.
                        waitForUpOrCancellation()?.let { pick(it.position.x, width, radius) }
                        down = false
                        // Commits at most once per gesture, and only when some sample changed the
                        // stop.
                        if (picked[0] >= 0) commit(stops[picked[0]])
                    }
                }
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Canvas(Modifier.fillMaxWidth().height(10.dp)) {
                val r = size.height / 2f
                // Centre x of each stop: stopAt spacing across the width, less a radius at each
                // end.
                val at = List(stops.size) { r + (size.width - 2f * r) * stopAt(it, stops.size) }
                val x = at[value]
                val needs = stops.last() < fit
                drawRoundRect(Palette.border, Offset(r, r), Size(size.width - 2f * r, r),
                    CornerRadius(r), style = Stroke(2f))
                // A ring per stop; stops beyond the fit are filled and crossed out.
                at.forEachIndexed { i, xi ->
                    val past = stops[i] >= fit
                    // The first stop and every stop at or beyond fit get the darker ring; the
                    // others use the border colour.
                    drawCircle(if (i == 0 || past) Palette.text2 else Palette.border, 4f, Offset(xi, r), style = Stroke(2f))
                    if (past) drawCircle(Palette.text2, 2f, Offset(xi, r))
                    // A stop exactly equal to fit gets the filled dot but no cross.
                    if (past && stops[i] != fit) {
                        val d = if (needs) 2.25f else 4f
                        drawLine(Palette.text2, Offset(xi - d, r - d), Offset(xi + d, r + d), strokeWidth = 2f, cap = StrokeCap.Round)
                        drawLine(Palette.text2, Offset(xi - d, r + d), Offset(xi + d, r - d), strokeWidth = 2f, cap = StrokeCap.Round)
                    }
                }
                // The filled track and thumb turn scarlet once the chosen stop is at or above fit.
                val fill = if (stops[value] >= fit) Palette.scarlet else Palette.playlist
                drawLine(fill, Offset(r, r), Offset(x, r), strokeWidth = 10f, cap = StrokeCap.Round)
                drawCircle(fill, thumb.toPx() / 2f, Offset(x, r))
            }
        }
        // The right-hand label always shows the largest stop, whatever is selected.
        Text(label(stops.last()), color = Palette.playlist, fontSize = 12.sp,
            fontFamily = FontFamily.Monospace, modifier = Modifier.padding(start = 4.dp), maxLines = 1)
    }
}

/** A live preview of the twelve-step cross-fade ramp, timed by the mixer's in/out time controls. */
@Composable
private fun SwitchProgress(ctrls: Map<Int, Float>) {
    // Converts a control value to whole seconds on a 30 s scale clamped to 5..30, or 20 when the
    // id is absent: 0.5 gives 15, and 0.1 gives 3, raised to 5.
    fun sec(id: Int) = ((ctrls[id]?.times(30f))?.roundToInt()?.coerceIn(5, 30)) ?: 20
    val advance = sec(Control.id(Role.MIXER, Control.TIME_IN))
    val fade = sec(Control.id(Role.MIXER, Control.TIME_OUT))
    // Seconds per ramp step, shown only as text: with both times at 20 it is 40 / 12, about 3.3 s.
    val step = (advance + fade) / 12f
    val tick = rememberInfiniteTransition(label = "switch")
    // The animation itself runs at a fixed 720 ms per step, 8.64 s per loop, whatever the control
    // times are.
    val t by tick.animateFloat(0f, 12f,
        infiniteRepeatable(tween(720 * 12), RepeatMode.Restart), label = "switchTick")
    var percent by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(buildString {
            append("step %.1fs ramp · ".format(step))
            // t is rounded to a whole step before scaling: t 6.4 gives 6, and 600 / 12 gives 50%.
            append("current %d%%".format(t.roundToInt() * 100 / 12))
        }, color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.weight(1f))
        Text(if (percent) "%" else "#", color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.clip(RoundedCornerShape(4.dp))
                .clickable { percent = !percent }.padding(horizontal = 8.dp, vertical = 2.dp))
    }
    Canvas(Modifier.fillMaxWidth().height(10.dp).padding(vertical = 2.dp)) {
        // The cursor moves across the full width, and the area to its right is tinted as the rest
        // of the loop.
        val x = size.width * t / 12f
        drawRect(Palette.playlist.copy(alpha = 0.08f), Offset(x, 0f), Size(size.width - x, size.height))
        drawRect(Palette.playlist, Offset(x, 0f), Size(1.5f, size.height))
        // Draws a 5 px high band in fiftieths of the width. The twelve steps use columns 0 to 24,
        // so the bars fill just under half the width.
        fun bar(top: Int, from: Int, to: Int, color: Color) = drawRect(
            color, Offset(size.width * from / 50f, top * 5f),
            Size(size.width * (to - from) / 50f, 5f))
        repeat(12) { i ->
            val reached = t >= i + 1
            // Top row: each step shows one column until it is reached, then both of its columns.
            bar(0, i * 2, if (reached) i * 2 + 2 else i * 2 + 1,
                if (reached) Palette.playlist else Palette.playlist.copy(alpha = 0.3f))
            // The bottom row has zero width (from equals to) until a step is reached, then one
            // column.
            bar(1, i * 2, if (reached) i * 2 + 1 else i * 2,
                if (reached) Palette.scarlet else Palette.scarlet.copy(alpha = 0.3f))
            // A divider marks the start of each step once it is reached, or once the cursor is
            // inside it; step 0 gets one only after it is reached.
            if (reached || t > i && i > 0) drawLine(Palette.text2, Offset(i * 2 * size.width / 50f, 0f),
                Offset(i * 2 * size.width / 50f, 10f), 1.5f)
        }
    }
    val mark = t.roundToInt()
    fun num(v: Int) = if (percent) "${v * 100 / 12}" else "$v"
    Text(buildString {
        // The second figure is the mark plus twelve on a 24-step scale: at mark 3 it reads 3 and
        // 15/24, or 25 and 125% in percent mode, since num scales both by 12.
        append("0 t+adv ${num(mark)} t+adv+fade ${num(12 + mark)}")
        append(if (percent) "%" else "/24")
    }, color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}
