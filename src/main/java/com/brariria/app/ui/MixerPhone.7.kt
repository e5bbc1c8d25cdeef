package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun DrawScope.drawHeadphoneGlyph(color: Color, canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    val sw = w * 0.11f
    val arc = Path().apply {
        moveTo(w * 0.18f, h * 0.62f)
        // The arc ends at x 0.18 and 0.82, the centres of the earcups (0.06 + 0.24/2 and 0.70 +
        // 0.24/2).
        cubicTo(w * 0.18f, h * 0.20f, w * 0.82f, h * 0.20f, w * 0.82f, h * 0.62f)
    }
    canvas.drawPath(arc, color, style = Stroke(width = sw, cap = StrokeCap.Round))
    canvas.drawRoundRect(color, Offset(w * 0.06f, h * 0.55f),
        androidx.compose.ui.geometry.Size(w * 0.24f, h * 0.34f),
        androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
    canvas.drawRoundRect(color, Offset(w * 0.70f, h * 0.55f),
        androidx.compose.ui.geometry.Size(w * 0.24f, h * 0.34f),
        androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
}

@Composable
fun HeadphoneGlyph(color: Color, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) {
        drawHeadphoneGlyph(color, this)
    }
}

private fun SemanticsPropertyReceiver.levelsToggleSemantics(on: Boolean, toggle: State<() -> Unit>, semanticsReceiver: SemanticsPropertyReceiver) {
    role = Role.Button
    contentDescription = "Levels toggle"
    stateDescription = if (on) "Headphones" else "Off-air"
    // Accessibility clicks run the same callback as taps; returning true reports the action as
    // handled.
    onClick { toggle.value(); true }
}

@Composable
private fun LevelsToggle(on: Boolean, onToggle: () -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture reads this state to call the latest
    // onToggle.
    val toggle = rememberUpdatedState(onToggle)
    val bg = if (on) Palette.text else Palette.surface2
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Downs already consumed by another handler still count.
                    awaitFirstDown(requireUnconsumed = false)
                    // Cancellation returns null, so only a real release toggles.
                    waitForUpOrCancellation()?.let { toggle.value() }
                }
            }
            .semantics(mergeDescendants = false) { levelsToggleSemantics(on, toggle, this) },
        contentAlignment = Alignment.Center,
    ) {
        val c = if (on) Palette.onAccent else Palette.text2
        Canvas(Modifier.size(20.dp)) {
            drawLevelsIcon(c, this)
        }
    }
}

private fun DrawScope.drawLevelsIcon(c: Color, canvas: DrawScope) {
    val sw = canvas.size.width * 0.09f
    val l = canvas.size.width * 0.16f
    var x = l
    // The 0.5 slack keeps the last bar from being lost to float rounding. With a width of 20, l is
    // 3.2 and the step is 3.4, giving five bars at 3.2, 6.6, 10, 13.4 and 16.8.
    while (x < canvas.size.width - l + 0.5f) {
        canvas.drawLine(
            c, Offset(x, l), Offset(x, canvas.size.height - l),
            strokeWidth = sw, cap = StrokeCap.Round
        )
        x += (canvas.size.width - 2 * l) / 4f
    }
}
